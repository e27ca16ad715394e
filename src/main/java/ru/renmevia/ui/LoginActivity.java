/*
 * Runs a VK web sign-in and hands the authorization code back to the activity that started it.
 * onCreate loads the address from the login_url extra. RedirectWebViewClient passes each address
 * the page goes to into parseUrl, which waits for the redirect address. There it returns the code
 * query parameter as the code extra with RESULT_OK, or RESULT_CANCELED when the parameter is
 * absent, and finishes.
 */
package ru.renmevia.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;
import com.flurry.android.FlurryAgent;

import ru.renmevia.R;
import ru.renmevia.ui.support.RedirectWebViewClient;

public class LoginActivity extends TrackedBaseActivity {

    /**
     * Must match the redirect_uri inside login_url, or parseUrl never sees the code and the screen
     * never closes.
     */
    private static final String REDIRECT_URL = "https://oauth.vk.com/blank.html";

    @InjectView(R.id.loginWebView)
    private WebView webView;

    @InjectView(R.id.progress)
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Aibolit.setInjectedContentView(this, R.layout.login_activity);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new RedirectWebViewClient(progress) {
            @Override
            protected boolean onAddress(String url) {
                return parseUrl(url);
            }
        });
        // The caller must put login_url in the intent.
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
        // Returning true stops the web view from loading the redirect page itself.
        return true;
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
