/*
 * Stores one analytics view record as a Realm object, holding the view type and mode, collection,
 * content item, page, orientation and creation time, and serialises it to JSON for upload. Every
 * public getter and setter delegates to its realmGet$/realmSet$ counterpart, so a managed Realm
 * proxy can redirect the access to the database. toDictionary renames several fields on the way
 * out and adds the device UUID from TWXDeviceKit. It needs createdOn to be set before it is
 * called.
 */
package com.allalin.twixlreader.shared.model.realm;

import android.content.Context;

import com.allalin.twixlreader.shared.kits.TWXDeviceKit;

import io.realm.RealmObject;
import io.realm.TWXAnalyticsViewRealmProxyInterface;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

import org.json.JSONObject;

public class TWXAnalyticsView extends RealmObject implements TWXAnalyticsViewRealmProxyInterface {

    /**
     * Required primary key: each view needs a non-null id that is unique among stored views.
     */
    @PrimaryKey
    @Required
    private String id;

    private String sessionId;

    private String projectId;
    private String entitlementToken;
    private String viewType;
    private String viewMode;
    private String collectionId;
    private String orientation;
    private String contentItemId;
    private String analyticsName;
    /**
     * A primitive int, so it cannot be null and reads as 0 until a page is set.
     */
    private int page;
    /**
     * Must be non-null before toDictionary runs, because its getTime() is called there.
     */
    private Date createdOn;

    /**
     * provider and status carry search indexes so Realm queries filtering on either can use them;
     * neither is exported by toDictionary.
     */
    @Index
    private String provider;
    @Index
    private int status;

    /**
     * Only Realm's generated proxy subclasses pass this check; a plain instance built with new
     * stays unmanaged and skips the context injection.
     */
    public TWXAnalyticsView() {
        // Managed proxies must be bound to their Realm context on creation
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Calls go through realmSet$/realmGet$ rather than the field, which is what lets a managed
     * proxy subclass send them to the Realm row.
     */
    public void setId(String id) {
        realmSet$id(id);
    }

    public String getId() {
        return realmGet$id();
    }

    public void setSessionId(String sessionId) {
        realmSet$sessionId(sessionId);
    }

    public String getSessionId() {
        return realmGet$sessionId();
    }

    public void setViewType(String viewType) {
        realmSet$viewType(viewType);
    }

    public String getViewType() {
        return realmGet$viewType();
    }

    public void setViewMode(String viewMode) {
        realmSet$viewMode(viewMode);
    }

    public String getViewMode() {
        return realmGet$viewMode();
    }

    public void setCreatedOn(Date createdOn) { realmSet$createdOn(createdOn); }

    public Date getCreatedOn() {
        return realmGet$createdOn();
    }

    public void setProjectId(String projectId) {
        realmSet$projectId(projectId);
    }

    public String getProjectId() {
        return realmGet$projectId();
    }

    public String getEntitlementToken() {
        return realmGet$entitlementToken();
    }

    public void setEntitlementToken(String entitlementToken) {
        realmSet$entitlementToken(entitlementToken);
    }

    public void setCollectionId(String collectionId) {
        realmSet$collectionId(collectionId);
    }

    public String getCollectionId() {
        return realmGet$collectionId();
    }

    public void setContentItemId(String contentItemId) {
        realmSet$contentItemId(contentItemId);
    }

    public String getContentItemId() {
        return realmGet$contentItemId();
    }

    public void setAnalyticsName(String analyticsName) {
        realmSet$analyticsName(analyticsName);
    }

    public String getAnalyticsName() {
        return realmGet$analyticsName();
    }

    public void setOrientation(String orientation) {
        realmSet$orientation(orientation);
    }

    public String getOrientation() {
        return realmGet$orientation();
    }

    public String getProvider() {
        return realmGet$provider();
    }

    public void setProvider(String provider) {
        realmSet$provider(provider);
    }

    public void setStatus(int status) {
        realmSet$status(status);
    }

    public int getStatus() {
        return realmGet$status();
    }

    public void setPage(int page) {
        realmSet$page(page);
    }

    public int getPage() {
        return realmGet$page();
    }

    /**
     * Builds the upload payload. Keys are renamed on the way out, for example collectionId becomes
     * collection_uuid and contentItemId becomes content_item_uuid. sessionId, projectId and
     * analyticsName are not exported. Any exception from TWXDeviceKit.getUUID or JSONObject
     * propagates to the caller.
     */
    public JSONObject toDictionary(Context context) throws Exception {

        JSONObject returnObject = new JSONObject();

        // Passing a null value to JSONObject.put removes the key instead of storing null, so an
        // unset viewMode, orientation or other String field is simply absent from the payload.
        returnObject.put("id",realmGet$id());

        returnObject.put("uuid", TWXDeviceKit.getUUID(context));
        returnObject.put("view_type",realmGet$viewType());
        returnObject.put("view_mode",realmGet$viewMode());
        returnObject.put("entitlementToken",realmGet$entitlementToken());
        returnObject.put("collection_uuid",realmGet$collectionId());
        returnObject.put("content_item_uuid",realmGet$contentItemId());
        returnObject.put("orientation",realmGet$orientation());
        // createdOn is sent in whole seconds, so 1,700,000,000,500 ms / 1000 gives 1,700,000,000;
        // a null createdOn throws a NullPointerException here.
        returnObject.put("created_on", realmGet$createdOn().getTime() / 1000L);
        // Sent as a plain number, 0 when no page was ever set.
        returnObject.put("page", realmGet$page());

        return returnObject;
    }

    /**
     * Plain field accessors for the proxy interface; a managed proxy overrides each one to go to
     * the Realm row instead.
     */
    @Override
    public String realmGet$analyticsName() {
        return analyticsName;
    }

    @Override
    public String realmGet$collectionId() {
        return collectionId;
    }

    @Override
    public String realmGet$contentItemId() {
        return contentItemId;
    }

    @Override
    public Date realmGet$createdOn() {
        return createdOn;
    }

    @Override
    public String realmGet$entitlementToken() {
        return entitlementToken;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$orientation() {
        return orientation;
    }

    @Override
    public int realmGet$page() {
        return page;
    }

    @Override
    public String realmGet$projectId() {
        return projectId;
    }

    @Override
    public String realmGet$provider() {
        return provider;
    }

    @Override
    public String realmGet$sessionId() {
        return sessionId;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public String realmGet$viewMode() {
        return viewMode;
    }

    @Override
    public String realmGet$viewType() {
        return viewType;
    }

    @Override
    public void realmSet$analyticsName(String analyticsName) {
        this.analyticsName = analyticsName;
    }

    @Override
    public void realmSet$collectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    @Override
    public void realmSet$contentItemId(String contentItemId) {
        this.contentItemId = contentItemId;
    }

    @Override
    public void realmSet$createdOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    @Override
    public void realmSet$entitlementToken(String entitlementToken) {
        this.entitlementToken = entitlementToken;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$orientation(String orientation) {
        this.orientation = orientation;
    }

    @Override
    public void realmSet$page(int page) {
        this.page = page;
    }

    @Override
    public void realmSet$projectId(String projectId) {
        this.projectId = projectId;
    }

    @Override
    public void realmSet$provider(String provider) {
        this.provider = provider;
    }

    @Override
    public void realmSet$sessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void realmSet$status(int status) {
        this.status = status;
    }

    @Override
    public void realmSet$viewMode(String viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public void realmSet$viewType(String viewType) {
        this.viewType = viewType;
    }

}
