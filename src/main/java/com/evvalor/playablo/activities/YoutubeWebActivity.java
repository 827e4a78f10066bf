/*
 * Loads a YouTube embed URL from the "youtube.url" extra into a WebView, with JavaScript and DOM
 * storage enabled. When the page's player asks for full screen, onShowCustomView moves the player
 * view into fullScreenContainer and hides the WebView. leaveFullScreen undoes this, and both
 * onHideCustomView and the back button use it. A non-null customView is what marks the full-screen
 * state.
 */
package com.evvalor.playablo.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evvalor.playablo.R;
import com.cyterix.decider.base.BaseActivity;

/**
 * Plays a YouTube video in a WebView from its embed URL (extra "youtube.url"), for devices where the
 * YouTube app's player service is not available.
 */
public class YoutubeWebActivity extends BaseActivity {

    public static final String EXTRA_YOUTUBE_URL = "youtube.url";

    private WebView webView;
    private FrameLayout fullScreenContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_web);

        webView = (WebView) findViewById(R.id.webView);
        fullScreenContainer = (FrameLayout) findViewById(R.id.fullScreenContainer);
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the embedded video start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The view and callback are kept so leaveFullScreen can remove the view and tell
                // the WebView that full screen has ended.
                customView = view;
                customViewCallback = callback;
                fullScreenContainer.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                fullScreenContainer.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                leaveFullScreen();
            }
        });

        String url = getIntent().getStringExtra(EXTRA_YOUTUBE_URL);
        if (url == null || url.trim().isEmpty()) {
            showToast("Video Not Found");
            finish();
            return;
        }
        webView.loadUrl(url.trim());
    }

    /**
     * The null check makes repeat calls do nothing, such as a back press after the page has
     * already left full screen.
     */
    private void leaveFullScreen() {
        if (customView == null) {
            return;
        }
        fullScreenContainer.removeView(customView);
        fullScreenContainer.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        // customView is cleared before onCustomViewHidden is called, so a nested onHideCustomView
        // from that call returns at the guard instead of removing the view twice.
        customView = null;
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        // In full screen, back first returns to the normal page, and only a second back closes the
        // activity.
        if (customView != null) {
            leaveFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses and resumes the WebView together with the activity.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView once the activity is destroyed.
        webView.destroy();
    }
}
