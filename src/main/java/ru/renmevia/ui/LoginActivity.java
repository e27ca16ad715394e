package ru.renmevia.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;
import com.flurry.android.FlurryAgent;

import ru.renmevia.R;

public class LoginActivity extends TrackedBaseActivity {

    private static final String REDIRECT_URL = "http://oauth.vk.com/blank.html";

    @InjectView(R.id.loginWebView)
    private WebView webView;

    @InjectView(R.id.progress)
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Aibolit.setInjectedContentView(this, R.layout.login_activity);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new VkWebViewClient());
        webView.loadUrl(getIntent().getStringExtra("login_url"));
    }

    private boolean parseUrl(String url) {
        if (!url.startsWith(REDIRECT_URL)) {
            return false;
        }
        String code = Uri.parse(url).getQueryParameter("code");
        if (code != null) {
            setResult(RESULT_OK, new Intent().putExtra("code", code));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
        return true;
    }

    private class VkWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return parseUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progress.setVisibility(View.VISIBLE);
            parseUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progress.setVisibility(View.GONE);
        }
    }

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
}
