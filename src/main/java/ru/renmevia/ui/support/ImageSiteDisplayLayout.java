/*
 * Shows one site's image at full screen width, with a low-resolution thumbnail as a placeholder,
 * the author's avatar and login, and a two-column grid of similar sites. setSite stores the site
 * and the image loader, then loadSite reads screen metrics, starts the thumbnail and full-image
 * loads, and builds the similar-site grid. That grid comes from the cached list after the next
 * layout pass, or from a background fetch. Image view heights come from the screen width and the
 * site's big-thumbnail proportions, so space is reserved before any bitmap arrives. Horizontal
 * flings become scroll hints for an optional listener, and clear and destroy stop pending loads
 * and rendering.
 */
package ru.renmevia.ui.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.FailReason.FailType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import ru.renmevia.R;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.model.Site;
import ru.renmevia.ui.SurfersProfileActivity;

public class ImageSiteDisplayLayout extends RelativeLayout {

	public static final String NO_LIKES_SHORTURL = "bcTZ3957D";
	/**
	 * Width in dp of the screen-edge band checked in the fling tests. It is multiplied by
	 * mScreenDensity to get pixels, e.g. 35 × 2.0 = 70 px.
	 */
	private final int SWIPE_DP = 35;

	/**
	 * Fling thresholds in pixels: at least 50 of horizontal travel and at most 300 of vertical
	 * drift. A velocity threshold of 0 lets any nonzero horizontal speed pass.
	 */
	protected static final float SWIPE_MIN_DISTANCE = 50.0F;
	protected static final float SWIPE_THRESHOLD_VELOCITY = 0.0F;
	protected static final float SWIPE_MAX_OFF_PATH = 300.0F;
	
	// similar sites
    ViewGroup left;
    ViewGroup right;
	
	/**
	 * Every touch on this view is fed to this detector, and getGestureDetector also returns it.
	 */
	private GestureDetector detector;
	
	/**
	 * Reused holder that loadSite fills from the default display each time a site is loaded.
	 */
	private DisplayMetrics dm = new DisplayMetrics();
	
	/**
	 * Largest width or height allowed for a bitmap set on mSiteImage; larger loaded images are
	 * passed to Utils.getResizedBitmap with this bound.
	 */
	protected static final int MAX_PIXELS = 2048;
	
	/**
	 * Refreshed on every loadSite; mScreenWidth is the base of every image height computed in this
	 * class.
	 */
	private float mScreenDensity;
	private int mScreenWidth;
	private int mScreenHeight;
	
	Context mContext;
	private TextView mUserLogin;

	// images progress
	private ProgressBar mProgress;
	private View mTopLayout;
	private Animation mAlphaShow;
	private boolean isCurrentShowAnim = true;
	private ImageLoader mImageLoader;
	private ImageView mSiteImageThumb;
	
	// site data fields
	private GifDecoderView mSiteImage;
	private ImageView mUserImage;
	private View mUserInfo;
	private ImageView mUserImageColor;
	/**
	 * Site currently shown. Loader callbacks and click listeners read it when they fire, not when
	 * they are created, so replacing it mid-load makes them use the new site.
	 */
	private Site mSite;
	private TextView mSiteTitle;
	OnSimilarSiteClickListener mSimilarSiteClickListener;
	OnSimilarSitesLoadedListener mSimilarSitesLoadedListener;
	/**
	 * Options for the main image, thumbnail and avatars, with no fade.
	 */
	private DisplayImageOptions mOptionsSite;
	/**
	 * Options for similar-site thumbnails, which fade in through FadeInBitmapDisplayer.
	 */
	private DisplayImageOptions mOptionsSimilarSite;
	/**
	 * True while SimilarSitesLoader runs; reset both on success and on error.
	 */
	public boolean isLoading;
	/**
	 * Pending similar-sites fetch, held so clear() can cancel it; set back to null when the task
	 * finishes or fails.
	 */
	private AsyncTask<Void, Void, List<Site>> loaderTask;
	
	private WebViewMenu.onCanScrollListener mOnCanScrollListener;
	
	public ImageSiteDisplayLayout(Context context) {
		super(context);
		init(context);
	}
	
	public ImageSiteDisplayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Inflates the layout into this view, binds its children, builds the two image option sets and
	 * creates the gesture detector. Child views must be bound first, because every later loader
	 * and listener uses them.
	 */
	@SuppressLint("NewApi")
	private void init(Context ctx) {
		mContext = ctx;
		// attachToRoot is true, so the inflated children become children of this RelativeLayout,
		// which is what lets initViews find them with findViewById on this.
		LayoutInflater.from(ctx).inflate(R.layout.image_site_layout, this, true);
		initViews();
		
		// resetViewBeforeLoading(false) keeps whatever bitmap is already in a view until the new
		// one is ready.
		mOptionsSite = new DisplayImageOptions.Builder()
				.cacheOnDisc(true)
				.cacheInMemory(true)
				.resetViewBeforeLoading(false)
				.build();
		mOptionsSimilarSite = new DisplayImageOptions.Builder()
				.cacheOnDisc(true)
				.cacheInMemory(true)
				.displayer(new FadeInBitmapDisplayer())
				.resetViewBeforeLoading(false)
				.build();

		mAlphaShow = AnimationUtils.loadAnimation(ctx, R.anim.alpha_show);
		
		// Only onFling does any work. Every callback returns false, so no gesture is consumed and
		// touches still reach the normal view handling.
		detector = new GestureDetector(mContext, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			@Override
			public void onShowPress(MotionEvent e) {

			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				return false;
			}
			@Override
			public void onLongPress(MotionEvent e) {

			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				try {
					// A fling whose vertical drift exceeds 300 px is not treated as a horizontal
					// swipe. Example: a finger down at y=100 and up at y=450 gives 350 > 300, so
					// the fling is ignored.
					if(Math.abs(e1.getY()-e2.getY())>SWIPE_MAX_OFF_PATH){
						return false;
					}
					// right to left
					if (e1.getX()-e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && e1.getX()-e2.getX() > Math.abs(e1.getY()-e2.getY()) && Math.abs(velocityX) > Math.abs(velocityY)) {

						// Right-to-left swipe: the start x minus the end x is over 50 and beats
						// the vertical distance, and the horizontal speed beats the vertical
						// speed. With a listener set, it receives +10. Example: e1.x=400,
						// e2.x=300, dy=20 gives 100 > 50 and 100 > 20.
						if (mOnCanScrollListener != null) {
							mOnCanScrollListener.canNotScrollHorisontally(10);
							
						}
						else if( mOnCanScrollListener != null && (mContext.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) && e1.getX()>mScreenWidth -  mScreenDensity*SWIPE_DP) {
						} 
						else if( (mContext.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) && (e1.getX() > (mScreenHeight - mScreenDensity*SWIPE_DP))) {
						} 
						else if (mOnCanScrollListener != null && (((mContext.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) && e1.getX()>mScreenWidth -  mScreenDensity*SWIPE_DP) || ((mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (e1.getX() > (mScreenHeight - mScreenDensity*SWIPE_DP))))) {
							mOnCanScrollListener.canNotScrollHorisontally(10);
						}
					} 
					// left to right
					else if (e2.getX()-e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && e2.getX() - e1.getX() > Math.abs(e2.getY()-e1.getY()) && Math.abs(velocityX) > Math.abs(velocityY))
					{
						// Mirror case for a left-to-right swipe; the listener receives -10.
						if (mOnCanScrollListener != null) {
							mOnCanScrollListener.canNotScrollHorisontally(-10);
						}
						else if( mOnCanScrollListener != null && e1.getX()<mScreenDensity*SWIPE_DP){
							mOnCanScrollListener.canNotScrollHorisontally(-10);
						}
						else if (mOnCanScrollListener != null){
							float xCoord = e1.getX();
						}
					}
				} catch (NullPointerException e) {
				}
				return false;
			}

			@Override
			public boolean onDown(MotionEvent arg0) {
				return false;
			}
		});
	}
	
	/**
	 * Resolves child views from the inflated layout. The login label gets the bold Helvetica face
	 * here, but loadSite later resets its style to normal.
	 */
	private void initViews() {
		mUserLogin = (TextView) findViewById(R.id.userLogin);
		mUserLogin.setTypeface(FontUtils.getHelveticaTypeface(getContext(), "Bold"));
		mSiteImage = (GifDecoderView) findViewById(R.id.siteImage);
		mSiteImageThumb = (ImageView) findViewById(R.id.siteImageThumb);
		mUserImage = (ImageView) findViewById(R.id.userImage);
		mUserInfo = findViewById(R.id.userInfo);
		mUserImageColor = (ImageView) findViewById(R.id.userImageColor);
		mProgress = (ProgressBar) findViewById(R.id.imageProgress);
		mTopLayout = findViewById(R.id.top_image_layout);
		mSiteTitle = (TextView) findViewById(R.id.siteTitle);

        // The two similar-site columns. SimilarSitesLoader looks them up again before emptying
        // them.
        left = (ViewGroup) findViewById(R.id.leftColumn);
        right = (ViewGroup) findViewById(R.id.rightColumn);
	}
	
	/**
	 * A null site is ignored and the previous site and loader stay in place. The loader passed
	 * here is kept for every later image load, and clear() also uses it.
	 */
	public void setSite(Site site, ImageLoader imageLoader) {
		if (site != null) {
			mSite = site;
			mImageLoader = imageLoader;
			loadSite(mSite);
		}
	}
	
	/**
	 * Runs on every loadSite. setOnClickListener replaces the earlier handler instead of adding
	 * one. A tap on the user block opens the profile screen with the login and chanel flag of
	 * mSite's short user, read at tap time.
	 */
	private void setListeners() {
		mUserInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSite != null) {
					Intent intent = new Intent(mContext, SurfersProfileActivity.class);
					intent.putExtra("login", mSite.getShortUser().getLogin());
					intent.putExtra("chanel", mSite.getShortUser().isChanel());
					mContext.startActivity(intent);
				}
			}
		});
		mUserInfo.setOnTouchListener(new UserOnTouchListener(mContext));
		setClickable(true);
	}

	/**
	 * Stops GIF rendering, releases the decoder's content and unbinds the drawables under the top
	 * image layout.
	 */
	public void destroy() {
		mSiteImage.stopRendering();
		mSiteImage.clear();
		Utils.unbindDrawables(mTopLayout);
	}
	
	public OnSimilarSiteClickListener getSimilarSiteClickListener() {
		return mSimilarSiteClickListener;
	}
	public void setSimilarSiteClickListener(OnSimilarSiteClickListener siteClickListener) {
		this.mSimilarSiteClickListener = siteClickListener;
	}
	public OnSimilarSitesLoadedListener getSimilarSitesLoadedListener() {
		return mSimilarSitesLoadedListener;
	}
	public void setSimilarSitesLoadedListener(OnSimilarSitesLoadedListener similarSitesLoadedListener) {
		this.mSimilarSitesLoadedListener = similarSitesLoadedListener;
	}
	
	/**
	 * Scrolls the top image layout by the same offset before scrolling this view itself.
	 */
	@Override
	public void scrollTo(int x, int y) {
		findViewById(R.id.top_image_layout).scrollTo(x, y);
		super.scrollTo(x, y);
	}
	
	/**
	 * Builds one grid row with its own view lookups. Rows are not recycled, so each call inflates
	 * a fresh layout. Thumbnail height follows the left column's measured width, which is only
	 * known after layout; this is why loadSite waits for a global layout pass before showing
	 * cached rows.
	 */
	private View getSimilarView(final Site site) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.similar_site_row, null, false);
		
		View progress = v.findViewById(R.id.progressBar);
		ImageView userImage = (ImageView) v.findViewById(R.id.userImage);
		View userInfo = v.findViewById(R.id.userInfo);
		ImageView userImageColor = (ImageView) v.findViewById(R.id.userImageColor);
		TextView author = (TextView) v.findViewById(R.id.userLogin);
		TextView siteTitle = (TextView) v.findViewById(R.id.siteTitle);
		TextView siteUrl = (TextView) v.findViewById(R.id.siteURL);
		ImageView thumbImage = (ImageView) v.findViewById(R.id.siteImage);
		View thumbImageBg = v.findViewById(R.id.siteImageBg);

		mImageLoader.displayImage(site.getShortUser().getAvatar(),
				userImage, mOptionsSite);
			
		// With no thumbnail URL, the height is twice the column width, e.g. a 150 px column gives
		// 300 px.
		if (TextUtils.isEmpty(site.getThumbUrl())) {
			thumbImage.getLayoutParams().height =  left.getMeasuredWidth() * 2;
		}
		else {
			// Scales the thumbnail's proportions to the column width. Example: a 300×600 thumbnail
			// in a 150 px column gives 600 × 150 / 300 = 300 px.
			thumbImage.getLayoutParams().height =  (int) ((float) site.getThumbUrlHeight() * left.getMeasuredWidth() / site.getThumbUrlWidth());
		}
		
		Log.i("similar", "" + site.getThumbUrlWidth() + "  " + site.getThumbUrlHeight() + "  " + ((float) site.getThumbUrlWidth() / (float) site.getThumbUrlHeight()) + "  " + left.getMeasuredWidth() + "  " + thumbImage.getLayoutParams().height);		
		
		siteTitle.setText(site.getTitle());
		author.setText(site.getShortUser().getLogin());
		userImageColor.setBackgroundColor(site.getShortUser().getStubColor());
		thumbImageBg.setBackgroundColor(site.getStubColor());
		// Есть ли тайтл?
		
		if(!TextUtils.isEmpty(site.getTitle())) {
			siteTitle.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (LayoutParams) userInfo.getLayoutParams();
			lp.setMargins(0, (int)(-4 * mScreenDensity), 0, 0);
			userInfo.setLayoutParams(lp);
		}
		else {
			siteTitle.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = (LayoutParams) userInfo.getLayoutParams();
			lp.setMargins(0, 0, 0, 0);
			userInfo.setLayoutParams(lp);
		}
			
		//Есть ли кортинка?
		if (site.isScreenshot() || TextUtils.isEmpty(site.getThumbUrlBig()) || TextUtils.isEmpty(site.getThumbUrl())) {
			progress.setVisibility(View.GONE);		
			siteUrl.setVisibility(View.VISIBLE);
			thumbImage.setVisibility(View.INVISIBLE);
		}
		else {
			thumbImage.setVisibility(View.VISIBLE);
			mImageLoader.displayImage(site.getThumbUrl(),
					thumbImage,  mOptionsSimilarSite, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					// An out-of-memory failure empties the loader's memory cache, freeing room for
					// later loads.
					if (failReason.getType() == FailType.OUT_OF_MEMORY) {
						mImageLoader.clearMemoryCache();
					}
					super.onLoadingFailed(imageUri, view, failReason);
				}
			});
		}
			
		// A row tap passes this row's site to mSimilarSiteClickListener; with no listener set, the
		// tap does nothing.
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSimilarSiteClickListener != null)
					mSimilarSiteClickListener.onSimilarClick(site);
			}
		});
		
		FontUtils.setHelveticaFont(mContext, v);
		
		return v;
	}
	
	/**
	 * Passing a null URI first drops any task still bound to mSiteImage. A URL whose mime type
	 * Utils reports as image/gif is read as a raw stream by GifLoader, so the GifDecoderView
	 * decodes the file itself. Any other URL goes through the image loader.
	 */
	@SuppressLint("DefaultLocale")
	private void loadSiteImage() {
		Log.i("imageDispaly", "loadSiteImage " + mSite.getUrlForSurf());
		mImageLoader.displayImage(null, mSiteImage);
		if ("image/gif".equals(Utils.getMimeType(mSite.getUrlForSurf())))
			new GifLoader().execute();
		else {
		
			mImageLoader.displayImage(mSite.getUrlForSurf(), mSiteImage, mOptionsSite,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// With the full image in place, a still-running thumbnail load is
							// stopped.
							mImageLoader.cancelDisplayTask(mSiteImageThumb);

							if (findViewById(R.id.imageProgress) != null)
								findViewById(R.id.imageProgress).setVisibility(View.GONE);
							// Bitmaps over 2048 px on either side are downscaled before display.
							// If that runs out of memory, the callback returns at once and the
							// thumbnail stays visible.
							if (loadedImage.getWidth() > MAX_PIXELS || loadedImage.getHeight() > MAX_PIXELS) {
								try {
									loadedImage = Utils.getResizedBitmap(loadedImage, MAX_PIXELS);
		           					mSiteImage.setImageBitmap(loadedImage);
		           					mImageLoader.cancelDisplayTask(mSiteImage);
								}
								catch (java.lang.OutOfMemoryError e) {
									return;
								}
							}
							
							// Height = screen width / image width × image height. Example: a 1080
							// px screen and an 800×1200 image give 1.35 × 1200 = 1620 px.
							view.getLayoutParams().height =  (int) ((float) mScreenWidth / loadedImage.getWidth() * (float) loadedImage.getHeight());
							Log.i("----", "2 " + mSiteImage.getLayoutParams().height);
							Log.i("====", "" + loadedImage.getWidth() + "  " + loadedImage.getHeight() + "  " + mScreenWidth + "   " + ((int) ((float) mScreenWidth / loadedImage.getWidth() * (float) loadedImage.getHeight())) + "  " + mSiteImage.getLayoutParams().height);		
							// Hides the placeholder and drops its bitmap once the real image is
							// shown.
							mSiteImageThumb.setVisibility(View.GONE);
							mSiteImageThumb.setImageBitmap(null);

							super.onLoadingComplete(imageUri, view, null);
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							if (findViewById(R.id.imageProgress) != null)
								findViewById(R.id.imageProgress).setVisibility(View.GONE);
							super.onLoadingCancelled(imageUri, view);
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							if (failReason.getType() == FailType.OUT_OF_MEMORY) {
								mImageLoader.clearMemoryCache();
							}
							if (findViewById(R.id.imageProgress) != null)
								findViewById(R.id.imageProgress).setVisibility(View.GONE);
							Log.i("LoadingFailed", failReason.toString());
							super.onLoadingFailed(imageUri, view, failReason);
						}
                        
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// Reserves the final height from the big-thumbnail proportions as soon
							// as the load begins, so the layout does not jump when the bitmap
							// arrives.
							mSiteImage.getLayoutParams().height =  (int) ((float) mScreenWidth/ mSite.getThumbUrlBigWidth() * mSite.getThumbUrlBigHeight());
							Log.i("----", "3 " + mSiteImage.getLayoutParams().height);
							super.onLoadingStarted(imageUri, view);
						}
					});
		}
	}

	/**
	 * Sizes both the thumbnail and the main image from the big-thumbnail dimensions. Example: a
	 * 1080 px screen and a 540×720 thumbnail give 2 × 720 = 1440 px. It then loads the thumbnail
	 * over a stub-color background.
	 */
	private void loadThumbImage() {
		Log.i("--", "" + mSite.getThumbUrlBig() + " " + mSite.getThumbUrlBigWidth() + " " + mSite.getThumbUrlBigHeight());
		mSiteImageThumb.setVisibility(View.VISIBLE);
		mSiteImageThumb.getLayoutParams().height = (int) ((float) mScreenWidth/ mSite.getThumbUrlBigWidth() * mSite.getThumbUrlBigHeight());
		Log.i("---", "4 " + mSiteImageThumb.getLayoutParams().height);
		mSiteImage.getLayoutParams().height = (int) ((float) mScreenWidth/ mSite.getThumbUrlBigWidth() * mSite.getThumbUrlBigHeight());
		Log.i("----", "4 " + mSiteImage.getLayoutParams().height);
		mSiteImageThumb.invalidate();
		if (!TextUtils.isEmpty(mSite.getThumbUrlBig(true))) {
			mImageLoader.displayImage(mSite.getThumbUrlBig(true), mSiteImageThumb, mOptionsSite,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								view.getLayoutParams().height =  (int) ((float) mScreenWidth / mSite.getThumbUrlBigWidth() * mSite.getThumbUrlBigHeight());
								Log.i("---", "5 " + mSiteImageThumb.getLayoutParams().height);
								mSiteImage.getLayoutParams().height = (int) ((float) mScreenWidth/ mSite.getThumbUrlBigWidth() * mSite.getThumbUrlBigHeight());
								Log.i("----", "5 " + mSiteImage.getLayoutParams().height);
								// The site's stub color fills the placeholder while its bitmap
								// loads.
								view.setBackgroundColor(mSite.getStubColor());
								super.onLoadingStarted(imageUri, view);
							}
							
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// Heights are set again only when a bitmap actually arrived; a
								// null result leaves the earlier heights in place.
								if (loadedImage != null) {
									view.getLayoutParams().height =  (int) ((float) mScreenWidth / mSite.getThumbUrlBigWidth() * mSite.getThumbUrlBigHeight());
									Log.i("---", "6 " + mSiteImageThumb.getLayoutParams().height);
									mSiteImage.getLayoutParams().height = (int) ((float) mScreenWidth/ mSite.getThumbUrlBigWidth() * mSite.getThumbUrlBigHeight());
									Log.i("----", "6 " + mSiteImage.getLayoutParams().height);
									Log.i("===", "" + loadedImage.getWidth() + "  " + loadedImage.getHeight() + "   " + mScreenWidth + "   " + ((int) ((float) mScreenWidth / loadedImage.getWidth() * mSite.getThumbUrlBigHeight())));
								}
								super.onLoadingComplete(imageUri, view, loadedImage);
							}
							
							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								if (failReason.getType() == FailType.OUT_OF_MEMORY) {
									mImageLoader.clearMemoryCache();
								}
								super.onLoadingFailed(imageUri, view, failReason);
							}
							
					});
		}
		else {
			// With no big-thumbnail URL, the placeholder height is twice the left column's layout
			// width, and no image is requested.
			mSiteImageThumb.getLayoutParams().height =  left.getLayoutParams().width * 2;
			Log.i("---", "7 " + mSiteImageThumb.getLayoutParams().height);
		}
		Log.i("imageDispaly", "loadThumbImage " + mSiteImage.getHeight() + "  " + mSiteImageThumb.getHeight());
	}
	
	/**
	 * The view must sit in an Activity context, because the metrics lookup casts mContext to
	 * Activity. Metrics are read first, since every height below depends on mScreenWidth.
	 */
	private void loadSite(Site site) {
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenDensity = dm.density;
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
        
		mProgress.setVisibility(View.VISIBLE);
        mSiteImageThumb.setVisibility(View.VISIBLE);
        findViewById(R.id.siteImageBg).setBackgroundColor(site.getStubColor());
		setListeners();
		
		mSiteTitle.setVisibility(View.GONE);
		
		mImageLoader.displayImage(site.getShortUser().getAvatar(),
				mUserImage, mOptionsSite);
		mUserImageColor.setBackgroundColor(site.getShortUser().getStubColor());
		
		// The thumbnail load starts before the full image, so the placeholder can show while the
		// larger file downloads.
		loadThumbImage();
		loadSiteImage();

        mUserLogin.setText(mSite.getShortUser().getLogin());
        mUserLogin.setTypeface(null, Typeface.NORMAL);
        
		// Sets both heights again from the site passed in, after the loaders may already have
		// changed them.
		mSiteImage.getLayoutParams().height =  (int) ((float) mScreenWidth / site.getThumbUrlBigWidth() * site.getThumbUrlBigHeight());
		mSiteImageThumb.getLayoutParams().height =  (int) ((float) mScreenWidth / site.getThumbUrlBigWidth() * site.getThumbUrlBigHeight());
       	
		// A non-empty cached list is shown without a network call. Otherwise SimilarSitesLoader
		// fetches the list by the site's short URL.
		if (mSite.getSimilarSites() != null && mSite.getSimilarSites().size() != 0) {
			final ViewTreeObserver observer = left.getViewTreeObserver();
	           
	        // show the cached similar sites once the columns have been measured
	        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
	               	showSimilarSites(mSite.getSimilarSites());                
	                // The listener removes itself after its first call, so later layout passes do
	                // not rebuild the columns again.
	                left.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
	        });
		}
		else {
			loaderTask = new SimilarSitesLoader(site.getShortUrl()).execute();
		}

		Log.i("imageDispaly", "set site end " + mSiteImage.getHeight() + "  " + mSiteImageThumb.getHeight() + (mSite.getSimilarSites() == null || mSite.getSimilarSites().size() == 0 ? "-" : mSite.getSimilarSites().get(0).getShortUrl()));
	}
    
	/**
	 * Background fetch of similar sites; its progress indicator is the similarProgress view given
	 * to the base task.
	 */
	private class SimilarSitesLoader extends ProgressedAsyncTaskNoDialog<Void, Void, List<Site>> {
		private final String shortUrl;
		
		
		public SimilarSitesLoader(String shortUrl) {
			super(mContext, findViewById(R.id.similarProgress));
			this.shortUrl = shortUrl;
		}

		@Override
		protected void onBeforeExecute() {
			isLoading = true;
            left = (ViewGroup) findViewById(R.id.leftColumn);
            right = (ViewGroup) findViewById(R.id.rightColumn);
            left.removeAllViews();
            right.removeAllViews();
			super.onBeforeExecute();
		}
		
		@Override
		protected synchronized List<Site> executeInBackground(Void... params) throws Exception {
			return RenmeviaApplication.getInstance().getSurfingService()
					.getSimilarSites(shortUrl);
		}

		@Override
		protected void onAfterExecute(List<Site> sites) {
			Log.i("imageDispaly", "similar site loaded");
			loaderTask = null;
			isLoading = false;
			// An empty result leaves the columns empty and the site's cached list unchanged.
			if (sites.size() != 0) {
				mSite.setSimilarSites(sites);
				showSimilarSites(sites);
			}
		}
		
		@Override
		protected void onAnyError(Exception e) {
			// Resets the flags after a failure so another fetch can start.
			loaderTask = null;
			isLoading = false;
			super.onAnyError(e);
		}
	}
    
    /**
     * Caches the list on mSite and rebuilds both columns. Each row goes to the column with the
     * smaller running sum of thumbnail height/width ratios, and ties go left. Example: ratios 1.5,
     * 0.5, 1.0 put the first row left (0 ≤ 0), the second right (1.5 > 0) and the third right (1.5
     * > 0.5).
     */
    public void showSimilarSites(List<Site> sites) {
    	if (sites.size() != 0) {
        	mSite.setSimilarSites(sites);
        
        	left.removeAllViews();
            right.removeAllViews();
                
        	float leftHeight = 0;
        	float rightHeight = 0;
            for (int i = 0; i < sites.size(); i++) {
            	Site site = sites.get(i);
            	
                View row_main = getSimilarView(site);

                // add each row to the column that is currently shorter
                if(leftHeight <= rightHeight) {
                    left.addView(row_main);                        
                    leftHeight += ((float) sites.get(i).getThumbUrlHeight()) / sites.get(i).getThumbUrlWidth();
                } else {
                    right.addView(row_main);
                    rightHeight += ((float) sites.get(i).getThumbUrlHeight()) / sites.get(i).getThumbUrlWidth();
                }
                        
            }
            left.setVisibility(View.VISIBLE);
            right.setVisibility(View.VISIBLE);
        
            left.invalidate();
            right.invalidate();
    	}
    }
    
    /**
     * Adds rows one at a time. Each row goes to the column with the smaller measured height, and
     * the next row is added only after this one has been laid out, so each choice uses real pixel
     * heights.
     */
    private void addSimilarSite(final int index, final List<Site> sites) {
    	if (index < sites.size()) {
	    	final View child = getSimilarView(sites.get(index));
	                    
            if(left.getMeasuredHeight() <= right.getMeasuredHeight())
                left.addView(child);
            else
                right.addView(child);
            ViewTreeObserver observer = child.getViewTreeObserver();
           
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
	               	// The listener is removed before the next row is added, so later layout passes
	               	// of this child do not add rows twice.
	               	child.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	               	addSimilarSite(index + 1, sites);
				}
            });
    	}
    }
	
	public WebViewMenu.onCanScrollListener getOnCanScrollListener() {
		return mOnCanScrollListener;
	}
	public void setOnCanScrollListener(WebViewMenu.onCanScrollListener onCanScrollListener) {
		this.mOnCanScrollListener = onCanScrollListener;
	}
	

	/**
	 * Each event goes to the detector first, and its result is ignored. Exceptions thrown by the
	 * superclass handler are swallowed, and the event is then reported as not handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		boolean res = false;
		try {
			res = super.onTouchEvent(event);
		}
		catch (Exception e) {}
		return res;
	}
	
	/**
	 * Replaces the current site, clears the shown drawable and runs the full loadSite sequence
	 * again with the loader kept from setSite.
	 */
	private void onSimilarClick(Site site) {
		mSite = site; 
		mSiteImage.setImageDrawable(null);
		loadSite(site);
	}
	
	public GestureDetector getGestureDetector() {
		return detector;
	}

	/**
	 * Cancels both image loads, stops GIF rendering, drops both bitmaps and hides the columns. A
	 * pending similar-sites fetch is cancelled with interruption allowed.
	 */
	public void clear() {
		mImageLoader.cancelDisplayTask(mSiteImage);
		mImageLoader.cancelDisplayTask(mSiteImageThumb);
		mSiteImage.stopRendering();
		mSiteImageThumb.setImageBitmap(null);
		mSiteImage.setImageBitmap(null);
		mSiteImage.clear();
		left.setVisibility(View.INVISIBLE);
		right.setVisibility(View.INVISIBLE);
		
		if (loaderTask != null)
			loaderTask.cancel(true);
	}
	
	/**
	 * Opens the GIF URL on a background thread and hands the stream to the GifDecoderView. A
	 * malformed URL, an I/O error or running out of memory clears isOk.
	 */
	private class GifLoader extends AsyncTask<Void, Void, Void> {
		private boolean isOk = true;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				URL decodedURL = new URL(mSite.getUrlForSurf());
				InputStream inputStream = decodedURL.openStream();
				mSiteImage.setStream(inputStream);
			} catch (MalformedURLException e) {
				isOk = false;
				e.printStackTrace();
			} catch (IOException e) {
				isOk = false;
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				isOk = false;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The progress bar is hidden whether or not the GIF loaded.
			if (findViewById(R.id.imageProgress) != null)
				findViewById(R.id.imageProgress).setVisibility(View.GONE);
			if (isOk) {
				mImageLoader.cancelDisplayTask(mSiteImageThumb);
				// Scales the GIF to screen width, e.g. 1080 / 400 × 300 = 810 px for a 400×300
				// GIF. The emptied thumbnail gets the same height, so both views cover the same
				// space.
				mSiteImage.getLayoutParams().height =  (int) ((float) mScreenWidth / mSiteImage.getGifWidth() * mSiteImage.getGifHeight());
				mSiteImageThumb.setImageBitmap(null);
				mSiteImageThumb.getLayoutParams().height = mSiteImage.getLayoutParams().height;
			}
			super.onPostExecute(result);
		}

	}
}
