/*
 * A ScrollView that passes each scroll change to a listener, detects when scrolling has come to
 * rest, and turns horizontal flings into calls on a WebViewMenu.onCanScrollListener. A scroll
 * change records the time and, unless a check is already running, posts scrollerTask. That task
 * reposts itself every newCheck milliseconds until the offset stops moving, and isStarted marks
 * that a chain is active. Each touch event goes first to a GestureDetector, whose only working
 * callback is onFling, and then to the normal ScrollView handling.
 */
package ru.renmevia.ui.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    public static final int MAX_SCROLL_DELTA = 1;
    private OnScrollListener mScrollListener;
    protected static final float SWIPE_MIN_DISTANCE = 50, SWIPE_THRESHOLD_VELOCITY = 0, SWIPE_MAX_OFF_PATH = 300;
    /**
     * Время, когда мы эту прокрутили в последний раз
     */
    private long mLastScrolled;
    private WebViewMenu.onCanScrollListener mOnCanScrollListener;
    private float mScreenDensity;
    private int mScreenWidth;
    private int mScreenHeight;
    
    public interface OnScrollStoppedListener{
        void onScrollStopped();
    }
    private OnScrollStoppedListener onScrollStoppedListener;    
    private Runnable scrollerTask;
    private int initialPosition;
    /**
     * Poll interval in milliseconds, and also the quiet time that must pass after the last scroll
     * change before a stop is reported.
     */
    private int newCheck = 100;
    private final int SWIPE_DP = 35;
    private DisplayMetrics dm=new DisplayMetrics();
    private Context mContext ;
    private boolean isStarted = false;
    
    
    
    public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		scrollerTask = new Runnable() {
			 
	        public synchronized void run() {                        
	            int newPosition = getScrollY();
	            // A stop needs both an offset unchanged since the previous sample and more than
	            // newCheck ms since the last scroll change. Example: with the last change at 0 ms,
	            // a run at exactly 100 ms fails the strict test and reposts, so the stop is
	            // reported on a later run.
	            if(initialPosition - newPosition == 0 && System.currentTimeMillis()-mLastScrolled>newCheck){//has stopped
	                // Clearing isStarted lets the next scroll change or startScrollerTask post a
	                // new chain.
	                isStarted = false;
	                if (onScrollStoppedListener!=null){
	                	onScrollStoppedListener.onScrollStopped();
	                }
	            }else{            	
	                initialPosition = getScrollY();	                
	                postDelayed(scrollerTask, newCheck);
	            }
	        }
	    };
	    detector = new GestureDetector(mContext, new GestureDetector.OnGestureListener() {
			
			@Override
			public void onShowPress(MotionEvent e) {}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
					return false;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				try{
					// Flings moving more than SWIPE_MAX_OFF_PATH pixels vertically are ignored. A
					// leftward fling must cover more than SWIPE_MIN_DISTANCE pixels and be more
					// horizontal than vertical in both distance and velocity. Example: start x
					// 400, end x 300, vertical change 20 gives 100 > 50 and 100 > 20.
					if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
						
					}else 
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && ((e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())) && (Math.abs(velocityX)> Math.abs(velocityY))) {
						// When a listener is set, a leftward fling reports 10 to it.
						if (mOnCanScrollListener!=null)
							mOnCanScrollListener.canNotScrollHorisontally(10);
						else if (mOnCanScrollListener!=null && 
								((mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
								&& e1.getX()>mScreenWidth-mScreenDensity*SWIPE_DP)
								|| (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
								&& e1.getX()>mScreenHeight-mScreenDensity*SWIPE_DP)))
							
							mOnCanScrollListener.canNotScrollHorisontally(10);
						else if (mOnCanScrollListener!=null&& 
									((mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
									&& e1.getX()>mScreenWidth-mScreenDensity*SWIPE_DP)
									|| (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
									&& e1.getX()>mScreenHeight-mScreenDensity*SWIPE_DP))
									){
								mOnCanScrollListener.canNotScrollHorisontally(10);														            
						}
			        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && (e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY()) && (Math.abs(velocityX)> Math.abs(velocityY))) {
			        	
			        	// A rightward fling passes the mirrored test and reports -10.
			        	if (mOnCanScrollListener!=null)
			        		mOnCanScrollListener.canNotScrollHorisontally(-10);
						else if (mOnCanScrollListener!=null&& e1.getX()<mScreenDensity*SWIPE_DP){
							mOnCanScrollListener.canNotScrollHorisontally(-10);
						}else if (mOnCanScrollListener!=null&& e1.getX()>mScreenDensity*SWIPE_DP){			  							
			            }
			        }
				}catch(NullPointerException e){}						
				// Returning false leaves the fling unconsumed, and onTouchEvent ignores the
				// detector's result anyway.
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
	}	       

    public void setOnScrollStoppedListener(OnScrollStoppedListener listener){
        onScrollStoppedListener = listener;
    }
    /**
     * Starts the stop check without waiting for a scroll change. The isStarted guard keeps a
     * second chain from being posted while one is running.
     */
    public void startScrollerTask(){
    	if (!isStarted){
    		isStarted = true;
	        initialPosition = getScrollY();	        
	        postDelayed(scrollerTask, newCheck);
    	}
    }
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        mLastScrolled = System.currentTimeMillis();
        if (mScrollListener != null)
            mScrollListener.onScrollChanged(l, t, oldl, oldt);
        if (!isStarted){
        	isStarted = true;
	        initialPosition = getScrollY();	        
	        postDelayed(scrollerTask, newCheck);
        }
        
    }

    public interface OnScrollListener {
        public void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * Возможно ли скроллить
     */
    public boolean isScrollPossible() {
        // True when the content is taller than the view, so there is room to scroll vertically.
        return computeVerticalScrollRange() > getHeight();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

	public OnScrollStoppedListener getOnScrollStoppedListener() {
		return onScrollStoppedListener;
	}
	
	public WebViewMenu.onCanScrollListener getOnCanScrollListener() {
		return mOnCanScrollListener;
	}

	public void setOnCanScrollListener(
			WebViewMenu.onCanScrollListener onCanScrollListener) {
		this.mOnCanScrollListener = onCanScrollListener;
	}
	/**
	 * True from a scroll change until scrollerTask reports the stop.
	 */
	public boolean isScrolled(){
		Log.i("isScrolled", isStarted+"");
		return isStarted;
	}
	GestureDetector detector;
	
	private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dm==null){
			((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
			mScreenDensity = dm.density;
		    mScreenHeight = dm.heightPixels;
		    mScreenWidth = dm.widthPixels;
		}
        // The detector sees every event before the ScrollView does, and its return value plays no
        // part in handling.
        detector.onTouchEvent(ev);
        boolean handled = false;
        try{
        	// Any exception from the ScrollView's own handling is swallowed, and the event is
        	// reported as not handled.
        	handled = super.onTouchEvent(ev);
        }catch(Exception e){}
		return handled;
	}
	
	public GestureDetector getGestureDetector(){
		return detector;
	}
}
