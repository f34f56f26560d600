/*
 * Hosts a web-based entitlements sign-in form for one project and turns the links the page follows
 * into native actions. onCreate reads the project id from the intent, reads the project's stored
 * entitlement token from Realm and loads the signin_form URL built from it. Each link the page
 * follows goes through handleUrls. Its token branches each open their own Realm instance, read or
 * write the project's token, and close it before loading a follow-up page or answering the page's
 * JavaScript. Those branches act only while the page shares the form URL's scheme, host and port.
 * Back, home, tp-close and clear-token all leave through dismiss.
 */
package com.allalin.twixlreader.controllers.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.analytics.TWXAnalytics;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXEntitlementsSigninTask;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXJavaScriptKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.views.base.TWXProgressHUD;
import com.allalin.twixlreader.views.base.TWXWebView;
import com.allalin.twixlreader.views.entitlements.TWXEntitlementsUtil;

import io.realm.Realm;

public class TWXEntitlementsActivity extends AppCompatActivity {
    /**
     * Taken from the "projectId" extra and used for every Realm lookup and URL built here; it may
     * be null if the extra is absent.
     */
    private String mProjectId;
    /**
     * The activity itself, stored so the anonymous WebViewClient and the sign-in callback can
     * reach it.
     */
    private Context mContext;

    @Override    //====================================================================================
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ------ read data passed via the intent ------ //
        mProjectId = getIntent().getStringExtra("projectId");
        mContext = this;

        // ------ configure the bar ------ //
        setBarTitle(R.string.loading);
        // Configured before the content is set so the back button is present while the form loads;
        // onPageFinished applies it again after changing the title.
        configureWithProjectId(mProjectId, true);

        // ------ create and setup web view ------ //
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_entitlements, null);

        setContentView(view);

        // ---- get the wv for the signup view ------ //
        TWXWebView wvSignup = (TWXWebView) view.findViewById(R.id.wvEntitlementsSignup);
        wvSignup.getSettings().setJavaScriptEnabled(true);
        // Returning true from shouldOverrideUrlLoading tells the web view not to load the URL
        // itself, so handleUrls decides what happens to each link.
        wvSignup.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrls(url, view);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // The page's own title replaces the "loading" title once each page finishes.
                setBarTitle(webView.getTitle());
                configureWithProjectId(mProjectId, true);
            }
        });

        // ------ load form------ //
        String tokenString = null;

        // Short-lived Realm instance, closed before the URL is built; if no project matches, the
        // token stays null and the form URL is built with a null token.
        Realm realm = Realm.getDefaultInstance();
        TWXProject project = TWXContentRepository.projectById(mProjectId, this, realm);
        if (project != null) {
            tokenString = project.getEntitlementToken();
        }
        TWXContentRepository.closeRealm(realm);

        String signupUrl = TWXEntitlementsUtil.urlForAction(
                mProjectId, "signin_form", "token", tokenString, this);

        wvSignup.loadUrl(signupUrl);
    }

    //====================================================================================
    private boolean handleUrls(String url, WebView wv) {
        // Dispatches on the URL's scheme and returns wasCaught, which stays true for every native
        // branch. Only an ordinary URL without do=signin sets it false.
        Uri uri = Uri.parse(url);
        boolean wasCaught = true;
        String tokenString = null;
        String doAction = "";

        // mailto is matched case-insensitively on the parsed scheme, while tel: and callto: are
        // matched by a case-sensitive prefix on the raw string, so "TEL:123" falls through to the
        // other branches.
        if (uri.getScheme().equalsIgnoreCase("mailto")) {
            // ------ send email ------ //
            TWXNavigator.navigateToEmailSheet(uri, mContext);

        } else if (url.startsWith("tel:") || url.startsWith("callto:")) {
            // ------ call phone number ------ //
            TWXNavigator.navigateToCall(mContext, url);

        } else if (uri.getScheme().equalsIgnoreCase("tp-entitlements-signin")) {
            // ------ show signin form ------ //
            Realm realm = Realm.getDefaultInstance();
            // Same lookup as onCreate, so the form reloads with whatever token is stored now.
            TWXProject project = TWXContentRepository.projectById(mProjectId, mContext, realm);
            if (project != null) {
                tokenString = project.getEntitlementToken();
            }
            TWXContentRepository.closeRealm(realm);

            String signinUrl = TWXEntitlementsUtil.urlForAction(
                    mProjectId, "signin_form", "token", tokenString, mContext);
            // Goes through the posting helper rather than calling wv.loadUrl directly.
            loadUrl(wv, signinUrl);

        } else if (uri.getScheme().equalsIgnoreCase("tp-entitlements-register")) {
            // ------ registration is not handled, the url is just consumed ------ //
        } else if (uri.getScheme().equalsIgnoreCase("tp-close")){
            // Leaves with RESULT_OK, the same as the back button.
            dismiss();
        } else if (uri.getScheme().equalsIgnoreCase("tp-entitlements-get-token") ||
                   uri.getScheme().equalsIgnoreCase("tp-entitlement-get-token")) {

            // The token is read or changed only while the current page's origin matches the form
            // URL's; otherwise the link is consumed and nothing happens.
            if (!isEntitlementsPage(wv)) {
                return true;
            }

            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(mProjectId, mContext, realm);
            // The stored token and the incoming uri are both handed to TWXJavaScriptKit, which
            // answers the page.
            tokenString = project.getEntitlementToken();
            TWXContentRepository.closeRealm(realm);

            // ------ call the javascript ------ //
            TWXJavaScriptKit.runGetEntitlementToken(uri, wv, tokenString);
        } else if (uri.getScheme().equalsIgnoreCase("tp-device-info")) {

            if (!isEntitlementsPage(wv)) {
                return true;
            }

            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(mProjectId, mContext, realm);

            // ------ get device info to send------ //
            String deviceToken = TWXDeviceKit.getUUID(mContext);
            // Device UUID, app version, package name and the project's token are gathered while
            // the Realm instance is open.
            String appVersion = TWXReaderSettings.appVersion(mContext);
            String packageName = TWXReaderSettings.appIdentifier(mContext);
            String entitlementsToken = project.getEntitlementToken();

            // Closed only after the token is read, because Realm objects cannot be accessed once
            // their instance is closed.
            TWXContentRepository.closeRealm(realm);

            // ------ run the javascript ------ //
            TWXJavaScriptKit.runGetDeviceInfo(uri, wv, deviceToken, appVersion, packageName, entitlementsToken);

        } else if (uri.getScheme().equalsIgnoreCase("tp-entitlements-set-token") ||
                   uri.getScheme().equalsIgnoreCase("tp-entitlement-set-token")) {

            if (!isEntitlementsPage(wv)) {
                return true;
            }

            // ------ extract the token ------ //
            tokenString = uri.getHost();
            TWXLogger.info(mProjectId + " | Setting entitlement token (1)");

            // ------ save the token ------ //
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(mProjectId, mContext, realm);
            String currentEntitlementToken = project.getEntitlementToken();
            // The comparison ignores case, so "ABC123" replacing "abc123" is neither written nor
            // reported to analytics.
            if (!tokenString.equalsIgnoreCase(currentEntitlementToken)) {
                // Realm requires writes inside a transaction; the commit must come before
                // closeRealm.
                realm.beginTransaction();
                project.setEntitlementToken(tokenString);
                realm.commitTransaction();
                // The analytics event is sent once the token is stored, and only when it changed.
                TWXAnalytics.sharedAnalytics(this).signinWithEntitlementToken(tokenString, mProjectId);
            }
            TWXContentRepository.closeRealm(realm);

            // ------ load the success page ------ //
            String signinSucceededUrl = TWXEntitlementsUtil.urlForAction(
                    mProjectId, "signin_succeeded", "token", tokenString, mContext);
            // The success page is loaded with the received token whether or not it was new.
            loadUrl(wv, signinSucceededUrl);

        } else if (uri.getScheme().equalsIgnoreCase("tp-entitlements-clear-token")) {

            if (!isEntitlementsPage(wv)) {
                return true;
            }

            // ------ clear the token ------ //
            Realm realm = Realm.getDefaultInstance();

            TWXProject project = TWXContentRepository.projectById(mProjectId, mContext, realm);
            realm.beginTransaction();
            // Signing out stores an empty string, not null; the sign-out event is sent even if the
            // token was already empty.
            project.setEntitlementToken("");
            realm.commitTransaction();
            TWXAnalytics.sharedAnalytics(this).signoutFromProject(mProjectId);

            TWXContentRepository.closeRealm(realm);

            // ------ close the form ------ //
            dismiss();

        } else {
            // ------ handle the query ------ //

            if (uri.getQueryParameter("do") != null) {
                // doAction defaults to "" so the comparison below works when the "do" parameter is
                // absent.
                doAction = uri.getQueryParameter("do");
            }

            if (doAction.equalsIgnoreCase("signin")) {

                // ------ sign in and set token ------ //
                TWXProgressHUD.showMessage(R.string.loading, mContext);
                // Sign-in runs through TWXEntitlementsSigninTask with the full uri; the HUD shown
                // just before is dismissed first thing in its completion callback.
                TWXEntitlementsSigninTask.signin(mProjectId, uri, mContext, new TWXCallbackCompletion() {
                    @Override
                    public void complete(String errorMessage) {
                        TWXProgressHUD.dismiss();
                        String loadUrl = "";

                        // A null or empty error counts as success: the token now held by the
                        // project is re-read from Realm and sent to signin_succeeded; otherwise
                        // the message goes to signin_error as the "error" parameter.
                        if (TextUtils.isEmpty(errorMessage)) {

                            String tokenString = null;
                            Realm realm = Realm.getDefaultInstance();
                            TWXProject project = TWXContentRepository.projectById(mProjectId, mContext, realm);
                            if (project != null) {
                                tokenString = project.getEntitlementToken();
                            }
                            TWXContentRepository.closeRealm(realm);

                            loadUrl = TWXEntitlementsUtil.urlForAction(mProjectId, "signin_succeeded", "token", tokenString, mContext);
                        } else {
                            loadUrl = TWXEntitlementsUtil.urlForAction(mProjectId, "signin_error", "error", errorMessage, mContext);
                        }

                        // Nothing is loaded if urlForAction returned an empty URL.
                        if (!TextUtils.isEmpty(loadUrl)) {
                            loadUrl(wv, loadUrl);
                        }
                    }
                });
            } else {
                // Any other URL is loaded into the same view and reported as not caught.
                loadUrl(wv, url);
                wasCaught = false;
            }
        }

        return wasCaught;
    }


    @Override    //====================================================================================
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Only on tablets: the window is centred and sized from the screen. Portrait uses the
        // screen width, landscape the height, e.g. width 1536 gives height 1459 and width
        // (int)(1459*0.905) = 1320.
        if (getResources().getBoolean(R.bool.isTablet)) {
            View decorView = getWindow().getDecorView();
            WindowManager.LayoutParams wmlp = (WindowManager.LayoutParams) decorView.getLayoutParams();
            wmlp.gravity = Gravity.CENTER;
            if (TWXDeviceKit.isPortrait(this)) {
                wmlp.height = (int) (TWXDeviceKit.getScreenWidth(this) * 0.95);
            } else {
                wmlp.height = (int) (TWXDeviceKit.getScreenHeight(this) * 0.95);
            }
            wmlp.width = (int) (wmlp.height * 0.905);

            // The new gravity and size take effect only once the decor view's layout is updated
            // through the window manager.
            getWindowManager().updateViewLayout(decorView, wmlp);
        }
    }

    private void dismiss() {
        TWXLogger.debug("entitlements onDismiss");
        // The launching intent is reused as the result, with "message" set to "OK".
        Intent intent = getIntent();
        intent.putExtra("message", "OK");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }


    @Override    //====================================================================================
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed and so through dismiss; the result stays false for every
        // item.
        boolean wasCaught = false;
        int itemID = item.getItemId();
        switch (itemID) {
            case android.R.id.home:
                onBackPressed();
                wasCaught = false;
        }
        return wasCaught;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // --------------------------------------------------------------------------------- Helper //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    //====================================================================================
    private boolean isEntitlementsPage(WebView wv) {
        String pageUrl = wv.getUrl();
        String formUrl = TWXEntitlementsUtil.urlForAction(mProjectId, "signin_form", "token", null, mContext);
        // No current URL or no form URL means the page is treated as foreign.
        if (TextUtils.isEmpty(pageUrl) || TextUtils.isEmpty(formUrl)) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        Uri form = Uri.parse(formUrl);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(form.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(form.getHost())
                && page.getPort() == form.getPort();
    }

    //====================================================================================
    private void loadUrl(final WebView wv, final String urlString) {
        // ------ perform the load on the main thread ------ //
        wv.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the view's message queue, so the load runs on the view's thread even
                // when requested from the sign-in callback.
                wv.loadUrl(urlString);
            }
        });
    }

    //====================================================================================
    private void configureWithProjectId(String projectId, final boolean showBackButton) {
        // An empty id is passed on as null, so "" and null configure the bar the same way.
        if (TextUtils.isEmpty(projectId)) {
            TWXActivityKit.configureWithProjectId(this, getSupportActionBar(), null, null, showBackButton);
        } else {
            TWXActivityKit.configureWithProjectId(this, getSupportActionBar(), null, projectId, showBackButton);
        }
    }

    /**
     * Overloads for a text title and a string resource, both applied through TWXActivityKit.
     */
    private void setBarTitle(CharSequence title) {
        TWXActivityKit.setBarTitle(this, getSupportActionBar(), title);
    }

    private void setBarTitle(@StringRes int resId) {
        TWXActivityKit.setBarTitle(this, getSupportActionBar(), resId);
    }

}
