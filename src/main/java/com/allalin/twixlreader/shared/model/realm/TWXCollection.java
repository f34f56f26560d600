/*
 * Realm model of a collection: its project link, title, view mode, offline flag and purchase data,
 * plus a style for its layout. It decides whether the user owns it, asking PlayStore only for paid
 * collections. It also builds the name that analytics record for a given view mode.
 */
package com.allalin.twixlreader.shared.model.realm;

import android.content.Context;
import android.text.TextUtils;

import io.realm.RealmObject;
import store.PlayStore;
import io.realm.annotations.PrimaryKey;

/**
 * A collection of content items, opened as "browse" (a grid) or "detail" (a pager).
 */
public class TWXCollection extends RealmObject {

    /**
     * Primary key, so id lookups in the repository find at most one collection.
     */
    @PrimaryKey
    private String id;
    private String projectId;
    private String title;
    private String analyticsName;
    private boolean root;
    private boolean offline;
    /**
     * Starts as "browse" for objects created in code, so they open as a grid.
     */
    private String openCollectionAs = "browse";
    private String previousOpenCollectionAs;
    private boolean requiresEntitlements;
    private boolean paid;
    private String productId;
    private TWXProject project;
    private TWXCollectionStyle collectionStyle;

    public String getId() {
        return id;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRoot() {
        return root;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setIsOffline(boolean offline) {
        this.offline = offline;
    }

    public String getOpenCollectionAs() {
        return openCollectionAs;
    }

    public String getPreviousOpenCollectionAs() {
        return previousOpenCollectionAs;
    }

    public void setPreviousOpenCollectionAs(String previousOpenCollectionAs) {
        this.previousOpenCollectionAs = previousOpenCollectionAs;
    }

    public boolean isRequiresEntitlements() {
        return requiresEntitlements;
    }

    // A free collection is always purchased; a paid one asks the store
    public boolean isPurchased(Context context) {
        // A free collection returns true without calling the store, and productId is then never
        // read.
        return !paid || PlayStore.isPurchased(productId);
    }

    public TWXProject getProject() {
        return project;
    }

    public void setProject(TWXProject project) {
        this.project = project;
    }

    public TWXCollectionStyle getCollectionStyle() {
        return collectionStyle;
    }

    public void setCollectionStyle(TWXCollectionStyle collectionStyle) {
        this.collectionStyle = collectionStyle;
    }

    /**
     * The name analytics record for this collection shown in the given view mode.
     */
    public String getAnalyticsNameForViewMode(String viewMode) {
        // Falls back to the title when no analytics name is set. For example, an empty
        // analyticsName, title "News" and view mode "detail" give "News (detail)".
        String name = TextUtils.isEmpty(analyticsName) ? title : analyticsName;
        return name + " (" + viewMode + ")";
    }
}
