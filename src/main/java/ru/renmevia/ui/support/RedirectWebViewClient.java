package ru.renmevia.ui.support;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page's progress and hands each address the page reaches to the screen, which ends there when the address
 * is the one it waits for (a sign-in's or a connect's redirect).
 */
public abstract class RedirectWebViewClient extends WebViewClient {

    private final View progress;

    public RedirectWebViewClient(View progress) {
        this.progress = progress;
    }

    /**
     * @return true when the screen takes the address, so the web view does not load it.
     */
    protected abstract boolean onAddress(String url);

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return onAddress(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progress.setVisibility(View.VISIBLE);
        onAddress(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progress.setVisibility(View.GONE);
    }
}
