/*
 * Holds at most one custom view at a time. onShowCustomView hides the web view and puts the given
 * view into the full-screen container. onHideCustomView reverses that and reports it through the
 * stored callback. An activity can check inCustomView, for example on Back, and then call
 * hideCustomView.
 */
package ru.renmevia.ui.support;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import ru.renmevia.R;

/**
 * WebView that plays HTML5 video full size: it sits in a layout (getLayout()) with a container for the
 * custom view. The activities' WebChromeClients delegate to the public on... methods.
 */
public class HTML5WebView extends WebView {

	private Context mContext;
	private FrameLayout mLayout;
	private FrameLayout mCustomViewContainer;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private View mVideoProgressView;

	public HTML5WebView(Context context) {
		super(context);
		init(context);
	}

	public HTML5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		// Inflated without a parent: the web view is added inside this layout, so the screen must
		// show getLayout() rather than the web view.
		mLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.custom_screen, null);
		mCustomViewContainer = (FrameLayout) mLayout.findViewById(R.id.fullscreen_custom_content);
		getSettings().setJavaScriptEnabled(true);
		((FrameLayout) mLayout.findViewById(R.id.main_content)).addView(this);
	}

	public FrameLayout getLayout() {
		return mLayout;
	}

	public boolean inCustomView() {
		return mCustomView != null;
	}

	public void hideCustomView() {
		onHideCustomView();
	}

	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// if a view already exists then immediately terminate the new one
		if (mCustomView != null) {
			callback.onCustomViewHidden();
			return;
		}
		setVisibility(View.GONE);
		mCustomViewContainer.addView(view);
		mCustomView = view;
		mCustomViewCallback = callback;
		mCustomViewContainer.setVisibility(View.VISIBLE);
	}

	public void onHideCustomView() {
		if (mCustomView == null) {
			return;
		}
		// State is cleared before the callback runs, and the web view becomes visible again last.
		mCustomView.setVisibility(View.GONE);
		mCustomViewContainer.removeView(mCustomView);
		mCustomView = null;
		mCustomViewContainer.setVisibility(View.GONE);
		mCustomViewCallback.onCustomViewHidden();
		setVisibility(View.VISIBLE);
	}

	public View getVideoLoadingProgressView() {
		if (mVideoProgressView == null) {
			// Created on first request and reused afterwards.
			mVideoProgressView = LayoutInflater.from(mContext).inflate(R.layout.video_loading_progress, null);
		}
		return mVideoProgressView;
	}

	/**
	 * Works only when the context is an Activity; the cast fails otherwise.
	 */
	public void onReceivedTitle(WebView view, String title) {
		((Activity) mContext).setTitle(title);
	}

	public void onProgressChanged(WebView view, int newProgress) {
		// the activities show the progress in their own ProgressBar
	}

	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		// Every request is denied, and retain false keeps the answer from being remembered.
		callback.invoke(origin, false, false);
	}
}
