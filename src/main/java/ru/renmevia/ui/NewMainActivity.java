/*
 * Main feed screen: it shows two switchable lists of site feeds (WHATS_NEW and POPULAR) in a
 * pull-to-refresh list and opens a site preview or a surfer profile when a row or author is
 * tapped. Each mode keeps its own PagingListHolder of loaded feeds and its own FeedAdapter;
 * loaders write to the holder first, and updateContent then copies the holder's list into the
 * adapter. WallDataLoader fetches the first page on a mode switch and further pages when scrolling
 * reaches the end; the refresh listener runs a plain thread that prepends newer items. Paging
 * state (page, hasNextPage, isDataLoading) is one set of fields shared by both modes and is reset
 * whenever the visible mode changes.
 */
package ru.renmevia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectOnClickListener;
import com.danikula.aibolit.annotation.InjectService;
import com.danikula.aibolit.annotation.InjectView;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.renmevia.PagingListHolder;
import ru.renmevia.R;
import ru.renmevia.SurfingService;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.components.PullToRefresh;
import ru.renmevia.model.Feed;
import ru.renmevia.model.FeedType;
import ru.renmevia.model.ShortUser;
import ru.renmevia.model.Site;
import ru.renmevia.model.User;
import ru.renmevia.transport.TransportException;
import ru.renmevia.ui.support.FadeInBitmapDisplayer;
import ru.renmevia.ui.support.FontUtils;
import ru.renmevia.ui.support.MutableListAdapter;
import ru.renmevia.ui.support.ProgressedAsyncTaskNoDialog;
import ru.renmevia.ui.support.UserOnTouchListener;
import ru.renmevia.ui.support.Utils;

public class NewMainActivity extends TrackedBaseActivity {

	/**
	 * Intent extra key for the starting mode; prefixing the class name keeps it distinct from
	 * other extras on the same Intent.
	 */
	private static final String MODE_KEY = NewMainActivity.class.getName() + "MODE_KEY";
    /**
     * Load-mode markers passed to the feed service; WallDataLoader.onAfterExecute picks its branch
     * by comparing loadMode with these exact constant objects using ==, so only these instances
     * select the append or prepend path.
     */
    private static final String LOAD_MODE_FROM_ID = "from_id=";
    private static final String LOAD_MODE_AFTER_ID = "after_id=";
    private static final String NULL_ID = null;
    
	@InjectService
	private SurfingService surfingService;
	
	private static final int REQUEST_EXIT = 1;
	private static final int REQUEST_SURF = 2;

	@InjectView(R.id.listView)
	private PullToRefresh listView;
	
	@InjectView(R.id.whatsNewRadio)
	private ImageView radioAdded;
	
	@InjectView(R.id.popularRadio)
	private ImageView radioPopular;
	
	@InjectView(R.id.wallRadioGroup)
	private View radioGroup;

	/**
	 * Set in WallDataLoader.onBeforeExecute and cleared after the result, on cancel or on error;
	 * the scroll listener reads it so that a second page load is not started while one is running.
	 */
	private boolean isDataLoading = false;
	
	/**
	 * First visible row captured when a touch scroll begins; comparing it at idle shows whether
	 * the user scrolled down (position grew or stayed) rather than up.
	 */
	private int firstVisibleItemPrev;
	/**
	 * Row opened in SurfPreviewActivity, kept so onActivityResult can write the returned vote and
	 * favourite flag back onto that row's site.
	 */
	private int mPrevClicked;
	

	private static final int PICTURE_WIDTH = 400;
	private static final int PICTURE_HEIGHT = 300;
	/**
	 * Ratio of screen width to the 400-pixel design width of a thumbnail; for example, a
	 * 1080-pixel-wide screen gives 2.7, so portrait thumbnails become 300 × 2.7 = 810 pixels tall.
	 */
	private float mScale;
	private float mScreenDensity;

	private int mScreenHeight;

	private int mScreenWidth;

	/**
	 * Page number sent to the popular-sites request; reset to 1 on a mode switch or refresh and
	 * incremented before each scroll-triggered load.
	 */
	private int page;

	public static enum WallMode {
		WHATS_NEW, POPULAR
	}

	/**
	 * Links each wall mode to the id of its tab image view.
	 */
	private static final Map<WallMode, Integer> WALL_MODE_TO_RADIO_ID_MAPPING = new HashMap<NewMainActivity.WallMode, Integer>();

	static {
		WALL_MODE_TO_RADIO_ID_MAPPING.put(WallMode.WHATS_NEW, R.id.whatsNewRadio);
		WALL_MODE_TO_RADIO_ID_MAPPING.put(WallMode.POPULAR, R.id.popularRadio);
	}

	private WallMode currentWallMode = WallMode.WHATS_NEW;
	/**
	 * Adapter and data holder for each wall mode; both maps are filled by initAdapters, and most
	 * code calls get(mode) on them without a null check, so it relies on both keys being present.
	 */
	private Map<WallMode, FeedAdapter> allAdapters = new HashMap<NewMainActivity.WallMode, NewMainActivity.FeedAdapter>();
    private Map<WallMode, PagingListHolder<Feed>> feeds = new HashMap<NewMainActivity.WallMode, PagingListHolder<Feed>>();

	private DisplayImageOptions options;
	
	private DisplayImageOptions mAvatarOptions;


    /**
     * Cleared when a page comes back with fewer than 3 items or an append returns nothing; it
     * stops further scroll loads and hides the loading footer on the last row.
     */
    private boolean hasNextPage = true;



    

    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("cicle", "onCreate ");
		Aibolit.setInjectedContentView(this, R.layout.new_main_activity);
		 
		// Reports the platform version as an analytics event once, then records in settings that
		// it was sent so later launches skip it.
		if (!RenmeviaApplication.getInstance().getSettings().isVersionSend()) {
			Map<String, String> articleParams = new HashMap<String, String>();
			articleParams.put("version", Build.VERSION.RELEASE);
			FlurryAgent.logEvent("Android version", articleParams);
			RenmeviaApplication.getInstance().getSettings().setVersionSend(true);
		}
		
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        // Scale used by FeedView to size thumbnails proportionally to the screen width in
        // portrait.
        mScale = mScreenWidth / ((float) PICTURE_WIDTH);
        mScreenDensity = dm.density;
		ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
        .displayer(new FadeInBitmapDisplayer())
        .cacheOnDisc(true)
        .resetViewBeforeLoading(true)
        .cacheInMemory(true)
        .build();
        
        
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        
        
		// The maps must be filled before restoring saved state below, because that code reads the
		// holder and adapter for the restored mode.
		initAdapters();

		
		// set refresh listener
		listView.setOnRefreshListener(new PullToRefresh.OnRefreshListener() {			
			@Override
			public void onRefresh() {
				// The network calls run off the UI thread; results are applied through
				// runOnUiThread because the holders and adapters are only touched on the UI
				// thread.
				new Thread(new Runnable() {
					PagingListHolder<Feed> newFeeds;
					// The mode is captured when the refresh starts, so a tab switch during the
					// request does not send the result to the other list.
					final WallMode currentMode = currentWallMode;
					@Override
					public void run() {
							try {
								User user;
								// Loads the current user once and caches it in the session; its
								// short form is used by completeFeeds to fill in feeds that have
								// no author.
								if (RenmeviaApplication.getInstance().getUserSession().getCurrentUser() == null) {
									user = surfingService.getUser(null);
									RenmeviaApplication.getInstance().getUserSession().setCurrentUser(user);
								} else {
									user = RenmeviaApplication.getInstance().getUserSession().getCurrentUser();
								}							

								switch (currentMode) {
								case POPULAR:
									newFeeds = completeFeeds(Utils.packSites(surfingService.getPopularsHolder(1), FeedType.ADDED), user.getShortUser());
									break;

								default:
									// Asks for items after the newest id held, so only newer
									// entries come back; the popular branch above always refetches
									// page 1 instead.
									newFeeds = completeFeeds(surfingService.getFeeds(toFeed(currentMode), null, feeds.get(currentMode).getFirstId(), LOAD_MODE_AFTER_ID), user.getShortUser());
									break;
								}
								

							} catch (TransportException e) {
								e.printStackTrace();		
							}					
							
							runOnUiThread(new Runnable() {							
								@Override
								public void run() {
									// newFeeds stays null when a TransportException was caught,
									// which is shown to the user as a missing connection message.
									if (newFeeds == null) {
										Crouton.makeText(NewMainActivity.this, getResources().getString(R.string.no_internet_connection), Style.INFO).show();										
									} else if(newFeeds.getList().size() > 0) {
										// Merges only when the newest id changed; an identical
										// first id means nothing new, and the list is left
										// untouched. The new items are prepended at index 0, and
										// paging restarts from page 1.
										if (!TextUtils.equals(feeds.get(currentMode).getFirstId(), newFeeds.getFirstId())) {
											
											if (currentMode.equals(WallMode.POPULAR)) {
												feeds.get(currentMode).addToList(newFeeds.getList(), 0);
												feeds.get(currentMode).setFirstId(newFeeds.getFirstId());
												page = 1;
												hasNextPage = true;
											} else {
												feeds.get(currentMode).addToList(newFeeds.getList(), 0);
												feeds.get(currentMode).setFirstId(newFeeds.getFirstId());
												page = 1;
												hasNextPage = true;
											}
											Log.i("feeds", "onRefresh");
											updateContent(currentMode, feeds.get(currentMode));
										}
									}
									// Always called, even on failure or with no new data, so the
									// pull-to-refresh header is closed in every case.
									listView.onRefreshComplete();
								}
							});
						
					}
				}).start();
			}
		});
		listView.setOnItemClickListener(listViewOnItemClickListener);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				
				// Records where a finger-driven scroll started; the idle check below uses it to
				// ignore upward scrolls.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					firstVisibleItemPrev = absListView.getFirstVisiblePosition();
				}
				// A page load fires only after a downward scroll comes to rest with the last row
				// on screen; for example, with 20 loaded items, getLastVisiblePosition() must
				// equal 19 and hasNextPage must still be true.
				if (scrollState == SCROLL_STATE_IDLE
						&& firstVisibleItemPrev <= absListView.getFirstVisiblePosition()) {
					
					// load the next page once the last item has been scrolled into view
					if (absListView.getLastVisiblePosition() == (feeds.get(currentWallMode).getList().size() - 1) && hasNextPage) {								
						
						Log.i("setOnScrollListener", "WallDataLoader "+ " " + isDataLoading);
						if (!isDataLoading) {
							// The page is advanced before the request so the popular loader asks
							// for the next page; the feed loader instead continues from the last
							// loaded id.
							page ++;
							new WallDataLoader(currentWallMode,feeds.get(currentWallMode).getLastId(), LOAD_MODE_FROM_ID, null).execute();
						}
					}
				}
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
			// set divider for ListView
		listView.getListView().setDivider(getResources().getDrawable(R.drawable.lenta_divider_dravable));
		// Divider height is 3 density-independent pixels, for example 6 pixels at density 2.0.
		listView.getListView().setDividerHeight((int) (3 * mScreenDensity));
		
		// On recreation only the mode that was visible is restored, from the keys written in
		// onSaveInstanceState; the other mode starts empty and loads when selected.
		if (savedInstanceState != null) {
	        // The mode is stored as its enum ordinal, so reordering WallMode values would restore
	        // the wrong tab from saved state.
	        currentWallMode = WallMode.values()[savedInstanceState.getInt("wall_mode")];
	        feeds.get(currentWallMode).setList(savedInstanceState.getParcelableArrayList("feeds"));
	        feeds.get(currentWallMode).setFirstId(savedInstanceState.getString("feeds_first"));
	        feeds.get(currentWallMode).setLastId(savedInstanceState.getString("feeds_last"));
	        allAdapters.get(currentWallMode).setObjects(feeds.get(currentWallMode).getList());
	        listView.setAdapter(allAdapters.get(currentWallMode));
	        listView.getListView().setSelection(savedInstanceState.getInt("feeds_selected"));
	        if (currentWallMode == WallMode.POPULAR) {
	        	setPopularMode(allAdapters.get(currentWallMode).isEmpty());
	        } else {
	        	setWhatsNewMode(allAdapters.get(currentWallMode).isEmpty());
	        }
	    } else if (WallMode.POPULAR.toString().equals(getIntent().getStringExtra(MODE_KEY))) {
	    	setPopularMode(true);
	    } else {
	    	currentWallMode = WallMode.WHATS_NEW;
	    setWhatsNewMode(true);
	    }
			
		listView.setEmptyView(findViewById(R.id.emptyView));
        // Reset after the mode setters, so a fresh screen always starts paging from the first
        // page.
        page = 1;
        listView.requestDisallowInterceptTouchEvent(true);
	}
    @Override
	protected void onResume() {
        super.onResume();
        // On first start the lists are rebuilt and the flow is handed to FirstStartActivity, and
        // this screen finishes; otherwise a saved setting sends the user straight to surfing.
        if (RenmeviaApplication.getInstance().getSettings().isFirstStart()) {
			initAdapters();
			setWhatsNewMode(false);
			FirstStartActivity.start(this);
			finish();
		} else if (RenmeviaApplication.getInstance().getSettings().isSaved()) {
			Utils.goToSurf(this);
		}
    }
    
    /**
     * Replaces both adapters and both holders with empty ones, dropping any feeds loaded so far.
     */
    private void initAdapters() {
        allAdapters.put(WallMode.WHATS_NEW, new FeedAdapter());
        allAdapters.put(WallMode.POPULAR, new FeedAdapter());  
        feeds.put(WallMode.WHATS_NEW, new PagingListHolder<Feed>());
        feeds.put(WallMode.POPULAR, new PagingListHolder<Feed>());
    }

	/**
	 * Passes the mode by name; onCreate compares the extra with WallMode.POPULAR.toString() to
	 * choose the first tab.
	 */
	public static void start(Activity launchActivity, WallMode mode) {
		Intent intent = new Intent(launchActivity, NewMainActivity.class);
		intent.putExtra(MODE_KEY, mode.toString());
		launchActivity.startActivity(intent);
	}

	/**
	 * Reuses a recycled row only when it is already a FeedView, otherwise inflates a new one. The
	 * loading footer is shown only on the final row while more pages may exist.
	 */
	public class FeedAdapter extends MutableListAdapter<Feed> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FeedView feedView;

			if (convertView == null || !(convertView instanceof FeedView)) {
				feedView = new FeedView(parent.getContext());
			} else {
				feedView = (FeedView) convertView;
			}

			feedView.setTag(getObject(position));
			feedView.bindFeed(getObject(position));
			// Position plus one equals the count only for the last row; for example, in a 20-item
			// list, position 19 shows the footer when hasNextPage is true.
			if (((position + 1) == listView.getAdapter().getCount()) && hasNextPage ) {
			
			feedView.showFooter(true);
			} else {
				feedView.showFooter(false);
			}
			return feedView;
		}
		
		@Override
		public int getCount() {

			return super.getCount();
		}
	}

	/**
	 * Row view for one feed that shows the author, the feed-type icon, the relative time, the site
	 * title, and a thumbnail, with the host name as a fallback. Each instance inflates
	 * new_site_row into itself and caches its child views, so bindFeed can refill them when the
	 * row is recycled.
	 */
	public class FeedView extends LinearLayout {
		private TextView siteTitle, siteUrl, author, date;
		private ImageView userImage, userImageColor;
		private ImageView thumbImage;
		private View thumbImageBg, userInfo;
		
		public FeedView(Context context, AttributeSet attrs) {
			super(context, attrs);

			init();
		}

		public FeedView(Context context) {
			super(context);

			init();
		}

		/**
		 * Inflates with the activity as context so the row layout uses its theme and resources;
		 * the child lookups below depend on the ids in that layout.
		 */
		private void init() {
			LayoutInflater.from(NewMainActivity.this).inflate(R.layout.new_site_row, this, true);
			date = (TextView) findViewById(R.id.row_date);
			date.setTypeface(FontUtils.getHelveticaTypeface(NewMainActivity.this, "Light"));
			thumbImage = (ImageView) findViewById(R.id.siteImage);
			thumbImageBg = findViewById(R.id.siteImageBg);
			// Portrait thumbnails keep the 400:300 ratio scaled to the screen width; landscape
			// uses the fixed design size in pixels.
			if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				thumbImage.getLayoutParams().height = (int) (PICTURE_HEIGHT * mScale);
			} else {
				thumbImage.getLayoutParams().width = PICTURE_WIDTH;
				thumbImage.getLayoutParams().height = PICTURE_HEIGHT;
			}
		
			userImage = (ImageView) findViewById(R.id.userImage);
			userInfo = findViewById(R.id.userInfo);
			userImageColor = (ImageView) findViewById(R.id.userImageColor);

			author = (TextView) findViewById(R.id.userLogin);
			author.setTypeface(FontUtils.getHelveticaTypeface(NewMainActivity.this, "Bold"));
			siteTitle = (TextView) findViewById(R.id.siteTitle);
			siteTitle.setTypeface(FontUtils.getHelveticaTypeface(NewMainActivity.this, "Light"));
			siteUrl = (TextView) findViewById(R.id.siteURL);
			siteUrl.setTypeface(FontUtils.getHelveticaTypeface(NewMainActivity.this, "Light"));
			
			// The author margin is 6 density-independent pixels, converted with the screen density
			// captured in onCreate.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) author.getLayoutParams();
			lp.setMargins((int) (6 * mScreenDensity), 0, 0, 0);			
			author.setLayoutParams(lp);
			
		}

		/**
		 * Every view in the row is set on each bind, including visibility, margins and listeners,
		 * because a recycled row still holds the previous feed's state.
		 */
		public void bindFeed(Feed feed) {

			author.setText(feed.getAuthor() == null ? "John Doe" : feed.getAuthor().getLogin());
			int res;
            // Picks the icon drawn left of the author name; types other than the three listed
            // share one default icon.
            switch (feed.getFeedType()) {
                case RATING:
                	res = R.drawable.feed_type_1;
                    break;
                case FAVOURITES:
                	res = R.drawable.feed_type_2;
                    break;
				case COMMENT_ADDED:
					res = R.drawable.feed_type_7;
					break;
                default:
                    res = R.drawable.feed_type_3;
                    break;
            }
            author.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
            // A server-supplied time text gets a localized "ago" suffix; without one, the site's
            // date is formatted relative to now by DateUtils.
            if (!TextUtils.isEmpty(feed.getTime())) {
				date.setText(feed.getTime()+ " " + getResources().getString(R.string.ago));
			} else {
				date.setText(DateUtils.getRelativeTimeSpanString(feed.getSite().getDate().getTime()));
			}
			
			
			final View progress = findViewById(R.id.progressBar);

			// host part of the url, shown when there is no thumbnail
			int hostStart = feed.getSite().getUrl().indexOf(":") + 3;
			// Takes the host part of the url: the start skips the colon and the two slashes after
			// it, and the end is the next slash, or the string's end when no path follows.
			int hostEnd = feed.getSite().getUrl().indexOf("/", hostStart);
			if (hostEnd < 0) {
				hostEnd = feed.getSite().getUrl().length();
			}
			siteUrl.setText(feed.getSite().getUrl().substring(hostStart, hostEnd));
			siteUrl.setVisibility(View.GONE);
			
			// The stub colours fill the thumbnail and avatar areas while the images load or when
			// none load.
			thumbImageBg.setBackgroundColor(feed.getSite().getStubColor());
			userImageColor.setBackgroundColor(feed.getAuthor().getStubColor());
			if (!TextUtils.isEmpty(feed.getSite().getTitle())) {				
				siteTitle.setVisibility(View.VISIBLE);
				siteTitle.setText(feed.getSite().getTitle());
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userInfo.getLayoutParams();
				lp.setMargins(0, (int) (-4 * mScreenDensity), 0, 0);
				userInfo.setLayoutParams(lp);
				
			} else {
				siteTitle.setVisibility(View.GONE);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userInfo.getLayoutParams();
				lp.setMargins(0, 0, 0, 0);
				userInfo.setLayoutParams(lp);
			}

				// A remote thumbnail is loaded only for sites that are not flagged as screenshots
				// and have a big thumbnail url; the listener shows the progress bar during loading
				// and reveals the host text if loading fails or returns no bitmap.
				if (!feed.getSite().isScreenshot() && !TextUtils.isEmpty(feed.getSite().getThumbUrlBig())) {
					imageLoader.displayImage(feed.getSite().getThumbUrlBig(), thumbImage, options, new SimpleImageLoadingListener() {
						long start;
					    @Override
					    public void onLoadingStarted(String imageUri, View view) {
					    	start = System.currentTimeMillis();
							progress.setVisibility(View.VISIBLE);

					    }					    
					    @Override
					    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					    	progress.setVisibility(View.GONE);
					    	siteUrl.setVisibility(View.VISIBLE);
					    }					    
					    @Override
					    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							progress.setVisibility(View.GONE);
							// A completed load with no bitmap is handled like a failure, so the
							// host name replaces the missing image.
							if (loadedImage == null) {
								siteUrl.setVisibility(View.VISIBLE);
							}
							Log.i("", System.currentTimeMillis() - start +"");
					    }
					});
				
				
			} else {
				// The image is cleared here because a recycled row would otherwise keep the
				// previous feed's thumbnail.
				progress.setVisibility(View.GONE);
				siteUrl.setVisibility(View.VISIBLE);
				thumbImage.setImageDrawable(null);
			}
			imageLoader.displayImage(feed.getAuthor().getAvatar(), userImage, mAvatarOptions);
			// Tapping the author block logs the source list and opens that user's profile, passing
			// the login and the channel flag.
			findViewById(R.id.userInfo).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Map<String, String> articleParams = new HashMap<String, String>();
	                articleParams.put("from", "Lenta " + currentWallMode);
	                FlurryAgent.logEvent("Open user profile", articleParams);
					Intent i = new Intent(NewMainActivity.this, SurfersProfileActivity.class);
					i.putExtra("login", feed.getAuthor().getLogin());
					i.putExtra("chanel", feed.getAuthor().isChanel());
					startActivity(i);
				}
			});
			findViewById(R.id.userInfo).setOnTouchListener(new UserOnTouchListener(NewMainActivity.this));
		}

		/**
		 * Toggles the loading footer inside this row; FeedAdapter calls it for every row so that
		 * only the last one shows it.
		 */
		public void showFooter(boolean b) {
			if (b) {
				findViewById(R.id.footer).setVisibility(VISIBLE);
			} else {
				findViewById(R.id.footer).setVisibility(GONE);
			}
		}
	}

	@InjectOnClickListener(R.id.whatsNewRadio)
	private void onWhatsNewRadioClick(View v) {
		if (currentWallMode != WallMode.WHATS_NEW) {
			setWhatsNewMode(true);
		}
	}

	/**
	 * Switches the tab images, records the choice as an analytics event, and, when asked, shows
	 * the mode's list. Passing false only updates the state and tab images.
	 */
	private void setWhatsNewMode(boolean showList) {        
		currentWallMode = WallMode.WHATS_NEW;	        
        	radioPopular.setImageResource(R.drawable.main_tab_popular_selector);
        	radioAdded.setImageResource(R.drawable.icon_lenta_act);
			Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put("tab", "wats new");
            FlurryAgent.logEvent("Select main tab", articleParams);
        if (showList) {
        	showCurrentModeList();
        }
    }
	@InjectOnClickListener(R.id.popularRadio)
	private void onPopularRadioClick(View v) {
		if (currentWallMode != WallMode.POPULAR) {
			setPopularMode(true);
		}
	}
	private void setPopularMode(boolean showList) {
		currentWallMode = WallMode.POPULAR;
        
        	radioAdded.setImageResource( R.drawable.main_tab_whats_new_selector);
        	radioPopular.setImageResource(R.drawable.icon_popular_act);
        	Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put("tab", "popular");
            FlurryAgent.logEvent("Select main tab", articleParams);							
        if (showList) {
        	showCurrentModeList();
        }
        
    }
	
	
	/**
	 * Resets the shared paging state for the newly shown mode and loads the first page only when
	 * its adapter is empty. Switching back to a mode that already has data reuses the cached list
	 * and does not refetch.
	 */
	private void showCurrentModeList() {	        	
			hasNextPage = true;
			listView.setSelection(0);
			page = 1;            
            listView.setAdapter(allAdapters.get(currentWallMode));            
            
			if (allAdapters.get(currentWallMode).isEmpty()) {			
				// A null start id with an empty load mode selects the full-replace branch of
				// onAfterExecute, and the full-screen progress bar is shown while loading.
				new WallDataLoader(currentWallMode, NULL_ID, "", (ProgressBar) findViewById(R.id.loadingProgressBar)).execute();
			}
		
	}
	
	@InjectOnClickListener(R.id.surfRadio)
	private void onSurfRadioClick(View v) {
		Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("tab", "surf");
        FlurryAgent.logEvent("Select main tab", articleParams);
		Utils.goToSurf(this);
	}
	@InjectOnClickListener(R.id.profileRadio)
	private void onProfileRadioClick(View v) {
		Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("tab", "profile");
        FlurryAgent.logEvent("Select main tab", articleParams);
		startActivity(new Intent(this, SurfersProfileActivity.class));
	}
	@InjectOnClickListener(R.id.settingsRadio)
	private void onSettingsRadioClick(View v) {
		Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("tab", "settings");
        FlurryAgent.logEvent("Select main tab", articleParams);
		// Settings is opened for a result; a RESULT_OK reply with REQUEST_EXIT logs the user out
		// in onActivityResult.
		startActivityForResult(new Intent(this, NewSettingsActivity.class), REQUEST_EXIT);
	}


	/**
	 * Maps a wall mode to the feed-type filter for the feed request; both callers reach it only
	 * for WHATS_NEW, which yields null.
	 */
	private FeedType toFeed(WallMode wallMode) {
        return wallMode == WallMode.WHATS_NEW ? null : FeedType.valueOf(wallMode.toString());
    }
	


    /**
     * Fills in the given user as author on any feed that arrives without one, changing the
     * holder's items in place and returning the same holder.
     */
    private PagingListHolder<Feed> completeFeeds(PagingListHolder<Feed> feeds, ShortUser user) {
        for (Feed feed : feeds.getList()) {
        	if (feed.getAuthor() == null) {
        		feed.setAuthor(user);
        	}
        }

        return feeds;
    }

    
	/**
	 * Background loader for one page of a mode's feed. The mode, start id and load mode are fixed
	 * at construction, while the page number is read from the activity when the task runs. The
	 * result is merged into that mode's holder on the UI thread: appended, prepended or replacing
	 * the list, depending on the load mode.
	 */
	private class WallDataLoader extends ProgressedAsyncTaskNoDialog<Void, Void, PagingListHolder<Feed>> {
		private final WallMode currentMode;
		private final String startId;
		private final String loadMode;
		public WallDataLoader(WallMode currentMode, String iniStartId, String loadMode, ProgressBar progressBar) {
			super(NewMainActivity.this, progressBar);
			this.currentMode = currentMode;
			startId = iniStartId;
			this.loadMode = loadMode;
		}

        @Override
        protected void onBeforeExecute() {
            isDataLoading = true;
            
            super.onBeforeExecute();
        }
		@Override
		protected synchronized PagingListHolder<Feed> executeInBackground(Void... params) throws Exception {
			User user;
			if (RenmeviaApplication.getInstance().getUserSession().getCurrentUser() == null) {
				user = surfingService.getUser(null);
				RenmeviaApplication.getInstance().getUserSession().setCurrentUser(user);
			} else {
				user = RenmeviaApplication.getInstance().getUserSession().getCurrentUser();
			}
			RenmeviaApplication.getInstance().getUserSession().setCurrentUser(user);

			
			PagingListHolder<Feed> feed;
			switch (currentMode) {
			case POPULAR:
				feed = Utils.clearFeeds(completeFeeds(Utils.packSites(surfingService.getPopularsHolder(page), FeedType.ADDED), user.getShortUser()));
				break;

			default:
        		feed = Utils.clearFeeds(completeFeeds(surfingService.getFeeds(toFeed(currentMode), null, startId , loadMode), user.getShortUser()));
				break;
			}


			return feed;
		}

		@Override
		protected void onAfterExecute(PagingListHolder<Feed> result) {
			Log.i("cicle", "WallDataLoader " + this + "  " + startId );
			if (result.getList().size() > 0) {			
				// Append path: new items go after the existing ones, and the last id moves forward
				// so the next scroll load continues from it; a page with fewer than 3 items ends
				// paging.
				if (loadMode == LOAD_MODE_FROM_ID) {
					feeds.get(currentMode).addToList(result.getList());
				feeds.get(currentMode).setLastId(result.getLastId());
				if (result.getList().size() < 3) {
					hasNextPage = false;
				}
				((BaseAdapter) listView.getListView().getAdapter()).notifyDataSetChanged();
				} else 	if (loadMode == LOAD_MODE_AFTER_ID) {
					
					feeds.get(currentMode).setFirstId(result.getFirstId());
					feeds.get(currentMode).addToList(result.getList(), 0);
					((BaseAdapter) listView.getListView().getAdapter()).notifyDataSetChanged();
				} else {	
				// Full-replace path, used for the first load of a mode: the list and both boundary
				// ids are taken from the result.
				feeds.get(currentMode).setList(result.getList());
				feeds.get(currentMode).setLastId(result.getLastId());
				feeds.get(currentMode).setFirstId(result.getFirstId());
				if (result.getList().size() < 3) {
					hasNextPage = false;
				}
				((BaseAdapter) listView.getListView().getAdapter()).notifyDataSetChanged();
				}
					
				Log.i("feeds", "onAfterExecute");
				updateContent(currentMode, feeds.get(currentMode));
			} else {
				// An empty append means the end was reached, so the footer is hidden on the next
				// redraw.
				if (loadMode == LOAD_MODE_FROM_ID) {
					hasNextPage = false;
					((BaseAdapter) listView.getListView().getAdapter()).notifyDataSetChanged();
				}
			}
			
			// Cleared here, and also in onCancel and onAnyError below, so every way the task can
			// end allows the next scroll load.
			isDataLoading = false;
		}
		
		

		@Override
		protected void onCancel() {
			isDataLoading = false;
			super.onCancel();
		}

		@Override
		protected void onAnyError(Exception e) {
			isDataLoading = false;
			super.onAnyError(e);
		}
	}
    

    /**
     * Feeds the adapter a shallow copy of the holder's list, so later changes to the holder do not
     * show in the list until this runs again. It requires getList() to return an ArrayList,
     * because of the cast.
     */
    private void updateContent(WallMode mode, PagingListHolder<Feed> feeds) {
    	Log.i("feeds", "updateContent " + allAdapters.get(mode));
        allAdapters.get(mode).setObjects((ArrayList<Feed>) ((ArrayList<Feed>) feeds.getList()).clone());    
        allAdapters.get(mode).notifyDataSetChanged();
    }

    


	/**
	 * Opens the tapped site in SurfPreviewActivity for a result and remembers the position so the
	 * returned vote can be applied to the same row.
	 */
	private AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() {

	 @Override	 
		public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
			// Positions at or past the adapter count are ignored, so taps on rows that are not
			// feeds, such as headers, do nothing.
			if (position < allAdapters.get(currentWallMode).getCount()) {
				mPrevClicked = position;
				Feed feed = allAdapters.get(currentWallMode).getObject(position);
				
				Intent intent = new Intent(getApplicationContext(), SurfPreviewActivity.class);
				intent.putExtra("site", (Serializable) feed.getSite());		
				intent.putExtra("local mode", true);
				intent.putExtra("KEY_FROM", true);
				
				// Stores a flag in the default shared preferences before the preview starts;
				// commit() writes it synchronously.
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("new_serf", true);
				editor.commit();        
				
				startActivityForResult(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), REQUEST_SURF);
				
				Map<String, String> articleParams = new HashMap<String, String>();
                articleParams.put("list", "Lenta " + currentWallMode);
                FlurryAgent.logEvent("Select site from list", articleParams);
			}
		}
	};



    @Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		FontUtils.setHelveticaFont(this, (ViewGroup) getWindow().getDecorView());
		super.onPostCreate(savedInstanceState);
	}
    

    /**
     * Saves only the visible mode's list, its boundary ids, the scroll position and the mode
     * ordinal; onCreate reads these keys back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("cicle", "onSaveInstanceState " + feeds.get(currentWallMode).getList().size());
        outState.putParcelableArrayList("feeds", (ArrayList<Feed>) feeds.get(currentWallMode).getList());
        outState.putString("feeds_first", feeds.get(currentWallMode).getFirstId());
        outState.putString("feeds_last", feeds.get(currentWallMode).getLastId());
        outState.putInt("feeds_selected", listView.getListView().getFirstVisiblePosition());
        outState.putInt("wall_mode", currentWallMode.ordinal());
    }
    
    /**
     * Starts the analytics session here; onStop ends it, so the pair covers the time the screen is
     * visible.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setLogEvents(true);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);  
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
    	// Logout and finish happen only when settings returns RESULT_OK; other results from
    	// settings fall through with no action.
    	if (requestCode == REQUEST_EXIT && resultCode == Activity.RESULT_OK) {
    		Utils.doLogout(this);
			finish();
    	} else if (requestCode == REQUEST_SURF) {
    		if (resultCode== RESULT_OK && data != null) {
    			 // The returned site's vote and favourite flag are copied onto the row opened
    			 // earlier, found by mPrevClicked in the current mode's adapter.
    			 Site site = data.getParcelableExtra("site");
    	            if (site != null) {    	                
    	            	((Feed) allAdapters.get(currentWallMode).getItem(mPrevClicked)).getSite().setVote(site.getVote());
    	            	((Feed) allAdapters.get(currentWallMode).getItem(mPrevClicked)).getSite().setFavorite(site.isFavorite());
    	            }
    		}    		
    	}
    	
    	 super.onActivityResult(requestCode, resultCode, data);
    }	
}
