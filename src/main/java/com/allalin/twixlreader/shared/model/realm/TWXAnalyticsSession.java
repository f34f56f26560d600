/*
 * Stores one analytics session as a Realm record and turns it into JSON for upload. Each public
 * getter and setter goes through the matching realmGet$/realmSet$ method. When Realm substitutes
 * its generated proxy subclass for a managed object, those reads and writes then reach the
 * database instead of the plain fields below. toDictionary reads the stored values, adds the
 * device UUID from TWXDeviceKit, and needs startTime and endTime to be set first.
 */
package com.allalin.twixlreader.shared.model.realm;

import android.content.Context;

import com.allalin.twixlreader.shared.kits.TWXDeviceKit;

import io.realm.RealmObject;
import io.realm.TWXAnalyticsSessionRealmProxyInterface;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

import org.json.JSONObject;

public class TWXAnalyticsSession extends RealmObject implements TWXAnalyticsSessionRealmProxyInterface {

    /**
     * Required primary key: every stored session needs a non-null id that no other stored session
     * shares.
     */
    @PrimaryKey
    @Required
    private String id;

    private String sessionId;

    private String projectId;
    private String entitlementToken;
    private Date startTime;
    private Date endTime;
    /**
     * Indexed, as is status below, so Realm queries that filter on provider or status can use a
     * search index.
     */
    @Index
    private String provider;

    @Index
    private int status;

    /**
     * Realm's generated proxy subclasses run this constructor as well, and only they get the
     * object context injected; plain instances created with new skip the call.
     */
    public TWXAnalyticsSession() {
        // Managed proxies must be bound to their Realm context on creation
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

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

    public void setStartTime(Date startTime) {
        realmSet$startTime(startTime);
    }

    public Date getStartTime() {
        return realmGet$startTime();
    }

    public void setEndTime(Date endTime) {
        realmSet$endTime(endTime);
    }

    public Date getEndTime() {
        return realmGet$endTime();
    }

    public String getProvider() {
        return realmGet$provider();
    }

    public void setProvider(String provider) {
        realmSet$provider(provider);
    }

    public void setStatus(int status) { realmSet$status(status); }

    public int getStatus() {
        return realmGet$status();
    }

    /**
     * Exports only id, device uuid, entitlementToken and the two times; sessionId, projectId,
     * provider and status are not included. A null startTime or endTime throws a
     * NullPointerException, since getTime() is called on both.
     */
    public JSONObject toDictionary(Context context) throws Exception {

        JSONObject returnObject = new JSONObject();

        returnObject.put("id",realmGet$id());
        returnObject.put("uuid", TWXDeviceKit.getUUID(context));
        returnObject.put("entitlementToken",realmGet$entitlementToken());

        // Milliseconds since the epoch are integer-divided by 1000, so 1,700,000,000,999 ms
        // becomes 1,700,000,000 s and the fraction of a second is dropped.
        returnObject.put("start_time", realmGet$startTime().getTime() / 1000L);
        returnObject.put("end_time", realmGet$endTime().getTime()/ 1000L);

        return returnObject;
    }

    /**
     * These realmGet$/realmSet$ bodies only touch the Java fields; a managed proxy overrides each
     * one to read or write the Realm row, which is why the public accessors above must call them
     * rather than the fields.
     */
    @Override
    public Date realmGet$endTime() {
        return endTime;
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
    public Date realmGet$startTime() {
        return startTime;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public void realmSet$endTime(Date endTime) {
        this.endTime = endTime;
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
    public void realmSet$startTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public void realmSet$status(int status) {
        this.status = status;
    }

}
