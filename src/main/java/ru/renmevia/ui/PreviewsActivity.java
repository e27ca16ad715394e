/*
 * Shows site previews in a swipeable pager, filled in batches from the surfing service, and hands
 * the chosen site back to the caller. sitesList backs SurfPreviewPagerAdapter, which reports one
 * page more than the list holds. That extra trailing page is the loading and retry slot, and
 * reaching it starts a SurfPreviewMaker that appends the next batch. The page-change, adapter and
 * post-load paths start a loader only while mTasks is empty, and onStop cancels every tracked one.
 * Tapping a preview finishes with RESULT_OK and an intent carrying the list, index and filter
 * state, under the same keys onCreate reads back from incoming extras. Vote, comment, share and
 * add-to-collection actions act on the field site, which follows the selected page.
 */
package ru.renmevia.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectOnClickListener;
import com.danikula.aibolit.annotation.InjectService;
import com.danikula.aibolit.annotation.InjectView;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.RejectedExecutionException;

import ru.renmevia.R;
import ru.renmevia.Settings;
import ru.renmevia.SurfingService;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.components.SurfHeader;
import ru.renmevia.model.Site;
import ru.renmevia.model.SurfFilterType;
import ru.renmevia.model.Vote;
import ru.renmevia.transport.InvalidRequestException;
import ru.renmevia.ui.support.FixedSpeedScroller;
import ru.renmevia.ui.support.FontUtils;
import ru.renmevia.ui.support.ProgressedAsyncTaskNoDialog;
import ru.renmevia.ui.support.QuickAction;
import ru.renmevia.ui.support.SurfPreviewLayout;
import ru.renmevia.ui.support.Utils;

public class PreviewsActivity extends TrackedBaseActivity {
    private static final long UPDATE_INTERVAL           = 1000;
    private static final int PREVIEW_COUNT = 1;
    private static final int PREVIEW_HIDE = 30000;
    private static final int VIEW_PAGER_SWIPE = 300;

    public static final long REDIRECT_TO_MOBILE = 300;

    @InjectService
    private SurfingService surfingService;
    @InjectService
    private Settings mSettings;

    @InjectView(R.id.cathegory_text)
    private TextView categoryText;

    @InjectView(R.id.header)
    private SurfHeader header;

    private View mFooter;

    /**
     * Static, so every instance of this activity shares this value and it outlives recreation. It
     * is set from extras or saved state and used in onActivityResult as a fallback index into
     * sitesList.
     */
    private static int mCurrentSiteListIndex = 0;

    /**
     * Passed to every doSurf call. Nothing in this class sets it to true.
     */
    private boolean isMultiSurf = false;

    /**
     * executeInBackground holds this lock for the whole request. Two loaders running at once
     * therefore call the service and advance mLastFeedId one after the other.
     */
    private Object threadMonitor = new Object();

    private Timer timer;

    SharedPreferences app_preferences;

    String oldlink;


    private View                 commentsButton;

    private ImageButton          toBackButton;
    private ImageButton          toHomeButton;


    private ImageView mLike;

    private Button               mSurfButton;

    private boolean needAnimation = false;

    private String chosenCategoryId = ALL_CATEGORIES_ID;
    private String chosenCategoryNames = ALL_CATEGORIES_ID;

    private ArrayList<Site> sitesList = new ArrayList<Site>();

    /**
     * Feed id of the last fetched site, used as a cursor for filtered doSurf calls. When a
     * filtered list is restored, it is rebuilt from the list's last site.
     */
    private String mLastFeedId = null;
    /**
     * Highest page index the user has reached, capped at sitesList.size(), which is the trailing
     * page. The surf button jumps to one page past it.
     */
    private int mLastViewedPreview = 0;

    private Site site;

    /**
     * Tutorial step: 0 before any bubble, then 1, 2 and 3 as the surf-button, like and collections
     * bubbles are shown in turn.
     */
    private int tutorialShowed = 0;

    private QuickAction helpAction;

    /**
     * NONE means plain category surfing. Any other type restricts results to mFilerLogin, passes
     * the feed cursor, and makes the home button finish instead of opening the main screen.
     */
    private SurfFilterType mFilerType = SurfFilterType.NONE;
    private String mFilerLogin = "";
    private String mFilerLoginFull = "";

    /**
     * Loaders in flight. Each removes itself on completion, cancel and error, and most start sites
     * check size() < 1 before adding one.
     */
    private Set<SurfPreviewMaker> mTasks = new HashSet<SurfPreviewMaker>();


    public final static String PREFS_READ_WRITE = "ru.renmevia.oldlinks";

    public  final  static  String KEY_FILTER_TYPE = "filter_type";
    public  final  static  String KEY_FILTER_LOGIN  = "filter_login";
    public  final  static  String KEY_FILTER_LOGIN_FULL  = "filter_login_full";

    public  final  static  String KEY_SITE = "site";
    public  final  static  String KEY_COMMENTS_COUNT = "comments_count";
    public  final  static  String KEY_FROM = "KEY_FROM";

    public  final  static  String KEY_LOCAL_MODE = "local mode";

    public final  static  String KEY_URL = "url";

    public  final  static  int    PICK_COMMENTS_COUNT = 0;
    public  final  static  int    PICK_CATEGORIES = 1;
    public  final  static  int    PICK_ADD_TO_COLLECTION = 2;

    public  final  static  String ALL_CATEGORIES_ID = "all_cat";

    private ViewPager            mViewPager;


    /**
     * Refreshed on every scroll, touch, page change and programmatic page move.
     */
    private long mLastUpdated;
    private boolean isLikeChecked = false;


    private DisplayImageOptions options;

    /**
     * Any message dispatched here closes the pager through hidePreviewPager(true).
     */
    Handler hideHandler = new HideHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PreviewsActivity", "onCreate");

        // Inflates the layout and fills the @InjectView and @InjectService fields. categoryText,
        // header, surfingService and mSettings are usable only after this call.
        Aibolit.setInjectedContentView(this, R.layout.previews_activity);

        mLike = (ImageView) findViewById(R.id.like);
        mViewPager = (ViewPager) findViewById(R.id.previewPager);
        mSurfButton   = (Button) findViewById(R.id.right_button);
        mFooter = findViewById(R.id.footer);
        toHomeButton = (ImageButton) findViewById(R.id.toHome_button);
        toBackButton = (ImageButton) findViewById(R.id.toBack_button);

        // Header controls that the preview screen does not offer are removed from the layout.
        findViewById(R.id.disLike).setVisibility(View.GONE);
        findViewById(R.id.favorite).setVisibility(View.GONE);
        findViewById(R.id.shareheader).setVisibility(View.GONE);
        findViewById(R.id.commehtheader).setVisibility(View.GONE);
        findViewById(R.id.addToCollection).setVisibility(View.GONE);
        findViewById(R.id.menu).setVisibility(View.GONE);


        // Hidden at start; viewPagerOnClick makes it visible.
        toBackButton.setVisibility(View.GONE);


        toHomeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("toHomeButton", "onClick");
	            // go to main activity
	            if (mFilerType == SurfFilterType.NONE) {
	                Utils.goToMain(PreviewsActivity.this);
	            } else {
	                finish();
	            }
            }
        });

        View.OnClickListener addToCollectionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a page holding a site has been selected, because site stays
                // null until then.
                if (site != null) {
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("from", "Preview");
                    FlurryAgent.logEvent("Add to collection", parameters);
                    Intent addToCollection = new Intent(PreviewsActivity.this, AddToCollectionActivity.class);
                    addToCollection.putExtra("url", site.getUrl());
                    addToCollection.putExtra("categories", site.getCategoriesIds());
                    startActivityForResult(addToCollection, PICK_ADD_TO_COLLECTION);
                }
            }
        };
        
        header.initVote(Vote.UNSPECIFIED);

        // Activity-level findViewById returns the first matching view in the whole hierarchy,
        // which may not be the footer's button, so both receive the same listener.
        mFooter.findViewById(R.id.collections_button).setOnClickListener(addToCollectionListener);
         findViewById(R.id.collections_button).setOnClickListener(addToCollectionListener);

        // Images are cached on disk and in memory, and no_photo is shown while loading and for
        // empty URIs.
        options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true).cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.no_photo)
                .showStubImage(R.drawable.no_photo)
                .resetViewBeforeLoading(true)
                .build();

        // The inherited imageLoader must be initialised before any page calls setSite with it.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        // replace the pager's private scroller to get a fixed swipe duration
        try {
            Field mScroller;
            // Reflection replaces ViewPager's private scroller. If the field is missing, the
            // exception is only printed and the pager keeps its default swipe speed.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(this,
                    new LinearInterpolator());
            // Every swipe animation then takes VIEW_PAGER_SWIPE = 300 ms, whatever the distance.
            scroller.setFixedDuration(VIEW_PAGER_SWIPE);
            mScroller.set(mViewPager, scroller);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        mSurfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreviewsActivity.this.onSurfButtonClick(view);
            }
        });

        header.changeToComplexHeader();

        commentsButton = mFooter.findViewById(R.id.comments_button);

        // Opens the interest picker preselected with chosenCategoryId. The answer arrives in
        // onActivityResult under PICK_CATEGORIES.
        categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PreviewsActivity.this, SettingsInterestsActivity.class);
                intent.putExtra("need_return", true);
                intent.putExtra("only_my", true);
                intent.putExtra("current", chosenCategoryId);
                startActivityForResult(intent, PICK_CATEGORIES);
            }
        });

        mFooter.findViewById(R.id.share_button).setOnClickListener(new OnShareClickHandler());
        commentsButton.setOnClickListener(commentButtonClickListener);

        // The adapter gets no retry listener. Retries go through onRetryClick instead.
        mViewPager.setAdapter(new SurfPreviewPagerAdapter(null));

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {

                // Only grows. Math.min caps it at the trailing-page index: with 5 sites, swiping
                // to page 5 stores 5.
                if(mLastViewedPreview < i){

                    mLastViewedPreview = Math.min(i, sitesList.size());
                }
                mLastUpdated = System.currentTimeMillis();

                // For a real site page, the page view is bound and the header updated. For the
                // trailing page, site is cleared so the actions do nothing and the vote display is
                // reset.
                if (sitesList.size() > i){

                    // Pages are tagged with their position in instantiateItem, so this finds page
                    // i only while it is attached to the pager.
                    SurfPreviewLayout curr = (SurfPreviewLayout) mViewPager.findViewWithTag(i);
                    if (curr != null){
                        curr.setSite(sitesList.get(i), imageLoader);
                        curr.invalidate();
                        updateforpreview(sitesList.get(i));
                    }

                } else {

                    site = null;

                    header.initVote(Vote.UNSPECIFIED);

                }

                // Starts a load when the trailing page is selected and no loader runs. Example:
                // with 3 sites, selecting page 3 gives 4 > 3, so a fetch begins.
                if(i+1 > sitesList.size() && mTasks.size() < 1){

                    SurfPreviewMaker task = new SurfPreviewMaker(chosenCategoryId);
                    task.execute();
                    mTasks.add(task);

                }

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
                mLastUpdated = System.currentTimeMillis();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                mLastUpdated = System.currentTimeMillis();
            }
        });
        // Keeps one page attached on each side of the current one, so neighbours are still found
        // by tag.
        mViewPager.setOffscreenPageLimit(1);


        // The filter type travels as an enum ordinal. A missing extra gives 0, the first constant,
        // and an out-of-range value throws ArrayIndexOutOfBoundsException.
        mFilerType = SurfFilterType.values()[getIntent().getIntExtra(KEY_FILTER_TYPE, 0)];
        mFilerLogin = getIntent().getStringExtra(KEY_FILTER_LOGIN);
        mFilerLoginFull = getIntent().getStringExtra(KEY_FILTER_LOGIN_FULL);

        if (mFilerType != SurfFilterType.NONE) {
            ((TextView) findViewById(R.id.cathegory_text)).setText(mFilerLogin);
        }


        // The first-run tutorial starts 1500 ms later, posted through the surf button's queue once
        // layout has happened.
        if(!RenmeviaApplication.getInstance().getSettings().isTutorialShowed()){

            tutorialShowed = 0;

            mSurfButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PreviewsActivity.this.showTutorial();

                }
            }, 1500);
        }

        Log.i("PreviewsActivity", "befor restore ");

        // Fresh start: state comes from the extras that hidePreviewPager writes, so a round trip
        // back here restores the list and position.
        if(savedInstanceState == null){

            Bundle extras = getIntent().getExtras();
            if(extras != null){

                if (extras.containsKey("siteList")) {
                    // The incoming list replaces the empty one. notifyDataSetChanged then makes
                    // the adapter count sitesList.size() + 1.
                    sitesList = extras.getParcelableArrayList("siteList");
                }

                mViewPager.getAdapter().notifyDataSetChanged();
                mCurrentSiteListIndex = extras.getInt("currentIndex", 0);

                mLastViewedPreview = extras.getInt("mLastViewedPreview", 0);
                chosenCategoryId = extras.getString("chosenCategoryId");
                chosenCategoryNames = extras.getString("chosenCategoryNames");

                // The two-argument getString keeps the value read from the filter_login extras
                // when these keys are absent.
                mFilerLogin = extras.getString("mFilerLogin", mFilerLogin);
                mFilerLoginFull = extras.getString("mFilerLoginFull", mFilerLoginFull);
                mFilerType = SurfFilterType.values()[extras.getInt("mFilerType", mFilerType.ordinal())];

                if (mFilerType != SurfFilterType.NONE) {

                    if(sitesList.size() > 0){

                        // In filter mode the cursor continues from the last restored site, so the
                        // next batch follows on from it.
                        mLastFeedId = sitesList.get(sitesList.size() - 1).getFeedid();

                    }
                }

                if(mCurrentSiteListIndex < sitesList.size()){

                    site = sitesList.get(mCurrentSiteListIndex);

                }

                // A direction of 0 has signum 0, so the pager lands exactly on currentIndex.
                showPreviewPager(extras.getInt("direction", 0), mCurrentSiteListIndex);

            }
        } else{

            // Recreated activity: the keys come from onSaveInstanceState. current_site holds the
            // pager's current item.
            sitesList = savedInstanceState.getParcelableArrayList("sites");
            mViewPager.getAdapter().notifyDataSetChanged();
            mCurrentSiteListIndex = savedInstanceState.getInt("current_site");

            mLastViewedPreview = savedInstanceState.getInt("mLastViewedPreview", 0);
            chosenCategoryId = savedInstanceState.getString("chosenCategoryId");
            chosenCategoryNames = savedInstanceState.getString("chosenCategoryNames");

            mFilerLogin = savedInstanceState.getString("mFilerLogin");
            mFilerLoginFull = savedInstanceState.getString("mFilerLoginFull");
            mFilerType = SurfFilterType.values()[savedInstanceState.getInt("mFilerType", 0)];

            if (mFilerType != SurfFilterType.NONE) {

                if(sitesList.size() > 0){

                    mLastFeedId = sitesList.get(sitesList.size() - 1).getFeedid();

                }
            }

            // An index equal to the size is the trailing page, so no site is selected then.
            if(sitesList != null && sitesList.size()>0 && mCurrentSiteListIndex < sitesList.size()){

                site = sitesList.get(mCurrentSiteListIndex);

                header.initVote(site.getVote());
            }

            if(savedInstanceState.getInt("preview_visibility") == View.VISIBLE){

                // Direction 0 routes through page -1, which keeps the current item and only
                // refreshes it through updatePreview.
                showPreviewPager(0);

            } else {

                hidePreviewPager(false);
            }

        }


        // In filter mode the label shows the full login when the short one contains a slash.
        // Clicks are disabled there, so categories cannot be changed.
        if (mFilerType != SurfFilterType.NONE && mFilerLogin != null) {

            if (mFilerLogin.indexOf("/") > -1){
                categoryText.setText(mFilerLoginFull);
            } else {
                categoryText.setText(mFilerLogin);
            }

            categoryText.setClickable(false);

        } else if (chosenCategoryId == null || ALL_CATEGORIES_ID.equals(chosenCategoryId)) {

            categoryText.setText(R.string.all_cathegories_prompt);

        } else {

            categoryText.setText(chosenCategoryNames);
        }

        toBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When KEY_FROM is true, back finishes straight to the caller. Otherwise it only
                // re-shows the pager in place.
                if(getIntent().getBooleanExtra(KEY_FROM, false)){

                    finish();

                } else {
                    showPreviewPager(0);

                }
            }
        });


    }

    @Override
    protected void onResume() {
        Log.i("PreviewsActivity", "onResume");


        super.onResume();
    }

    /**
     * Direction 1 adds signum 1 to the page, so the pager jumps one past the furthest viewed page.
     * Example: mLastViewedPreview 3 moves to page 4.
     */
    public void onSurfButtonClick(View view) {

        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("from", "Preview");
        FlurryAgent.logEvent("Surf button", parameters);
        showPreviewPager(1, mLastViewedPreview);

    }

    private View.OnClickListener commentButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            goToCommentsActivity();

        }
    };



    @InjectOnClickListener(R.id.like)
    public void onLikeCheckedChanged(View buttonView) {
        // Makes VoteMaker toggle LIKE rather than DISLIKE. Nothing in this class sets it back to
        // false.
        isLikeChecked = true;

        if(site != null){
            // VoteMaker reads site in onBeforeExecute, and a NullPointerException raised while
            // starting it is only logged.
            try{
                (new VoteMaker()).execute();
            }catch (NullPointerException e){

                Log.e("SurfActivity", "onLikeCheckedChanged", e);

            }

        }
    }

    /**
     * Page size + 1 is past the adapter's last index. ViewPager clamps it, so the pager lands on
     * the trailing loading page.
     */
    private void loadSurfingPage(boolean local) {
        mSettings.setNewSurf(false);
            globalLoad(chosenCategoryId);
        showPreviewPager(1, sitesList.size());


    }

    /**
     * The task started here is not added to mTasks, so the size() < 1 guards elsewhere do not
     * count it.
     */
    private void globalLoad (String categoryId) {

        SurfPreviewMaker task = new SurfPreviewMaker(categoryId);
        task.execute();
    }

    /**
     * Shows three tutorial bubbles in sequence, chained by the dismiss listener. Each dismissal
     * swaps the texts and shows the next bubble at a new anchor, and the gray overlay is hidden
     * after the last.
     */
    private void showTutorial(){

        if(!RenmeviaApplication.getInstance().getSettings().isTutorialShowed()){

            helpAction = new QuickAction(this, 0);


            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            ViewGroup helpLayout = (ViewGroup) inflater.inflate(R.layout.tutorial_item, null);

            ((TextView)helpLayout.findViewById(R.id.helpTitle)).setText(R.string.help_title_1);
            ((TextView)helpLayout.findViewById(R.id.helpTitle)).setTypeface(FontUtils.getHelveticaTypeface(this, "Light"));

            ((TextView)helpLayout.findViewById(R.id.helpText)).setText(R.string.help_text_1);
            ((TextView)helpLayout.findViewById(R.id.helpText)).setTypeface(FontUtils.getHelveticaTypeface(this, "Light"));

            helpAction.addView(helpLayout);

            helpAction.setOnDismissListener(new QuickAction.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Step 1 dismissed leads to bubble 2 on the like button; step 2 dismissed
                    // leads to bubble 3 on the collections button.
                    if(tutorialShowed == 1){

                        ((TextView)helpAction.getView(0).findViewById(R.id.helpTitle)).setText(R.string.help_title_2);
                        ((TextView)helpAction.getView(0).findViewById(R.id.helpText)).setText(R.string.help_text_2);
                        helpAction.show(mLike);
                        tutorialShowed = 2;


                    }else if(tutorialShowed == 2){

                        ((TextView)helpAction.getView(0).findViewById(R.id.helpTitle)).setText(R.string.help_title_3);
                        ((TextView)helpAction.getView(0).findViewById(R.id.helpText)).setText(R.string.help_text_3);

                        helpAction.show(findViewById(R.id.collections_button));

                        tutorialShowed = 3;

                        // The flag is saved as soon as the third bubble is shown, so later
                        // launches skip the tutorial even if that bubble is never dismissed.
                        RenmeviaApplication.getInstance().getSettings().setTutorialShowed(true);

                    }else{

                        findViewById(R.id.grayBg).setVisibility(View.GONE);
                    }
                }
            });

            // Only the first call shows a bubble; later steps come from onDismiss.
            if(tutorialShowed == 0){
                if(findViewById(R.id.grayBg) != null){
                    findViewById(R.id.grayBg).setVisibility(View.VISIBLE);
                }
                helpAction.show(mSurfButton);

                tutorialShowed = 1;
            }

        }

    }

    /**
     * The guard tests the current item, not index: nothing is refreshed while the pager sits on
     * the trailing page. The header follows index only when it is the current page.
     */
    private void updatePreview(int index) {

        if (!(null == mViewPager || sitesList.size() <= mViewPager.getCurrentItem())){

            SurfPreviewLayout curr = (SurfPreviewLayout) mViewPager.findViewWithTag(index);
            if (curr != null){

                curr.setSite(sitesList.get(index), imageLoader);
                curr.invalidate();

                if(index == mViewPager.getCurrentItem()){
                    updateforpreview(sitesList.get(index));
                }


            }

        }

    }

    /**
     * A null site shows an alert message. Otherwise the site becomes current, and the header shows
     * its vote and favorite state.
     */
    private void updateforpreview(Site site){
        if (site == null) {
            Crouton.makeText(this, "Не удалось загрузить. Попробуйте позже.", Style.ALERT).show();
        } else {

            this.site = site;

            header.initVote(site.getVote());
            header.initFavorite(site.isFavorite());


        }
    }

    @Override
    public void onBackPressed() {
        // On the first page, back cancels the activity. Elsewhere it moves one page left, since
        // direction -1 has signum -1.
        if (mViewPager.getCurrentItem() == 0){

            setResult(RESULT_CANCELED);

            super.onBackPressed();
        } else {

            showPreviewPager(-1);
        }
    }

    /**
     * Go to comments
     */
    private void goToCommentsActivity(){

        if (site != null) {

            final Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("from", "Preview");
            FlurryAgent.logEvent("Open comments", parameters);
            // Site is sent as a Serializable extra. CommentsActivity's result carries the new
            // comments count back under PICK_COMMENTS_COUNT.
            startActivityForResult(new Intent(this, CommentsActivity.class).putExtra(KEY_SITE, (Serializable) site), PICK_COMMENTS_COUNT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_CATEGORIES) {
            if (data != null && data.getExtras() != null) {
                chosenCategoryNames = data.getStringExtra("category_names");
                String categoryIds = data.getStringExtra("category_ids");
                // Unchanged ids return here, skipping the retry-panel reset and notify at the end
                // of this method.
                if (chosenCategoryId.equals(categoryIds)) {
                    return;
                }
                FlurryAgent.logEvent("Change surf interests");
                if (!categoryIds.equals(chosenCategoryId)) {
                    // Any id string containing ALL_CATEGORIES_ID collapses to that single id.
                    if (categoryIds.contains(ALL_CATEGORIES_ID)) {

                        ((TextView)findViewById(R.id.cathegory_text)).setText(R.string.all_cathegories_prompt);


                        chosenCategoryId = ALL_CATEGORIES_ID;


                    } else if(categoryIds.contains(",")) { //many categories
                        ((TextView)findViewById(R.id.cathegory_text)).setText(chosenCategoryNames);

                        chosenCategoryId = categoryIds;

                    } else {
                        ((TextView)findViewById(R.id.cathegory_text)).setText(chosenCategoryNames);

                        chosenCategoryId = categoryIds;

                    }
                    // Moving to the trailing page fires onPageSelected, which loads with the new
                    // chosenCategoryId if no loader runs. Sites already loaded stay in the list.
                    mViewPager.setCurrentItem(sitesList.size());

                }

                // Picking categories always leaves user-filter mode.
                mFilerType = SurfFilterType.NONE;
            }
        } else if (requestCode == PICK_COMMENTS_COUNT){
            if (resultCode == RESULT_OK) {
                // The count is stored on the current site, or on the site at the static index when
                // none is selected.
                int commentsCount = data.getIntExtra(KEY_COMMENTS_COUNT, 0);
                if (site == null && sitesList != null && mCurrentSiteListIndex < sitesList.size()) {
                    site = sitesList.get(mCurrentSiteListIndex);
                }
                if (site != null) {
                    site.setCommentsCount(commentsCount);
                }
            }
        } else if(requestCode == PICK_ADD_TO_COLLECTION){
            if (resultCode == RESULT_OK) {

                Crouton.makeText(this, "Добавлено", Style.INFO).show();

                // The site just added to a collection is recorded as seen.
                RenmeviaApplication.getInstance().getSeenSitesManager().addSeenSite(site);

            }
        }
        // After every result, the trailing page's retry panel is hidden and the adapter refreshed.
        SurfPreviewLayout curr = (SurfPreviewLayout) mViewPager.findViewWithTag(sitesList.size());

        if (curr != null){
            curr.showRetryPanel(false);
        }
        mViewPager.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onStop() {

        // Each tracked loader is cancelled and the set cleared, so a return to this screen starts
        // new loaders.
        Iterator<SurfPreviewMaker> iter = mTasks.iterator();

        while(iter.hasNext()){
            iter.next().cancel(true);
        }
        mTasks.clear();

        // Ends the analytics session opened in onStart.
        FlurryAgent.onEndSession(this);

        super.onStop();
    }

    public void onRetryClick(View view) {
        ((SurfPreviewLayout) mViewPager.findViewWithTag(sitesList.size())).showRetryPanel(false);
        SurfPreviewMaker task = new SurfPreviewMaker(chosenCategoryId);
        task.execute();
        mTasks.add(task);
    }

    /**
     * Ignores index; hidePreviewPager works from the pager's current item.
     */
    private void viewPagerOnClick(int index){


        hidePreviewPager(true);

        toBackButton.setVisibility(View.VISIBLE);



        toHomeButton.setVisibility(View.GONE);
    }

    /**
     * A negative page means a relative move by the sign of direction. Otherwise the target is page
     * + signum(direction). Examples: (1, 4) gives page 5; (-1, -1) gives current - 1.
     */
    private void showPreviewPager(int direction, int page){

        Log.i("PreviewsActivity", "showPreviewPager " + direction + " " + page);

        if(page < 0){

            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + (int)Math.signum(direction), true);

        }  else {

            mViewPager.setCurrentItem((int)Math.signum(direction) + page, true);

        }

        updatePreview(mViewPager.getCurrentItem());


        mLastUpdated = System.currentTimeMillis();

    }

    private void showPreviewPager(int direction){

        showPreviewPager(direction, -1);

    }



    /**
     * Returns a result only for a real site page whose short URL differs from the fixed code
     * below. The intent mirrors the extras onCreate reads.
     */
    private void hidePreviewPager(boolean openSite){

        if (mViewPager.getCurrentItem() < sitesList.size()){

            final Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("orientation", (getResources().getConfiguration().orientation) == Configuration.ORIENTATION_LANDSCAPE? "LANDSCAPE" : "PORTRAIT");
            FlurryAgent.logEvent("Select site from preview", parameters);

            if(!sitesList.get(mViewPager.getCurrentItem()).getShortUrl().equals("bcTZ3957D")){

                Intent resIntent = new Intent();
                resIntent.putParcelableArrayListExtra("siteList", sitesList);

                resIntent.putExtra("currentIndex", mViewPager.getCurrentItem());
                resIntent.putExtra( "mLastViewedPreview", mLastViewedPreview);
                // Empty ids or names fall back to the all-categories id and a fixed label, the
                // same defaults used by onSaveInstanceState.
                resIntent.putExtra(  "chosenCategoryId", TextUtils.isEmpty(chosenCategoryId)? ALL_CATEGORIES_ID: chosenCategoryId);
                resIntent.putExtra("chosenCategoryNames", TextUtils.isEmpty(chosenCategoryNames)? "Все категории": chosenCategoryNames);

                resIntent.putExtra("mFilerLogin", mFilerLogin);
                resIntent.putExtra("mFilerLoginFull", mFilerLoginFull);
                resIntent.putExtra("mFilerType", mFilerType.ordinal());

                setResult(RESULT_OK, resIntent);

                finish();

                // Replaces the closing animation with fade resources; it is called right after
                // finish.
                overridePendingTransition(R.anim.alpha_show, R.anim.alpha_hide);

            }

        }

    }

    private void setPreviewPage(int page){

        setPreviewPage(page, true);

    }

    /**
     * Walks the pager one page at a time: down from the current page to page, then up to page.
     * Example: from 5 to 2 it visits 5, 4, 3, 2; from 1 to 3 it visits 1, 2, 3.
     */
    private void setPreviewPage(int page, boolean anim){

        int current = mViewPager.getCurrentItem();

        for(int backPage = current; backPage >= page; backPage--){

            mViewPager.setCurrentItem(backPage, anim);

        }

        for(int forwardPage = mViewPager.getCurrentItem(); forwardPage <= page; forwardPage++){

            mViewPager.setCurrentItem(forwardPage, anim);

        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Applies the font to every view inflated during onCreate.
        FontUtils.setHelveticaFont(this, (ViewGroup) getWindow().getDecorView());
        super.onPostCreate(savedInstanceState);
    }

    public void openprofile() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("from", "preview");
        FlurryAgent.logEvent("Open user profile", parameters);
        Intent intent = new Intent(getApplicationContext(), SurfersProfileActivity.class);
        // Requires a non-null site with a short user.
        intent.putExtra("login", site.getShortUser().getLogin());
        intent.putExtra("chanel", site.getShortUser().isChanel());
        startActivity(intent);
    }

    /**
     * Loads one batch for a category. executeInBackground holds threadMonitor. onAfterExecute
     * appends the batch, refreshes the last pages, and may chain another load.
     */
    private class SurfPreviewMaker extends ProgressedAsyncTaskNoDialog<Void, Void, List<Site>> {
        private final String categoryId;

        public SurfPreviewMaker(String catId) {
            super(PreviewsActivity.this, null);
            categoryId = catId;
        }

        @Override
        protected void onBeforeExecute() {
            super.onBeforeExecute();
        }

        @Override
        protected void onCancel() {

            // Leaves mTasks, so a later guard can start a new loader.
            if (mTasks.contains(this)) {
                mTasks.remove(this);
            }
            super.onCancel();
        }

        @Override
        protected List<Site> executeInBackground(Void... params) throws Exception {
            synchronized (threadMonitor) {

                List<Site> res;
                // Four request forms: all categories sends a null category, and filter mode adds
                // the login, filter type and feed cursor.
                if (ALL_CATEGORIES_ID.equals(categoryId)) {
                    if(mFilerType != SurfFilterType.NONE){
                        res = surfingService.doSurf(null, mFilerLogin, mFilerType, mLastFeedId, isMultiSurf);
                    } else {
                        res = surfingService.doSurf(null, isMultiSurf);
                    }
                } else {
                    if(mFilerType != SurfFilterType.NONE){
                        res = surfingService.doSurf(categoryId, mFilerLogin, mFilerType, mLastFeedId, isMultiSurf);
                    } else{
                        res = surfingService.doSurf(categoryId, isMultiSurf);
                    }
                }

                // The cursor ends at the last result's feed id. A site with the fixed short URL
                // first takes the current cursor when sitesList is non-empty, so it does not move
                // it. Example: cursor A, results X(feed B) then fixed(feed C) leave the cursor at
                // B.
                for(int i = 0; i < res.size(); i++){

                    if(res.get(i).getShortUrl().equals("bcTZ3957D")){

                        if(sitesList.size() > 0 ){
                            res.get(i).setFeedid(mLastFeedId);
                        }

                    }

                    mLastFeedId = res.get(i).getFeedid();

                }

                return res;
            }


        }

        @Override
        protected void onAnyError(Exception ex) {
            // This message shows the retry panel on the trailing page. The task is then removed so
            // retries can start.
            if ("can't surf anything".equals(ex.getMessage())) {
                SurfPreviewLayout curr = (SurfPreviewLayout) mViewPager.findViewWithTag(sitesList.size());


                if (curr != null){
                    curr.showRetryPanel(true);


                }
            }
            if (mTasks.contains(this)) {
                mTasks.remove(this);
            }
            super.onAnyError(ex);
        }

        @Override
        protected void onServerError(InvalidRequestException ex) {
            // For this message only the retry panel is shown and the base handler is skipped.
            if ("can't surf anything".equals(ex.getMessage())) {
                SurfPreviewLayout curr = (SurfPreviewLayout) mViewPager.findViewWithTag(sitesList.size());
                if (curr != null) {
                    curr.showRetryPanel(true);
                }
            } else {
                super.onServerError(ex);
            }
        }

        @Override
        protected void onAfterExecute(List<Site> sites) {


            if(sites != null){

                // Appending grows the adapter count. The loop refreshes the new pages: with 3
                // sites and a batch of 2, it calls updatePreview(4) and then updatePreview(3).
                sitesList.addAll(sites);

                mViewPager.getAdapter().notifyDataSetChanged();


                for(int i = 0; i < sites.size();i++){

                    updatePreview(sitesList.size()-i-1);
                }

            }



            if (mTasks.contains(this)) {
                mTasks.remove(this);

            }

            // Chains a load when the user is on the last site or the trailing page. Example: 5
            // sites and current item 4 gives 5 >= 5.
            if(mViewPager.getCurrentItem()+1 >= sitesList.size() && mTasks.size() < 1){

                SurfPreviewMaker task = new SurfPreviewMaker(chosenCategoryId);
                task.execute();
                mTasks.add(task);

            }

            FlurryAgent.logEvent("Surf");


        }
    }


    /**
     * Pages 0 to size-1 show sites; page size is the trailing loading page.
     */
    public class SurfPreviewPagerAdapter extends PagerAdapter{

        private SurfPreviewLayout.onRetryListener retryListener;

        public SurfPreviewPagerAdapter(SurfPreviewLayout.onRetryListener listener){

            retryListener = listener;

        }

        @Override
        public int getCount() {

            // A null list still yields the single trailing page.
            return sitesList == null? 1 : sitesList.size() + 1;

        }

        @Override
        public boolean isViewFromObject(View view, Object o) {

            return view == o;

        }

        @Override
        public void destroyItem(View container, int position, Object view) {

            // Failures while releasing a page are ignored so that the view is still removed.
            try{
                ((SurfPreviewLayout)view).destroy();
            }catch (Exception e){

            }

            ((ViewPager) container).removeView((View)view);

        }

        @Override
        public int getItemPosition(Object object) {

            // Each page keeps the position it was created for. After notifyDataSetChanged, tagged
            // pages stay where they are and only untagged ones are dropped.
            return ((View)object).getTag() == null ? POSITION_NONE : (Integer)((View)object).getTag();

        }

        @Override
        public Parcelable saveState() {
            // The adapter keeps no state of its own across recreation.
            return null;
        }

        @Override
        public Object instantiateItem(View collection, int position) {

            SurfPreviewLayout view = new SurfPreviewLayout(PreviewsActivity.this);
            // This tag is what every findViewWithTag lookup in the activity matches against.
            view.setTag(position);
            view.setClickable(true);

            View layout = view.findViewById(R.id.clickView);


            layout.setClickable(true);
            view.setRetryListener(retryListener);



            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A long press sets a flag, and the click that follows it is ignored once,
                    // then the flag is cleared.
                    if(!view.isLongClick()){
                        viewPagerOnClick(position);
                        Log.i("Preview", "onClick");
                    }
                    view.setLongClick(false);
                }
            });

            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    view.setLongClick(true);
                    // Returning false lets the click still fire after a long press, which the flag
                    // above then swallows.
                    return false;
                }
            });

            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mLastUpdated = System.currentTimeMillis();
                    // Returning false leaves click and long-click handling to run.
                    return false;
                }
            });


            if (sitesList != null && sitesList.size() > position){

                view.setSite(sitesList.get(position), imageLoader, needAnimation);
                // Animation is applied at most once, to the next page created.
                needAnimation = false;
            } else {
                try{
                    // A page past the list starts a loader if none is tracked. A
                    // RejectedExecutionException from starting it is ignored.
                    if(mTasks.size() < 1){

                        SurfPreviewMaker task = new SurfPreviewMaker(chosenCategoryId);
                        task.execute();
                        mTasks.add(task);

                    }
                }
                catch(RejectedExecutionException e){

                }


            }



            ((ViewPager) collection).addView(view, 0);

            return view;
        }
    }

    private class HideHandler extends Handler{

        @Override
        public void dispatchMessage(Message msg) {
            hidePreviewPager(true);
            super.dispatchMessage(msg);
        }

    }

    /**
     * Votes optimistically: the header shows the new vote before the request runs, and reverts to
     * prevVote on error or on a false result for the site still shown.
     */
    private class VoteMaker extends ProgressedAsyncTaskNoDialog<Void, Void, Boolean> {

        private boolean isOk = true;
        private boolean isVoted = true;

        private Vote prevVote;
        private Vote vote;

        private Site tmpSite;

        public VoteMaker(){
            super(PreviewsActivity.this, null);
        }

        @Override
        protected void onBeforeExecute() {
            // Snapshots the site so that a page change during the request still votes on this one.
            tmpSite = site;

            prevVote = tmpSite.getVote();


            if(isLikeChecked){

                // Pressing the same vote again clears it: a current LIKE becomes UNSPECIFIED,
                // anything else becomes LIKE.
                vote = site.getVote() == Vote.LIKE ? Vote.UNSPECIFIED : Vote.LIKE;


            } else{
                vote = site.getVote() == Vote.DISLIKE? Vote.UNSPECIFIED : Vote.DISLIKE;


            }
            header.initVote(vote);

        }

        @Override
        protected Boolean executeInBackground(Void... params) throws Exception {
            if (tmpSite == null){
                // With isOk false, onAfterExecute does nothing.
                isOk = false;
                return null;
            } else {


                if(isLikeChecked){

                    // The vote is recomputed from the snapshot with the same toggle rule.
                    vote = tmpSite.getVote() == Vote.LIKE ? Vote.UNSPECIFIED : Vote.LIKE;


                } else{
                    vote = tmpSite.getVote() == Vote.DISLIKE? Vote.UNSPECIFIED : Vote.DISLIKE;


                }


                return surfingService.vote(tmpSite.getShortUrl(), vote);
            }


        }

        @Override
        protected void onAnyError(Exception ex) {
            header.initVote(prevVote);
            super.onAnyError(ex);
        }

        @Override
        protected void onAfterExecute(Boolean result) {
            if (isOk) {
                // The header is reverted or refreshed only while the voted site is still the
                // current one. On success the vote is stored on the site and the site is marked
                // seen.
                if (!result && tmpSite.equals(site)){

                    header.initVote(prevVote);


                } else if(result){
                    tmpSite.setVote(vote);

                    RenmeviaApplication.getInstance().getSeenSitesManager().addSeenSite(tmpSite);

                    if(tmpSite.equals(site)){

                        header.initVote(site.getVote());

                    }
                }
                final Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("from", "Preview");
                FlurryAgent.logEvent("Like site", parameters);
            }
        }
    }

    private class OnShareClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (site != null) {
                final Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("from", "Preview");
                FlurryAgent.logEvent("Share", parameters);
                // The shared text is the site title followed by a link built from its short URL,
                // offered through a chooser.
                String share = site.getTitle() + " http://links.example/surf/" + site.getShortUrl();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.Share_via)));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("sites", sitesList);
        // Stores the pager's current item, which onCreate reads back under current_site.
        outState.putInt("current_site", mViewPager.getCurrentItem());

        outState.putInt("mLastViewedPreview", mLastViewedPreview);
        outState.putString("chosenCategoryId", TextUtils.isEmpty(chosenCategoryId)? ALL_CATEGORIES_ID: chosenCategoryId);
        outState.putString("chosenCategoryNames", TextUtils.isEmpty(chosenCategoryNames)? "Все категории": chosenCategoryNames);

        outState.putString("mFilerLogin", mFilerLogin);
        outState.putString("mFilerLoginFull", mFilerLoginFull);
        outState.putInt("mFilerType", mFilerType.ordinal());

        // Clears the preview image height kept by SurfPreviewLayout.
        SurfPreviewLayout.resetSiteImageHeight();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Opens the analytics session that onStop ends, with event logging enabled.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setLogEvents(true);
    }

}
