/*
 * Supplies ViewPager pages, each a new CategoryLayout that shows one slice of the shared category
 * list, sized from the container and cell dimensions given to the constructor or to setArguments.
 */
package ru.renmevia.ui.support;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import java.util.List;

import ru.renmevia.model.Category;

public class CategoryListAdapter extends PagerAdapter {

    private Context mContext;

    int w,h,cw,ch;

    List<Category> mList;

    public CategoryListAdapter(Context context,List<Category> list, int w, int h, int cw, int ch){
        Log.i("CategoryListAdapter",w+" "+ h+" "+ cw+" "+ ch+" "+ list);
        mContext = context;
        mList = list;
        this.w = w;
        this.h = h;
        this.cw = cw;
        this.ch = ch;
    }


    public void setArguments(List<Category> list,int w,int h, int cw, int ch){
        this.mList = list;
        this.w = w;
        this.h = h;
        this.cw = cw;
        this.ch = ch;
    }

    @Override
    public int getCount() {
        if(mList==null) return 0;
        // Uses the same per-page rule as CategoryLayout.setArguments, so page indexes line up. For
        // example, 30 items at 12 per page give ceil(2.5) = 3 pages. A zero cell size means 12 per
        // page.
        if((cw == 0 || ch == 0))
            return (int) Math.ceil(((float)mList.size())/12f);
        else
            return (int) Math.ceil(((float)mList.size())/(Math.max(1, w/cw) * Math.max(1, h/ch)));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        // Returns the view itself as the page key, which isViewFromObject then checks by identity.
        CategoryLayout view = new CategoryLayout(mContext);
        view.setArguments(position,mList, w, h, cw,ch);
        ((ViewPager) collection).addView(view, 0);
        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes every page be rebuilt after notifyDataSetChanged, so new sizes from setArguments
        // take effect.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(View collection, int position, Object object) {
        // Any exception from destroy is ignored so that the view is still removed.
        try{
            ((CategoryLayout)object).destroy();
        }catch (Exception e){

        }
        ((ViewPager) collection).removeView((View) object);
    }

}
