/*
 * A ListView that shows items through its own inner adapter in multiple-choice mode and paints
 * checked rows with a different background. setData must be called first: it installs the adapter,
 * fills it and turns on multiple choice, and setAdapter is blocked so no other adapter can replace
 * it. Each row the adapter builds is tagged with its position, so setItemChecked can find a
 * visible row and repaint it at once. Rows bound later take their colour from the checked
 * positions in getView. With resetFirst on, checking any other row unchecks row 0.
 */
package ru.renmevia.ui.support;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ru.renmevia.R;
import ru.renmevia.model.Category;

public class MultipleChoiceListView<T> extends ListView {

    private boolean resetFirst = false;

    public MultipleChoiceListView(Context context) {
        super(context);
    }

    public MultipleChoiceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultipleChoiceListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

    }

    public boolean isResetFirst() {
        return resetFirst;
    }

    public void setResetFirst(boolean resetFirst) {
        this.resetFirst = resetFirst;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        throw new RuntimeException("This component doesn't support custom adapter. Use setData method to supply some data to show.");
    }

    /**
     * Sets the data shown by this list.
     *
     * @param data list of items
     */
    public void setData(List<T> data) {
        // super.setAdapter is needed here because this class's own setAdapter always throws.
        super.setAdapter(new TAdapter());
        ((MutableListAdapter) getAdapter()).setObjects(data);
        super.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    /**
     * If some data already have been checked, this method will mark those data
     * as checked.
     *
     * @param checkedData items to mark as checked
     */
    public void setCheckedData(List<T> checkedData) {
        OUTERLOOP:
        for (int i = 0; i < getCount(); i++) {
            for (T checked : checkedData) {
            	// Matching uses equals through contains. Rows whose items are missing from
            	// checkedData are left as they are, not unchecked, and an empty checkedData checks
            	// nothing.
            	if (checkedData.contains(getItemAtPosition(i))){
                    setItemChecked(i, true);
                    continue OUTERLOOP;
                }
            }
        }
    }

    @Override
    public void setItemChecked(int position, boolean value) {
        super.setItemChecked(position, value);
        Log.i("setItemChecked","setItemChecked  "+position+"  "+value+"  "+findViewWithTag((Integer)position));
        // The row view is only found while it is on screen; off-screen rows get the right
        // background when getView binds them.
        if (findViewWithTag(position)!=null){
	        if (value){
	        	findViewWithTag((Integer)position).setBackgroundResource(R.drawable.turquoise);
	        }else{
	        	findViewWithTag((Integer)position).setBackgroundResource(R.drawable.white);
	        }
	        findViewWithTag((Integer)position).invalidate();
        }
        if (resetFirst && value && position != 0) {
            // Example: with resetFirst on, checking row 3 calls setItemChecked(0, false), which
            // stops there because value is false.
            setItemChecked(0, false); // uncheck the first item
        }
    }

    /**
     * @return data checked by user.
     */
    public List<T> getCheckedData() {

        final SparseBooleanArray checked = getCheckedItemPositions();
        List<T> result = new ArrayList();

        if (checked != null) {
            for (int i = 0; i < checked.size(); i++) {
                // Unchecked rows can stay in the array with the value false, so only true entries
                // are kept. Keys are in ascending order, so the result follows row order.
                if (checked.valueAt(i)) {
                    result.add((T) getAdapter().getItem(checked.keyAt(i)));
                }
            }
        } else {
            // null means the list has no checked-position array, as before setData has set
            // multiple choice.
            return null;
        }

        return result;
    }

    private class TAdapter<T> extends MutableListAdapter<T> {
    	ImageLoader imageLoader = ImageLoader.getInstance();
    	DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.no_photo)
        .showStubImage(R.drawable.no_photo)
        .resetViewBeforeLoading()
        .cacheOnDisc()
        .build();
    	private ImageView avatar;
		private TextView title; 

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View v=convertView;
        	if (v==null){
	        	LayoutInflater vi = LayoutInflater.from(parent.getContext());
	        	v = vi.inflate(R.layout.interes_list_row, null);
        	}
        	// The background is set on every bind because convertView may be a recycled row
        	// painted for another position.
        	if (getCheckedItemPositions().get(position)){
            	v.setBackgroundResource(R.drawable.turquoise);
            }else{
            	v.setBackgroundResource(R.drawable.white);
            }
        	// setItemChecked looks up this tag with findViewWithTag to repaint the row.
        	v.setTag((Integer)position);
        	title=(TextView)v.findViewById(R.id.collectionTitle);
        	title.setTypeface(FontUtils.getHelveticaTypeface(getContext(), "Light"));
        	
        	avatar=(ImageView)v.findViewById(R.id.collectionImage);	
	       	final T item =  getObject(position);
	       	title.setText(item.toString());
	       	
    			if (item instanceof Category){
    				try{
    					// Only Category items get an icon, looked up by category id. A
    					// NullPointerException from the lookup clears the image with resource 0,
    					// while the other caught errors leave whatever image the recycled row
    					// already had.
    					avatar.setImageResource(CategoryFragment.images.get(((Category)item).getId()));
    				}catch(OutOfMemoryError E){}catch(NullPointerException E){avatar.setImageResource(0);}catch(NumberFormatException e){};
    			}
			return v;
        }

    }

}
