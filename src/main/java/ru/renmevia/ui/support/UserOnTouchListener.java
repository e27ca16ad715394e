/*
 * Touch listener that highlights a pressed row: on press it swaps in a selected background and
 * turns the login text white, and on release, cancel or outside touch it restores a white
 * background and dark grey text.
 */
package ru.renmevia.ui.support;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ru.renmevia.R;

public class UserOnTouchListener implements View.OnTouchListener {

    private Context mContext;

    public UserOnTouchListener(Context context) {
        this.mContext = context;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Log.i("user", "click " + event.getAction() + "  " + event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.login_selected_bg));
                // The lookup is checked because rows without a userLogin child still get the
                // background change.
                if (view.findViewById(R.id.userLogin) != null) {
                    ((TextView)view.findViewById(R.id.userLogin)).setTextColor(Color.WHITE);
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            {
                view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.white));
                if (view.findViewById(R.id.userLogin) != null) {
                    ((TextView)view.findViewById(R.id.userLogin)).setTextColor(Color.parseColor("#3c3c3c"));
                }
            }
            break;
        }
        // Returning false leaves the event unconsumed, so the view's own click and long-click
        // handling still run after the highlight.
        return false;
    }
}
