/*
 * Gathers helpers the screens share: constant ids for menu items and activity requests, a common
 * handler for menu taps, and action bar setup. onOptionsItemSelected dispatches by item id and
 * calls some screen methods by name through reflection, so any activity that defines them gets
 * them. configureWithProjectId reads the project's bar colours from Realm and applies them to the
 * bar and its current title.
 */
package com.allalin.twixlreader.shared.kits;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.WindowManager;

import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

import io.realm.Realm;

/**
 * What the screens share: menu item ids, request codes, the bar's title and colours, and the
 * menu items a screen leaves to onOptionsItemSelected.
 */
public final class TWXActivityKit {

    // menu item ids
    public static final int kHamburgerMenuId = 1001;
    public static final int kDebugMenuId = 1002;
    public static final int kOfflineMenuId = 1003;
    public static final int kReloadMenuId = 1004;
    public static final int kSettingsMenuId = 1005;
    public static final int kShareMenuId = 1006;
    public static final int kTocMenuId = 1007;
    public static final int kLoadingMenuId = 1008;

    // request codes
    public static final int kPaywallRequestCode = 2001;
    public static final int kEntitlementsRequestCode = 2002;
    public static final int kSettingsRequestCode = 2003;
    public static final int kNavigationStackCode = 2004;

    private TWXActivityKit() {
    }

    /**
     * Returns true when the tap was handled; false lets the caller's own handling run.
     */
    public static boolean onOptionsItemSelected(Activity activity, MenuItem item, String projectId, String contentItemId) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            activity.onBackPressed();
        } else if (itemId == kReloadMenuId) {
            // forceFullReloadWithHUD must be a public no-argument method of the activity;
            // otherwise TWXClassKit logs an error and nothing happens, but the tap still counts as
            // handled.
            TWXClassKit.callMethod(activity, "forceFullReloadWithHUD");
        } else if (itemId == kSettingsMenuId) {
            TWXNavigator.navigateToSettingsForProject(projectId, activity);
        } else if (itemId == kShareMenuId && contentItemId != null) {
            TWXNavigator.navigateToShare(contentItemId, activity, null);
        } else if (itemId == kTocMenuId) {
            TWXClassKit.callMethod(activity, "onDetailPageToggleTOC");
        } else {
            return false;
        }
        return true;
    }

    public static void setBarTitle(Activity activity, ActionBar actionBar, CharSequence title) {
        if (actionBar != null) {
            // toString drops spans, so a colour span from configureWithProjectId is lost when the
            // title is set again through here.
            actionBar.setTitle(title == null ? null : title.toString());
        }
    }

    public static void setBarTitle(Activity activity, ActionBar actionBar, @StringRes int titleId) {
        // Resolves the string resource, then takes the same path.
        setBarTitle(activity, actionBar, activity.getString(titleId));
    }

    /**
     * The project's bar colours (none without a project) and the back button.
     */
    public static void configureWithProjectId(Activity activity, ActionBar actionBar, Object options, String projectId, boolean showBackButton) {
        if (actionBar == null) {
            return;
        }
        // The back button is set before the project check, so screens without a project still get
        // it.
        actionBar.setDisplayHomeAsUpEnabled(showBackButton);
        if (projectId == null) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        TWXProject project = TWXContentRepository.projectById(projectId, activity, realm);
        // Colours apply only when the project has a background colour; a missing foreground colour
        // then parses to white.
        if (project != null && project.getNavBarBackgroundColor() != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(TWXColorKit.parseColor(project.getNavBarBackgroundColor())));
            // The colour span goes onto the title already in the bar, so this must run after the
            // title is set.
            if (actionBar.getTitle() != null) {
                SpannableString title = new SpannableString(actionBar.getTitle().toString());
                title.setSpan(new ForegroundColorSpan(TWXColorKit.parseColor(project.getNavBarForegroundColor())), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(title);
            }
        }
        // Closed once the colours have been read into the bar.
        TWXContentRepository.closeRealm(realm);
    }

    public static void showKeyboard(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
