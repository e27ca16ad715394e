/*
 * Opens a link for one of three services in a WebView and returns the query of an end page to the
 * caller. onCreate picks the service from the "soc_url" extra, and LinkLoader fetches the link
 * from SurfingService in the background and loads it. The WebView client hands each address to
 * parseUrl. An address that starts with DONE_URL has its query packed into the "result" extra, and
 * the activity then sets RESULT_OK and finishes.
 */
package ru.renmevia.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectService;
import com.danikula.aibolit.annotation.InjectView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import ru.renmevia.R;
import ru.renmevia.SurfingService;
import ru.renmevia.ui.support.ProgressedAsyncTask;
import ru.renmevia.ui.support.RedirectWebViewClient;

public class ConnectSocialActivity extends TrackedBaseActivity {

    // by the "soc_url" extra: 0 - Facebook, 1 - VK, 2 - Twitter
    private static final String[] SERVICES = { "fb", "vk", "tw" };

    /**
     * The prefix includes the '?', so only addresses that begin with exactly this text and carry a
     * query string are caught.
     */
    private static final String DONE_URL = "https://service.example/connect/done?";

    @InjectView(R.id.loginWebView)
    private WebView webView;

    @InjectView(R.id.progress)
    private ProgressBar progress;

    @InjectService
    private SurfingService surfingService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Aibolit.setInjectedContentView(this, R.layout.connect_social_activity);

        // JavaScript is turned on so scripts on the loaded pages can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new RedirectWebViewClient(progress) {
            @Override
            protected boolean onAddress(String url) {
                return parseUrl(url);
            }
        });

        // A missing extra selects index 0; the extra must lie in 0..2 to index SERVICES.
        new LinkLoader(SERVICES[getIntent().getIntExtra("soc_url", 0)]).execute();
    }

    // the end page's query as "key":"value" pairs joined by '&' (SettingsAccountActivity makes JSON of them)
    private boolean parseUrl(String url) {
        // Any other address returns false and is left unchanged.
        if (!url.startsWith(DONE_URL)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        List<String> pairs = new ArrayList<String>();
        for (String name : uri.getQueryParameterNames()) {
            // Each parameter becomes a quoted pair, e.g. ...?token=abc&uid=7 gives
            // "token":"abc"&"uid":"7".
            pairs.add("\"" + name + "\":\"" + uri.getQueryParameter(name) + "\"");
        }
        // Sets the result before finish so the caller receives it.
        setResult(RESULT_OK, new Intent().putExtra("result", TextUtils.join("&", pairs)));
        finish();
        return true;
    }

    private class LinkLoader extends ProgressedAsyncTask<Void, Void, String> {

        private final String service;

        public LinkLoader(String service) {
            super(ConnectSocialActivity.this);
            this.service = service;
        }

        @Override
        protected String executeInBackground(Void... params) throws Exception {
            return surfingService.getSocialConnectLink(service);
        }

        @Override
        protected void onAfterExecute(String link) {
            // Once loaded, each address the page reaches passes through the WebView client, which
            // checks it against DONE_URL.
            webView.loadUrl(link);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens a Flurry session while the screen is visible; onStop closes it with onEndSession.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setLogEvents(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
