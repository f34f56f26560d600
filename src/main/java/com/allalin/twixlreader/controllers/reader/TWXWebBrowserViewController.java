/*
 * Shows an in-app browser that loads the "url" extra into a TWXWebView, with an action bar styled
 * by the project and back, forward, reload and stop items. The web view reports to this activity
 * through TWXCallbackWebView. Load start, finish and error set isLoading and invalidate the menu,
 * so onPrepareOptionsMenu swaps stop for reload and enables back and forward from the history.
 * shouldOverrideUrlLoading keeps http, https and file links in the page and sends mailto, phone
 * and other schemes out to the navigator or to the system. Popup windows get a throwaway WebView
 * whose first URL goes to the navigator. showCustomView and hideCustomView switch a custom view in
 * and out of fullscreen; fullScreenWebview lets back leave fullscreen before closing.
 */
package com.allalin.twixlreader.controllers.reader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.callbacks.TWXCallbackWebView;
import com.allalin.twixlreader.controllers.base.TWXBaseActivity;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDrawableKit;
import com.allalin.twixlreader.shared.kits.TWXMenuItemKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.views.base.TWXWebView;

import io.realm.Realm;

public final class TWXWebBrowserViewController extends TWXBaseActivity implements TWXCallbackWebView {

    private Context mContext;

    private TWXWebView mWebView;

    /**
     * A non-null mCustomView means a custom view is currently shown in mCustomViewContainer;
     * hideCustomView clears it.
     */
    private View mCustomView;
    private RelativeLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    /**
     * The web view that handed over the custom view; it is set to GONE while that view is shown
     * and made visible again on hide.
     */
    private WebView mCustomWebview;

    private String projectId = null;
    /**
     * Null when there is no project or the project lacks it, in which case the app-wide tint from
     * the reader settings is used.
     */
    private String projectNavBarForegroundColor = null;

    /**
     * Read by onPrepareOptionsMenu; set by the loading callbacks.
     */
    private boolean isLoading = false;

    private MenuItem mMenuBack;
    private MenuItem mMenuForward;
    private MenuItem mMenuReload;
    private MenuItem mMenuStop;

    /**
     * These ids are the values onOptionsItemSelected compares against to dispatch menu taps.
     */
    private int kPreviousMenuId = 0;
    private int kNextMenuId = 1;
    private int kReloadMenuId = 2;
    private int kStopMenuId = 3;

    private boolean fullScreenWebview = false;

    // --------------------------------------------------
    // # Lifecycle
    // --------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        Intent intent = this.getIntent();
        String url = intent.getStringExtra("url");
        this.projectId = intent.getStringExtra("projectId");

        // A project lookup happens only when an id was passed; the Realm is closed once the colour
        // string has been copied.
        if (projectId != null) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(this.projectId, this, realm);
            if (project != null) {
                this.projectNavBarForegroundColor = project.getNavBarForegroundColor();
            }

            TWXContentRepository.closeRealm(realm);
        }

        // Placeholder title until onReceivedTitle replaces it with the page title.
        setBarTitle(R.string.loading);
        this.configureWithProjectId(projectId, true);

        RelativeLayout relativeLayout = new RelativeLayout(this);

        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayout.setBackgroundColor(Color.WHITE);

        mWebView = new TWXWebView(this);
        // Assigned before loadUrl below, so the callbacks are wired before the first page starts.
        mWebView.webViewCallback = this;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayout.addView(mWebView, layoutParams);
        mWebView.loadUrl(url);

        // Added after the web view, so in the RelativeLayout it is drawn on top and custom views
        // placed in it cover the page.
        mCustomViewContainer = new RelativeLayout(this);
        relativeLayout.addView(mCustomViewContainer);

        setContentView(relativeLayout, lParams);
    }

    // --------------------------------------------------
    // # Actionbar
    // --------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A project colour overrides the settings tint, and the same tint is applied to all four
        // icons.
        int appTintColor = TWXReaderSettings.navBarTintColor(this);
        if (this.projectNavBarForegroundColor != null) {
            appTintColor = TWXColorKit.parseColor(this.projectNavBarForegroundColor);
        }

        mMenuBack = menu.add(Menu.NONE, kPreviousMenuId, Menu.NONE, translate(R.string.webview_back_button_title));
        mMenuBack.setIcon(R.mipmap.ic_arrow_back);
        TWXDrawableKit.setTintColor(mMenuBack.getIcon(), appTintColor);
        mMenuBack.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mMenuForward = menu.add(Menu.NONE, kNextMenuId, Menu.NONE, translate(R.string.webview_forward_button_title));
        mMenuForward.setIcon(R.mipmap.ic_arrow_forward);
        TWXDrawableKit.setTintColor(mMenuForward.getIcon(), appTintColor);
        mMenuForward.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mMenuReload = menu.add(Menu.NONE, kReloadMenuId, Menu.NONE, translate(R.string.webview_reload_button_title));
        mMenuReload.setIcon(R.mipmap.ic_refresh);
        TWXDrawableKit.setTintColor(mMenuReload.getIcon(), appTintColor);
        mMenuReload.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mMenuStop = menu.add(Menu.NONE, kStopMenuId, Menu.NONE, translate(R.string.webview_stop_button_title));
        mMenuStop.setIcon(R.mipmap.ic_stop);
        TWXDrawableKit.setTintColor(mMenuStop.getIcon(), appTintColor);
        mMenuStop.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Stop and reload take turns: exactly one of them is visible, depending on isLoading.
        if (isLoading) {
            // while loading disable back and forward button
            TWXMenuItemKit.setEnabled(mMenuBack, false);
            TWXMenuItemKit.setEnabled(mMenuForward, false);

            mMenuStop.setVisible(true);
            mMenuReload.setVisible(false);
        } else {
            // not loading, enable buttons depending on the webview's back and forward history
            TWXMenuItemKit.setEnabled(mMenuBack, mWebView.canGoBack());
            TWXMenuItemKit.setEnabled(mMenuForward, mWebView.canGoForward());

            mMenuStop.setVisible(false);
            mMenuReload.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the four browser items count as consumed; home triggers back but still returns
        // false.
        boolean consumed = true;

        if (item.getItemId() == kPreviousMenuId) {
            mWebView.goBack();
        } else if (item.getItemId() == kNextMenuId) {
            mWebView.goForward();
        } else if (item.getItemId() == kReloadMenuId) {
            mWebView.reload();
        } else if (item.getItemId() == kStopMenuId) {
            mWebView.stopLoading();
        } else {
            consumed = false;
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            }
        }

        return consumed;
    }

    // --------------------------------------------------
    // # TWXCallbackWebView
    // --------------------------------------------------

    @Override
    public void onReceivedTitle(String title) {
        this.setBarTitle(title);
        // Reapplied after the title changes, so the project bar styling stays in place.
        this.configureWithProjectId(this.projectId, true);
    }

    @Override
    public void onStartLoading() {
        this.isLoading = true;
        this.supportInvalidateOptionsMenu();
    }

    @Override
    public void onFinishedLoading() {
        this.isLoading = false;
        this.supportInvalidateOptionsMenu();
    }

    @Override
    public void onError(String error) {
        // An error is handled like a finished load, so reload comes back and history buttons are
        // re-evaluated.
        this.isLoading = false;
        this.supportInvalidateOptionsMenu();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // False lets the WebView load the URL itself; true means the URL was handed elsewhere.
        boolean consumed = true;

        Uri uri = Uri.parse(url);
        if (uri.getScheme().equalsIgnoreCase("http") ||
                uri.getScheme().equalsIgnoreCase("https") ||
                uri.getScheme().equalsIgnoreCase("file")) {
            consumed = false;
            // The Facebook dialog close path finishes the activity while the load itself is still
            // allowed.
            if ("www.facebook.com".equalsIgnoreCase(uri.getHost())) {
                if (uri.getPath().toLowerCase().contains("dialog/return/close")) {
                    this.onCloseWindow();
                }
            }
        } else if (uri.getScheme().equalsIgnoreCase("mailto")) {
            // open email client
            TWXNavigator.navigateToEmailSheet(uri, mContext);
        } else if (url.startsWith("tel:") || url.startsWith("callto:")) {
            // open phone call
            TWXNavigator.navigateToCall(mContext, url);
        } else {
            // Any other scheme is offered to the system as a VIEW intent; if starting it throws,
            // the error is logged and the URL is still reported as handled.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mContext.startActivity(intent);
            } catch (Exception e) {
                TWXLogger.error(e);
            }
        }

        return consumed;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // A new window gets a fresh WebView that is passed back through the transport in
        // resultMsg; sending the message is what delivers it.
        WebView newWebView = new WebView(mContext);
        newWebView.setWebViewClient(new WebViewClient() {
            // Guards against later page starts, so only the first URL of the popup is forwarded to
            // the navigator.
            protected boolean hasLoaded = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!hasLoaded) {
                    hasLoaded = true;
                    TWXLogger.info("Loading popup view: " + url);

                    // open url in webview
                    TWXNavigator.navigateToURLString(url, null, mContext);

                    super.onPageStarted(view, url, favicon);
                }
            }
        });

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();

        return true;
    }

    @Override
    public void onCloseWindow() {
        // Closing a window finishes the whole activity, not just a popup.
        finish();
    }

    /**
     * Unlocks orientation and goes fullscreen. The action bar state is recorded only when the bar
     * is showing or no custom view is present, so a repeat call keeps the first value. If a custom
     * view is already shown, the new one is rejected by telling its callback it was hidden.
     */
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback, WebView wv) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getSupportActionBar().isShowing()) {
            this.actionBarShowing = true;
            getSupportActionBar().hide();
        } else if (mCustomView == null) {
            this.actionBarShowing = false;
        }

        mCustomWebview = wv;

        if (mCustomView != null) {
            callback.onCustomViewHidden();
        } else {
            mCustomView = view;
            mCustomWebview.setVisibility(View.GONE);
            mCustomViewContainer.addView(view); // add customView to the container
            mCustomViewCallback = callback;
            fullScreenWebview = true;
        }
    }

    /**
     * Lets hideCustomView show the bar again only if it was visible before fullscreen.
     */
    private boolean actionBarShowing;

    /**
     * Restores bar styling and window flags first; the view swap and callback run only when a
     * custom view is actually present, so a call without one is harmless.
     */
    public void hideCustomView() {
        this.configureWithProjectId(this.projectId, true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (this.actionBarShowing) {
            getSupportActionBar().show();
        }
        if (mCustomView != null) {
            mCustomWebview.setVisibility(View.VISIBLE);

            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomViewCallback.onCustomViewHidden();
            mCustomView = null;
            fullScreenWebview = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving fullscreen consumes the back press.
        if (fullScreenWebview) {
            hideCustomView();
            return;
        }

        super.onBackPressed();
    }
}
