/*
 * Displays one surfed site in one of three modes, chosen by the site's type: an image page,
 * natively rendered text built from parsed HTML, or a WebView for any other type. A site arrives
 * from the launching intent (a deep link, a saved URL or a serialized Site), from saved state, or
 * as the result of the previews pager started with PICK_SITE, and every path ends in update(),
 * which tears down the other modes and builds the one needed. Votes and favourites run as
 * background tasks that set the header at once and roll it back on failure. sitesList and
 * mCurrentSiteListIndex go back and forth with the pager through intent extras, and
 * mSimilarSitesStack holds the sites that back navigation returns to.
 */
package ru.renmevia.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectOnClickListener;
import com.danikula.aibolit.annotation.InjectService;
import com.danikula.aibolit.annotation.InjectView;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.HttpClientImageDownloader;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.nightwhistler.htmlspanner.HtmlSpanner;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import ru.renmevia.R;
import ru.renmevia.Settings;
import ru.renmevia.SurfingService;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.components.SurfHeader;
import ru.renmevia.model.Site;
import ru.renmevia.model.SurfFilterType;
import ru.renmevia.model.Vote;
import ru.renmevia.transport.InvalidRequestException;
import ru.renmevia.transport.SevereInvalidRequestException;
import ru.renmevia.ui.support.FontUtils;
import ru.renmevia.ui.support.ImageDownloader;
import ru.renmevia.ui.support.ImageSiteDisplayLayout;
import ru.renmevia.ui.support.LinkMovementMethod;
import ru.renmevia.ui.support.MenuQuickAction;
import ru.renmevia.ui.support.ObservableScrollView;
import ru.renmevia.ui.support.OnSimilarSiteClickListener;
import ru.renmevia.ui.support.ProgressedAsyncTask;
import ru.renmevia.ui.support.ProgressedAsyncTaskNoDialog;
import ru.renmevia.ui.support.Utils;
import ru.renmevia.ui.support.WebViewMenu;
import ru.renmevia.ui.support.getHostName;

@SuppressWarnings("deprecation")
public class SurfPreviewActivity extends TrackedBaseActivity {
	private static final int MIN_TEXT_SCREENS = 3;
	/**
	 * Divided by ten in NativeTextLoader, giving the 500-character chunk size used when the parsed
	 * content is logged.
	 */
	private static final int MAX_TEXT_LENGTH = 5000;

	/**
	 * Request codes passed to startActivityForResult. onActivityResult switches on them, so they
	 * must stay distinct. Only PICK_COMMENTS_COUNT, PICK_ADD_TO_COLLECTION and PICK_SITE have
	 * cases there.
	 */
	public static final int PICK_COMMENTS_COUNT = 0;

	public static final int PICK_CATEGORIES = 1;

	public static final int PICK_ADD_TO_COLLECTION = 2;

	public static final int PICK_SITE = 3;

	/**
	 * Extra that CommentsActivity returns with the new comment count. It is read back under
	 * PICK_COMMENTS_COUNT, defaulting to zero.
	 */
	public static final String KEY_COMMENTS_COUNT = "comments_count";

	public static final String KEY_FROM = "KEY_FROM";

	public static final String KEY_URL = "url";

	public static final int MAX_SCROLL_DELTA = 1;

	private static final String TRACK_ACTION_COME_FROM_OUTSIDE = "ComeFromOutside";

	/**
	 * Extra holding a serialized Site. localLoad reads it from the launching intent, and
	 * goToCommentsActivity passes the current site under this key.
	 */
	public static final String KEY_SITE = "site";

	/**
	 * Boolean launch extra. When true, loadSurfingPage shows the site from the intent; when false
	 * or absent, it opens the previews pager.
	 */
	public static final String KEY_LOCAL_MODE = "local mode";

	/**
	 * Name of the private shared-preferences file opened at the start of onCreate.
	 */
	public static final String PREFS_READ_WRITE = "ru.renmevia.oldlinks";

	/**
	 * Index into sitesList of the site shown now. Being static, it outlives this activity instance
	 * within the process. The pager result and saved state set it, onPause stores it in settings,
	 * and a backward swipe at index zero leaves the screen.
	 */
	private static int mCurrentSiteListIndex = 0;

	/**
	 * Passed to the pager unchanged and replaced by the pager's result, so this screen only
	 * carries it between pager launches.
	 */
	private int mLastViewedPreview = 0;

	@InjectService
	private Settings mSettings;

	private final int SWIPE_DP = 35;

	/**
	 * Whether the header bar is shown. Each menu-key press flips it, and it is forced to false
	 * while a full-screen custom view is up.
	 */
	private boolean popupMenuStatus = true;

	/**
	 * Set together with savedPopupStatus when a custom view takes over, so that hiding the view
	 * can put the header back as it was.
	 */
	private boolean isPopupStatusSaved = false;

    /**
     * Extras read once in onCreate and forwarded unchanged to the pager. KEY_FILTER_TYPE carries a
     * SurfFilterType ordinal, where 0 selects the first constant.
     */
    public static final String KEY_FILTER_TYPE = "filter_type";
    public static final String KEY_FILTER_LOGIN = "filter_login";
    public static final String KEY_FILTER_LOGIN_FULL = "filter_login_full";
    public static final String ALL_CATEGORIES_ID = "all_cat";
	public static final long REDIRECT_TO_MOBILE = 300;

	/**
	 * Category selection carried to and from the pager. It starts at ALL_CATEGORIES_ID until a
	 * PICK_SITE result replaces it.
	 */
	private String chosenCategoryId = ALL_CATEGORIES_ID;

	private String chosenCategoryNames;

	private boolean savedPopupStatus;

	/**
	 * The sites the pager pages through. A PICK_SITE result or saved state replaces the whole
	 * list, and loading a single site from the intent appends one entry and points
	 * mCurrentSiteListIndex at it.
	 */
	private ArrayList<Site> sitesList = new ArrayList<Site>();

	private String mLastFeedId = null;

	/**
	 * Site menu. prepareMenu fills it in the order share, dislike, refresh, open in browser, copy
	 * link, back, and showMenu addresses entries by position (1, 2 and 5). Reordering the addView
	 * calls changes which entries it recolours or hides.
	 */
	private MenuQuickAction menuSiteAction;

	/**
	 * Image menu, filled with share, dislike and save image. showMenu recolours entry 1, the
	 * dislike entry.
	 */
	private MenuQuickAction menuImageAction;

	/**
	 * Exists only while a web-type page is shown. createWebView builds it and clearWebView
	 * destroys it and sets it back to null, so every handler that may run in another mode must
	 * check it for null.
	 */
	private WebViewMenu mWebView;

	@InjectView(R.id.scrollView)
	private ObservableScrollView scrollView;

	@InjectView(R.id.progress)
	private ProgressBar progressBar;
	
	@InjectView(R.id.NatvieLayout)
	private RelativeLayout nativeLayout;
	
	@InjectView(R.id.progressBar)
 private	ProgressBar nativeProgressBar;

	@InjectView(R.id.nativeLiner)
	private View nativeLiner;

	@InjectView(R.id.nativeTextView)
	private TextView nativeTextView;

	/**
	 * The measured height of the top stub is added to line bounds in setVisibleArea when finding
	 * the first visible line.
	 */
	@InjectView(R.id.topTextStub)
	private View nativeTextTopStub;

	@InjectView(R.id.bottomTextStub)
	private View nativeTextBottomStub;
	@InjectView(R.id.nativeTitle)
	private TextView nativeTitle;
	@InjectView(R.id.nativeIcon)
	private ImageView nativeIcon;
	@InjectView(R.id.nativeAutor)
	private TextView nativeAuthor;
	@InjectView(R.id.selectorText)
	private ImageView selectorText;
	@InjectView(R.id.layout)
	private FrameLayout layout;

	private ImageView mLike;

	private ImageView mDislike;

	private ImageView mFavorite;

	private ImageView mShare;

	private ImageView mComment;

	private ImageView mAddCollection;

	private ImageButton toBackButton;

	private String mFilerLoginFull = "";

    private SurfFilterType mFilerType = SurfFilterType.NONE;
    private String mFilerLogin = "";

	/**
	 * True until the pager has been opened once. While it is true, back and the back button leave
	 * this screen instead of reopening the pager, and a backward swipe at index zero finishes the
	 * activity.
	 */
	private boolean noBackToPreview = true;

	@InjectService
	private SurfingService surfingService;

	@InjectView(R.id.header)
	private SurfHeader header;

	/**
	 * The site whose content and header state are on screen. update sets it, and onActivityResult
	 * may restore it from sitesList.
	 */
	private Site site;

	/**
	 * Both clients are created once, on the first createWebView, and reused by every later
	 * WebView.
	 */
	private RenmeviaWebViewClient renmeviaWebViewClient;

	private RenmeviaWebChromeClient renmeviaWebChromeClient;

	/**
	 * True once the user follows a link inside the WebView, because the page then no longer
	 * matches site. Vote and favourite tasks then ask the server about the current URL first.
	 * update resets it.
	 */
	private boolean isFreeSurf;

	/**
	 * Set by onConsoleMessage when the page HTML contains a specific embed address. onPause then
	 * loads a placeholder URL and returns without the usual WebView pause, and onResume reloads
	 * the site when that placeholder is showing.
	 */
	private boolean isCoub = false;

	/**
	 * Sites to return to. A similar site opened from the image page pushes the current one, and
	 * back pops it. The image page's edge-swipe listener clears the stack.
	 */
	private Stack<Site> mSimilarSitesStack = new Stack<Site>();

	SharedPreferences app_preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getSharedPreferences(PREFS_READ_WRITE, MODE_PRIVATE);

		Log.i("SurfActivity", "onCreate " + site + " " + sitesList.size());

		super.onCreate(savedInstanceState);

		// Sets the layout and fills the @InjectView and @InjectService fields. It must come before
		// any of those fields is touched, as the next line already reads nativeLayout and
		// nativeLiner.
		Aibolit.setInjectedContentView(this, R.layout.surf_preview_activity);
		// Total horizontal padding around the native text, which getWidthScreen subtracts from the
		// display width. For example, paddings of 10 and 10 on the layout and 5 and 5 on the liner
		// give 30, so a 720-pixel display yields 690.
		nativePaddings = nativeLayout.getPaddingLeft()+nativeLayout.getPaddingRight() + nativeLiner.getPaddingLeft()+nativeLiner.getPaddingRight();
		context = getApplicationContext();
		// The second assignment wins, so the static context ends up as the base context. The
		// static screen helpers and NativeTextLoader use it for the window service.
		context = getBaseContext();
		mLike = (ImageView) findViewById(R.id.like);
		mDislike = (ImageView) findViewById(R.id.disLike);
		mFavorite = (ImageView) findViewById(R.id.favorite);
		mShare = (ImageView) findViewById(R.id.shareheader);
		mComment =(ImageView) findViewById(R.id.commehtheader);
		toBackButton = (ImageButton) findViewById(R.id.toBack_button);
		mAddCollection = (ImageView) findViewById(R.id.addToCollection);

		// Turns the assembled HTML into a Spannable in NativeTextLoader. setVisibleArea later
		// tells it which character range is on screen.
		mHtmlSpanner = new HtmlSpanner(this);
		mHtmlSpanner.setStripExtraWhiteSpace(true);
		
		// Makes links inside the native text clickable, using the movement method from ui.support
		// bound to this activity.
		nativeTextView.setMovementMethod(LinkMovementMethod.getInstance(this));
		AuthorTouchListener authorTouchListener = new AuthorTouchListener();
		nativeAuthor.setOnTouchListener(authorTouchListener);
		
		nativeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					if (site != null) {
						Intent intent = new Intent(SurfPreviewActivity.this,
								SurfersProfileActivity.class);
						intent.putExtra("login", site.getShortUser().getLogin());
						intent.putExtra("chanel", site.getShortUser().isChanel());
						startActivity(intent);

					}

			}

		});
		findViewById(R.id.right_button).setVisibility(View.GONE);
		if (findViewById(R.id.footer) != null) {
			findViewById(R.id.footer).setVisibility(View.GONE);
		}
		// With the right header button gone, the preferences button is pinned to the parent's
		// right edge.
		RelativeLayout.LayoutParams lpParams = (RelativeLayout.LayoutParams) findViewById(
				R.id.header_preferences).getLayoutParams();
		lpParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpParams.addRule(RelativeLayout.LEFT_OF, R.id.right_button);

		findViewById(R.id.header_preferences).setLayoutParams(lpParams);

		View.OnClickListener addToCollectionListener = new View.OnClickListener() {

			public void onClick(View v) {
				if (site != null) {
					Intent intent = new Intent(SurfPreviewActivity.this,
							AddToCollectionActivity.class);
					intent.putExtra("url", site.getUrl());
					intent.putExtra("categories", site.getCategoriesIds());
					startActivityForResult(intent, PICK_ADD_TO_COLLECTION);
				}
			}
		};

		// Must run before the menu button is clickable, because showMenu indexes into the menus
		// built here.
		prepareMenu();
		findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showMenu();
			}
		});

		mAddCollection.setOnClickListener(addToCollectionListener);
		

		// Options for the author avatar: a placeholder while loading and for an empty URI, the
		// view reset before each load, and disk caching.
		options = new DisplayImageOptions.Builder().cacheOnDisc(true)
				.showImageForEmptyUri(R.drawable.no_photo)
				.showStubImage(R.drawable.no_photo).resetViewBeforeLoading(true).cacheOnDisc(true).
				build();

		// Connection settings for the image loader's HTTP client: 30-second connect and read
		// timeouts, an 8 KB socket buffer, redirects not followed and stale-connection checks off.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpClientParams.setRedirecting(params, false);
		HttpProtocolParams.setUserAgent(params, "some_randome_user_agent");

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// The thread-safe manager lets the loader's two worker threads share one
		// DefaultHttpClient.
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(2)
				.imageDownloader(new HttpClientImageDownloader(context, new DefaultHttpClient(manager, params)))
				.threadPriority(Thread.MIN_PRIORITY)
				.build();

		// Any earlier initialisation of the shared loader is destroyed first, so that this
		// configuration is the one that takes effect.
		if (imageLoader.isInited()) imageLoader.destroy();
		imageLoader.init(config);


		header.changeToComplexHeader();
		isFreeSurf = false;
		firstClickSurf = true;

        // The intent carries the enum ordinal. A missing extra gives 0, the first constant, and an
        // ordinal past the last constant throws ArrayIndexOutOfBoundsException.
        mFilerType = SurfFilterType.values()[getIntent().getIntExtra(
                KEY_FILTER_TYPE, 0)];
        mFilerLogin = getIntent().getStringExtra(KEY_FILTER_LOGIN);
        mFilerLoginFull = getIntent().getStringExtra(KEY_FILTER_LOGIN_FULL);

        // On a fresh start the source is picked in order: a saved_url extra, then a deep-link URI,
        // then the new-surf flag in settings. If none applies, nothing is loaded here.
        if (savedInstanceState == null) {
			if (getIntent().getExtras() != null && getIntent().getExtras().getString("saved_url") != null) {
				FlurryAgent.logEvent("Surf from push");
				localLoad(true);
			} else if (getIntent().getData() != null) {
                FlurryAgent.logEvent("Surf from outside");
                localLoad(true);
            } else if (mSettings.getNewSurf()) {
                loadSurfingPage(getIntent().getBooleanExtra(KEY_LOCAL_MODE,
                        false));
            }
        } else {
            // After recreation, the list and index come from onSaveInstanceState. The size and
            // bounds check keeps a missing list or a stale index from reaching get.
            sitesList = savedInstanceState.getParcelableArrayList("sites");
            mCurrentSiteListIndex = savedInstanceState.getInt("current_site");
            if (sitesList != null && sitesList.size() > 0
                    && mCurrentSiteListIndex < sitesList.size()) {
                site = sitesList.get(mCurrentSiteListIndex);
                update(site);
            }
            // Non-null only when the update call above built a WebView for a web-type site. Its
            // back and forward history is then restored from the bundle.
            if (mWebView != null) {
                mWebView.restoreState(savedInstanceState);
            }
        }
        // Follows onBackPressed in the same order: a stacked similar site first, then a WebView
        // opened over parsed text returns to the native text, then the screen is left (through the
        // main screen when it is the task root), otherwise the pager reopens. Unlike
        // onBackPressed, it sets no result and has no custom-view case.
        toBackButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				if (!mSimilarSitesStack.isEmpty()) {
					update(mSimilarSitesStack.pop());
				} else if (!nowNative && site.getType().equals("parsed")) {
					scrollView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					mWebView.setVisibility(View.GONE);
					nowNative = true;
				} else if (noBackToPreview) {

					if (!isTaskRoot()) {
						nativeTextView.setText("");
						finish();
					} else {
						nativeTextView.setText("");
						Utils.goToMain(SurfPreviewActivity.this);
						finish();
					}
				} else {
					showPreviewPager(0);
				}

				
			}
			
		});
		            
		
		mComment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				goToCommentsActivity();
			}
		});

		mShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onShareClick();
			};
		});

		// Lifting the finger starts the scroller task that later fires onScrollStopped. Returning
		// false leaves normal scrolling to the view.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_UP) {
					 scrollView.startScrollerTask(); 
				}
				return false;
			}
		});
		scrollView.setOnScrollStoppedListener(new ObservableScrollView.OnScrollStoppedListener() {

			public void onScrollStopped() {

					Log.i("STOP", "stop");
				try {
					// Converts the scroll offset into an offset within the text by subtracting the
					// text's and liner's tops, floored at zero. For example, scrollY 1200 with
					// tops 300 and 100 gives 800.
					int scrollY = Math.max(scrollView.getScrollY()
							- nativeTextView.getTop() - nativeLiner.getTop(), 0);
			
					setVisibleArea(scrollY);
					
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				
			}
		});

		// A horizontal swipe past the edge of the native text opens the pager in that direction,
		// where a negative value means backward.
		scrollView.setOnCanScrollListener(new WebViewMenu.onCanScrollListener() {
			@Override
			public void canNotScrollHorisontally(int direction) {
				showPreviewPager(direction);
			}
		});
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Shares the site's title followed by its short URL appended to a fixed surf address, as plain
	 * text through a chooser. It does nothing when no site is loaded.
	 */
	protected void onShareClick() {
		if (site != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("from", "Page show");
			FlurryAgent.logEvent("Share", params);
			String textShareIntent = site.getTitle() + " " + "http://renmevia.ru/surf/" + site.getShortUrl();
		
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, textShareIntent);
			
			startActivity(Intent.createChooser(share,getString(R.string.Share_via)));
		}
	}

	/**
	 * Chooses the menu by site type and adjusts entries by position. Dislike turns turquoise when
	 * the current vote is DISLIKE, back shows only when the WebView has history, and refresh is
	 * hidden for parsed text. It needs a non-null site.
	 */
	protected void showMenu() {
		if (site.getType().equals("image")) {
			menuImageAction.show(findViewById(R.id.menu));
			
			if (site.getVote() == Vote.DISLIKE) {
				((TextView) menuImageAction.getView(1).findViewById(
						R.id.menuTitle)).setTextColor(getResources().getColor(
								R.color.turquoise));
			} else {
				((TextView) menuImageAction.getView(1).findViewById(
						R.id.menuTitle)).setTextColor(getResources().getColor(
								R.color.header_text));
			}
		} else {
			menuSiteAction.show(findViewById(R.id.menu));
			if (site.getVote() == Vote.DISLIKE) {
				((TextView) menuSiteAction.getView(1).findViewById(
						R.id.menuTitle)).setTextColor(getResources().getColor(
								R.color.turquoise));
			} else {
				((TextView) menuSiteAction.getView(1).findViewById(
						R.id.menuTitle)).setTextColor(getResources().getColor(
								R.color.header_text));
			}
		
			if (mWebView != null && mWebView.canGoBack()) {
				menuSiteAction.getView(5).setVisibility(View.VISIBLE);
			} else {
				menuSiteAction.getView(5).setVisibility(View.GONE);
			}
			if (site.getType().equals("parsed")) {
				menuSiteAction.getView(2).setVisibility(View.GONE);

			} else {
				menuSiteAction.getView(2).setVisibility(View.VISIBLE);

			}
		}
	}

	/**
	 * Builds both popup menus once. Each entry is a menu_item layout with a light Helvetica title,
	 * and each click runs the action and then dismisses its menu.
	 */
	protected void prepareMenu() {
		menuSiteAction = new MenuQuickAction(this);
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewGroup helpLayout1 = (ViewGroup) mInflater.inflate(R.layout.menu_item, null);
		((TextView) helpLayout1.findViewById(R.id.menuTitle)).setText(R.string.menu_share);
		((TextView) helpLayout1.findViewById(R.id.menuTitle)).setTypeface(FontUtils.getHelveticaTypeface(this, "Light"));
		helpLayout1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onShareClick();
				menuSiteAction.dismiss();
			}
		});

		menuSiteAction.addView(helpLayout1);

		ViewGroup helpLayout2 = (ViewGroup) mInflater.inflate(R.layout.menu_item, null);
		((TextView) helpLayout2.findViewById(R.id.menuTitle)).setText(R.string.menu_dislake);
		((TextView) helpLayout2.findViewById(R.id.menuTitle)).setTypeface(FontUtils.getHelveticaTypeface(this, "Light"));
		helpLayout2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onDislikeCheckedChanged(null);
				menuSiteAction.dismiss();
			}
		});

		menuSiteAction.addView(helpLayout2);

		ViewGroup helpLayout3 = (ViewGroup) mInflater.inflate(R.layout.menu_item, null);
		((TextView) helpLayout3.findViewById(R.id.menuTitle)).setText(R.string.menu_refresh);
		((TextView) helpLayout3.findViewById(R.id.menuTitle)).setTypeface(FontUtils.getHelveticaTypeface(this, "Light"));
		helpLayout3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				refresh();
				menuSiteAction.dismiss();
			}
		});

		menuSiteAction.addView(helpLayout3);

		ViewGroup helpLayout4 = (ViewGroup) mInflater.inflate(R.layout.menu_item, null);
		((TextView) helpLayout4.findViewById(R.id.menuTitle)).setText(R.string.menu_open_linck_full);
		((TextView) helpLayout4.findViewById(R.id.menuTitle)).setTypeface(FontUtils.getHelveticaTypeface(this, "Light"));
		helpLayout4.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				openInBrowser();
				menuSiteAction.dismiss();
			}
		});

		menuSiteAction.addView(helpLayout4);
		
		ViewGroup helpLayout5 = (ViewGroup) mInflater.inflate(R.layout.menu_item, null);
		((TextView) helpLayout5.findViewById(R.id.menuTitle)).setText(R.string.menu_copy_linck);
		((TextView) helpLayout5.findViewById(R.id.menuTitle)).setTypeface(FontUtils.getHelveticaTypeface(this, "Light"));
		helpLayout5.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				copyLink();
				menuSiteAction.dismiss();
			}
		});

		menuSiteAction.addView(helpLayout5);

		ViewGroup helpLayout6 = (ViewGroup) mInflater.inflate(R.layout.menu_item, null);
		((TextView) helpLayout6.findViewById(R.id.menuTitle)).setText(R.string.menu_back);
		((TextView) helpLayout6.findViewById(R.id.menuTitle)).setTypeface(FontUtils.getHelveticaTypeface(this, "Light"));
		helpLayout6.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				webViewBack();
				menuSiteAction.dismiss();
			}
		});

		menuSiteAction.addView(helpLayout6);
		menuImageAction = new MenuQuickAction(this);

		ViewGroup helpLayout7 = (ViewGroup) mInflater.inflate(R.layout.menu_item, null);
		((TextView) helpLayout7.findViewById(R.id.menuTitle)).setText(R.string.menu_share);
		((TextView) helpLayout7.findViewById(R.id.menuTitle)).setTypeface(FontUtils.getHelveticaTypeface(this, "Light"));
		helpLayout7.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onShareClick();
				menuImageAction.dismiss();
			}
		});

		menuImageAction.addView(helpLayout7);

		ViewGroup helpLayout8 = (ViewGroup) mInflater.inflate(R.layout.menu_item, null);
		((TextView) helpLayout8.findViewById(R.id.menuTitle)).setText(R.string.menu_dislake);
		((TextView) helpLayout8.findViewById(R.id.menuTitle)).setTypeface(FontUtils.getHelveticaTypeface(this, "Light"));
		helpLayout8.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onDislikeCheckedChanged(null);
				menuImageAction.dismiss();
			}
		});

		menuImageAction.addView(helpLayout8);

		ViewGroup helpLayout9 = (ViewGroup) mInflater.inflate(R.layout.menu_item, null);
		((TextView) helpLayout9.findViewById(R.id.menuTitle)).setText(R.string.menu_save_image);
		((TextView) helpLayout9.findViewById(R.id.menuTitle))
				.setTypeface(FontUtils.getHelveticaTypeface(this, "Light"));
		helpLayout9.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Saves the image page's own picture by downloading the site's surf URL.
				saveImage(site.getUrlForSurf());
				menuImageAction.dismiss();
			}
		});

		menuImageAction.addView(helpLayout9);
	}

	/**
	 * Keeps image spans only around the visible lines (plus a margin of three lines).
	 */
	private void setVisibleArea(int scrollY) {
		int minLine = 0;
		int maxLine;
		Log.i("START SETTING VISIBLE AREA", "start");
		// Needs a laid-out TextView and a current Spannable. Before NativeTextLoader finishes, or
		// after clearTextView, it does nothing.
		if (nativeTextView.getLayout() != null && nativeTextView.getLayout() != null && text!=null) {
	
			Rect rect = new Rect();
			int count = -1;
			do {
				count++;
				nativeTextView.getLineBounds(count, rect);
			} while (nativeTextTopStub.getMeasuredHeight()
					+ rect.bottom < scrollY
					&& count < nativeTextView.getLineCount() - 1);


			count--;
			minLine = count;
			// Continues from minLine until a line's bottom passes the bottom edge of the scroll
			// view, capped at the last line. That line becomes maxLine.
			do {
				count++;
				nativeTextView.getLineBounds(count, rect);
			} while (nativeTextView.getTop()
					+ rect.bottom < scrollY + scrollView.getMeasuredHeight()
					&& count < nativeTextView.getLineCount() - 1);


			maxLine = count ;
			// Widens the window by three lines on each side and clamps it to the valid lines. For
			// example, minLine 4 becomes 1, and maxLine 20 in a 15-line text becomes 14.
			minLine = Math.max(minLine - 3, 0);
			maxLine = Math.min(maxLine + 3, nativeTextView.getLineCount() -1);		
			
			// Removes image spans before the window whose drawable is a loaded BitmapDrawable,
			// releasing those bitmaps. Spans with any other drawable stay. Character positions are
			// offset by start.
			ImageSpan[] images = text
				.getSpans(0, start + nativeTextView.getLayout().getLineStart(minLine), ImageSpan.class);
			for (ImageSpan im : images) {
				if (im.getDrawable() instanceof BitmapDrawable) {
					text.removeSpan(im);
				}
			}
			
			images = text.getSpans(start + nativeTextView.getLayout().getLineEnd(maxLine), text.length(), ImageSpan.class);
			for (ImageSpan im : images) {
				if (im.getDrawable() instanceof BitmapDrawable) {
					text.removeSpan(im);
				}
			}

			// Hands the spanner the character range of the widened window, mapped through start in
			// the same way.
			mHtmlSpanner.setVisibleArea(start + nativeTextView.getLayout().getLineStart(minLine), 
					start + nativeTextView.getLayout().getLineEnd(maxLine));

		}
		
	}
	
	/**
	 * Switches to native text: drops the WebView and image page, then shows the scroll view at the
	 * top with empty text until NativeTextLoader fills it.
	 */
	private void createTextView() {
		clearWebView();
		clearImageView();
		scrollView.setVisibility(View.VISIBLE);
		scrollView.scrollTo(0, 0);
		nativeTextView.setText(null);
	}

	/**
	 * Switches to the image page. Any previous page is cleared and destroyed, and a new one
	 * replaces everything in the webViewLayout container.
	 */
	private void createImageView() {
		clearWebView();
		clearTextView();
		if (imagePage != null) {
			imagePage.clear();
			imagePage.destroy();
		}
		imagePage = new ImageSiteDisplayLayout(this);
		((ViewGroup) findViewById(R.id.webViewLayout)).removeAllViews();
		((ViewGroup) findViewById(R.id.webViewLayout)).addView(imagePage);
		imagePage.scrollTo(0, 0);		
		imagePage.setSimilarSiteClickListener(new OnSimilarSiteClickListener() {
			
			@Override
			public void onSimilarClick(Site site) {
				// The task only delivers its result later on the UI thread, so the push below
				// completes first and back can return to the site shown now.
				new SiteFromUrlMakerParsed(site.getShortUrl(), true).execute();
				mSimilarSitesStack.push(SurfPreviewActivity.this.site);
			}
		});
		
		// canScrollListener is created only once, so whichever of createImageView or createWebView
		// runs first decides its body. When this version is created first, a WebView edge swipe
		// also clears mSimilarSitesStack.
		if (canScrollListener == null) {
			canScrollListener = new WebViewMenu.onCanScrollListener() {
				@Override
				public void canNotScrollHorisontally(int direction) {
					showPreviewPager(direction);
					mSimilarSitesStack.clear();
				}
			};
		}
		imagePage.setOnCanScrollListener(canScrollListener);
	}

	/**
	 * Hides the native views and drops the Spannable, so setVisibleArea and refreshTextView skip
	 * their work.
	 */
	private void clearTextView() {
		scrollView.setVisibility(View.GONE);
		nativeLayout.setVisibility(View.GONE);

		nativeTextView.setText(null);
		text = null;
	}

	
	private WebViewMenu.onCanScrollListener canScrollListener;

	private WebViewMenu.onCanScrollListener mOnCanScrollListener = new WebViewMenu.onCanScrollListener() {
		@Override
		public void canNotScrollHorisontally(int direction) {
			showPreviewPager(direction);
		}
	};

	/**
	 * Created once and shared by every WebView. The long-press menu index selects save image, open
	 * in browser, copy link, back or refresh, in that order from 0.
	 */
	private WebViewMenu.OnLongPressMenuListener longPressMenuListener;

	/**
	 * Non-null only in image mode. clearImageView and onStop destroy it, and onResume rebuilds it
	 * for image sites.
	 */
	ImageSiteDisplayLayout imagePage;

	@SuppressLint("SetJavaScriptEnabled")
	private void createWebView() {
		long now = System.currentTimeMillis();
		Log.i("webview", "start " + ((ViewGroup) findViewById(R.id.webViewLayout)).getChildCount());
		clearWebView();
		clearImageView();
		clearTextView();
		mWebView = new WebViewMenu(this);

		((ViewGroup) findViewById(R.id.webViewLayout)).removeAllViews();
		((ViewGroup) findViewById(R.id.webViewLayout)).addView(mWebView.getLayout());
		WebSettings webSettings = mWebView.getSettings();		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
	    webSettings.setSupportZoom(true);
	    webSettings.setSavePassword(false);
	    webSettings.setDomStorageEnabled(true);
	    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabasePath("/data/data/ru.renmevia/databases/");
	    if (renmeviaWebChromeClient == null) {
			renmeviaWebChromeClient = new RenmeviaWebChromeClient();
	    }
	    if (renmeviaWebViewClient == null) {
			renmeviaWebViewClient = new RenmeviaWebViewClient();			
	    }
		mWebView.setWebChromeClient(renmeviaWebChromeClient);
		mWebView.setWebViewClient(renmeviaWebViewClient);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		if (canScrollListener == null) {
			canScrollListener = new WebViewMenu.onCanScrollListener() {

				public void canNotScrollHorisontally(int direction) {
					showPreviewPager(direction);
				}
			};
		}
		mWebView.setOnCanScrollListener(canScrollListener);

		if (longPressMenuListener == null) {
			longPressMenuListener = new WebViewMenu.OnLongPressMenuListener() {
			
				@Override
				@SuppressLint("ServiceCast")
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onLongPress(int menuIndex, String urlImg) {
					switch (menuIndex) {
						case 0:
							saveImage(urlImg);
							break;
						case 1:
							openInBrowser();
							break;
						case 2:
							copyLink();
							break;
						case 3:
							webViewBack();
							break;
						case 4:
							refresh();
							break;
					}
				}
			};
		}
		mWebView.setOnLongPressMenuListener(longPressMenuListener);
		Log.i("webview", "end " + (System.currentTimeMillis() - now));
	}

	/**
	 * Stops loading and releases drawables, then detaches the view from the container before
	 * destroying it, and finally drops the reference so other code sees no WebView.
	 */
	private void clearWebView() {
		Log.i("webview", "clear");
		if (mWebView != null) {
			mWebView.stopLoading();	
			Utils.unbindDrawables(mWebView);
			((ViewGroup) findViewById(R.id.webViewLayout)).removeAllViews();
			mWebView.destroy();

			mWebView.post(new Runnable() {
				public void run() {
					System.gc();
				}
			});


			mWebView = null;
		}
	}

	private void clearImageView() {
		if (imagePage != null) {
			imagePage.destroy();
			imagePage = null;
		}
	}


	@InjectOnClickListener(R.id.like)
	public void onLikeCheckedChanged(View buttonView) {
		isLikeChecked = true;
		if (site != null) {
			try {
				new VoteMaker().execute();
			} catch (NullPointerException e) {
				Log.e("SurfActivity", "onLikeCheckedChanged", e);
			}
		}
	}

	@InjectOnClickListener(R.id.disLike)
	public void
			onDislikeCheckedChanged(View buttonView) {
		isLikeChecked = false;
		if (site != null) {
			try {
				new VoteMaker().execute();
			} catch (NullPointerException e) {
				Log.e("SurfActivity", "onDislikeCheckedChanged", e);
			}
		}
	}

	@InjectOnClickListener(R.id.favorite)
	public void
			onFavoriteCheckedChanged(View buttonView) {
		if (site != null) {
			try {				
				boolean installed = appInstalledOrNot("com.ideashower.readitlater.pro");
				new FavouriteMaker().execute();
				

				if(RenmeviaApplication.getInstance().getSettings().getPocket())
				 {
					 if(installed)
					 {
						 String textShareIntent = site.getSurfUrl();						
										
						 Intent shareIntent = findPocketClient();		
						 shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textShareIntent);			
						 startActivity(Intent.createChooser(shareIntent, "Share"));
					 } 
					 else
					 {
						 RenmeviaApplication.getInstance().getSettings().setPocket(false);
					 }
				  }
			} catch (NullPointerException e) {
				Log.e("SurfActivity", "onFavoriteCheckedChanged", e);
			}
		}
	}

	private void showPopupMenu(boolean status) {
		Log.i("SurfPreviewActivity", "showPopupMenu  " + status);
		if (status) {
			header.setVisibility(View.VISIBLE);
		} else {
			header.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.i("SurfPreviewActivity", "onPrepareOptionsMenu  " + isPopupStatusSaved);
		popupMenuStatus = !popupMenuStatus;
		isPopupStatusSaved = false;
		showPopupMenu(popupMenuStatus);
		return false;
	}

	/*
	 * Loads the page locally or opens the previews pager.
	 */
	private void loadSurfingPage(boolean isLocalMode) {
		mSettings.setNewSurf(false);
		if (isLocalMode) {
			localLoad();
		} else {
			showPreviewPager(0, sitesList.size());
		}
	}

	private void localLoad() {
		localLoad(false);
	}

	/**
	 * With first set, a deep-link URI and a saved_url extra each start a lookup by short URL. When
	 * there is a URI but no saved_url, the else branch also runs and may load a KEY_SITE extra as
	 * well.
	 */
	private void localLoad(boolean first) {
		if(first && getIntent().getData() != null){
			new SiteFromUrlMaker(getIntent().getData().toString()).execute();
		}
	if (first && getIntent().getExtras() != null && getIntent().getExtras().getString("saved_url") != null) 
			{
			new SiteFromUrlMaker(getIntent().getExtras().getString( "saved_url")).execute();				
			}
	else {
		Site localSite = (Site) getIntent().getSerializableExtra(KEY_SITE);
		if (localSite != null) {					
			// A parsed site is fetched again by its short URL, and that task appends it to the
			// list. Any other type is appended and shown straight away.
			if(localSite.getType().equals("parsed")) {
				new SiteFromUrlMakerParsed(localSite.getShortUrl(), false).execute();
			} else {
				sitesList.add(localSite);
				mCurrentSiteListIndex = sitesList.size() - 1;
				update(localSite);
			}
		}
	 }
	}

	/**
	 * @param site
	 *            Update WebView and Top buttons.
	 */
	
	private void update(Site site) {
		// A null site, for example from a failed lookup, only shows an alert and leaves the
		// current content as it is.
		if (site == null) {
			Crouton.makeText(SurfPreviewActivity.this, "Не удалось загрузить. Попробуйте позже.", Style.ALERT)
					.show();
		} else {
			Log.d("UPDATE", site.getShortUrl() + "  " + site.getType());
			// Every shown site is recorded as seen, and the header takes its vote and favourite
			// state before the mode is built.
			RenmeviaApplication.getInstance().getSeenSitesManager()
					.addSeenSite(site);
			this.site = site;
			isFreeSurf = false;

			header.initVote(site.getVote());
			header.initFavorite(site.isFavorite());
			
			if (site.getType().equals("image")) {
				nowNative = false;
				progressBar.setProgress(0);
				progressBar.setVisibility(View.GONE);				
				createImageView();
				imagePage.setSite(this.site, imageLoader);														
			} else if(site.getType().equals("parsed")) {
				createTextView();
				progressBar.setProgress(0);			
				progressBar.setVisibility(View.GONE);
				nowNative = true;
				 new NativeTextLoader().execute();
			} else if (mWebView == null || !site.getUrlForSurf().equals(mWebView.getUrl())) {
				nowNative = false;
				progressBar.setVisibility(View.VISIBLE);
				 scrollView.setVisibility(View.GONE);
				createWebView();
				mWebView.setSingleTaped(false);
				mWebView.loadUrl(site.getUrlForSurf());											
				progressBar.setProgress(0);
			}
		}
	}

	/**
	 * Offers to open AddPageActivity with the WebView's current URL. BadTokenException, thrown
	 * when the window is no longer valid, for example while finishing, is ignored.
	 */
	private void showNotFoundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Данная страница еще не размещена на сайте renmevia.ru")
				.setPositiveButton("Добавить страницу", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(getApplicationContext(), AddPageActivity.class);
						intent.putExtra("url", mWebView.getUrl());
						startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP));
					}
				});
				
		try {
		builder.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}

	@Override
	public void onBackPressed() {
		if (!mSimilarSitesStack.isEmpty()) {
			update(mSimilarSitesStack.pop());
		} else if (!nowNative && site.getType().equals("parsed")) {
			scrollView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			mWebView.setVisibility(View.GONE);
			nowNative = true;
		} else if (mWebView != null && mWebView.inCustomView()) {
			mWebView.hideCustomView();
			if (isPopupStatusSaved) {
				popupMenuStatus = savedPopupStatus;
				showPopupMenu(popupMenuStatus);
			}
			isPopupStatusSaved = false;
		} else if (noBackToPreview) {
			if (!isTaskRoot()) {
				nativeTextView.setText("");
				setResult(RESULT_OK, new Intent().putExtra("site", (Parcelable) site));
				finish();
			} else {
				nativeTextView.setText("");
				Utils.goToMain(this);
				finish();
			}
		} else {
			showPreviewPager(0);
		}
	}

	private void goToCommentsActivity() {
		if (site != null) {
			startActivityForResult(new Intent(this, CommentsActivity.class).putExtra(KEY_SITE, (Serializable) site),
					PICK_COMMENTS_COUNT);
		}
	}

	private boolean firstClickSurf;

	private boolean isLikeChecked;

	/**
	 * Static so that the static screen-size helpers can reach the window service. onCreate must
	 * have run before they are called.
	 */
	private static Context context;

	// the side paddings of the native text, the same on every instance of this screen
	private static int nativePaddings;

	/**
	 * Offset added to layout character positions when mapping them into text. At its default of
	 * zero the two coincide.
	 */
	int start;

	private float mScreenDensity;

	private int mScreenHeight;

	private int mScreenWidth;

	private DisplayMetrics dm = new DisplayMetrics();

	int startTopHeight = 0;
	int startBottomHeight = 0;
	
	Stack<Integer> startStack = new Stack<Integer>();
	private DisplayImageOptions options;
	
	

	
	/**
	 * Snapshots the site and WebView URL on the UI thread and flips the favourite icon at once.
	 * The request runs in the background, and the result is applied to the snapshot, because the
	 * user may move to another site before it returns.
	 */
	private class FavouriteMaker extends ProgressedAsyncTaskNoDialog<Void, Void, Boolean> {
		private boolean isFavourite;
		private boolean prevFav;
		private Site tmpSite;
		private String freeSurfUrl;

		private boolean isOk = true;

		public FavouriteMaker() {
			super(SurfPreviewActivity.this, null);
		}

		@Override
		protected void onBeforeExecute() {
			tmpSite = site;
			freeSurfUrl = mWebView != null ? mWebView.getUrl() : null;
			prevFav = site.isFavorite();
			isFavourite = !site.isFavorite();
			header.initFavorite(isFavourite);
		}

		@Override
		protected Boolean executeInBackground(Void... params) throws Exception {
			// A missing site clears isOk, so onAfterExecute shows the not-found dialog and never
			// unboxes the null result.
			if (site == null) {
				isOk = false;
				return null;
			}
			boolean isNew = false;
			// In free surf, the page must first be known to the server. If the lookup throws, the
			// favourite is not sent and the not-found dialog follows.
			if (isFreeSurf) {
				try {
					surfingService.getSiteByUrl(freeSurfUrl);
				} catch (Exception e) {
					isNew = true;
					isOk = false;
				}
			}
			return !isNew ? surfingService.markFavourite(site.getShortUrl(), isFavourite) : false;
		}

		/**
		 * В случае ошибки, возвращаем прежнее состояние избранного.
		 */
		@Override
		protected void onAnyError(Exception e) {			
			header.initFavorite(prevFav);
			super.onAnyError(e);
		}

		@Override
		protected void onAfterExecute(Boolean result) {
			if (!isOk) {
				showNotFoundDialog();
			} else if (!result && tmpSite.equals(site)) {
				header.initFavorite(prevFav);
			} else if (result) {
				tmpSite.setFavorite(isFavourite);
				if (tmpSite.equals(site)) {
					header.initFavorite(site.isFavorite());
				}
			}
		}
	}

	private class RenmeviaWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// In native mode the bar stays hidden whatever the progress. Otherwise it is hidden
			// only at 100.
			progressBar.setProgress(newProgress);
			if(nowNative) {
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(newProgress != 100 ? View.VISIBLE : View.GONE);
			}
			if (mWebView != null) {
				mWebView.onProgressChanged(view, newProgress);
			}
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Remembers the header state and hides the header for the full-screen view.
			// onHideCustomView and onBackPressed restore it.
			savedPopupStatus = popupMenuStatus;
			isPopupStatusSaved = true;
			popupMenuStatus = false;
			showPopupMenu(popupMenuStatus);
			mWebView.onShowCustomView(view, callback);

		}

		@Override
		public void onHideCustomView() {
			if (isPopupStatusSaved) {
				popupMenuStatus = savedPopupStatus;
				showPopupMenu(popupMenuStatus);
			}
			isPopupStatusSaved = false;
			mWebView.onHideCustomView();
		}

		@Override
		public View getVideoLoadingProgressView() {
			return mWebView.getVideoLoadingProgressView();
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			mWebView.onReceivedTitle(view, title);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			mWebView.onGeolocationPermissionsShowPrompt(origin, callback);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cmsg) {
			boolean res = false;
			String msg = cmsg.message();
			if (msg.startsWith("MAGIC")) {
				res = true;
				isCoub = (msg.contains("http://coub.com/embed/"));
			}
			return res;
		}
	}

	private class RenmeviaWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(!url.equals("file:///android_asset/webkit/")) {
				if (mWebView.isSingleTaped()) {
					isFreeSurf = true;
					header.initVote(Vote.UNSPECIFIED);
					header.initFavorite(false);
					FlurryAgent.logEvent("Free surf");
				}
				view.loadUrl(url);
				isCoub = false;
				progressBar.setProgress(0);
				Log.d("URL override", url);
			}
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);			
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			isCoub = false;
			Log.i("RenmeviaWebViewClient", "onPageStarted " + url + " " + mWebView.getUrl());
			super.onPageStarted(view, url, favicon);
		}

		
		@Override
		public void onPageFinished(WebView view, String url) {
			if (mWebView != null) {
			Log.i("RenmeviaWebViewClient", "onPageFinished " + url + " " + mWebView.getUrl());		
			
			// A finished about:blank page is replaced by the site's URL.
			if(url != null && url.equals("about:blank")) {				
				if(site != null && mWebView != null) {									
					mWebView.loadUrl(site.getUrl());
				}				
			}
			// the page HTML comes back through onConsoleMessage with the "MAGIC" prefix
			view.loadUrl("javascript:console.log('MAGIC'+document.getElementsByTagName('html')[0].innerHTML);");
			
			super.onPageFinished(mWebView, url);

			// Passing true also removes the cached files on disk.
			view.clearCache(true);
			}
		}
	}

	class AuthorTouchListener  implements View.OnTouchListener {
		/**
		 * Shows a pressed highlight on touch down and opens the author's profile on release.
		 * Returning true consumes every event, so no click listener on the view would run.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				selectorText.setVisibility(View.VISIBLE);
				nativeAuthor.setTextColor(Color.parseColor("#ffffff"));
				break;
				
			case MotionEvent.ACTION_UP:
	        	selectorText.setVisibility(View.GONE);
				nativeAuthor.setTextColor(Color.parseColor("#000000"));
			 Intent intent = new Intent(SurfPreviewActivity.this,
					 SurfersProfileActivity.class);
				intent.putExtra("login", site.getShortUser().getLogin());
				intent.putExtra("chanel", site.getShortUser().isChanel());
				startActivity(intent);
				break;
				
	        case MotionEvent.ACTION_CANCEL:
	        	selectorText.setVisibility(View.GONE);
				nativeAuthor.setTextColor(Color.parseColor("#000000"));
				break;

	        default:
	        	break;
	        }
			return true;
		}

		public void onClick(View v) {
			if (site != null) {
				Intent intent = new Intent(SurfPreviewActivity.this,
						SurfersProfileActivity.class);
				intent.putExtra("login", site.getShortUser().getLogin());
				intent.putExtra("chanel", site.getShortUser().isChanel());
				startActivity(intent);
			}
		}
	}

	/**
	 * Keeps the last path segment with any query string removed. For example, a/b/abc?x=1 gives
	 * abc. indexOf returns -1 when there is no query, so the else branch takes the whole segment.
	 */
	private class SiteFromUrlMaker extends ProgressedAsyncTask<Void, Void, Site> {
		private String mUrl;

		public SiteFromUrlMaker(String url) {
			super(SurfPreviewActivity.this);
			Log.i("new SiteFromUrlMaker", url);
			int end = url.indexOf("?", url.lastIndexOf("/") + 1);
			if (end > 0) {
				mUrl = url.substring(url.lastIndexOf("/") + 1, end);
			} else {
				mUrl = url.substring(url.lastIndexOf("/") + 1);
			}
		}

		@Override
		protected Site executeInBackground(Void... params) throws Exception {
			Log.i("SiteFromUrlMaker", "executeInBackground");
			return surfingService.getSiteByShortUrl(mUrl);
		}

		@Override
		protected void onAnyError(Exception e) {
			// On a severe request error the short URL is stored in settings with the saved flag
			// set, and the base class then handles the error as usual.
			if(e instanceof SevereInvalidRequestException) {
				RenmeviaApplication.getInstance().getSettings().setSavedUrl(mUrl);
				RenmeviaApplication.getInstance().getSettings().setSaved(true);
			}
			Log.i("SiteFromUrlMaker", "onAnyError" + e);
			super.onAnyError(e);
		}

		@Override
		protected void onServerError(InvalidRequestException e) {
			Log.i("SiteFromUrlMaker", "onServerError" + e);
			super.onServerError(e);
		}

		@Override
		protected void onAfterExecute(Site result) {
			Log.i("SiteFromUrlMaker", "onAfterExecute " + result);
			if (result != null) {
				sitesList.add(result);
				mCurrentSiteListIndex = sitesList.size() - 1;
				update(result);
				RenmeviaApplication.getInstance().getSeenSitesManager().addSeenSite(result);
			}
		}
	}
	
	/**
	 * Like SiteFromUrlMaker, but without a dialog and with the native progress bar shown. A
	 * similar site is shown without being appended to sitesList, so the pager list and index stay
	 * unchanged.
	 */
	private class SiteFromUrlMakerParsed extends ProgressedAsyncTaskNoDialog<Void, Void, Site> {
		private String mUrl;
		private boolean isSimilar;

		public SiteFromUrlMakerParsed(String url, boolean isSimilar) {
			super(SurfPreviewActivity.this, null);
			Log.i("new SiteFromUrlMaker", url);
			this.isSimilar = isSimilar;
			int end = url.indexOf("?", url.lastIndexOf("/") + 1);
			if (end > 0) {
				mUrl = url.substring(url.lastIndexOf("/") + 1, end);
			} else {
				mUrl = url.substring(url.lastIndexOf("/") + 1);
			}
		}
		
		@Override
		protected void onBeforeExecute() {
			nativeProgressBar.setVisibility(View.VISIBLE);
			super.onBeforeExecute();
		}

		@Override
		protected Site executeInBackground(Void... params) throws Exception {
			Log.i("SiteFromUrlMaker", "executeInBackground");
			return surfingService.getSiteByShortUrl(mUrl);
		}

		@Override
		protected void onAnyError(Exception e) {
			if(e instanceof SevereInvalidRequestException) {
				RenmeviaApplication.getInstance().getSettings().setSavedUrl(mUrl);
				RenmeviaApplication.getInstance().getSettings().setSaved(true);
			}
			Log.i("SiteFromUrlMaker", "onAnyError" + e);
			super.onAnyError(e);
		}

		@Override
		protected void onServerError(InvalidRequestException e) {
			Log.i("SiteFromUrlMaker", "onServerError" + e);
			super.onServerError(e);
		}

		@Override
		protected void onAfterExecute(Site result) {
			nativeProgressBar.setVisibility(View.GONE);
			Log.i("SiteFromUrlMaker", "onAfterExecute " + result);
			if (result != null && !isSimilar) {
				sitesList.add(result);
				mCurrentSiteListIndex = sitesList.size() - 1;
				update(result);
			} else if (result != null) {
				update(result);
			}
		}
	}

	private class VoteMaker extends ProgressedAsyncTaskNoDialog<Void, Void, Boolean> {
		/**
		 * Snapshots the site and URL like FavouriteMaker. A pressed button toggles its own vote.
		 * For example, pressing like while the vote is LIKE sends UNSPECIFIED, and pressing it
		 * while the vote is DISLIKE sends LIKE.
		 */
		private Vote vote;
		private Vote prevVote;
		private Site tmpSite;
		private String freeSurfUrl;

		private boolean isOk = true;

		public VoteMaker() {
			super(SurfPreviewActivity.this, null);
		}

		@Override
		protected void onBeforeExecute() {
			tmpSite = site;
			freeSurfUrl = mWebView != null ? mWebView.getUrl() : null;
			prevVote = tmpSite.getVote();
			if (isLikeChecked) {
				vote = site.getVote() == Vote.LIKE ? Vote.UNSPECIFIED : Vote.LIKE;
			} else {
				vote = site.getVote() == Vote.DISLIKE ? Vote.UNSPECIFIED : Vote.DISLIKE;
			}
			header.initVote(vote);
		}

		@Override
		protected Boolean executeInBackground(Void... params) throws Exception {
			if (site == null) {
				isOk = false;
				return null;
			}
			
			boolean isNew = false;
			if (isFreeSurf) {
				try {
					surfingService.getSiteByUrl(freeSurfUrl);
				} catch (Exception e) {
					e.printStackTrace();
					isNew = true;
					isOk = false;
				}
			}
			// When the free-surf lookup fails, nothing is sent. isOk is false, so the not-found
			// dialog is shown instead of a result.
			return !isNew ? surfingService.vote(site.getShortUrl(), vote) : false;
		}

		/**
		 * В случае ошибки, отменяем голосование.
		 */
		@Override
		protected void onAnyError(Exception e) {
			header.initVote(prevVote);
			super.onAnyError(e);
		}

		@Override
		protected void onAfterExecute(Boolean result) {
			if (!isOk) {
				showNotFoundDialog();
			} else if (!result && tmpSite.equals(site)) {
				header.initVote(prevVote);
			} else if (result) {
				tmpSite.setVote(vote);
				if (tmpSite.equals(site)) {
					header.initVote(site.getVote());
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("onActivityResult", requestCode + "  " + resultCode);
		switch (requestCode) {
			case PICK_COMMENTS_COUNT: {
				if (resultCode == RESULT_OK) {
					int count = data.getIntExtra(KEY_COMMENTS_COUNT, 0);	
					// The site may be null if the activity was recreated while comments were open,
					// so it is taken again from the list before the count is stored.
					if (site == null && sitesList != null && mCurrentSiteListIndex < sitesList.size()) {
						site = sitesList.get(mCurrentSiteListIndex);
					}	
					if (site != null) {
						site.setCommentsCount(count);
					}
				}

				break;
			}
			case PICK_ADD_TO_COLLECTION: {
				if (resultCode == RESULT_OK) {
					Crouton.makeText(SurfPreviewActivity.this, "Добавлено", Style.INFO).show();
				}

				break;
			}
			case PICK_SITE: {
				if (resultCode == RESULT_OK) {
					// The pager's list and state replace this screen's. The site is rebuilt only
					// when the index is valid and there is no site, the site is of html type, or
					// the pager chose a different site.
					sitesList = data.getParcelableArrayListExtra("siteList");
					mCurrentSiteListIndex = data.getIntExtra("currentIndex", 0);
					mLastViewedPreview = data.getIntExtra("mLastViewedPreview", 0);
					chosenCategoryId = data.getStringExtra("chosenCategoryId");
					chosenCategoryNames = data.getStringExtra("chosenCategoryNames");
					if (mCurrentSiteListIndex < sitesList.size()
							&& (site == null || site.getType().equals("html") || !site.equals(sitesList
									.get(mCurrentSiteListIndex)))) {
						site = sitesList.get(mCurrentSiteListIndex);
						update(site);
						RenmeviaApplication.getInstance().getSeenSitesManager().addSeenSite(site);
					}
				} else if (resultCode == RESULT_CANCELED) {
					Log.i("SurfActivity", "onActivityResult finish");
					finish();
				}

				break;
			}
		}
	}

	/**
	 * Checks installation by asking PackageManager for the package. NameNotFoundException means it
	 * is absent.
	 */
	private boolean appInstalledOrNot(String packageName) {
		boolean app_installed = false;
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	
	

	/**
	 * May be called off the UI thread, so the TextView update is posted there. Nothing happens
	 * while no Spannable exists.
	 */
	public void refreshTextView() {
		Log.i("refreshTextView", "refreshTextView start");
		if (text != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					setNativeText(false, false);
				}
			});

			Log.i("refreshTextView", "refreshTextView end");
		}
	}

	/**
	 * Puts the current Spannable into the TextView, synchronized on the activity.
	 */
	private synchronized void setNativeText(boolean add, boolean toBottom) {
		if (text != null) {
			nativeTextView.setText(text);
		}
	}
	
	public void invalidateTextView() {
		nativeTextView.invalidate();
	}
	
	public static int getHeightScreen() {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		return display.getHeight();
	}

	/**
	 * The display width minus nativePaddings, that is, the width left for the native text.
	 */
	public static int getWidthScreen() {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		return display.getWidth() - nativePaddings;
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an activity.
	 */
	public static void startWeb(Context context, String url, String src) {
		Intent web = new Intent(context, BrowserActivity.class);
		web.putExtra("url", url);
		web.putExtra("src", src);
		web.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(web);
	}
	
	public void startWeb(String url, String src) {
		Intent web = new Intent(this, BrowserActivity.class);
		web.putExtra("url", url);
		web.putExtra("src", src);
		web.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(web);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stores the index so that settings hold the current position.
		mSettings.setCurrentSiteIndex(mCurrentSiteListIndex);

		Log.i("SurfPreviewActivity", "onPause");
		if (site != null && site.getType().equals("parsed")) {
			clearWebView();
		}
		if (mWebView != null) {
			// For a page with the embed, a placeholder URL is loaded and the rest of the pause is
			// skipped. onResume reloads the site when it finds that placeholder.
			if (isCoub) {
				mWebView.loadUrl("about:blanck");
				return;
			}

			try {
				Class.forName("android.webkit.WebView")
						.getMethod("onPause", (Class[]) null)
						.invoke(mWebView, (Object[]) null);
			} catch (ClassNotFoundException cnfe) {
			} catch (NoSuchMethodException nsme) {
			} catch (InvocationTargetException ite) {
			} catch (IllegalAccessException iae) {
			}

			callHiddenWebViewMethod("onPause");
			// pauseTimers affects every WebView in the process. onResume calls resumeTimers to
			// match.
			mWebView.pauseTimers();
		}
		Log.i("SurfActivity", "onPause " + "");
	}

	@Override
	protected void onResume() {
		callHiddenWebViewMethod("onResume");
		try {
			if (mWebView != null) {
				mWebView.resumeTimers();
				mWebView.manageFlash();
			}
			// Reloads the site when the WebView still shows the placeholder that onPause loaded.
			// Exceptions here are ignored.
			if (mWebView != null && "about:blanck".equals(mWebView.getUrl())
					&& site != null) {
				mWebView.loadUrl(site.getUrlForSurf());
			}
		} catch (Exception e) {
		}

		// onStop destroys the image page, so it is rebuilt for image sites when the screen
		// returns.
		if (site != null && site.getType().equals("image")) {
			if (imagePage == null) {
				createImageView();
				imagePage.setSite(site, imageLoader);
			}
		}
		Log.i("SurfActivity", "onResume " + site);
		super.onResume();
	}

	@Override
	protected void onRestart() {
		// Before Ice Cream Sandwich, a page with Flash is reloaded when the activity restarts.
		if (mWebView != null && mWebView.hasFlash() && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mWebView.removeAllViews();
			mWebView.reload();
		}
		Log.i("SurfActivity", "onRestart " + site);
		super.onRestart();
	}

	@Override
	protected void onStop() {
		Log.i("SurfActivity", "onStop " + site);
		if (mWebView != null) {
			mWebView.clearCache(true);
		}
		// The image page is destroyed to free memory, and onResume rebuilds it.
		if (imagePage != null) {
			imagePage.destroy();
			imagePage = null;
		}
		FlurryAgent.onEndSession(this);
	    
	    new Runnable() {
	        public void run() {
	            System.gc();
	        }
	    }.run();
	    imageLoader.clearMemoryCache();		
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		Log.i("SurfActivity", "onStart " + site);
		super.onStart();
		// Opens the analytics session that onStop closes with onEndSession.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setLogEvents(true);
	}
	
	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			mWebView.loadData("", "text/html", "utf-8");
		}
		Log.i("SurfPreviewActivity", "onDestroy");
		Utils.unbindDrawables(findViewById(R.id.top_layout));
		super.onDestroy();
		System.gc();
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it on the current WebView.
	 * Failures are logged and ignored.
	 */
	private void callHiddenWebViewMethod(String name) {
		if (mWebView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(mWebView);
			} catch (NoSuchMethodException e) {
				Log.e("SurfPreviewActivity", "No such method: " + name, e);
			} catch (IllegalAccessException e) {
				Log.e("SurfPreviewActivity", "Illegal Access: " + name, e);
			} catch (InvocationTargetException e) {
				Log.e("SurfPreviewActivity", "Invocation Target Exception: " + name, e);
			}
		}
	}

	private void showPreviewPager(int direction, int index) {
		clearWebView();
		Log.i("SurfActivity", "showPreviewPager " + index + " " + direction);
		// A backward swipe from the first site, before the pager was ever opened, leaves the
		// screen instead of opening the pager.
		if(direction < 0 &&  noBackToPreview && mCurrentSiteListIndex == 0) {
			if (!isTaskRoot()) {
				Log.i("SurfActivity", "showPreviewPager finish");
				finish();
			} else {
				Utils.goToMain(SurfPreviewActivity.this);
				Log.i("SurfActivity", "showPreviewPager finish");
				finish();
			}
			return;
		}
		// From here on, back reopens the pager instead of leaving the screen. The pager receives
		// the list, position, category and filter state and returns them under PICK_SITE.
		noBackToPreview = false;
		Intent intent = new Intent(this, PreviewsActivity.class);
		intent.putParcelableArrayListExtra("siteList", sitesList);
		intent.putExtra("currentIndex", mCurrentSiteListIndex);
		intent.putExtra("direction", direction);
		intent.putExtra("chosenCategoryId", chosenCategoryId);
		intent.putExtra("chosenCategoryNames", chosenCategoryNames);
		intent.putExtra("mLastViewedPreview", mLastViewedPreview);
        intent.putExtra("mFilerLogin", mFilerLogin);
        intent.putExtra("mFilerLoginFull", mFilerLoginFull);
        intent.putExtra("mFilerType", mFilerType.ordinal());
		startActivityForResult(intent, PICK_SITE);
		
		// The direction's sign picks the slide animation, with a fade when it is zero.
		if (direction > 0) {
			overridePendingTransition(R.anim.translate_from_right_to_normal, R.anim.translate_from_normal_to_left);
		} else if (direction < 0) {
			overridePendingTransition(R.anim.translate_from_left_to_normal, R.anim.translate_from_normal_to_right);
		} else {
			overridePendingTransition(R.anim.alpha_show, R.anim.alpha_hide);
		}

	}

	private void showPreviewPager(int direction) {
		showPreviewPager(direction, -1);
	}

	public boolean isPopupMenuStatus() {
		return popupMenuStatus;
	}

	private boolean nowNative = true;

	  @Override
	  public void onLowMemory() {
	    if (mWebView != null) {
	      mWebView.freeMemory();
	      mWebView.clearCache(false);
	    }
	    
	    super.onLowMemory();
	  }	
	  
		/**
		 * Delete a directory (recursively).
		 */
	    public static boolean deleteDir(File dir) {
	        if (dir != null && dir.isDirectory()) {
	            String[] children = dir.list();
	            // Children go first because File.delete only removes empty directories. The first
	            // child that fails stops the walk and returns false, leaving the remaining
	            // entries.
	            for (int i = 0; i < children.length; i++) {
	                boolean success = deleteDir(new File(dir, children[i]));
	                if (!success) {
	                    return false;
	                }
	            }
	        }

	        return dir.delete();
	    }

	    @Override
 protected void onPostCreate(Bundle savedInstanceState) {
		 // Runs after the content view exists, so the font reaches every view in the decor.
		 FontUtils.setHelveticaFont(this, (ViewGroup)getWindow()
					.getDecorView());
		 super.onPostCreate(savedInstanceState);
	 }
	 
	public void openprofile() {
		Intent intent = new Intent(getApplicationContext(), SurfersProfileActivity.class);
		intent.putExtra("login", site.getShortUser().getLogin());
		intent.putExtra("chanel", site.getShortUser().isChanel());
		startActivity(intent);

	}
	
	 @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        // Saved under the keys that onCreate reads back when restoring.
	        outState.putParcelableArrayList("sites", sitesList);
	        outState.putInt("current_site", mCurrentSiteListIndex);
	    }

	/**
	 * Queries activities for a text/plain intent and returns it bound to the first activity whose
	 * package starts with the listed name, or null when none matches.
	 */
	public Intent findPocketClient() {
		String[] pocketApps = { "com.ideashower.readitlater.pro" };
		Intent pocketIntent = new Intent();
		pocketIntent.setType("text/plain");
		List<ResolveInfo> activities = getPackageManager().queryIntentActivities(pocketIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		for (String pocketApp : pocketApps) {
			for (ResolveInfo resolveInfo : activities) {
				String packageName = resolveInfo.activityInfo.packageName;
				if (packageName != null && packageName.startsWith(pocketApp)) {
					pocketIntent.setPackage(packageName);
					return pocketIntent;
				}
			}
		}
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			int orientation = newConfig.orientation;
		}
		// An image site is rebuilt through update, so the image page lays out again for the new
		// configuration.
		if (site != null && site.getType().equals("image")) {
			update(site);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// After normal dispatch, image and visible parsed modes also feed the event to their
		// gesture detector, and its result replaces the return value.
		boolean superRes = super.dispatchTouchEvent(ev);
		if (imagePage != null && site.getType().equals("image")) {
			superRes = imagePage.getGestureDetector().onTouchEvent(ev);
		} else if (scrollView.getVisibility() == View.VISIBLE && site.getType().equals("parsed")) {
			superRes = scrollView.getGestureDetector().onTouchEvent(ev);
		}
		return superRes;
	}

	private void refresh() {
		FlurryAgent.logEvent("Refresh");
		progressBar.setProgress(0);
		// Clearing the single-tap flag keeps shouldOverrideUrlLoading from treating the reload as
		// free surf.
		mWebView.setSingleTaped(false);
		mWebView.reload();
	}

	private void openInBrowser() {
		FlurryAgent.logEvent("Open in browser");
		String url;
		// Opens the site's own URL unless free surf is on, in which case it opens the page the
		// WebView shows. An empty URL or no handling app shows an alert.
		if (site != null && !isFreeSurf) {
			url = site.getUrl();
		} else {
			url = mWebView.getUrl();
		}
		if (Utils.isEmpty(url)) {
			Crouton.makeText(SurfPreviewActivity.this, "Нечего открывать", Style.ALERT).show();
		} else {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(url));
			try {
				startActivity(browserIntent);
			} catch (ActivityNotFoundException e) {
				Crouton.makeText(SurfPreviewActivity.this, "Нечего открывать", Style.ALERT).show();
			}
		}
	}

	private void copyLink() {
		FlurryAgent.logEvent("Copy link");
		// Uses the text-only ClipboardManager below Honeycomb and ClipData from Honeycomb on.
		// Either way the copied value is the site's URL.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(site.getUrl());
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Renmevia", site.getUrl());
			clipboard.setPrimaryClip(clip);
		}
		Toast.makeText(this, "Ссылка скопирована", Toast.LENGTH_SHORT).show();
	}

	private void webViewBack() {
		FlurryAgent.logEvent("Popup back");
		mWebView.goBack();
	}

	private void saveImage(String urlImg) {
		FlurryAgent.logEvent("Save image");
		new ImageDownloader(this).execute(new String[] { urlImg });
	}

	public boolean isScrolled() {
		// Only parsed text asks the scroll view. Every other mode reports true.
		return site != null && site.getType().equals("parsed") ? scrollView.isScrolled() : true;
	}
		
		
		protected static final float SWIPE_MAX_OFF_PATH = 300;

		protected static final float SWIPE_MIN_DISTANCE = 50;

		protected static final float SWIPE_THRESHOLD_VELOCITY = 0;

	
	

	
	
	 
	 /**
	  * Builds the native text page. The HTML is assembled in the background, but the Spannable is
	  * made on the UI thread in onPostExecute. doInBackground returns null, and the HTML is handed
	  * over through the resString field.
	  */
	 public class NativeTextLoader extends AsyncTask<Void, Void, Spannable> {

			String author;
			String title;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				scrollView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				// The native layout and its progress bar show while the content is prepared.
				nativeProgressBar.setVisibility(View.VISIBLE);

				ImageLoader.getInstance();
		            nativeLayout.setVisibility(View.VISIBLE);
			
			}


			@Override
			protected Spannable doInBackground(Void... params) {
				Log.d("SCREEN", site.getShortUrl());
				title = site.getTitle();

				author = site.getShortUser().getLogin();

				// The CSS is built once per activity, scaled by the display density, and cached in
				// cssText.
				if (cssText == null) {
					WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					DisplayMetrics metrics = new DisplayMetrics();
					display.getMetrics(metrics);

					cssText = Utils.getCssString(SurfPreviewActivity.this, metrics.density);
				}

				// Assembles the CSS, the parsed content and a centred link to the source host,
				// followed by blank lines.
				resString = "<style type=\"text/css\">"
						+ cssText + "</style>" + site.getParsedContent()
						+ "<center><a href=\"" + site.getUrl()+"\">материал с " + getHostName.getHost(site.getUrl()) + "</a></center><br><br>";	

				//--заменяем li на p
				resString = resString.replace("<li>", "<p>");
				// Non-breaking spaces, both as the entity and as U+00A0 (char 160), become plain
				// spaces, as does the object replacement character U+FFFC.
				resString = resString.replace("</a>\u00a0", "</a>  ");
				resString = resString.replace("&nbsp;", " ");
				
				resString = resString.replace(Character.toChars(160)[0], ' ');
				resString = resString.replace('\uFFFC',' ');

				return null;

			}

			@Override
			protected void onPostExecute(Spannable result) {
				super.onPostExecute(result);

				if (resString != null) {
					text = mHtmlSpanner.fromHtml(resString );

				imageLoader.displayImage(site.getShortUser().getAvatar(), nativeIcon, options);
				
					nativeAuthor.setText(author);
					nativeTitle.setText(title);
					setNativeText(false, false);
					nativeAuthor.setVisibility(View.VISIBLE);
					nativeIcon.setVisibility(View.VISIBLE);
					nativeTitle.setVisibility(View.VISIBLE);
					nativeProgressBar.setVisibility(View.GONE);
					scrollView.setVisibility(View.VISIBLE);
					ViewTreeObserver vto = nativeTextView.getViewTreeObserver();
					// Runs setVisibleArea(0) once after the first layout, when line bounds exist,
					// then removes itself so later layouts do not repeat it.
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							setVisibleArea(0);
							ViewTreeObserver obs = nativeTextView.getViewTreeObserver();
							obs.removeGlobalOnLayoutListener(this);
						}
					});
					
					//--разворачиваем спиок наверх
					scrollView.post(new Runnable() {
					@Override
					public void run() {
					scrollView.scrollTo(0,scrollView.getTop());

					}
					});

					// Logs the content in 500-character chunks for i from 1 to length/500 - 2. For
					// example, 2600 characters give 5, so chunks 1 to 3 cover characters 0 to 1500
					// and the rest is not logged.
					for (int i = 1; i < site.getParsedContent().length() / (MAX_TEXT_LENGTH /10) - 1; i++) {

						Log.d("complite", site.getParsedContent().subSequence((i - 1)
								* (MAX_TEXT_LENGTH /10), i * (MAX_TEXT_LENGTH /10)).toString());

						
					}					
				}
			
			}
	  }

	
	 String oldlink;
	 
	 byte[] buffer;
	 /**
	  * Carries the assembled HTML from doInBackground to onPostExecute.
	  */
	 String resString;
	 /**
	  * Cached CSS built on the first NativeTextLoader run.
	  */
	 String cssText = null;
		/**
		 * The Spannable currently in the native TextView. clearTextView sets it to null, and
		 * setVisibleArea removes image spans from it.
		 */
		Spannable text;
		HtmlSpanner mHtmlSpanner;
  
}
