/*
 * Abstract list adapter whose subclasses load their own data, either for a given id or without
 * one.
 */
package ru.renmevia.ui.support;

import android.content.Context;

public abstract class SurfersAdapter<T> extends MutableListAdapter<T> {

    public abstract void loadData(Context context,String id);

    public abstract void loadData(Context context);
}
