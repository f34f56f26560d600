/*
 * Static entry points that turn a navigation request into an Intent for the right screen, with the
 * extras that screen reads. Most of them launch through start, which uses startActivityForResult
 * when it is given an Activity, so the caller gets the answer back under a TWXActivityKit request
 * code. onLoadUrl dispatches links by URI scheme to the other navigate methods. navigateToShare
 * opens its own Realm and closes it itself.
 */
package com.allalin.twixlreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.allalin.twixlreader.controllers.reader.TWXBrowseCollectionActivity;
import com.allalin.twixlreader.controllers.reader.TWXDetailCollectionActivity;
import com.allalin.twixlreader.controllers.reader.TWXSearchActivity;
import com.allalin.twixlreader.controllers.reader.TWXWebBrowserViewController;
import com.allalin.twixlreader.controllers.settings.TWXEntitlementsActivity;
import com.allalin.twixlreader.controllers.settings.TWXLoginActivity;
import com.allalin.twixlreader.controllers.settings.TWXPaywallActivity;
import com.allalin.twixlreader.controllers.settings.TWXSettingsActivity;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;

import io.realm.Realm;

/**
 * Opens the app's screens with the extras they read.
 */
public final class TWXNavigator {

    private TWXNavigator() {
    }

    /**
     * From a plain Context there is no activity to receive a result, so requestCode is dropped and
     * FLAG_ACTIVITY_NEW_TASK is added, as Android requires for starts from outside an activity.
     */
    private static void start(Context context, Intent intent, int requestCode) {
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Opens a collection as "detail" (the pager) or as a browse grid.
     */
    public static void navigateToViewControllerForCollection(String collectionId, String contentItemId, Activity activity, String openCollectionAs, boolean showBackButton, int pageNumber) {
        // The literal is the receiver, so a null mode is allowed; the test ignores case, so
        // "Detail" opens the pager, while null or any other value opens the browse grid.
        Class<?> screen = "detail".equalsIgnoreCase(openCollectionAs) ? TWXDetailCollectionActivity.class : TWXBrowseCollectionActivity.class;
        Intent intent = new Intent(activity, screen)
                .putExtra("collectionId", collectionId)
                .putExtra("contentItemId", contentItemId)
                .putExtra("pageNumber", pageNumber)
                .putExtra("showBackButton", showBackButton ? "Y" : "N");
        start(activity, intent, TWXActivityKit.kNavigationStackCode);
    }

    public static void navigateToPayWall(String type, String collectionId, String collectionTitle, boolean allowClose, boolean fromSettings, boolean restorePurchases, Object options, Activity activity) {
        // The paywall's answer reaches the caller's onActivityResult under kPaywallRequestCode,
        // with the outcome in its "message" extra.
        Intent intent = new Intent(activity, TWXPaywallActivity.class)
                .putExtra("type", type)
                .putExtra("collectionId", collectionId)
                .putExtra("collectionTitle", collectionTitle)
                .putExtra("allowClose", allowClose);
        start(activity, intent, TWXActivityKit.kPaywallRequestCode);
    }

    // page counts from 0
    public static void navigateToContentItem(String contentItemId, String collectionId, String projectId, int page, Context context) {
        // Always opens the pager, and always with a back button, whatever mode the collection has;
        // from a non-Activity context it opens in a new task with no result.
        Intent intent = new Intent(context, TWXDetailCollectionActivity.class)
                .putExtra("collectionId", collectionId)
                .putExtra("contentItemId", contentItemId)
                .putExtra("pageNumber", page)
                .putExtra("showBackButton", "Y");
        start(context, intent, TWXActivityKit.kNavigationStackCode);
    }

    /**
     * Web links open in the in-app browser; tp-search, tp-entitlements, mail and phone links open
     * their screens. false for anything else.
     */
    public static boolean onLoadUrl(String url, String projectId, String title, Activity activity) {
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (scheme.equals("http") || scheme.equals("https")) {
            navigateToURLString(url, projectId, activity);
        } else if (scheme.equals("tp-search")) {
            Intent intent = new Intent(activity, TWXSearchActivity.class)
                    .putExtra("projectId", projectId)
                    .putExtra("search", uri.getHost());
            activity.startActivity(intent);
        } else if (scheme.startsWith("tp-entitlements")) {
            navigateToEntitlements(projectId, activity);
        } else if (scheme.equals("mailto")) {
            navigateToEmailSheet(uri, activity);
        } else if (scheme.equals("tel") || scheme.equals("callto")) {
            // Both schemes open the dialer; navigateToCall rewrites callto links to tel.
            navigateToCall(activity, url);
        } else {
            return false;
        }
        // true tells the caller the link was handled here, so it must not load it itself.
        return true;
    }

    public static void navigateToEntitlements(String projectId, Activity activity) {
        // Distinct request codes let a caller tell which screen has just returned.
        start(activity, new Intent(activity, TWXEntitlementsActivity.class).putExtra("projectId", projectId), TWXActivityKit.kEntitlementsRequestCode);
    }

    public static void navigateToSettingsForProject(String projectId, Activity activity) {
        start(activity, new Intent(activity, TWXSettingsActivity.class).putExtra("projectId", projectId), TWXActivityKit.kSettingsRequestCode);
    }

    // Shares the item's title and article URL
    public static void navigateToShare(String contentItemId, Activity activity, String coverImageUrl) {
        // The Realm opened here is closed at the end whether or not the item was found.
        Realm realm = Realm.getDefaultInstance();
        TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, activity, realm);
        // When the item is not in the store, nothing is shown and no error is raised.
        if (contentItem != null) {
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, contentItem.getTitleText())
                    .putExtra(Intent.EXTRA_TEXT, contentItem.getArticleUrl());
            // The chooser and the mail subject both use the item's title; the body is the article
            // URL.
            activity.startActivity(Intent.createChooser(intent, contentItem.getTitleText()));
        }
        TWXContentRepository.closeRealm(realm);
    }

    public static void navigateToEmailSheet(Uri mailtoUri, Context context) {
        // The whole mailto URI is passed on, so its recipient and any query fields reach the mail
        // app.
        start(context, new Intent(Intent.ACTION_SENDTO, mailtoUri), 0);
    }

    public static void navigateToCall(Context context, String url) {
        // Only a leading "callto:" is replaced, so "callto:123" becomes "tel:123"; ACTION_DIAL
        // fills in the dialer without placing the call.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse(url.replaceFirst("^callto:", "tel:"))), 0);
    }

    // Opens the URL in the in-app browser
    public static void navigateToURLString(String url, String projectId, Context context) {
        start(context, new Intent(context, TWXWebBrowserViewController.class).putExtra("url", url).putExtra("projectId", projectId), 0);
    }

    // The reviewer sign-in
    public static void navigateToLogin(Context context) {
        start(context, new Intent(context, TWXLoginActivity.class), 0);
    }
}
