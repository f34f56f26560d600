/*
 * Forwards page, window and full-screen events from a WebView to one public callback field, with
 * JavaScript and multiple windows switched on by setup, which both constructors run. While
 * webViewCallback is null, events are dropped and the Boolean hooks return false, so the web view
 * handles links and new windows itself.
 */
package com.allalin.twixlreader.views.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalin.twixlreader.callbacks.TWXCallbackWebView;

/**
 * A web view that reports titles, loading, errors, links, windows and full-screen video to its
 * webViewCallback.
 */
public class TWXWebView extends WebView {

    /**
     * Read by each handler when its event fires, so it may be set or replaced after construction.
     */
    public TWXCallbackWebView webViewCallback;

    public TWXWebView(Context context) {
        super(context);
        setup();
    }

    public TWXWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        getSettings().setJavaScriptEnabled(true);
        // Needed for onCreateWindow below to be called when a page asks to open a new window.
        getSettings().setSupportMultipleWindows(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // False lets the web view load the URL itself; true means the callback took the
                // link.
                return webViewCallback != null && webViewCallback.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (webViewCallback != null) {
                    webViewCallback.onStartLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (webViewCallback != null) {
                    webViewCallback.onFinishedLoading();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of subresources such as images or scripts are ignored; only a failed
                // main document reaches onError, with its CharSequence description turned into a
                // String.
                if (webViewCallback != null && request.isForMainFrame()) {
                    webViewCallback.onError(String.valueOf(error.getDescription()));
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (webViewCallback != null) {
                    webViewCallback.onReceivedTitle(title);
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // False tells the web view that no window was created, so resultMsg is left
                // unsent.
                return webViewCallback != null && webViewCallback.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onCloseWindow(WebView window) {
                if (webViewCallback != null) {
                    webViewCallback.onCloseWindow();
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (webViewCallback != null) {
                    // The callback also receives this web view, the one whose content goes full
                    // screen.
                    webViewCallback.showCustomView(view, callback, TWXWebView.this);
                }
            }

            @Override
            public void onHideCustomView() {
                if (webViewCallback != null) {
                    webViewCallback.hideCustomView();
                }
            }
        });
    }
}
