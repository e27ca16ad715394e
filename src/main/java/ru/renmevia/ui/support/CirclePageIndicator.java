/*
 * Draws an outlined circle for each page of the attached ViewPager and a filled circle over the
 * current one, centring the row within the padded width. setViewPager makes this view the pager's
 * page change listener and reads the pager's current item. From then on onPageSelected keeps
 * mCurrentPage in step and redraws. Each pager callback is passed on to the listener given to
 * setOnPageChangeListener. Nothing is drawn before a pager is attached or while its adapter has no
 * pages.
 */
package ru.renmevia.ui.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle per page of a ViewPager and fills the current one.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRadius;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Radius 3 dp and stroke 1 dp, e.g. density 2.0 gives a 6 px radius and a 2 px stroke.
        mRadius = 3 * density;
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(density);
        mPaintStroke.setColor(0xFF999999);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(0xFF555555);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits one circle plus its stroke and the vertical padding, with 1 px spare, e.g. radius
        // 6, stroke 2, no padding gives 15 px; the width takes what the parent offers.
        int height = (int) (2 * mRadius + mPaintStroke.getStrokeWidth() + getPaddingTop() + getPaddingBottom() + 1);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null) {
            return;
        }
        // The attached pager must already have an adapter when this draws.
        int count = mViewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // Circle centres are spaced three radii apart, leaving one radius of gap between circles.
        float threeRadius = mRadius * 3;
        float dY = getPaddingTop() + mRadius;
        // Centre of the first circle; e.g. width 200, no padding, radius 6 and 4 pages give 6 +
        // 100 - 36 = 70, so circles sit at 70, 88, 106 and 124.
        float longOffset = getPaddingLeft() + mRadius
                + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2.0f - (count * threeRadius) / 2.0f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(longOffset + i * threeRadius, dY, mRadius, mPaintStroke);
        }
        // Drawn after the outlines so the fill covers the current page's circle.
        canvas.drawCircle(longOffset + mCurrentPage * threeRadius, dY, mRadius, mPaintFill);
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        // Replaces the pager's own listener with this view, so other code that needs page events
        // must register through setOnPageChangeListener here.
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // Moves the pager after attaching, so mCurrentPage ends at initialPosition rather than the
        // pager's previous item.
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // A pager must be attached first, since this calls it directly.
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Tracks swipes as well as setCurrentItem calls, so the filled circle follows the page
        // shown.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
