/*
 * Shows one user's profile: a header with avatar, name, follower counts and a follow or edit
 * button, above a pull-to-refresh list fed from one of four feeds (added, rating, favourites,
 * collections) chosen by header tabs. init builds the views, starts UserLoader for the profile and
 * opens the ADDED feed. Each feed type keeps its own PagingListHolder in feeds and FeedAdapter in
 * allAdapters, and currentWallMode selects which pair the list shows. SurfersProfileDataLoader
 * fetches first and older pages, a refresh thread fetches newer items, and both merge into the
 * holder on the UI thread. ReadStatusChanger changes the follow button at once and puts it back if
 * the request fails.
 */
package ru.renmevia.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.danikula.aibolit.Aibolit;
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
import java.text.DecimalFormat;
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
import ru.renmevia.model.SurfFilterType;
import ru.renmevia.model.User;
import ru.renmevia.transport.TransportException;
import ru.renmevia.ui.support.FontUtils;
import ru.renmevia.ui.support.MutableListAdapter;
import ru.renmevia.ui.support.ProgressedAsyncTask;
import ru.renmevia.ui.support.UserOnTouchListener;
import ru.renmevia.ui.support.Utils;

public class SurfersProfileActivity extends TrackedBaseActivity {
	@InjectService
	private SurfingService surfingService;
	private DisplayImageOptions options;
	/**
	 * Reference thumbnail size in pixels. Portrait rows keep this aspect by scaling the height
	 * with mScale; landscape rows use 400x300 as is.
	 */
	private static final int PICTURE_WIDTH = 400;
	private static final int PICTURE_HEIGHT = 300;
	/**
	 * Start id for first-page loads, so the service gets no paging anchor.
	 */
	private static final String NULL_ID = null;
	/**
	 * Paging modes handed to the service. AFTER_ID asks for items newer than the holder's first
	 * id, used by refresh and prepended. FROM_ID asks for items after the last id, used by scroll
	 * loading and appended. onAfterExecute compares mode by reference against these constants, so
	 * any other string, such as "", takes the full-replace branch.
	 */
	private static final String LOAD_MODE_AFTER_ID = "after_id=";
	private static final String LOAD_MODE_FROM_ID = "from_id=";
	/**
	 * Static map from feed type to the id of its tab view in the header, refilled on every init
	 * from the views just found.
	 */
	private static final Map<FeedType, Integer> FEED_MODE_TO_RADIO_ID_MAPPING = new HashMap<FeedType, Integer>();
	/**
	 * Gates scroll loading. It is cleared only when an appended page for the visible feed comes
	 * back empty, and set again on tab change and on refresh.
	 */
	private boolean hasNextPage;
	/**
	 * First visible position recorded when a touch scroll begins. It is compared at idle to tell
	 * whether the user moved down.
	 */
	private int firstVisibleItemPrev;
	private ImageView avatarImage;
	/**
	 * Picks the active entry in feeds and allAdapters, and also decides in FeedAdapter whether
	 * rows bind as collections or as feed items.
	 */
	private FeedType currentWallMode = FeedType.ADDED;
	/**
	 * Login from the intent. Null means the signed-in user's own profile; init and updateUser then
	 * replace it with a concrete login, and background loads read it.
	 */
	private String login;
	/**
	 * Display title from the intent, shown in the header in preference to login.
	 */
	private String loginFull;
	/**
	 * Profile loaded by UserLoader, kept across recreation. bindFeed binds nothing until it is
	 * set.
	 */
	private User mUser;
	private TextView mFollowingCount;
	private TextView mFollowerCount;
    private DisplayImageOptions mainAvatarOptions;

	/**
	 * Follow button labels read from resources, chosen by the current following state.
	 */
	String read, unread;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(savedInstanceState);
	}

	/** Views */
	@InjectView(R.id.listView)
	private PullToRefresh listView;
	/** other */
	private View header;
	/** * End views block */

	/** Boolean transitional states */
	private boolean fromMain;
	/**
	 * Starts from the intent extra and is then overwritten by the loaded user's flag. When set,
	 * the header hides the tab group and non-favourite, non-collection loads call getFeeds with a
	 * null type.
	 */
	private boolean isChanel;

	/**
	 * True when no login was passed or it equals the session user's login. The header button then
	 * opens MyProfileActivity instead of following.
	 */
	private boolean isMyProfile;

	/** * End boolean states block */

	/** Adapters */
	private Map<FeedType, FeedAdapter> allAdapters = new HashMap<FeedType, SurfersProfileActivity.FeedAdapter>();

	/**
	 * One holder per feed type, created in initAdapters. It keeps the list plus the first and last
	 * ids used as paging anchors.
	 */
	private Map<FeedType, PagingListHolder<Feed>> feeds = new HashMap<FeedType, PagingListHolder<Feed>>();
	/**
	 * Screen width over PICTURE_WIDTH; e.g. 1080 px gives 2.7, so portrait thumbnails become 300 *
	 * 2.7 = 810 px tall.
	 */
	private float mScale;
	/**
	 * dp-to-pixel factor, used for the divider height and row margins.
	 */
	private float mScreenDensity;
	private View addedTab;
	private View ratingTab;
	private View favorTab;
	private View collectionTab;
	private Button changeReadButton;

	private void init(Bundle savedInstanceState) {
		// Must run first: every later step, including state restore, looks up feeds and
		// allAdapters by feed type and would get null for a missing key.
		initAdapters();
		/** * Init phase */
		Aibolit.setInjectedContentView(this, R.layout.surfers_profile_activity);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int width = dm.widthPixels;
		mScale = width / ((float) PICTURE_WIDTH);
		mScreenDensity = dm.density;

		// A layout that contains staticHeader keeps the header fixed. Otherwise user_info is
		// inflated and added as a list header, which shifts every list position by
		// getHeaderViewsCount().
		header = findViewById(R.id.staticHeader);
		if (header == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			header = layoutInflater.inflate(R.layout.user_info, null);
			listView.getListView().addHeaderView(header);
			FontUtils.setHelveticaFont(this, header);
		}
		FEED_MODE_TO_RADIO_ID_MAPPING.put(FeedType.COLLECTIONS,
				header.findViewById(R.id.collectionsRadio).getId());
		FEED_MODE_TO_RADIO_ID_MAPPING.put(FeedType.ADDED,
				header.findViewById(R.id.addedRadio).getId());
		FEED_MODE_TO_RADIO_ID_MAPPING.put(FeedType.RATING,
				header.findViewById(R.id.ratingRadio).getId());
		FEED_MODE_TO_RADIO_ID_MAPPING.put(FeedType.FAVOURITES,
				header.findViewById(R.id.favouritesRadio).getId());
		addedTab = header.findViewById(R.id.addedRadio);
		ratingTab = header.findViewById(R.id.ratingRadio);
		favorTab = header.findViewById(R.id.favouritesRadio);
		collectionTab = header.findViewById(R.id.collectionsRadio);

		avatarImage = (ImageView) header.findViewById(R.id.avatar);
		changeReadButton = (Button) header.findViewById(R.id.changeRead);
		mFollowingCount = (TextView) header.findViewById(R.id.followingCount);
		mFollowerCount = (TextView) header.findViewById(R.id.followerCount);
		changeReadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onChangeReadButtonClicked(v);
			}

		});

		// One listener serves all four tabs; getFeedType turns the clicked view's id into a feed
		// type.
		View.OnClickListener tabChangeListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onTabClick(getFeedType(v.getId()));
			}
		};

		addedTab.setOnClickListener(tabChangeListener);
		ratingTab.setOnClickListener(tabChangeListener);
		favorTab.setOnClickListener(tabChangeListener);
		collectionTab.setOnClickListener(tabChangeListener);

		ImageLoader.getInstance();
		// Row images reset the view before loading, so a recycled row does not show its old
		// picture. The avatar options leave out the reset, so the stub colour stays until the
		// image arrives.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisc(true)
				.cacheInMemory(true).build();
        mainAvatarOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true).cacheInMemory(true).build();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// Placeholder count shown until the user loads. The span shrinks the last 7 characters (a
		// space and a six-letter word) to 0.5555 size: in the 8-character string it covers indexes
		// 1 to 8, leaving the digit full size.
		String s = "0 " + "читают";
		Spannable span = new SpannableString(s);
		span.setSpan(new RelativeSizeSpan(0.5555f), s.length() - 7, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mFollowingCount.setText(span);

		// Same layout for the second counter; this word is also six letters, so the span again
		// covers the last 7 characters.
		s = "0 " + "читает";
		span = new SpannableString(s);
		span.setSpan(new RelativeSizeSpan(0.5555f), s.length() - 7, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mFollowerCount.setText(span);
		read = getResources().getString(R.string.read);
		unread = getResources().getString(R.string.unread);
		/**
		 * Buttons listeners.
		 */

		findViewById(R.id.toBack_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		/** init listeners */
		hasNextPage = true;
		// Pull-to-refresh fetches newer items on a plain thread. The Runnable's fields are set
		// when it is created, so the mode and the first id are taken at the moment of the pull,
		// and the mode is always AFTER_ID.
		listView.setOnRefreshListener(new PullToRefresh.OnRefreshListener() {

			@Override
			public void onRefresh() {
				new Thread(new Runnable() {

					private FeedType currentMode = currentWallMode;
					private String startId = feeds.get(currentMode).getFirstId();
					private String mode = LOAD_MODE_AFTER_ID;
					PagingListHolder<Feed> newFeeds;

					@Override
					public void run() {
						try {
							// Collections are reloaded whole without an anchor. Favourites pass
							// the first id as the third argument of getFavorites; other feeds ask
							// getFeeds for items after it.
							if (currentMode.equals(FeedType.COLLECTIONS)) {
								newFeeds = Utils.clearFeeds(completeFeeds(Utils
										.packCollections(surfingService.getUserCollections(login,
												null, null))));
							} else if (currentMode.equals(FeedType.FAVOURITES)) {

								newFeeds = completeFeeds(Utils.packSites(
										surfingService.getFavorites(login, null, startId, null),
										FeedType.FAVOURITES, mUser == null ? null : mUser.getShortUser()));
							} else {
								newFeeds = completeFeeds(surfingService.getFeeds(currentMode, login,
										startId, mode));
							}
						} catch (TransportException e) {
							e.printStackTrace();
						}

						// Merging runs on the UI thread because the holders and adapters are also
						// read there while the list draws.
						SurfersProfileActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (newFeeds != null && newFeeds.getList().size() > 0) {
									// For collections, if the first returned item and the current
									// first item belong to the same site owner login, the new page
									// replaces the list and both ids. Otherwise the items are put
									// at the front and only the first id moves.
									if (currentMode.equals(FeedType.COLLECTIONS)
											&& feeds.get(currentMode).getList().size() > 0
											&& newFeeds.getList().get(0).getSite()
													.getShortUser().getLogin()
													.equals(feeds.get(currentMode).getList()
															.get(0).getSite().getShortUser()
															.getLogin())) {
										feeds.get(currentMode).setLastId(
												newFeeds.getLastId());
										feeds.get(currentMode).setFirstId(
												newFeeds.getFirstId());
										feeds.get(currentMode).setList(newFeeds.getList());

										hasNextPage = true;
										updateContent(currentMode, feeds.get(currentMode));

									} else {
										feeds.get(currentMode).setFirstId(
												newFeeds.getFirstId());
										feeds.get(currentMode).addToList(newFeeds.getList(), 0);
										hasNextPage = true;
										updateContent(currentMode, feeds.get(currentMode));
									}
								}
								// Runs whether or not anything came back, so the pull indicator
								// always stops.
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
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Если проскроллили экран
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					// Snapshot taken when the finger starts scrolling, for the direction check at
					// idle.
					firstVisibleItemPrev = view.getFirstVisiblePosition();
				}

				// Если проскроллили и стоим на месте - загружаем данные
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// The next page loads when scrolling settles without moving up, the last
					// visible row is the last feed item and hasNextPage holds. List positions
					// count header views; e.g. with 20 feeds and 1 header,
					// getLastVisiblePosition() must equal 19 + 1 = 20.
					if (
					// Двигаемся вниз
					(firstVisibleItemPrev <= view.getFirstVisiblePosition())
							&& (
							// Проверяем дошли ли мы до конца списка
							(view.getLastVisiblePosition() == ((feeds.get(currentWallMode).getList()
									.size() - 1) + listView.getListView().getHeaderViewsCount()))
									&&
									// Проверяем есть ли еще страница
									hasNextPage)) {
						// Asks for items after the holder's last id; onAfterExecute appends them.
						new SurfersProfileDataLoader(currentWallMode, feeds.get(currentWallMode)
								.getLastId(), LOAD_MODE_FROM_ID).execute();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
		/** * End init listeners block */

		listView.getListView().setDivider(getResources().getDrawable(R.drawable.lenta_divider_dravable));
		// 3 dp divider converted to pixels.
		listView.getListView().setDividerHeight((int) (3  * mScreenDensity));

		login = getIntent().getStringExtra(KEY_LOGIN);
        String userLogin = login;

        // With no login passed, the session user's login picks the stub colour, so the avatar
        // shows a colour before any image.
        if(login == null) {
            User currentUser = RenmeviaApplication.getInstance().getUserSession().getCurrentUser();
            if(currentUser != null) {
                userLogin = currentUser.getShortUser().getLogin();
            }
        }
        avatarImage.setImageDrawable(new ColorDrawable(Utils.getStubColor(userLogin)));
		// Started with the intent login, which is still null for the own profile, before the block
		// below rewrites login.
		new UserLoader(login).execute();

		loginFull = getIntent().getStringExtra(KEY_LOGIN_FULL);
		isChanel = getIntent().getBooleanExtra(KEY_CHANEL, false);

		// Own profile when no login was passed, or when a session user exists and its login equals
		// the passed one.
		isMyProfile = (login == null) || (RenmeviaApplication.getInstance().getUserSession().getCurrentUser() != null && login.equals(RenmeviaApplication.getInstance().getUserSession().getCurrentUser().getShortUser().getLogin() ));

		// For the own profile, login becomes the session login, or null if no user is signed in.
		if (isMyProfile) {
			User user = RenmeviaApplication.getInstance().getUserSession().getCurrentUser();
			if (user != null) {
				login = user.getShortUser().getLogin();
			} else {
				login = null;
			}
		}

		if (isChanel) {
			hideToChanel();
		}

		/**
		 * Init all other views
		 */
		if (savedInstanceState == null) {
			prepareTabs(R.id.addedRadio);
			listView.setAdapter(allAdapters.get(FeedType.ADDED));
			onTabClick(FeedType.ADDED);
		} else {
			// Restore path: only the feed that was visible comes back; the other three holders
			// stay empty until their tab is opened.
			mUser = savedInstanceState.getParcelable(KEY_USER);
			isChanel = mUser == null ? isChanel : mUser.getShortUser().isChanel();
			// The mode was saved as its ordinal in a byte, so it is read back by index into
			// values().
			currentWallMode = FeedType.values()[savedInstanceState.getByte("wall_mode")];
			feeds.get(currentWallMode).setFirstId(savedInstanceState.getString("feeds_first"));
			feeds.get(currentWallMode).setLastId(savedInstanceState.getString("feeds_last"));
			listView.getListView().setSelection(savedInstanceState.getInt("feeds_selected"));
			feeds.get(currentWallMode).setList(
					savedInstanceState.<Feed> getParcelableArrayList("feedList"));
			allAdapters.get(currentWallMode).setObjects(feeds.get(currentWallMode).getList());
			listView.setAdapter(allAdapters.get(currentWallMode));
			listView.setSelection(savedInstanceState.getInt("selectet_item"));
			if (mUser != null)
				updateUser(mUser);
			fromMain = true;
			// With the same mode and a non-empty adapter, onTabClick only recolours the tabs. If
			// the saved list was empty, it loads the first page again.
			onTabClick(currentWallMode);
		}
	}

	/**
	 * Shows a placeholder added count in place of the following count and hides the tab group. The
	 * span covers the last 10 characters, a space and a nine-letter word.
	 */
	private void hideToChanel() {
		String s = "0 " + "добавлено";
		Spannable span = new SpannableString(s);
		span.setSpan(new RelativeSizeSpan(0.5555f), s.length() - 10, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mFollowerCount.setText(span);
		header.findViewById(R.id.surfersRadioGroup).setVisibility(View.GONE);
	}

	/**
	 * Creates one adapter and one holder for each of the four tab feed types; every lookup by feed
	 * type in this class relies on these keys.
	 */
	private void initAdapters() {
		allAdapters.put(FeedType.ADDED, new FeedAdapter());
		allAdapters.put(FeedType.FAVOURITES, new FeedAdapter());
		allAdapters.put(FeedType.RATING, new FeedAdapter());
		allAdapters.put(FeedType.COLLECTIONS, new FeedAdapter());
		feeds.put(FeedType.ADDED, new PagingListHolder<Feed>());
		feeds.put(FeedType.FAVOURITES, new PagingListHolder<Feed>());
		feeds.put(FeedType.RATING, new PagingListHolder<Feed>());
		feeds.put(FeedType.COLLECTIONS, new PagingListHolder<Feed>());
	}

	/**
	 * Opens SurfPreviewActivity filtered to this profile's login and title. It stores "new_serf" =
	 * true in the default preferences before starting, and CLEAR_TOP reuses an existing instance
	 * in the back stack.
	 */
	public void onSurfClick(View v) {
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("from", "User");
		FlurryAgent.logEvent("Surf button", eventParams);
		Intent filtered = new Intent(getApplicationContext(), SurfPreviewActivity.class);

		filtered.putExtra("local mode", false);
		filtered.putExtra("filter_type", SurfFilterType.USER.ordinal());
		filtered.putExtra("filter_login", login);
		filtered.putExtra("filter_login_full", loginFull);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("new_serf", true);
		edit.commit();

		startActivity(filtered.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Maps a feed type to its tab id; types outside the four tabs reach default and leave the
	 * colours unchanged.
	 */
	private void prepareTabs(FeedType type) {
		switch (type) {
		case RATING:
			prepareTabs(R.id.ratingRadio);
			break;
		case FAVOURITES:
			prepareTabs(R.id.favouritesRadio);
			break;
		case ADDED:
			prepareTabs(R.id.addedRadio);
			break;
		case COLLECTIONS:
			prepareTabs(R.id.collectionsRadio);
			break;

		default:
			break;
		}
	}

	/**
	 * Colours the header columns: count/text pair 1 is added, 2 rating, 3 favourites and 4
	 * collections. The chosen pair turns turquoise and the other three take header_text; an
	 * unknown id changes nothing.
	 */
	private void prepareTabs(int id) {
		switch (id) {
		case R.id.addedRadio:
			((TextView) header.findViewById(R.id.count2))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.text2))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.count3))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.text3))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.count4))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.text4))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.count1))
					.setTextColor(getResources().getColor(R.color.turquoise));
			((TextView) header.findViewById(R.id.text1))
					.setTextColor(getResources().getColor(R.color.turquoise));
			break;
		case R.id.ratingRadio:
			((TextView) header.findViewById(R.id.count1))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.text1))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.count3))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.text3))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.count4))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.text4))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.count2))
					.setTextColor(getResources().getColor(R.color.turquoise));
			((TextView) header.findViewById(R.id.text2))
					.setTextColor(getResources().getColor(R.color.turquoise));
			break;
		case R.id.favouritesRadio:
			((TextView) header.findViewById(R.id.count1))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.text1))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.count2))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.text2))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.count4))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.text4))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.count3))
					.setTextColor(getResources().getColor(R.color.turquoise));
			((TextView) header.findViewById(R.id.text3))
					.setTextColor(getResources().getColor(R.color.turquoise));
			break;
		case R.id.collectionsRadio:
			((TextView) header.findViewById(R.id.count1))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.text1))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.count3))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.text3))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.count2))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.text2))
					.setTextColor(getResources().getColor(R.color.header_text));
			((TextView) header.findViewById(R.id.count4))
					.setTextColor(getResources().getColor(R.color.turquoise));
			((TextView) header.findViewById(R.id.text4))
					.setTextColor(getResources().getColor(R.color.turquoise));
			break;
		default:
			break;
		}
	}

	/**
	 * Always recolours the tabs. The list is switched only when the requested tab differs or the
	 * current adapter is empty; a tab whose adapter already holds items is shown from its cache
	 * without a new request.
	 */
	private void onTabClick(FeedType id) {
		prepareTabs(id);
		if (allAdapters.get(currentWallMode).isEmpty() || id != currentWallMode) {
			currentWallMode = id;
			// Scroll position and the paging flag belong to the previous feed, so both are reset
			// before the adapter swap.
			listView.setSelection(0);
			hasNextPage = true;
			listView.setAdapter(allAdapters.get(currentWallMode));
			if (allAdapters.get(currentWallMode).isEmpty()) {
				// A first-page load with no id and an empty mode, so onAfterExecute replaces the
				// list and sets both ids.
				new SurfersProfileDataLoader(currentWallMode, NULL_ID, "").execute();
			}
		}
	}

	/**
	 * Hands the holder's list to the mode's adapter; the list shows it only if that adapter is the
	 * one set on it.
	 */
	private void updateContent(FeedType mode, PagingListHolder<Feed> feeds) {
		allAdapters.get(mode).setObjects(feeds.getList());
	}

	private void updateUser(User user) {
		// A null user, for example from a failed load, shows an alert banner and leaves the header
		// placeholders as they are.
		if (user == null) {
			Crouton.makeText(
					this,
					"Не удалось загрузить информацию о пользователе. Попробуйте позже",
					Style.ALERT).show();
			return;
		}
		// If the loaded bitmap is null the stub colour replaces it. A failed load leaves the
		// colour set in init.
		imageLoader.displayImage(user.getShortUser().getAvatar(), avatarImage, mainAvatarOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {}

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage == null) {
                    avatarImage.setImageDrawable(new ColorDrawable(user.getShortUser().getStubColor()));
                }
            }
        });
		// The loaded user's login replaces the field, so later follow calls and refreshes use it
		// even for the own profile.
		login = user.getShortUser().getLogin();
		((TextView) findViewById(R.id.text)).setText(loginFull == null ? login : loginFull);
		if (isMyProfile) {
			changeReadButton.setText("Ред.");
		} else {
			changeReadButton.setText(user.getShortUser().isFollowing() ? unread : read);
			changeReadButton
					.setBackgroundResource(user.getShortUser().isFollowing() ? R.drawable.bar_button_act
							: R.drawable.bar_button_noact_patch);
			changeReadButton.setTextColor(user.getShortUser().isFollowing() ? Color.WHITE : getResources().getColor(R.color.header_text));
			// The tag holds the Boolean following state that onChangeReadButtonClicked reads back
			// as text.
			changeReadButton.setTag(user.getShortUser().isFollowing());

		}
		// mFollowingCount receives the followers count; the span again covers the last 7
		// characters.
		String s = user.getFollowersCount() + " читают";
		Spannable span = new SpannableString(s);
		span.setSpan(new RelativeSizeSpan(0.5555f), s.length() - 7, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mFollowingCount.setText(span);

		// The loaded user's flag overrides the intent extra. Channels show the added count and
		// hide the tabs; others show the following count and all four tab counts.
		isChanel = user.getShortUser().isChanel();
		if (isChanel) {
			s = "" + user.getAddedCount() + " добавлено";
			span = new SpannableString(s);
			span.setSpan(new RelativeSizeSpan(0.5555f), s.length() - 10, s.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mFollowerCount.setText(span);
			header.findViewById(R.id.surfersRadioGroup).setVisibility(View.GONE);
		} else {
			s = "" + user.getFollowingCount() + " читает";
			span = new SpannableString(s);
			span.setSpan(new RelativeSizeSpan(0.5555f), s.length() - 7, s.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mFollowerCount.setText(span);
			((TextView) header.findViewById(R.id.count1)).setText(format(user.getAddedCount()));
			((TextView) header.findViewById(R.id.count2)).setText(format(user.getLikedCount()));
			((TextView) header.findViewById(R.id.count3)).setText(format(user.getFavedCount()));
			((TextView) header.findViewById(R.id.count4)).setText(format(user.getCollCount()));
			((TextView) header.findViewById(R.id.text4)).setText(getCollectionsTitle(user.getCollCount()));
		}

		// Redraws the visible rows, since bindFeed skips every row while mUser is null.
		allAdapters.get(currentWallMode).notifyDataSetChanged();
	}

	/**
	 * Sets the profile's login as author of every feed that has none.
	 */
	private PagingListHolder<Feed> completeFeeds(PagingListHolder<Feed> feeds) {
		// Runs on background threads. It changes the feeds in place and returns the same holder,
		// using the login held at call time.
		ShortUser user = new ShortUser();
		user.setLogin(login);
		for (Feed feed : feeds.getList()) {
			if (feed.getAuthor() == null) {
				feed.setAuthor(user);
			}
		}
		return feeds;
	}

	/**
	 * Loads one page of a feed off the UI thread and merges it in onAfterExecute. The mode string
	 * decides whether the page is appended, prepended or replaces the list.
	 */
	private class SurfersProfileDataLoader extends ProgressedAsyncTask<Void, Void, PagingListHolder<Feed>> {
		private final FeedType currentMode;
		private final String startId;
		private final String mode;

		public SurfersProfileDataLoader(FeedType currentMode, String startId, String mode) {
			super(SurfersProfileActivity.this);
			this.currentMode = currentMode;
			this.startId = startId;
			this.mode = mode;
		}

		@Override
		protected PagingListHolder<Feed> executeInBackground(Void... params) throws Exception {
			// Favourites pass startId as the second argument of getFavorites, unlike the refresh
			// path.
			if (currentMode.equals(FeedType.FAVOURITES)) {
				return Utils.clearFeeds(completeFeeds(Utils.packSites(
						surfingService.getFavorites(login, startId, null, null),
						FeedType.FAVOURITES, mUser == null ? null : mUser.getShortUser())));
			} else if (currentMode.equals(FeedType.COLLECTIONS)) {
				return Utils.clearFeeds(completeFeeds(Utils
						.packCollections(surfingService.getUserCollections(login, startId, mode))));
			} else if (!isChanel) {
				return Utils.clearFeeds(completeFeeds(surfingService.getFeeds(currentMode, login,
						startId, mode)));
			} else {
				return Utils.clearFeeds(completeFeeds(surfingService.getFeeds(null, login, startId,
						mode)));
			}
		}

		@Override
		protected void onAfterExecute(PagingListHolder<Feed> result) {
			// An empty page changes no list. Only an empty appended page for the visible feed
			// stops further scroll loading.
			if (result.getList().size() > 0) {
				// Reference comparison: it matches only when the constant itself was passed in.
				if (mode == LOAD_MODE_FROM_ID) {
					feeds.get(currentMode).addToList(result.getList());
					feeds.get(currentMode).setLastId(result.getLastId());
				} else if (mode == LOAD_MODE_AFTER_ID) {
					feeds.get(currentMode).setFirstId(result.getFirstId());
					feeds.get(currentMode).addToList(result.getList(), 0);
				} else {
					feeds.get(currentMode).setList(result.getList());
					feeds.get(currentMode).setLastId(result.getLastId());
					feeds.get(currentMode).setFirstId(result.getFirstId());
				}
				updateContent(currentMode, feeds.get(currentMode));
			} else {
				// A stale load for a tab the user has left does not clear the flag for the visible
				// one.
				if (mode == LOAD_MODE_FROM_ID && currentMode == currentWallMode) {
					hasNextPage = false;
				}
			}
		}
	}

	/**
	 * Loads the profile user off the UI thread and hands it to updateUser.
	 */
	private class UserLoader extends ProgressedAsyncTask<Void, Void, User> {
		private final String login;

		public UserLoader(String login) {
			super(SurfersProfileActivity.this);
			this.login = login;
		}

		@Override
		protected User executeInBackground(Void... params) throws Exception {
			User u;
			try {
				// With no session user, getCurrentUser() returns null and the chained call throws,
				// which sends control to the catch block.
				if(TextUtils.equals(login, RenmeviaApplication.getInstance().getUserSession().getCurrentUser().getShortUser().getLogin())) {
                    u = RenmeviaApplication.getInstance().getUserSession().getCurrentUser();
                }
				else {
					u = surfingService.getUser(login);
				}
			}catch (NullPointerException e){
				// Without a session user, the profile is fetched by login and the session is
				// filled: with the fetched user for a null login, otherwise with the result of
				// getUser(null).
				u = surfingService.getUser(login);
				RenmeviaApplication.getInstance().getUserSession().setCurrentUser(login == null ? u : surfingService.getUser(null));
			}

			return u;
		}

		@Override
		protected void onAfterExecute(User result) {
			// Stored even when null; updateUser then shows the error banner.
			mUser = result;
			updateUser(result);
		}
	}

	/**
	 * Row adapter over the items of one feed holder; setObjects replaces its contents.
	 */
	public class FeedAdapter extends MutableListAdapter<Feed> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are always FeedViews because this adapter creates no other view type.
			FeedView view = (FeedView) convertView;
			if (view == null) {
				view = new FeedView(parent.getContext());
			}
			// The row type follows the activity's current tab when the row is drawn, not the
			// adapter the row came from.
			if (currentWallMode != FeedType.COLLECTIONS) {
				view.bindFeed(getObject(position));
			} else {
				view.bindCollection(getObject(position));
			}
			return view;
		}
	}

	/**
	 * One list row: site thumbnail with title and host, plus an author line with a type marker and
	 * avatar.
	 */
	public class FeedView extends LinearLayout {
		private TextView author;
		private TextView siteUrl;
		private TextView siteTitle;
		private ImageView thumbImage;
		private ImageView userImage;
		private ImageView userImageColor;
		private View userInfo;

		public FeedView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public FeedView(Context context) {
			super(context);
			init();
		}

		private void init() {
			Log.i("feedView", "init ");
			LayoutInflater.from(getContext()).inflate(R.layout.new_site_row, this);
			thumbImage = (ImageView) findViewById(R.id.siteImage);
			// In portrait the thumbnail height follows mScale so its width fills the screen at
			// 4:3. Landscape uses the fixed pixel size.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				thumbImage.getLayoutParams().height = (int) (PICTURE_HEIGHT * mScale);
			} else {
				thumbImage.getLayoutParams().width = PICTURE_WIDTH;
				thumbImage.getLayoutParams().height = PICTURE_HEIGHT;
			}
			userImage = (ImageView) findViewById(R.id.userImage);
			userInfo = findViewById(R.id.userInfo);
            userImageColor = (ImageView) findViewById(R.id.userImageColor);
			author = (TextView) findViewById(R.id.userLogin);
			author.setTypeface(FontUtils.getHelveticaTypeface(SurfersProfileActivity.this, "Bold"));
			siteTitle = (TextView) findViewById(R.id.siteTitle);
			siteTitle
					.setTypeface(FontUtils.getHelveticaTypeface(SurfersProfileActivity.this, "Light"));
			siteUrl = (TextView) findViewById(R.id.siteURL);
			siteUrl.setTypeface(FontUtils.getHelveticaTypeface(SurfersProfileActivity.this, "Light"));
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) author.getLayoutParams();
			// 6 dp left margin for the author name.
			lp.setMargins((int) (6 * mScreenDensity), 0, 0, 0);
			author.setLayoutParams(lp);

		}

		/**
		 * Binds a collection row: fixed marker, the item's author login and the site's title, host
		 * and thumbnail.
		 */
		public void bindCollection(Feed feed) {
			int mark = R.drawable.feed_type_3;
			author.setCompoundDrawablesWithIntrinsicBounds(mark, 0, 0, 0);
			author.setCompoundDrawablePadding(10);
			author.setText(feed.getAuthor().getLogin());
			siteTitle.setText(feed.getSite().getTitle());
			final View progress = findViewById(R.id.progressBar);
			thumbImage.setBackgroundColor(feed.getSite().getStubColor());
			siteUrl.setText(null);
			try {
				siteUrl.setText(feed.getSite()
						.getUrl()
						.subSequence(feed.getSite().getUrl().indexOf(":") + 3,
								feed.getSite().getUrl().indexOf("/", feed.getSite().getUrl()
										.indexOf(":") + 3)));
			} catch (NullPointerException e) {
			} catch (IndexOutOfBoundsException e) {
			}

			if (!TextUtils.isEmpty(feed.getSite().getTitle())) {
				siteTitle.setVisibility(View.VISIBLE);
				siteTitle.setText(feed.getSite().getTitle());
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userInfo
						.getLayoutParams();
				lp.setMargins(0, (int) (-4 * mScreenDensity), 0, 0);
				userInfo.setLayoutParams(lp);
			} else {
				siteTitle.setVisibility(View.GONE);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userInfo
						.getLayoutParams();
				lp.setMargins(0, 0, 0, 0);
				userInfo.setLayoutParams(lp);
			}
			siteUrl.setVisibility(View.GONE);
			// Screenshots and rows without a big thumbnail show only the stub colour and the host
			// text.
			if (feed.getSite().isScreenshot() || TextUtils.isEmpty(feed.getSite().getThumbUrlBig())) {
				progress.setVisibility(View.GONE);
				siteUrl.setVisibility(View.VISIBLE);
				thumbImage.setImageDrawable(null);
			} else {
				// The progress bar shows while loading. The host text appears when the load fails
				// or yields no bitmap.
				imageLoader.displayImage(feed.getSite().getThumbUrlBig(), thumbImage, options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								progress.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								progress.setVisibility(View.GONE);
								siteUrl.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								progress.setVisibility(View.GONE);
								if (loadedImage == null) {
									siteUrl.setVisibility(View.VISIBLE);
								}
							}
						});
			}
            // The author's stub colour sits behind the avatar. An author with no avatar falls back
            // to the profile's avatar once mUser is loaded.
            userImageColor.setBackgroundColor(feed.getAuthor().getStubColor());
            imageLoader
                    .displayImage(
                            feed.getAuthor().getAvatar() == null && mUser != null ? mUser.getShortUser().getAvatar()
                                    : feed.getAuthor().getAvatar(), userImage, options);

		}

		/**
		 * Binds a feed row only once mUser is loaded. The author line shows the profile user's
		 * login, not the item author's.
		 */
		public void bindFeed(final Feed feed) {
			if (mUser != null) {
				author.setText(mUser == null ? feed.getAuthor().getLogin() : mUser.getShortUser()
						.getLogin());
				// Cuts the shown login at the first "/", e.g. "name/x" shows as "name".
				if (author.getText().toString().indexOf("/") > -1) {
					author.setText(author.getText().toString()
							.substring(0, author.getText().toString().indexOf("/")));
				}

				int mark;

				// Marker by item type; types not listed get the same marker as collections.
				switch (feed.getFeedType()) {
				case RATING:
					mark = R.drawable.feed_type_1;
					break;
				case FAVOURITES:
					mark = R.drawable.feed_type_2;
					break;
				case COMMENT_ADDED:
					mark = R.drawable.feed_type_7;
					break;
				default:
					mark = R.drawable.feed_type_3;
				}

				author.setCompoundDrawablesWithIntrinsicBounds(mark, 0, 0, 0);
				if (!TextUtils.isEmpty(feed.getSite().getTitle())) {
					siteTitle.setVisibility(View.VISIBLE);
					siteTitle.setText(feed.getSite().getTitle());

					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userInfo
							.getLayoutParams();
					lp.setMargins(0, (int) (-4 * mScreenDensity), 0, 0);
					userInfo.setLayoutParams(lp);
				} else {
					siteTitle.setVisibility(View.GONE);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userInfo
							.getLayoutParams();
					lp.setMargins(0, 0, 0, 0);
					userInfo.setLayoutParams(lp);
				}

				final View progress = findViewById(R.id.progressBar);
				thumbImage.setBackgroundColor(feed.getSite().getStubColor());
				siteUrl.setVisibility(View.GONE);
				siteUrl.setText(null);
				try {
					siteUrl.setText(feed.getSite()
							.getUrl()
							.subSequence(feed.getSite().getUrl().indexOf(":") + 3,
									feed.getSite()
											.getUrl()
											.indexOf("/",
													feed.getSite().getUrl().indexOf(":") + 3)));
				} catch (NullPointerException e) {
				} catch (IndexOutOfBoundsException e) {
				}
				if (feed.getSite().isScreenshot()
						|| TextUtils.isEmpty(feed.getSite().getThumbUrlBig())) {
					progress.setVisibility(View.GONE);
					siteUrl.setVisibility(View.VISIBLE);
					thumbImage.setImageDrawable(null);
				} else {
					imageLoader.displayImage(feed.getSite().getThumbUrlBig(), thumbImage, options,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									progress.setVisibility(View.VISIBLE);
								}

								@Override
								public void onLoadingFailed(String imageUri, View view,
										FailReason failReason) {
									progress.setVisibility(View.GONE);
									siteUrl.setVisibility(View.VISIBLE);
								}

								@Override
								public void onLoadingComplete(String imageUri, View view,
										Bitmap loadedImage) {
									progress.setVisibility(View.GONE);
									if (loadedImage == null) {
										siteUrl.setVisibility(View.VISIBLE);
									}
								}
							});
				}

				if (!TextUtils.isEmpty(feed.getSite().getTitle())) {
					siteTitle.setVisibility(View.VISIBLE);
					siteTitle.setText(feed.getSite().getTitle());
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userInfo
							.getLayoutParams();
					lp.setMargins(0, (int) (-4 * mScreenDensity), 0, 0);
					userInfo.setLayoutParams(lp);
				} else {
					siteTitle.setVisibility(View.GONE);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userInfo
							.getLayoutParams();
					lp.setMargins(0, 0, 0, 0);
					userInfo.setLayoutParams(lp);
				}
                userImageColor.setBackgroundColor(feed.getAuthor().getStubColor());
                // Missing item avatars fall back to the profile's; mUser is known to be non-null
                // inside this block.
                imageLoader
                        .displayImage(
                                feed.getAuthor().getAvatar() == null ? mUser.getShortUser()
                                        .getAvatar() : feed.getAuthor().getAvatar(), userImage,
                                options);

				// Tapping the author line opens a new profile screen for the item author's login
				// and logs an analytics event.
				userInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Map<String, String> articleParams = new HashMap<String, String>();
						articleParams.put("from", "User profile " + String.valueOf(currentWallMode));
						FlurryAgent.logEvent("Open user profile", articleParams);
						Intent intent = new Intent(SurfersProfileActivity.this,
								SurfersProfileActivity.class);
						intent.putExtra(KEY_LOGIN, feed.getAuthor().getLogin());
						startActivity(intent);
					}
				});
				userInfo.setOnTouchListener(new UserOnTouchListener(SurfersProfileActivity.this));
			}
		}

		/**
		 * Shows or hides the row's footer view.
		 */
		public void showFooter(boolean show) {
			if (show) {
				findViewById(R.id.footer).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.footer).setVisibility(View.GONE);
			}
		}
	}

	private AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
			// Positions count header rows, which are skipped. E.g. with one header, position 3
			// maps to adapter item 2.
			if (position > (listView.getListView().getHeaderViewsCount() - 1)) {
				Feed feed = allAdapters.get(currentWallMode)
						.getObject(position - listView.getListView().getHeaderViewsCount());
				// A collection opens its owner's profile as a channel, titled with the site title.
				if (currentWallMode == FeedType.COLLECTIONS) { // COLLECTIONS
					Map<String, String> articleParams = new HashMap<String, String>();
					articleParams.put("from", "User profile " + String.valueOf(currentWallMode));
					FlurryAgent.logEvent("Open user profile", articleParams);
					Intent intent = new Intent(getApplicationContext(), SurfersProfileActivity.class);
					intent.putExtra(SurfersProfileActivity.KEY_LOGIN, feed.getSite()
							.getShortUser().getLogin());
					intent.putExtra(SurfersProfileActivity.KEY_LOGIN_FULL, feed.getSite().getTitle());
					intent.putExtra(SurfersProfileActivity.KEY_CHANEL, true);
					startActivity(intent);
				} else { // WALL
					Map<String, String> articleParams = new HashMap<String, String>();
					articleParams.put("list", "User profile " + String.valueOf(currentWallMode));
					FlurryAgent.logEvent("Select site from list", articleParams);

					// Other feeds open the site preview in local mode and set the same "new_serf"
					// preference as onSurfClick.
					Intent act = new Intent(getApplicationContext(), SurfPreviewActivity.class);
					act.putExtra("KEY_FROM", true);
					act.putExtra("site", (Serializable) feed.getSite());
					act.putExtra("local mode", true);
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("new_serf", true);
					edit.commit();
					startActivity(act);

				}
			}
		}
	};

	/**
	 * The own profile opens the edit screen. Otherwise the follow state is flipped.
	 */
	private void onChangeReadButtonClicked(View v) {
		if (isMyProfile) {
			Intent i = new Intent(this, MyProfileActivity.class);
			startActivity(i);

		} else {

			try {
				// The request follows when the tag is not "1" or "true", i.e. when not currently
				// following. Before the user loads the tag is null, the NullPointerException is
				// caught and the click does nothing.
				new ReadStatusChanger(
						!(!Utils.isEmpty(changeReadButton.getTag().toString())
								&& (changeReadButton.getTag().toString().equals("1") || changeReadButton
										.getTag().toString().equals("true")))).execute();
			} catch (NullPointerException e) {
			}
		}
	}

	/**
	 * Status changer tasks
	 */
	private class ReadStatusChanger extends
			ProgressedAsyncTask<Void, Void, Boolean> {
		private final boolean isDoFollow;

		public ReadStatusChanger(boolean isDoFollow) {
			super(SurfersProfileActivity.this);
			this.isDoFollow = isDoFollow;
		}

		@Override
		protected void onBeforeExecute() {
			// Shows the new state before the request so the tap responds at once; the tag is
			// updated too, so a second tap reverses this one.
			changeReadButton
					.setBackgroundResource(isDoFollow ? R.drawable.bar_button_act
							: R.drawable.bar_button_noact_patch);
			changeReadButton.setTextColor(isDoFollow ? Color.WHITE : getResources().getColor(
					R.color.header_text));
			changeReadButton.setText(isDoFollow ? unread : read);
			changeReadButton.setTag(isDoFollow);
			super.onBeforeExecute();
		}

		@Override
		protected Boolean executeInBackground(Void... params) throws Exception {
			// Follows or unfollows the current login according to the flag fixed in the
			// constructor.
			return isDoFollow ? surfingService.follow(login) : surfingService.unfollow(login);
		}

		@Override
		protected void onAnyError(Exception e) {
			// On failure the button and tag go back to the previous state.
			changeReadButton
					.setBackgroundResource(!isDoFollow ? R.drawable.bar_button_act
							: R.drawable.bar_button_noact_patch);
			changeReadButton.setTextColor(!isDoFollow ? Color.WHITE : getResources().getColor(
					R.color.header_text));
			changeReadButton.setText(!isDoFollow ? unread : read);
			changeReadButton.setTag(!isDoFollow);
			super.onAnyError(e);
		}

		@Override
		protected void onAfterExecute(Boolean result) {
			FlurryAgent.logEvent("User change read");
		}
	}

	/** * End status changer tasks block */

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Applies the font to the whole window after the content and header exist.
		FontUtils.setHelveticaFont(this, (ViewGroup) getWindow().getDecorView());
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Any id other than the four tabs maps to ADDED.
	 */
	private FeedType getFeedType(int id) {
		FeedType type;
		switch (id) {
		case R.id.addedRadio:
			type = FeedType.ADDED;
			break;
		case R.id.ratingRadio:
			type = FeedType.RATING;
			break;
		case R.id.favouritesRadio:
			type = FeedType.FAVOURITES;
			break;
		case R.id.collectionsRadio:
			type = FeedType.COLLECTIONS;
			break;
		default:
			type = FeedType.ADDED;
			break;
		}

		return type;
	}

	/**
	 * Intent and saved-state keys; other screens use KEY_LOGIN, KEY_LOGIN_FULL and KEY_CHANEL to
	 * open this one.
	 */
	public static final String KEY_LOGIN = "login";
	public static final String KEY_LOGIN_FULL = "login_full";
	public static final String KEY_CHANEL = "chanel";
	public static final String KEY_USER = "user";

	/**
	 * Picks the Russian plural form from the last digit: 1 and 21 give the first form, 2 to 4 and
	 * 23 the second, and 5, 11 and 13 the third, because counts from 10 to 19 skip the first two
	 * branches.
	 */
	private String getCollectionsTitle(int collCount) {
		if (collCount % 10 == 1 && collCount / 10 != 1) {
			return "коллекция";
		} else if (collCount % 10 > 1 && collCount % 10 < 5 && collCount / 10 != 1) {
			return "коллекции";
		} else {
			return "коллекций";
		}
	}

	public static final int DEFAULT_CHECKED_RADIO = R.id.addedRadio;

	/**
	 * Saves only the visible feed, its paging ids, the first visible position and the loaded user.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putByte("wall_mode", (byte) currentWallMode.ordinal());
		outState.putParcelable(KEY_USER, mUser);
		outState.putString("feeds_first", feeds.get(currentWallMode).getFirstId());
		outState.putString("feeds_last", feeds.get(currentWallMode).getLastId());
		outState.putInt("feeds_selected", listView.getListView().getFirstVisiblePosition());
		// The cast needs the holder's list to be an ArrayList of Parcelable feeds; otherwise it
		// throws ClassCastException.
		outState.putParcelableArrayList("feedList", (ArrayList<? extends Parcelable>) feeds
				.get(currentWallMode).getList());
		outState.putInt("selectet_item", listView.getListView().getFirstVisiblePosition());
	}

	/**
	 * Shortens a count with a thousands suffix. With '.' as the locale's decimal mark: 1234 gives
	 * power 3, 1.234, "1.2K"; 123456 gives 123.456, "123.5K", trimmed to "123K"; 5 gives "5 " with
	 * a trailing space.
	 */
	public static String format(double value) {
		DecimalFormat df = new DecimalFormat("#,###.#");
		String result;
		String suffix = " KMBT";
		// For 0, log10 is negative infinity, which casts to a negative int, so the clamp below
		// sets power to 0.
		int power = (int) StrictMath.log10(value);
		if (power < 0) {
			power = 0;
		}
		// Divides by 1000 raised to the number of whole thousands groups; e.g. power 5 divides by
		// 10^3.
		value = value / Math.pow(10, (power / 3) * 3);
		result = df.format(value);
		// Suffix index power / 3: 0 is a space, then K, M, B, T. Values of 10^15 or more have no
		// character at index 5, so charAt throws.
		result += suffix.charAt(power / 3);
		// Results longer than 4 characters drop their fraction, e.g. "123.5K" becomes "123K";
		// commas then become dots.
		if (result.length() > 4) {
			result = result.replaceAll("\\.[0-9]+", "").replace(',', '.');
		} else {
			result = result.replace(',', '.');
		}
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Opens an analytics session that onStop closes, so events are counted only while the
		// screen is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setLogEvents(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
