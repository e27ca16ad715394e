/*
 * Makes every scroll take one set duration, 250 ms unless setFixedDuration changes it, however far
 * it goes. Both startScroll overloads pass mDuration to the parent's five-argument call.
 */
package ru.renmevia.ui.support;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that scrolls with the same duration whatever the distance.
 */
public class FixedSpeedScroller extends Scroller {

    private int mDuration = 250;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /**
     * Applies only to scrolls started after this call, since mDuration is read when a scroll
     * starts.
     */
    public void setFixedDuration(int duration) {
        mDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is ignored, so a caller that computes a duration from the distance
        // still gets mDuration.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }
}
