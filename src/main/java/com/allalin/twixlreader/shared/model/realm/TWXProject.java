/*
 * Realm model of a project: identity, entitlement data, offline and sharing switches, when the
 * next full reload is due, menu and navigation bar looks, search styles, and contact and analytics
 * keys. Most members are plain getters. The entitlement token and the next reload date are the
 * only values the class itself changes.
 */
package com.allalin.twixlreader.shared.model.realm;

import android.content.Context;
import android.text.TextUtils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A project (an app's content) as the platform describes it.
 */
public class TWXProject extends RealmObject {

    // A full reload is due again this long after the last one
    private static final long kFullReloadInterval = 60 * 60 * 1000L;

    /**
     * Primary key, so projectById finds at most one project.
     */
    @PrimaryKey
    private String id;
    private String name;
    private String owner;
    private String sessionId;
    /**
     * Starts empty rather than null, so hasEntitlementToken is false until a token is stored.
     */
    private String entitlementToken = "";
    private String entitlementsUrl;
    private boolean keepAllDataOffline;
    private boolean allowCollectionDownload;
    private boolean allowSocialSharing;
    private Date nextFullReload;
    private boolean useHamburgerMenu;
    /**
     * Read by TWXContentRepository.getHamburgerCollection to pick the collection the menu shows.
     */
    private String hamburgerCollectionId;
    private float hamburgerMenuWidth;
    private String navBarBackgroundColor;
    private String navBarForegroundColor;
    private String navBarTintColor;
    /**
     * Stored as ids; the style objects have to be looked up, for example through
     * TWXContentRepository.collectionStyleById.
     */
    private String searchCellStyleId;
    private String searchCollectionStyleId;
    private String googleAnalyticsKeyAndroid;
    private String supportEmail;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEntitlementToken() {
        return entitlementToken;
    }

    public void setEntitlementToken(String entitlementToken) {
        this.entitlementToken = entitlementToken;
    }

    public boolean hasEntitlementToken() {
        // True only for a token that is neither null nor empty, since TextUtils.isEmpty covers
        // both cases.
        return !TextUtils.isEmpty(entitlementToken);
    }

    public String getEntitlementsUrl() {
        return entitlementsUrl;
    }

    public boolean getKeepAllDataOffline() {
        return keepAllDataOffline;
    }

    public boolean allowCollectionDownload() {
        return allowCollectionDownload;
    }

    public boolean getAllowSocialSharing() {
        return allowSocialSharing;
    }

    public Date getNextFullReload() {
        return nextFullReload;
    }

    // null forces a full reload on the next check
    public void setNextFullReload(Date nextFullReload, Context context) {
        // When the project is managed by Realm, this write needs an open transaction, like any
        // other change to a stored object.
        this.nextFullReload = nextFullReload;
    }

    // Sets the next reload date, counted from now
    public void setNextFullReload(Context context) {
        // The interval is 60 * 60 * 1000 = 3,600,000 ms, or one hour, so a call at time t sets the
        // next reload to t plus 3,600,000 ms.
        setNextFullReload(new Date(System.currentTimeMillis() + kFullReloadInterval), context);
    }

    public boolean isUseHamburgerMenu() {
        return useHamburgerMenu;
    }

    public String getHamburgerCollectionId() {
        return hamburgerCollectionId;
    }

    public float getHamburgerMenuWidth() {
        return hamburgerMenuWidth;
    }

    public String getNavBarBackgroundColor() {
        return navBarBackgroundColor;
    }

    public String getNavBarForegroundColor() {
        return navBarForegroundColor;
    }

    public String getNavBarTintColor() {
        return navBarTintColor;
    }

    public String getSearchCellStyleId() {
        return searchCellStyleId;
    }

    public String getSearchCollectionStyleId() {
        return searchCollectionStyleId;
    }

    public String getGoogleAnalyticsKeyAndroid() {
        return googleAnalyticsKeyAndroid;
    }

    public String getSupportEmail() {
        return supportEmail;
    }
}
