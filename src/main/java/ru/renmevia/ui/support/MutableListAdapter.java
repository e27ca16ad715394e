/*
 * Base adapter that keeps its items in its own private list and notifies attached views whenever
 * that list changes. Subclasses supply getView and read items through getObject or the read-only
 * getObjects.
 */
package ru.renmevia.ui.support;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MutableListAdapter<T> extends BaseAdapter {

    private List<T> objects; 

    public MutableListAdapter() {
        super();
        this.objects = new ArrayList<T>();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return getObject(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when an earlier item is removed.
        return position;
    }

    public void invalidate() {
        super.notifyDataSetChanged();
    }

    public void setObjects(List<T> objects) {
        // Copying means later changes to the caller's list do not reach the adapter.
        this.objects = new ArrayList<T>(objects);
        invalidate();
        this.notifyDataSetChanged();
    }

	public void addObjects(List<T> list) {
		this.objects.addAll(new ArrayList<T>(list));
        invalidate();
        this.notifyDataSetChanged();
	}

    protected List<T> getObjects() {
        return Collections.unmodifiableList(objects);
    }

    public T getObject(int position) {
        return objects.get(position);
    }

    public T getObject(long position) {
        return getObject((int) position);
    }

    public void removeObject(long position) {
        // A position outside 0 to size-1 removes nothing, but observers are still notified.
        if (objects.size() == 1 && position == 0) {
            objects.clear();
        } else if (position >= 0 && position < objects.size()) {
            objects.remove((int) position);
        }
        notifyDataSetChanged();
    }
    
    public void clear(){
    	objects.clear();
    	notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty(){
        return this.objects == null || this.objects.size() == 0;
    }

}
