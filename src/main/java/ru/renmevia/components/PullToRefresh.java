/*
 * Wraps a ListView in a vertical layout with a header above it and turns a downward drag, started
 * while the list sits at its top, into a refresh request. onInterceptTouchEvent watches the
 * gesture and takes it over once the finger moves down past the touch slop. onTouchEvent then
 * updates the header text and, on release, either starts refreshing and calls the listener or
 * hides the header. mStartY, mPulling and mRefreshing carry the gesture's state between these
 * calls, and onRefreshComplete must be called to leave the refreshing state, because no new pull
 * starts while it is set.
 */
package ru.renmevia.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.renmevia.R;

/**
 * A ListView with a "pull to refresh" header above it. The header is not a header view of the list,
 * so the positions the list reports are adapter positions.
 */
public class PullToRefresh extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Drag distance beyond which a release refreshes; init converts it to pixels, e.g. 60 dp at
     * density 2.0 gives 120 px.
     */
    private static final int REFRESH_DISTANCE_DP = 60;

    private ListView mListView;
    private View mHeader;
    private View mHeaderImage;
    private ProgressBar mHeaderProgress;
    private TextView mHeaderText;
    private OnRefreshListener mOnRefreshListener;
    private int mTouchSlop;
    private int mRefreshDistance;
    private float mStartY;
    private boolean mPulling;
    private boolean mRefreshing;

    public PullToRefresh(Context context) {
        super(context);
        init();
    }

    public PullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);

        // Inflated with the layout as parent for its layout params but not attached, then added
        // first so it sits above the list.
        mHeader = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_header, this, false);
        mHeaderImage = mHeader.findViewById(R.id.pull_to_refresh_image);
        mHeaderProgress = (ProgressBar) mHeader.findViewById(R.id.pull_to_refresh_progress);
        mHeaderText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
        // Stays hidden until a pull begins and again after each reset.
        mHeader.setVisibility(GONE);
        addView(mHeader);

        mListView = new ListView(getContext());
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Minimum movement, in pixels, before a move counts as a drag, so small jitters on a tap
        // never start a pull.
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mRefreshDistance = (int) (REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density);
    }

    public ListView getListView() {
        return mListView;
    }

    public void setAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    public ListAdapter getAdapter() {
        return mListView.getAdapter();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mListView.setOnScrollListener(listener);
    }

    public void setSelection(int position) {
        mListView.setSelection(position);
    }

    public void setEmptyView(View emptyView) {
        mListView.setEmptyView(emptyView);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Hides the "refreshing" header; called when the refresh has finished.
     */
    public void onRefreshComplete() {
        mRefreshing = false;
        resetHeader();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Start of each gesture; later moves, and the release test, measure from this
                // point.
                mStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Takes over only a downward move larger than the slop with the list at its top,
                // e.g. slop 16 px, down at 100, move to 120 gives 20 and intercepts. Returning
                // true routes the rest of the gesture to onTouchEvent, and the list receives
                // ACTION_CANCEL.
                if (!mRefreshing && ev.getY() - mStartY > mTouchSlop && isListAtTop()) {
                    mPulling = true;
                    updateHeader(ev.getY());
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without an active pull, the default LinearLayout handling applies.
        if (!mPulling) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                updateHeader(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                mPulling = false;
                // Measured from the ACTION_DOWN point, not from where interception began, e.g.
                // down at 100 px, up at 230 px with a 120 px threshold refreshes.
                if (ev.getY() - mStartY > mRefreshDistance) {
                    // The header stays visible with the progress bar until onRefreshComplete
                    // clears this flag.
                    mRefreshing = true;
                    mHeaderImage.setVisibility(GONE);
                    mHeaderProgress.setVisibility(VISIBLE);
                    mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onRefresh();
                    }
                } else {
                    resetHeader();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                resetHeader();
                break;
        }
        // Returns true to keep receiving the rest of the gesture.
        return true;
    }

    private boolean isListAtTop() {
        // A list with no child views counts as at the top, so a pull still works when it shows
        // nothing.
        if (mListView.getChildCount() == 0) {
            return true;
        }
        // At the top means position 0 is the first visible item and its top has not moved above
        // the list's top padding.
        return mListView.getFirstVisiblePosition() == 0
                && mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
    }

    private void updateHeader(float y) {
        mHeader.setVisibility(VISIBLE);
        mHeaderImage.setVisibility(VISIBLE);
        mHeaderProgress.setVisibility(GONE);
        // Uses the same threshold as ACTION_UP, so the label always predicts what a release at
        // this point will do.
        mHeaderText.setText(y - mStartY > mRefreshDistance
                ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
    }

    /**
     * Restores the idle look, with the image shown and the progress bar hidden, for the next pull.
     */
    private void resetHeader() {
        mHeader.setVisibility(GONE);
        mHeaderImage.setVisibility(VISIBLE);
        mHeaderProgress.setVisibility(GONE);
        mHeaderText.setText(R.string.pull_to_refresh_pull_label);
    }
}
