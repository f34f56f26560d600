/*
 * Base for the reader screens, on top of AppCompatActivity. Title and project setup are delegated
 * to TWXActivityKit. Each install method adds one menu item under a TWXActivityKit menu id, for
 * subclasses to call while they build their options menu; the clicks are handled elsewhere by
 * those ids. showEmptyViewIfNeeded remembers where the empty view sits in the layout, so it can
 * take the view out and put it back as the item count changes.
 */
package com.allalin.twixlreader.controllers.base;

import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.views.error.TWXErrorWithButtonView;

/**
 * The reader screens' base: the bar, the menu buttons they install, the empty view and the
 * navigation tools.
 */
public class TWXBaseActivity extends AppCompatActivity {

    // true while a background reload runs; the menu then shows the loading button
    protected boolean isLoadingBackground = false;
    // debug information is part of the loaded content
    protected boolean mustAddDebugInfo = false;

    /**
     * Kept because once the empty view is removed its parent is null, and this is the only way
     * back to its container.
     */
    private ViewGroup emptyViewContainer;

    public void setBarTitle(CharSequence title) {
        TWXActivityKit.setBarTitle(this, getSupportActionBar(), title);
    }

    public void setBarTitle(@StringRes int titleId) {
        TWXActivityKit.setBarTitle(this, getSupportActionBar(), titleId);
    }

    public void configureWithProjectId(String projectId, boolean showBackButton) {
        // An empty project id is passed on as null.
        TWXActivityKit.configureWithProjectId(this, getSupportActionBar(), null, TextUtils.isEmpty(projectId) ? null : projectId, showBackButton);
    }

    public String translate(@StringRes int stringId) {
        return getString(stringId);
    }

    private MenuItem addButton(Menu menu, int itemId, CharSequence title, int iconId) {
        // An icon id of 0 means no icon, so the title or an action view shows instead; every item
        // is always shown in the bar, never in the overflow.
        MenuItem item = menu.add(Menu.NONE, itemId, Menu.NONE, title);
        if (iconId != 0) {
            item.setIcon(iconId);
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return item;
    }

    // Shown while an offline collection is still downloading
    public void installDownloadButton(Menu menu, String projectId) {
        // Shares kOfflineMenuId with the offline button, so a screen installs one or the other;
        // the spinner stands in for the icon while the download runs.
        addButton(menu, TWXActivityKit.kOfflineMenuId, getString(R.string.offline_dialog_title), 0).setActionView(new ProgressBar(this));
    }

    public void installOfflineButton(Menu menu, String projectId, boolean isOffline) {
        // The icon shows whether the collection is already stored offline.
        addButton(menu, TWXActivityKit.kOfflineMenuId, getString(R.string.offline_dialog_title), isOffline ? R.mipmap.ic_action_downloaded : R.mipmap.ic_action_download);
    }

    public void installLoadingButton(Menu menu, String projectId) {
        // Its spinner is the action view, which replaces any icon.
        addButton(menu, TWXActivityKit.kLoadingMenuId, getString(R.string.loading), 0).setActionView(new ProgressBar(this));
    }

    public void installMenuButton(Menu menu, String projectId) {
        addButton(menu, TWXActivityKit.kHamburgerMenuId, "Menu", 0);
    }

    public void installDebugButton(Menu menu, String projectId, boolean active) {
        // The icon shows whether debug output is on.
        addButton(menu, TWXActivityKit.kDebugMenuId, "Debug", active ? R.mipmap.ic_action_debug : R.mipmap.ic_action_no_debug);
    }

    public void installReloadButton(Menu menu, String projectId) {
        addButton(menu, TWXActivityKit.kReloadMenuId, getString(R.string.webview_reload_button_title), R.mipmap.ic_action_refresh);
    }

    public void installSettingsButton(Menu menu, String projectId) {
        addButton(menu, TWXActivityKit.kSettingsMenuId, "Settings", R.mipmap.ic_action_settings);
    }

    public void installShareButton(Menu menu, String projectId, boolean allowSocialSharing) {
        // The item is added even when sharing is not allowed, only hidden, so the menu still holds
        // kShareMenuId.
        addButton(menu, TWXActivityKit.kShareMenuId, "Share", R.mipmap.ic_action_share).setVisible(allowSocialSharing);
    }

    public void installTocButton(Menu menu, String collectionId, String projectId) {
        // It has no icon, so the bar shows the "Contents" text.
        addButton(menu, TWXActivityKit.kTocMenuId, "Contents", 0);
    }

    /**
     * The empty view is in the layout only while there is nothing to show.
     */
    public void showEmptyViewIfNeeded(int itemCount, TWXErrorWithButtonView emptyView) {
        // The container is only captured while the view is attached, so the first call must find
        // the view in the layout; otherwise it can never be put back.
        if (emptyView.getParent() != null) {
            emptyViewContainer = (ViewGroup) emptyView.getParent();
        }
        // With a count of 3 the view is removed; a later call with 0 adds it back as the last
        // child of the remembered container.
        if (itemCount > 0) {
            if (emptyViewContainer != null) {
                emptyViewContainer.removeView(emptyView);
            }
        } else {
            if (emptyView.getParent() == null && emptyViewContainer != null) {
                emptyViewContainer.addView(emptyView);
            }
            // Setting it visible covers an empty view that was attached but hidden.
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void showNavigationTools() {
        // getSupportActionBar returns null when the theme has no action bar, so both methods check
        // for it.
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    public void hideNavigationTools() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }
}
