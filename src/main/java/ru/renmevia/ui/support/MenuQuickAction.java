/*
 * Wraps a PopupWindow around the inflated popup_menu container. Callers add row views, show the
 * popup as a drop-down below an anchor and dismiss it.
 */
package ru.renmevia.ui.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import ru.renmevia.R;

/**
 * Drop-down menu shown under the header's menu button; rows are the views added with {@link #addView(View)}.
 */
public class MenuQuickAction {

    private PopupWindow mWindow;
    private ViewGroup mTrack;

    public MenuQuickAction(Context context) {
        mTrack = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.popup_menu, null);

        mWindow = new PopupWindow(context);
        mWindow.setContentView(mTrack);
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is needed for outside touches and the back key to dismiss the
        // window. Transparent keeps the layout's own look.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
    }

    public void addView(View view) {
        // Rows appear in the order they were added, and getView indexes them in that same order.
        mTrack.addView(view);
    }

    public View getView(int index) {
        // Returns null when the index is out of range, as ViewGroup.getChildAt does.
        return mTrack.getChildAt(index);
    }

    public void show(View anchor) {
        mWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
