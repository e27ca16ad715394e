/*
 * A preview card for a Site, built as a RelativeLayout that inflates its own children. It shows a
 * thumbnail or the URL host, a title, a description, and the author's avatar and login. It also
 * has a retry panel and a separate no-likes state. The setSite methods refill the views only when
 * the given site differs by equals from the one shown, so repeated calls with the same site do
 * nothing. onSizeChanged derives a 4:3 image height and stores it in a static field shared by
 * every instance, and setSite applies that height. Tapping the author area opens
 * SurfersProfileActivity for the site's user.
 */
package ru.renmevia.ui.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import ru.renmevia.R;
import ru.renmevia.model.Site;
import ru.renmevia.ui.SurfersProfileActivity;

public class SurfPreviewLayout extends RelativeLayout {
    private ImageView mSiteImage;
    private ImageView mUserImage;
    private ImageView mUserImageColor;
    private TextView mSiteUrl;
    private TextView mSiteTitle;
    private TextView mSiteDescr;
    private TextView mUserLogin;
    private Site mSite;
    private ProgressBar mProgress;
    private onRetryListener retryListener;
    private boolean isCurrentShowAnim=true;
    private TextView mLoadingText;
    /**
     * Only stored for callers through the accessors; nothing in this class acts on it.
     */
    private boolean isLongClick=false;
    Context mContext;
    private int mYDest = 0;
    /**
     * A site whose short URL equals this value is shown as the no-likes panel instead of the
     * normal card.
     */
    public static final String NO_LIKES_SHORTURL = "bcTZ3957D";

    private View mRetryView;

    /**
     * Shared by all instances, so the latest onSizeChanged of any preview decides it. It is 0
     * until the first size change or an explicit set.
     */
    private static int sSiteImageHeight = 0;
    /**
     * Together with PICTURE_HEIGHT this fixes a 4:3 aspect ratio for the site image.
     */
    private static final int PICTURE_WIDTH = 400;
    private static final int PICTURE_HEIGHT = 300;

    /**
     * Reapplied on every site change, so the description is capped at four lines each time.
     */
    private static final int DESCRIPTION_MAX_LINES = 4;

    private View mClickView;

    private View mUserClickView;

    private ImageLoader mImageLoader;

    private DisplayImageOptions mOptionsSite;

    private View mTopLayout;
    private Animation mAlphaShow;

    public SurfPreviewLayout(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public SurfPreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public boolean isLongClick() {
        return isLongClick;
    }

    public void setLongClick(boolean longClick) {
        isLongClick = longClick;
    }

    private void init() {
        // attachToRoot is true, so the inflated views become children of this layout, and
        // initViews must run after this for findViewById to find them.
        LayoutInflater.from(mContext).inflate(R.layout.surf_preview_layout, this, true);
        initViews();
        // Used for both the thumbnail and the avatar: cached on disc and in memory, shown with a
        // fade-in.
        mOptionsSite = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .displayer(new FadeInBitmapDisplayer())
                .build();
        // Loaded once and reused for the fade-in whenever the site changes with animation on.
        mAlphaShow = AnimationUtils.loadAnimation(mContext, R.anim.alpha_show);
    }

    private void initViews() {
        mSiteUrl = (TextView) findViewById(R.id.siteURL);
        mSiteTitle = (TextView) findViewById(R.id.siteTitle);
        mSiteTitle.setTypeface(FontUtils.getHelveticaTypeface(getContext(), "Light"));
        mSiteDescr = (TextView) findViewById(R.id.descr);
        mSiteDescr.setTypeface(FontUtils.getHelveticaTypeface(getContext(), "Light"));
        mUserLogin = (TextView) findViewById(R.id.userLogin);
        mUserLogin.setTypeface(FontUtils.getHelveticaTypeface(getContext(), "Bold"));

        mSiteImage = (ImageView) findViewById(R.id.siteImage);
        mUserImage = (ImageView) findViewById(R.id.userImage);
        mUserImageColor = (ImageView) findViewById(R.id.userImageColor);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mLoadingText = (TextView) findViewById(R.id.loadingTitle);
        mClickView = findViewById(R.id.clickView);
        mUserClickView = findViewById(R.id.userInfo);
        mRetryView = findViewById(R.id.retryLayout);
        mTopLayout = findViewById(R.id.top_layout);
    }

    public View getClickView() {
        return mClickView;
    }

    public void setTitle(String title) {
        mSiteTitle.setText(title);
    }

    /**
     * Only fills the title and description; images, URL and listeners stay as they were. A null
     * site throws here, because equals is called on it.
     */
    public void setSite(Site site) {
        if(!site.equals(mSite)) {
            showRetryPanel(false);
            mSite = site;
            mSiteTitle.setText(site.getTitle());
            mSiteDescr.setMaxLines(DESCRIPTION_MAX_LINES);
            mSiteDescr.setText(site.getDescr());
        }
    }

    /**
     * The animated variant.
     */
    public void setSite(Site site, ImageLoader imageLoader) {
        setSite(site, imageLoader, true);
    }

    public void setSite(Site site, ImageLoader imageLoader, boolean withNoLikeAnim) {
        Log.i("setSite", site+"  "+mSite);
        // A null site is ignored. The same site is skipped too, so rebinding it does not restart
        // the animation or reload images.
        if(site!=null&&!site.equals(mSite)) {
            showRetryPanel(false);
            mSite = site;
            if(site.getShortUrl().equals(NO_LIKES_SHORTURL)){
                mTopLayout.setVisibility(View.GONE);
                if(withNoLikeAnim){
                    findViewById(R.id.no_likes).startAnimation(mAlphaShow);
                }
                findViewById(R.id.no_likes).setVisibility(View.VISIBLE);
                // The no-likes view is made visible and given its font each time this branch runs;
                // the regular card is hidden.
                FontUtils.setHelveticaFont(mContext, findViewById(R.id.no_likes));
            }else {
                if(withNoLikeAnim){
                    mTopLayout.startAnimation(mAlphaShow);
                }
                findViewById(R.id.no_likes).setVisibility(View.GONE);
                mTopLayout.setVisibility(VISIBLE);
                // The host starts three characters after the first ':' and ends at the next '/' or
                // at the end of the string. For example, with a scheme of four letters the ':' is
                // at 4, so the host starts at 7. With no ':' the start becomes 2.
                int indexStart = site.getUrl().indexOf(":") + 3;
                int indexEnd = site.getUrl().indexOf("/", indexStart);

                mImageLoader = imageLoader;
                // The stub colour shows behind the image while it loads or if it never arrives.
                findViewById(R.id.siteImageBg).setBackgroundColor(site.getStubColor());
                try {
                    // A non-screenshot site with a big thumbnail URL gets that image and hides the
                    // URL text. Otherwise the host is shown as text.
                    if (!site.isScreenshot() && !TextUtils.isEmpty(site.getThumbUrlBig())) {
                        Log.d("Screenshot", "This site has NO screenshot " + site.getThumbUrlBig());
                        imageLoader.displayImage(site.getThumbUrlBig(), mSiteImage, mOptionsSite);
                        mSiteUrl.setVisibility(View.GONE);
                    } else {
                        Log.d("Screenshot", "This site has screenshot");
                        if (indexEnd < 0)
                            mSiteUrl.setText(site.getUrl().substring(indexStart));
                        else
                            mSiteUrl.setText(site.getUrl().substring(indexStart, indexEnd));
                        mSiteUrl.setVisibility(View.VISIBLE);
                    }
                } catch (OutOfMemoryError e) {
                    // the preview is left without the image
                }
                if (!TextUtils.isEmpty(site.getTitle())) {
                    mSiteTitle.setText(site.getTitle());
                } else {
                    // For the title fallback, if there is no '/' after the host, the cut is at the
                    // first '?' instead. If neither is found, the rest of the URL is used.
                    if (indexEnd < 0) indexEnd = site.getUrl().indexOf("?");
                    if (indexEnd < 0)
                        mSiteTitle.setText(site.getUrl().substring(indexStart));
                    else
                        mSiteTitle.setText(site.getUrl().substring(indexStart, indexEnd));
                }
                mSiteDescr.setMaxLines(DESCRIPTION_MAX_LINES);
                mSiteDescr.setText(site.getDescr());
                // Listeners are set again on every site change; the click handler reads mSite when
                // tapped, so it follows the current site.
                setListeners();

                mUserImageColor.setBackgroundColor(site.getShortUser().getStubColor());

                // The listener below shows the stub colour when the avatar fails or loads as null,
                // and hides it when a bitmap arrives.
                mImageLoader.displayImage(mSite.getShortUser().getAvatar(), mUserImage, mOptionsSite, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        SurfPreviewLayout.this.mUserImageColor.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // the stub color stays visible when there is no avatar
                        if (loadedImage == null) {
                            SurfPreviewLayout.this.mUserImageColor.setVisibility(VISIBLE);
                        } else {
                            SurfPreviewLayout.this.mUserImageColor.setVisibility(GONE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
                mUserLogin.setText(mSite.getShortUser().getLogin());
                // The loading indicator and text are hidden once the card is filled.
                mProgress.setVisibility(View.GONE);
                mLoadingText.setVisibility(View.GONE);
                // Uses the shared height computed in onSizeChanged. It is 0 if no preview has been
                // sized yet and setSiteImageHeight was not called.
                mSiteImage.getLayoutParams().height = sSiteImageHeight;
            }
        }
    }

    private void setListeners() {
        mUserClickView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSite != null) {
                    // The profile screen receives the user's login under "login" and the channel
                    // flag under "chanel".
                    Intent intent = new Intent(mContext, SurfersProfileActivity.class);
                    intent.putExtra("login", mSite.getShortUser().getLogin());
                    intent.putExtra("chanel", mSite.getShortUser().isChanel());
                    mContext.startActivity(intent);
                }
            }
        });
        // The author area gets both the click handler above and a touch listener.
        mUserClickView.setOnTouchListener(new UserOnTouchListener(mContext));
        setClickable(true);
    }

    public void destroy(){
        // Only drawables under the top layout are released; the preview can be filled again with
        // setSite.
        Utils.unbindDrawables(mTopLayout);
    }

    public void showRetryPanel(boolean show) {
        if(show) {
            mRetryView.setVisibility(VISIBLE);
        } else {
            mRetryView.setVisibility(GONE);
        }
    }

    public void onRetryClick(View view) {
        // The panel is hidden before the listener runs, so a listener that fails again can show it
        // again.
        showRetryPanel(false);
        if(retryListener!=null) retryListener.onRetry();
    }

    public onRetryListener getRetryListener() {
        return retryListener;
    }

    public void setRetryListener(onRetryListener retryListener) {
        this.retryListener = retryListener;
    }

    public interface onRetryListener {
        public void onRetry();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Portrait: the height is scaled from this view's width. For example, w = 800 gives scale
        // 2.0 and a height of 600.
        if(w < h) {
            float scale = w / (float)PICTURE_WIDTH;
            sSiteImageHeight = (int)(PICTURE_HEIGHT * scale);
        } else {
            // Landscape: the image's own measured width is used at 4:3. For example, a width of
            // 400 gives a height of 300.
            sSiteImageHeight = (int)(mSiteImage.getMeasuredWidth() * (float)PICTURE_HEIGHT / PICTURE_WIDTH);
        }
        // Applied to this instance at once; other instances pick up the new value on their next
        // setSite.
        mSiteImage.getLayoutParams().height = sSiteImageHeight;
    }

    public static int getSiteImageHeight() {
        return sSiteImageHeight;
    }

    /**
     * Lets callers preset the shared height, for example before any preview has been measured.
     */
    public static void setSiteImageHeight(int sSiteImageHeight) {
        SurfPreviewLayout.sSiteImageHeight = sSiteImageHeight;
    }

    public static void resetSiteImageHeight() {
        // Back to 0, the same as before the first onSizeChanged.
        SurfPreviewLayout.sSiteImageHeight = 0;
    }
}
