/*
 * Extends the HTML5 web view with a long-press menu for images and edge-swipe detection for
 * horizontal navigation. Every touch goes first to a gesture detector built in init, then to the
 * superclass. A long press on an image shows a one-item dialog whose choice goes to the
 * OnLongPressMenuListener with the image URL. A horizontal fling that the page cannot absorb, or
 * that starts in a screen-edge zone at the page's limit, reports a signed delta to the
 * onCanScrollListener. The other methods keep children with one specific surface class name from
 * drawing on top of the page, and swallow some superclass exceptions.
 */
package ru.renmevia.ui.support;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

public class WebViewMenu extends HTML5WebView{
	
	public final static int LONG_PRESS_TIME = 1000;
	
	/**
	 * The image dialog passes the position of its only item, 0, which equals ID_SAVEIMAGE.
	 */
	public final static int ID_SAVEIMAGE = 0;
	public final static int ID_OPEN_IN_BROWSER = 1;
	public final static int ID_COPY_LINK = 2;
	public final static int ID_BACK = 3;
	public final static int ID_REFRESH = 4;


	private GestureDetector detector;
	private Context mContext;
	private AlertDialog mLongPressDialog;
	private AlertDialog mLongPressDialogImg;
	/**
	 * Display size in pixels, read once in init; the landscape edge checks compare against
	 * mScreenHeight rather than the width.
	 */
	private int mScreenWidth;
	private int mScreenHeight;

	private onCanScrollListener mOnCanScrollListener;
	private OnLongPressMenuListener mLongPressMenuListener;


    //Gestures settings
    protected static final float SWIPE_MIN_DISTANCE = 50;
	/**
	 * Zero, so any fling with nonzero horizontal speed passes the velocity test.
	 */
	protected static final float SWIPE_THRESHOLD_VELOCITY = 0;
	protected static final float SWIPE_MAX_OFF_PATH = 300;
	/**
	 * Margin in pixels used by canScrollHorizontal, and the magnitude reported to
	 * onCanScrollListener.
	 */
	protected static final float SCROLL_DELTA = 10;
    private final int SWIPE_DP = 35; //width of the screen edge zone for swipes, in dp

    /**
     * Pixels per dp, so SWIPE_DP * density is the edge zone in pixels; with density 2 it is 70 px,
     * and on a 1080 px portrait screen a right-edge swipe must start past x = 1010.
     */
    private float density;

	/**
	 * Set to true on each tap-up by the gesture detector and never cleared here; callers reset it
	 * through setSingleTaped.
	 */
	private boolean isSingleTaped = false;


	public boolean isSingleTaped() {
		return isSingleTaped;
	}

	public void setSingleTaped(boolean isSingleTaped) {
		this.isSingleTaped = isSingleTaped;
	}

	public interface onCanScrollListener{
		/**
		 * Receives +SCROLL_DELTA for a right-to-left fling and -SCROLL_DELTA for a left-to-right
		 * fling.
		 */
		public void canNotScrollHorisontally(int scrollDelta);
	}
	
	public onCanScrollListener getOnCanScrollListener() {
		return mOnCanScrollListener;
	}

	public void setOnCanScrollListener(
			onCanScrollListener mOnScrollListener) {
		this.mOnCanScrollListener = mOnScrollListener;
	}

	public interface OnLongPressMenuListener {
	    /**
	     * id is the clicked position in whichever dialog was shown; url is null from the main menu
	     * and the hit-test extra from the image menu.
	     */
	    void onLongPress(int id, String url);
	}

	public OnLongPressMenuListener getLongPressMenuListener() {
		return mLongPressMenuListener;
	}

	public void setOnLongPressMenuListener(
			OnLongPressMenuListener mLongPressMenuListener) {
		this.mLongPressMenuListener = mLongPressMenuListener;
	}

	
	public WebViewMenu(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public WebViewMenu(Context context, AttributeSet attrs){
		super(context,attrs);
		mContext = context;
		init();
	}


	/**
	 * Builds both dialogs and the gesture detector; it runs from each constructor because
	 * onTouchEvent uses detector without a null check.
	 */
	private void init(){
        final CharSequence[] items = {"Обновить", "Открыть в браузере / YouTube", "Скопировать ссылку", "Назад"};

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		  builder.setTitle("");
		  builder.setItems(items, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int item) {
		    	  // The main menu passes only the clicked position, with no URL.
		    	  if ( mLongPressMenuListener    != null)
		    		  mLongPressMenuListener.onLongPress(item,null);
		      }
		  });
		  WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		  Display display = wm.getDefaultDisplay();
		  this.mScreenWidth = display.getWidth();
	      this.mScreenHeight = display.getHeight();

          density = getResources().getDisplayMetrics().density;

		  detector =  new GestureDetector(mContext, new GestureDetector.OnGestureListener() {

		      @Override
		      public boolean onDown(MotionEvent motionEvent) {
		       return false;
		      }   

		      @Override
		      public void onShowPress(MotionEvent motionEvent) {

		      }

		      @Override
		      public boolean onSingleTapUp(MotionEvent motionEvent) {
			      isSingleTaped = true;
		       return false;
		      }

		      @Override
		      public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		       return false;
		      }

		      @Override
		      public void onLongPress(MotionEvent motionEvent) {

		       // Uses the web view's hit test of the touched element: only image or image-link
		       // targets open the image dialog, other types do nothing, and any exception from
		       // showing it is swallowed.
		       HitTestResult result = getHitTestResult();
		       if (result != null) {
		          int type = result.getType();
		          
		          try {
		        	  if (type == HitTestResult.IMAGE_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
		        		  mLongPressDialogImg.show();
		        	  }
		          }
		          catch(Exception e){
		        	  
		          }
		         
		         }
		       }

		      @Override
		      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		       
		    	  // Check movement along the Y-axis. If it exceeds SWIPE_MAX_OFF_PATH,
			      // then dismiss the swipe.
			      if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
			              return false;
			      }
	
			      // Right to left swipe
			      if ((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
			        // Horizontal travel must exceed vertical travel and horizontal speed must beat
			        // vertical speed, so diagonal flings are ignored.
			        if (e1.getX() - e2.getX() > Math.abs(e1.getY() - e2.getY()) && Math.abs(velocityX) > Math.abs(velocityY) ) {

					  // If the page cannot scroll SWIPE_MIN_DISTANCE in either direction, the
					  // swipe is forwarded as +SCROLL_DELTA.
					  if ((mOnCanScrollListener != null) && (!canScrollHorizontal(-(int)SWIPE_MIN_DISTANCE) && !canScrollHorizontal((int)SWIPE_MIN_DISTANCE))) {
						  mOnCanScrollListener.canNotScrollHorisontally((int)SCROLL_DELTA);
					  }
					  // swipe right to left
					  else if ((mOnCanScrollListener == null) ||
							  !(!canScrollHorizontal(-(int)SWIPE_MIN_DISTANCE) &&
				          //need to be on the rightmost site of the screen
							  (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !(e1.getX() > mScreenWidth - (SWIPE_DP * density)) ||
							  (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !(e1.getX() > (mScreenHeight - (SWIPE_DP * density)))))))
					  {
							  // On a scrollable page, the swipe is forwarded only when the page is
							  // at its right limit and the fling began inside the right edge zone,
							  // measured against the width in portrait and the height in
							  // landscape.
							  if (mOnCanScrollListener != null && !canScrollHorizontal((int)SWIPE_MIN_DISTANCE)) {
							  	 if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
									  	&& e1.getX() > mScreenWidth - (SWIPE_DP * density) ||
							  		 mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
									 	&& e1.getX() > (mScreenHeight - (SWIPE_DP * density))) {

									  mOnCanScrollListener.canNotScrollHorisontally((int)SCROLL_DELTA);
								  }
							  }
					  }
			        }
			      }
			      else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
			    		  && e2.getX() - e1.getX() > Math.abs(e2.getY() - e1.getY()) && Math.abs(velocityX) > Math.abs(velocityY)) {
			    	  // Mirrors the right-to-left case: a page that cannot scroll either way
			    	  // always forwards -SCROLL_DELTA.
			    	  if ((mOnCanScrollListener != null) && (!canScrollHorizontal(-(int)SWIPE_MIN_DISTANCE) && !canScrollHorizontal((int)SWIPE_MIN_DISTANCE))) {
			    		  mOnCanScrollListener.canNotScrollHorisontally(-(int)SCROLL_DELTA);
			    	  }
					  else if ((mOnCanScrollListener != null) && (!canScrollHorizontal(-(int)SWIPE_MIN_DISTANCE) && e1.getX() < density * SWIPE_DP)) {
						  // Otherwise the swipe is forwarded only when the page is at its left
						  // limit and the fling began inside the left edge zone, x < SWIPE_DP *
						  // density.
						  mOnCanScrollListener.canNotScrollHorisontally(-(int)SCROLL_DELTA);
					  }
			    	  else if ((mOnCanScrollListener != null) && (!canScrollHorizontal((int)SWIPE_MIN_DISTANCE))) {
			    	  }
			      }
		       // Always false, so flings never claim the event and the superclass still gets the
		       // same touches.
		       return false;
		      }
		      
		  });
          mLongPressDialog = builder.create();

		  final CharSequence[] itemsImg = {"Сохранить изображение"};
		  
		//download image
			AlertDialog.Builder builderImg = new AlertDialog.Builder(mContext);
			builderImg.setTitle("");
		 	builderImg.setItems(itemsImg,new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int item) {
			    		  // Reads the hit test again at click time and sends its extra, the image
			    		  // URL, with position 0.
			    		  if ( mLongPressMenuListener != null && getHitTestResult()!= null)
			    			  mLongPressMenuListener.onLongPress(item,getHitTestResult().getExtra());
	                }
	                });
            mLongPressDialogImg = builderImg.create();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = false;
		// The detector sees every event before the superclass does, so gestures are still tracked
		// when the superclass throws; such an exception leaves res false.
		detector.onTouchEvent(event);
		try {
			res = super.onTouchEvent(event);
		} catch (java.lang.Exception e) {
		}
		return res;
	}

	/**
	 * Tells whether the view can scroll more than SCROLL_DELTA pixels in the sign of direction; a
	 * zero direction or content that fits (range 0) gives false. With scroll range 1000, extent
	 * 400 and offset 5, range is 600: leftward, 5 > 10 is false, and rightward, 5 < 589 is true.
	 */
	public boolean canScrollHorizontal(int direction) {
	    final int offset = computeHorizontalScrollOffset();
	    final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
	    if (range == 0) return false;
	    if (direction < 0) {
	        return offset > SCROLL_DELTA;
	    } else if (direction > 0) {
	        return offset < range - 1 - SCROLL_DELTA;
	    } else {
	        return false;
	    }
	}
	
	@Override
	public void addView(View child, int index){
		// A child with the matched surface class name is set to draw beneath the window rather
		// than on top, at the moment it is added.
		if ( child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")){
			((SurfaceView)child).setZOrderOnTop(false);
		}
		super.addView(child, index);
	}
	
	public void manageFlash(){
		for (int i = 0; i < this.getChildCount(); i++) {
			 View child = this.getChildAt(i);
			 if ( child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")){
				((SurfaceView)child).setZOrderOnTop(false);
				// Removing the child and adding it again at the same index sends it through the
				// addView override, and the loop index stays valid because the child count does
				// not change.
				removeViewAt(i);
				addView(child, i);
			 }
		}
		invalidate();
	}
	
	@TargetApi(11)
	@Override
    public void onResume() {
		// Re-attaches matched surfaces as manageFlash does, before the superclass resumes.
		for (int i = 0; i < this.getChildCount(); i++) {
			 View child = this.getChildAt(i);
			 if ( child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")){
					((SurfaceView)child).setZOrderOnTop(false);
					removeViewAt(i);
					addView(child, i);
				 }
		}
		super.onResume();
	}
	
	/**
	 * Checks direct children only; the first one with the matched class name returns true.
	 */
	public boolean hasFlash(){
		for (int i = 0; i < this.getChildCount(); i++) {
			 View child = this.getChildAt(i);
			 if ( child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")){
					return true;
				 }
		}
		return false;
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasWindowFocus){
		try {
			// A NullPointerException from the superclass is caught and ignored, so a focus change
			// never propagates it.
			super.onWindowFocusChanged(hasWindowFocus);
		}
		catch (NullPointerException e){
			
		}
	}
	
}
