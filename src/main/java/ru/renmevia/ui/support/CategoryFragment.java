/*
 * Shows one page of a paged grid of category cells, each with a name, an image picked from a fixed
 * id table and a selection mark that a tap toggles on the shared Category object. Callers supply
 * the page index, the full list and the container and cell sizes through newInstance or
 * setArguments. onCreateView inflates the page layout, then onActivityCreated restores any saved
 * state and calls init, which finds the table container and runs buildTable. buildTable works out
 * the rows and columns, stores their product in the static PAGE_COUNT, and asks getView for each
 * cell, whose list index is page * PAGE_COUNT + position.
 */
package ru.renmevia.ui.support;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.renmevia.R;
import ru.renmevia.model.Category;

public class CategoryFragment extends Fragment {

    /**
     * Cells per page. It is static, so every instance reads and writes this one value. getView and
     * each click handler use it to turn a cell position into a list index. It starts at 12 and is
     * overwritten by setArguments, newInstance, state restore and buildTable.
     */
    private static int PAGE_COUNT = 12;

    private int page;
    private List<Category> categoryList;
    /**
     * Container width and height, then single cell width and height, in whatever units the caller
     * passes; only their integer quotients are used.
     */
    private int mWidth;
    private int mHeight;
    private int mChildWidth;
    private int mChildHeight;


    /**
     * Stores the page arguments on an existing instance and recomputes PAGE_COUNT without
     * rebuilding the table. This is an overload, not the Bundle-based Fragment.setArguments, so
     * these plain fields come back after recreation only through onSaveInstanceState. A zero cell
     * size falls back to 12 instead of dividing by zero; w 720, h 1000, cw 240, ch 250 gives 3 * 4
     * = 12.
     */
    public void setArguments(int page, List<Category> list,int w,int h, int cw, int ch){
        this.page = page;
        this.categoryList = list;
        this.mWidth = w;
        this.mHeight = h;
        this.mChildWidth = cw;
        this.mChildHeight = ch;
        if(cw == 0 || ch == 0)
            PAGE_COUNT = 12;
        else PAGE_COUNT = (w/cw) * (h/ch);
    }

    /**
     * Creates a fragment with its fields set directly rather than through a Bundle, so the values
     * come back after recreation only via onSaveInstanceState and onActivityCreated. PAGE_COUNT
     * follows the same rule as in setArguments.
     */
    public static CategoryFragment newInstance(int page, List<Category> list,int w,int h, int cw, int ch) {
        CategoryFragment fragment = new CategoryFragment();
        fragment.page = page;
        fragment.categoryList = list;
        fragment.mWidth = w;
        fragment.mHeight = h;
        fragment.mChildWidth = cw;
        fragment.mChildHeight = ch;
        if(cw == 0 || ch == 0)
            PAGE_COUNT = 12;
        else PAGE_COUNT = (w/cw) * (h/ch);
        return fragment;
    }



    ViewGroup mTableLayout;
    View child;


    private int inRowCount = 3;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates without attaching. init later finds the table container inside this view
        // through getView(), so the layout must contain R.id.tableLayout.
        return inflater.inflate(R.layout.category_page_fragmetn, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-null bundle means the fragment is being recreated and the fields set by
        // newInstance are gone. The keys read here are the ones written in onSaveInstanceState.
        if(savedInstanceState!=null){

            page = savedInstanceState.getInt("page");
            categoryList = savedInstanceState.getParcelableArrayList("list");
            mWidth = savedInstanceState.getInt("mWidth");
            mHeight = savedInstanceState.getInt("mHeight");
            mChildHeight = savedInstanceState.getInt("mChildHeight");
            mChildWidth = savedInstanceState.getInt("mChildWidth");
            PAGE_COUNT = savedInstanceState.getInt("PAGE_COUNT");
        }
        // Runs after any restore so that buildTable sees the restored sizes and list.
        init();
    }

    private void init(){
        Log.d("TEST", "init " + mWidth + " " + mHeight + " " + mChildWidth + " " + mChildHeight);
        // Needs getView() to be non-null, which holds here because onCreateView has already
        // returned the inflated layout.
        mTableLayout = (ViewGroup) getView().findViewById(R.id.tableLayout);
        buildTable();

    }

    /**
     * Lays out inRow cells across and inColumn rows down inside mTableLayout. The sizes are copied
     * to locals, so the swap below leaves the fields unchanged. Defaults are 3 across by 4 down,
     * or 4 by 3 after a landscape swap. Nonzero cell sizes replace the defaults with quotients:
     * width 1280, height 720 and a 320 by 240 cell give 4 across and 3 down, and PAGE_COUNT
     * becomes 12.
     */
    private void buildTable() {
        int inRow = 3;
        int inColumn = 4;
        int width = mWidth;
        int height = mHeight;
        // In landscape with width < height, the stored sizes are treated as portrait sizes and
        // swapped before use.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && width<height){
            int tmp = width;
            width = height;
            height = tmp;

            inRow = 4;
            inColumn = 3;
        }

        // A zero cell size keeps the default counts; dividing by it would throw.
        if (mChildWidth == 0 || mChildHeight == 0) {
            mTableLayout.invalidate();
        } else {
            inRow = width / mChildWidth;
            inColumn = height / mChildHeight;
        }
        // Recomputed here so that getView below and later clicks index with the grid actually
        // drawn. If either quotient is 0, the loops below add no cells.
        PAGE_COUNT = inRow * inColumn;

        // create table rows
        mTableLayout.removeAllViews();
        // Old rows are cleared first so that a rebuild does not stack a second grid. pos runs row
        // by row, so with 3 across, row 1 column 2 is pos 5.
        for (int j = 0; j < inColumn; j++) {
            ViewGroup row = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.category_row, mTableLayout, false);
            for (int i = 0; i < inRow; i++) {
                int pos = j * inRow + i;
                child = getView(pos, row);
                // getView returns null once the list runs out, which ends this row. Later rows
                // still run the same check, come out empty, and are still added.
                if (child == null) break;
                row.addView(child);
            }
            mTableLayout.addView(row);
        }
        Log.d("buildTable", inColumn + " ");
        mTableLayout.invalidate();

    }




    /**
     * Maps keys compared with Category.getId() to drawable resource ids for the cell image. The
     * all_cat entry maps to 0, the same value getView uses when an id is absent.
     */
    public static final Map<String, Integer> images =  Collections.unmodifiableMap(new HashMap<String, Integer>() {{
        put ("all_cat", 0);             //0
        put ("95", R.drawable.interes_01);   //1
        put ("92", R.drawable.interes_02);   //2
        put ("107", R.drawable.interes_03);   //3
        put ("108", R.drawable.interes_04);   //4
        put ("83", R.drawable.interes_05);   //5
        put ("58", R.drawable.interes_06);   //6
        put ("73", R.drawable.interes_07);   //7
        put ("56", R.drawable.interes_08);   //8
        put ("105", R.drawable.interes_09);   //9
        put ("109", R.drawable.interes_10);   //10
        put ("88", R.drawable.interes_11);   //11
        put ("65", R.drawable.interes_12);   //12
        put ("53", R.drawable.interes_13);   //13
        put ("62", R.drawable.interes_14);   //14
        put ("75", R.drawable.interes_15);   //15
        put ("71", R.drawable.interes_16);   //16
        put ("80", R.drawable.interes_17);   //17
        put ("54", R.drawable.interes_18);   //18
        put ("113", R.drawable.interes_19);   //19
        put ("59", R.drawable.interes_20);   //20
        put ("99", R.drawable.interes_21);   //21
        put ("85", R.drawable.interes_22);   //22
        put ("104", R.drawable.interes_23);   //23
        put ("48", R.drawable.interes_24);   //24
        put ("64", R.drawable.interes_25);   //25
        put ("52", R.drawable.interes_26);   //26
        put ("111", R.drawable.interes_27);   //27
        put ("84", R.drawable.interes_28);   //28
        put ("66", R.drawable.interes_29);   //29
        put ("102", R.drawable.interes_30);   //30
        put ("57", R.drawable.interes_31);   //31
        put ("93", R.drawable.interes_32);   //32
        put ("47", R.drawable.interes_33);   //33
        put ("49", R.drawable.interes_34);   //34
        put ("70", R.drawable.interes_35);   //35
        put ("89", R.drawable.interes_36);   //36
        put ("78", R.drawable.interes_37);   //37
        put ("110", R.drawable.interes_38);   //38
        put ("87", R.drawable.interes_39);   //39
        put ("79", R.drawable.interes_40);   //40
        put ("100", R.drawable.interes_41);   //41
        put ("103", R.drawable.interes_42);   //42
        put ("81", R.drawable.interes_43);   //43
        put ("74", R.drawable.interes_44);   //44
        put ("94", R.drawable.interes_45);   //45
        put ("112", R.drawable.interes_46);   //46
        put ("91", R.drawable.interes_47);   //47
        put ("77", R.drawable.interes_48);   //48
        put ("69", R.drawable.interes_49);   //49
        put ("72", R.drawable.interes_50);   //50
        put ("60", R.drawable.interes_51);   //51
        put ("106", R.drawable.interes_52);   //52
        put ("63", R.drawable.interes_53);   //53
        put ("67", R.drawable.interes_54);   //54
        put ("61", R.drawable.interes_55);   //55
        put ("50", R.drawable.interes_56);   //56
        put ("68", R.drawable.interes_57);   //57
        put ("55", R.drawable.interes_58);   //58
        put ("86", R.drawable.interes_59);   //59
        put ("82", R.drawable.interes_60);   //60
        put ("51", R.drawable.interes_61);   //61
        put ("76", R.drawable.interes_62);   //62
    }});

    public List<Category> getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List<Category> categoryList) {
        this.categoryList = categoryList;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    boolean needBuild = true;

    /**
     * Builds the cell for grid position pos on this page. It returns null when there is no list or
     * when the index page * PAGE_COUNT + pos is past the end; with PAGE_COUNT 12, page 2 and pos 5
     * read index 29. The cell is inflated against row for its layout params but not attached; the
     * caller adds it.
     */
    private View getView(final int pos, ViewGroup row) {
        View child = null;
        if (categoryList == null || (page) * PAGE_COUNT + pos > categoryList.size() - 1) {
        } else {
            Category category = categoryList.get(page * PAGE_COUNT + pos);
            child =LayoutInflater.from(getActivity()).inflate(R.layout.category_cell, row, false);
            ((TextView)child.findViewById(R.id.title)).setText(category.getName());
            ((TextView)child.findViewById(R.id.title)).setTypeface(FontUtils.getHelveticaTypeface(getActivity(), "Light"));
            ((ImageView)child.findViewById(R.id.avatar)).setImageResource(images.containsKey(category.getId()) ? images.get(category.getId()) : 0);;
            // For unselected items the mark starts INVISIBLE, so it keeps its space in the cell.
            if(category.isSelected()) {
                child.findViewById(R.id.changeSelected).setVisibility(View.VISIBLE);
            } else {
                child.findViewById(R.id.changeSelected).setVisibility(View.INVISIBLE);
            };
            // The toggle takes the mark's visibility, not the model, as the current state. VISIBLE
            // becomes GONE and deselects; INVISIBLE or GONE becomes VISIBLE and selects. It writes
            // through to the Category in the caller's list and rereads the static PAGE_COUNT at
            // click time to find it.
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.findViewById(R.id.changeSelected).getVisibility() == View.VISIBLE) {
                        v.findViewById(R.id.changeSelected).setVisibility(View.GONE);
                        categoryList.get(page * PAGE_COUNT + pos).setSelected(false);
                    } else {
                        v.findViewById(R.id.changeSelected).setVisibility(View.VISIBLE);
                        categoryList.get(page * PAGE_COUNT + pos).setSelected(true);
                    };
                }
            });
        }
        return child;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("page", page);
        // The cast requires the list to be an ArrayList, otherwise this throws ClassCastException.
        outState.putParcelableArrayList("list", (ArrayList<Category>)categoryList);
        outState.putInt("mWidth", mWidth);
        outState.putInt("mHeight", mHeight);
        outState.putInt("mChildHeight", mChildHeight);
        outState.putInt("mChildWidth", mChildWidth);
        outState.putInt("PAGE_COUNT", PAGE_COUNT);

    }
}
