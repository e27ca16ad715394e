/*
 * Builds a PopupWindow from a horizontal or vertical layout with up and down arrows, and collects
 * caller-added views in its tracks container. show measures the content and picks an x position
 * that keeps it on screen. It places the popup above or below the anchor, whichever side has more
 * room, and points the matching arrow at the anchor's center.
 */
package ru.renmevia.ui.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import ru.renmevia.R;

/**
 * Popup window with an arrow, shown above or below an anchor view.
 * Orientation 0 lays the added views out horizontally, 1 vertically.
 */
public class QuickAction {

    /**
     * Any orientation value other than 0 selects the vertical layout.
     */
    private static final int HORIZONTAL = 0;

    public interface OnDismissListener {
        void onDismiss();
    }

    private PopupWindow mWindow;
    private View mRootView;
    private ViewGroup mTrack;
    private View mArrowUp;
    private View mArrowDown;
    private OnDismissListener mDismissListener;

    public QuickAction(Context context, int orientation) {
        mRootView = LayoutInflater.from(context).inflate(
                orientation == HORIZONTAL ? R.layout.popup_horizontal : R.layout.popup_vertical, null);
        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Both layouts must contain views with the ids tracks, arrow_up and arrow_down.
        mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
        mArrowUp = mRootView.findViewById(R.id.arrow_up);
        mArrowDown = mRootView.findViewById(R.id.arrow_down);

        mWindow = new PopupWindow(context);
        mWindow.setContentView(mRootView);
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        // Forwards the window's dismissal to the listener set through setOnDismissListener.
        // Without a listener, nothing is called.
        mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mDismissListener != null) {
                    mDismissListener.onDismiss();
                }
            }
        });
    }

    public void addView(View view) {
        mTrack.addView(view);
    }

    public View getView(int index) {
        return mTrack.getChildAt(index);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());

        // Measuring with unspecified specs gives the popup's natural size before it is shown; the
        // x and y positions below depend on it.
        mRootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int rootWidth = mRootView.getMeasuredWidth();
        int rootHeight = mRootView.getMeasuredHeight();

        DisplayMetrics dm = anchor.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        int xPos;
        // When the popup would run past the right edge, its right edge is aligned with the
        // anchor's right edge. Example: screen 1080, anchor left 900 and width 100, popup 300
        // gives xPos 900 − (300 − 100) = 700. A negative result is clamped to 0.
        if (anchorRect.left + rootWidth > screenWidth) {
            xPos = anchorRect.left - (rootWidth - anchor.getWidth());
            xPos = xPos < 0 ? 0 : xPos;
        } else if (anchor.getWidth() > rootWidth) {
            xPos = anchorRect.centerX() - rootWidth / 2;
        } else {
            xPos = anchorRect.left;
        }
        // The arrow offset is measured from the popup's left edge. For example, anchor center 950
        // with xPos 700 puts the arrow at 250.
        int arrowPos = anchorRect.centerX() - xPos;

        // The popup goes above when there is more room above the anchor than below. On a tie it
        // goes below.
        boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;
        int yPos = onTop ? anchorRect.top - rootHeight : anchorRect.bottom;

        showArrow(onTop ? mArrowDown : mArrowUp, onTop ? mArrowUp : mArrowDown, arrowPos);
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    private void showArrow(View showArrow, View hideArrow, int requestedX) {
        showArrow.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
        // Centers the arrow on requestedX, using the arrow width from the measure pass in show.
        // The arrow's layout params must be MarginLayoutParams.
        params.leftMargin = requestedX - showArrow.getMeasuredWidth() / 2;
        showArrow.setLayoutParams(params);
        // INVISIBLE keeps the hidden arrow's space, so the content stays in the same place
        // whichever arrow shows.
        hideArrow.setVisibility(View.INVISIBLE);
    }
}
