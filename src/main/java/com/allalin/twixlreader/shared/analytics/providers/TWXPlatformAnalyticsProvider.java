/*
 * Uploads one provider's stored sessions and views to the platform's analytics endpoint as a
 * single JSON object with "sessions" and "views" arrays, each item built by the record's
 * toDictionary. The batch is claimed with startDispatchSession. The completion callback from
 * TWXAnalyticsAPITask then deletes the batch on success, or reverts it on error so the next
 * dispatch retries it. An exception while building the payload also reverts the batch. The
 * callback runs later, after this method has closed its realm, which is why cleanup and revert
 * open their own.
 */
package com.allalin.twixlreader.shared.analytics.providers;

import android.content.Context;

import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXAnalyticsAPITask;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsSession;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsView;

import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TWXPlatformAnalyticsProvider extends TWXAnalyticsProvider {

    public TWXPlatformAnalyticsProvider(Context context) {
        super(context);
    }

    @Override
    public void dispatch(final Context context) {
        final String sessionId = startDispatchSession(context);

        Realm realm = Realm.getDefaultInstance();
        try {

            RealmResults<TWXAnalyticsSession> sessions = sessionsForSessionId(sessionId, realm);
            RealmResults<TWXAnalyticsView> views = viewsForSessionId(sessionId, realm);

            // The early return still passes through finally, so the realm is closed; a batch with
            // no records needs no cleanup or revert.
            if (sessions.size() == 0 && views.size() == 0) return;

            TWXLogger.info("[TwixlAnalytics] Dispatching Analytics: " + views.size() + " views, " + sessions.size() + " sessions (" + sessionId + ")");

            JSONObject analyticsData = new JSONObject();
            // A key is added only for a non-empty list, so a batch holding only views sends no
            // "sessions" key.
            if (sessions.size() > 0) {
                JSONArray sessionData = new JSONArray();
                for (TWXAnalyticsSession session : sessions) {
                    sessionData.put(session.toDictionary(context));
                }
                analyticsData.put("sessions", sessionData);
            }

            if (views.size() > 0) {
                JSONArray viewData = new JSONArray();
                for (TWXAnalyticsView view : views) {
                    viewData.put(view.toDictionary(context));
                }
                analyticsData.put("views", viewData);
            }

            TWXAnalyticsAPITask.sendData(analyticsData, context, new TWXCallbackCompletion() {
                @Override
                public void complete(String errorStr) {
                    if (errorStr != null) {
                        TWXLogger.error("[TwixlAnalytics] Dispatch Error: " + errorStr + " (" + sessionId + ")");
                        revertDispatchSession(context, sessionId);
                    } else {
                        cleanupDispatchSession(context, sessionId);
                    }
                }
            });

        } catch (Exception exception) {
            TWXLogger.error(exception);
            revertDispatchSession(context, sessionId);
        } finally {
            TWXContentRepository.closeRealm(realm);
        }
    }
}
