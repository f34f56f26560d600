/*
 * Keeps one provider's stored analytics sessions and views in Realm and moves them through a
 * dispatch cycle, while subclasses do the actual sending in dispatch. A record belongs to a
 * provider through its provider field, which is matched against getName, and to a batch through
 * its sessionId. startDispatchSession stamps every unclaimed record (null sessionId) with a new
 * id. After sending, a subclass calls cleanupDispatchSession to delete that batch, or
 * revertDispatchSession to clear the id so the next dispatch claims those records again. The base
 * dispatch and sign-in/sign-out methods do nothing.
 */
package com.allalin.twixlreader.shared.analytics.providers;

import android.content.Context;

import com.allalin.twixlreader.shared.categories.TWXUUID;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsSession;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsView;

import io.realm.Realm;
import io.realm.RealmResults;

public class TWXAnalyticsProvider {

    public Context context;

    public TWXAnalyticsProvider(Context context) {
        this.context = context;
    }

    /**
     * Uses the runtime class name, so each subclass queries only the records whose provider field
     * holds its own fully qualified class name.
     */
    public String getName() {
        return this.getClass().getName();
    }

    public void dispatch(Context context) {
    }
    public void signinWithEntitlementToken(String token, String projectID) {}
    public void signoutFromProject(String projectID) {}

    /**
     * Matches both the batch id and the provider; passing null for sessionId selects the records
     * that no dispatch has claimed yet.
     */
    public RealmResults<TWXAnalyticsSession> sessionsForSessionId(String sessionId, Realm realm) {
        return realm.where(TWXAnalyticsSession.class).equalTo("sessionId", sessionId).equalTo("provider", getName()).findAll();
    }

    public RealmResults<TWXAnalyticsView> viewsForSessionId(String sessionId, Realm realm) {
        return realm.where(TWXAnalyticsView.class).equalTo("sessionId", sessionId).equalTo("provider", getName()).findAll();
    }

    /**
     * Claiming happens in a single transaction, so records stored after the commit keep a null id
     * and wait for the next dispatch. The new id is returned even when nothing was claimed, and
     * later queries for it then find no records.
     */
    public String startDispatchSession(Context context) {

        String sessionId = TWXUUID.UUIDString();

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        RealmResults<TWXAnalyticsSession> sessions = sessionsForSessionId(null, realm);
        RealmResults<TWXAnalyticsView> views = viewsForSessionId(null, realm);

        if (sessions.size() > 0 || views.size() > 0) {
            for (TWXAnalyticsSession session : sessions) {
                session.setSessionId(sessionId);
            }
            for (TWXAnalyticsView view : views) {
                view.setSessionId(sessionId);
            }
        }
        realm.commitTransaction();

        TWXContentRepository.closeRealm(realm);

        return sessionId;
    }

    /**
     * Deletes the batch once it has been delivered; an id that matches nothing just runs an empty
     * transaction.
     */
    public void cleanupDispatchSession(Context context, String sessionId) {

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        RealmResults<TWXAnalyticsSession> sessions = sessionsForSessionId(sessionId, realm);
        RealmResults<TWXAnalyticsView> views = viewsForSessionId(sessionId, realm);

        if (sessions.size() > 0 || views.size() > 0) {
            for (TWXAnalyticsSession session : sessions) {
                session.deleteFromRealm();
            }
            for (TWXAnalyticsView view : views) {
                view.deleteFromRealm();

            }
        }

        realm.commitTransaction();

        TWXContentRepository.closeRealm(realm);
    }

    /**
     * Clearing the id puts the batch back among the unclaimed records, so the next
     * startDispatchSession picks it up together with newer ones.
     */
    public void revertDispatchSession(Context context, String sessionId) {


        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        RealmResults<TWXAnalyticsSession> sessions = sessionsForSessionId(sessionId, realm);
        RealmResults<TWXAnalyticsView> views = viewsForSessionId(sessionId, realm);

        if (sessions.size() > 0 || views.size() > 0) {
            for (TWXAnalyticsSession session : sessions) {
                session.setSessionId(null);
            }
            for (TWXAnalyticsView view : views) {
                view.setSessionId(null);
            }
        }
        realm.commitTransaction();

        TWXContentRepository.closeRealm(realm);
    }
}
