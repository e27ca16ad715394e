/*
 * Shows web content in a WebViewMenu. The content is either HTML markup from the "url" extra or an
 * address from the "src" extra, and a youtube.com address is handed to the YouTube app when it is
 * installed. createWebView builds the view, restores any saved state, applies settings and
 * attaches the shared chrome client, page client and long-press listener. The two clients forward
 * events to the WebViewMenu and drive the progress bar. Back walks the page history before
 * closing, and the cache is cleared on stop and after every finished page.
 */
package ru.renmevia.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;
import com.flurry.android.FlurryAgent;

import ru.renmevia.R;
import ru.renmevia.components.SettingsHeader;
import ru.renmevia.ui.support.ImageDownloader;
import ru.renmevia.ui.support.Utils;
import ru.renmevia.ui.support.WebViewMenu;
import ru.renmevia.ui.support.getHostName;

public class BrowserActivity extends TrackedBaseActivity {
    @InjectView(R.id.headerWeb)
    private SettingsHeader header;
    private WebViewMenu.OnLongPressMenuListener longPressMenuListener;
    private RenmeviaWebChromeClient renmeviaWebChromeClient;
    private RenmeviaWebViewClient renmeviaWebViewClient;
    /**
     * Holds markup passed in the "url" extra; it is loaded as document content, not as an address.
     */
    String html;
    String src;

    private WebViewMenu mWebView;
    @InjectView(R.id.progressBarbrowser)
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        Aibolit.setInjectedContentView(this, R.layout.browser_activity);
        html = intent.getStringExtra("url");
        src = intent.getStringExtra("src");
        Log.d("EMBED", html + " " + src);
        findViewById(R.id.toBack_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.settings_button_exit).setVisibility(View.GONE);

        createWebView(savedInstanceState);


        // Markup takes priority over src; src is used only when no markup was passed.
        if (html != null) {
            mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } else if (getHostName.getHost(src).equals("youtube.com") && isAppInstalled("com.google.android.youtube", this)) {
            // Hands the video address to the YouTube app in a new task and finishes, so no empty
            // browser screen stays behind.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(src))
                                  .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            this.finish();
        } else {
            mWebView.loadUrl(src);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the web view's history in the bundle; createWebView restores it when onCreate
        // receives that bundle.
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestart() {
        // Before Ice Cream Sandwich, a page with Flash is cleared of child views and reloaded when
        // the activity restarts.
        if (mWebView != null && mWebView.hasFlash() && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mWebView.removeAllViews();
            mWebView.reload();
        }
        Log.i("SurfActivity", "onRestart ");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Log.i("SurfActivity", "onStop ");
        // Passing true also deletes cached files on disk, not only the in-memory cache.
        mWebView.clearCache(true);
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is the only thing turning the result false.
     */
    private boolean isAppInstalled(String packagename, Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed;
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView(Bundle savedInstanceState) {
        // Start time used to log how long building the web view takes.
        long now = System.currentTimeMillis();
        Log.i("webview", "start");


        // An existing view is stopped, stripped of drawables, removed from its container and
        // destroyed before a new one replaces it; a garbage collection request is then posted.
        if (mWebView != null) {
            mWebView.stopLoading();
            Utils.unbindDrawables(mWebView);
            ((ViewGroup) findViewById(R.id.webViewLayoutNative)).removeAllViews();
            mWebView.destroy();
            mWebView.post(new Runnable() {
                public void run() {
                    System.gc();
                }
            });
        }
        mWebView = new WebViewMenu(this);
        if (savedInstanceState != null) {
            // State is restored before the view is attached and any page is loaded.
            mWebView.restoreState(savedInstanceState);
        }

        ((ViewGroup) findViewById(R.id.webViewLayoutNative)).addView(mWebView.getLayout());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSavePassword(false);
        // Pages always load from the network, never from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabasePath("/data/data/ru.renmevia/databases/");

        // The clients and the listener are created once and reused by any web view built later.
        if (renmeviaWebChromeClient == null) {
            renmeviaWebChromeClient = new RenmeviaWebChromeClient();
        }
        if (renmeviaWebViewClient == null) {
            renmeviaWebViewClient = new RenmeviaWebViewClient();
        }
        mWebView.setWebChromeClient(renmeviaWebChromeClient);
        mWebView.setWebViewClient(renmeviaWebViewClient);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        if (longPressMenuListener == null) {
            // Menu index 0 downloads the pressed image with ImageDownloader and logs an event;
            // every other index does nothing.
            longPressMenuListener = new WebViewMenu.OnLongPressMenuListener() {
                @SuppressLint("ServiceCast")
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onLongPress(int menuIndex, String urlImg) {
                    switch (menuIndex) {

                        case 0: {
                            FlurryAgent.logEvent("Save image");

                            new ImageDownloader(BrowserActivity.this).execute(urlImg);

                            break;
                        }
                        default: {
                            break;
                        }
                    }

                }
            };
        }
        mWebView.setOnLongPressMenuListener(longPressMenuListener);
        Log.i("webview", "end " + (System.currentTimeMillis() - now));
    }


    @Override
    public void onBackPressed() {
        // Goes back in page history while possible; otherwise it stops loading, blanks the
        // document through JavaScript and closes.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            mWebView.stopLoading();
            mWebView.loadUrl("javascript:document.open();document.close();");
            finish();
        }
    }

    private class RenmeviaWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The bar is hidden at 100 percent and shown for every other value; progress is also
            // forwarded to the WebViewMenu.
            progressBar.setProgress(progress);
            progressBar.setVisibility((progress == 100) ? View.GONE : View.VISIBLE);
            mWebView.onProgressChanged(view, progress);


        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            mWebView.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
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
            // Returning true marks messages starting with MAGIC as handled, which are the ones
            // injected in onPageFinished; all other messages go to the default handling.
            return cmsg.message().startsWith("MAGIC");
        }
    }


    private class RenmeviaWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // внутренний адрес webkit не загружаем
            if (!url.equals("file:///android_asset/webkit/")) {
                // Every other URL loads in this same view, and returning true keeps the system
                // from opening it elsewhere; the internal address also returns true and so is not
                // loaded at all.
                view.loadUrl(url);
                progressBar.setProgress(0);
                Log.d("URL override", url);
                // The navigation event is logged only when WebViewMenu reports a single tap.
                if (mWebView.isSingleTaped()) {
                    FlurryAgent.logEvent("Free surf");
                }
            }

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("RenmeviaWebViewClient", "onPageStarted " + url + " " + mWebView.getUrl());

            super.onPageStarted(view, url, favicon);
        }

        public void onPageFinished(WebView view, String url) {
            Log.i("RenmeviaWebViewClient", "onPageFinished " + url + " " + mWebView.getUrl());
            // Dumps the page's HTML to the console with the MAGIC prefix, which onConsoleMessage
            // then consumes.
            view.loadUrl("javascript:console.log('MAGIC'+document.getElementsByTagName('html')[0].innerHTML);");
            // Scales the page to the view width against a 480-pixel base; a 720-pixel wide view
            // gives zoom 1.5, and a 480-pixel one gives 1.0.
            view.loadUrl("javascript:document.body.style.zoom = " + String.valueOf((double) view.getWidth() / 480) + ";");
            super.onPageFinished(mWebView, url);
            // The cache is emptied after every page, matching the no-cache mode set in
            // createWebView.
            view.clearCache(true);
        }
    }


}
