package com.allalin.twixlreader.callbacks;

import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * What a TWXWebView reports to the screen that shows it.
 */
public interface TWXCallbackWebView {
    /**
     * Called with the page title once it is known.
     */
    void onReceivedTitle(String title);

    void onStartLoading();

    void onFinishedLoading();

    /**
     * Receives the message that describes the failed load.
     */
    void onError(String error);

    // false keeps the URL in the web view
    boolean shouldOverrideUrlLoading(WebView view, String url);

    /**
     * As in WebChromeClient.onCreateWindow: returning true means a window will be made and
     * resultMsg is to be sent.
     */
    boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg);

    void onCloseWindow();

    // Full-screen video
    void showCustomView(View view, WebChromeClient.CustomViewCallback callback, WebView webView);

    /**
     * Ends the full-screen view begun by showCustomView.
     */
    void hideCustomView();
}
