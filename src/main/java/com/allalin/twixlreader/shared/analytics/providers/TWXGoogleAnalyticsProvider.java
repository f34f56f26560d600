/*
 * Sends one provider's stored views to Google Analytics as screen views, and reports sign-in and
 * sign-out as events. Each goes through the tracker for the project's Android Analytics key.
 * Trackers are created on first use per key and kept in a map for the life of the provider.
 * dispatch claims a batch through the base class and sends a screen view for each view whose
 * project still exists. It then pushes the queued hits with dispatchLocalHits and deletes the
 * whole batch, sessions included, whether or not any hit went out.
 */
package com.allalin.twixlreader.shared.analytics.providers;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsView;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

public final class TWXGoogleAnalyticsProvider extends TWXAnalyticsProvider {

    /**
     * Cache of trackers keyed by Analytics property key; because it is a HashMap, a null key gets
     * its own entry as well.
     */
    Map<String, Tracker> trackers = new HashMap<>();

    public TWXGoogleAnalyticsProvider(Context context) {
        super(context);

        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);

        // Hits are only sent when dispatched explicitly
        googleAnalytics.setLocalDispatchPeriod(0);
    }

    // GA tracks sign-in/sign-out events as user activity events
    @Override
    public void signinWithEntitlementToken(String token, String projectID) {
        processSigninSignoutEvent(token, "Sign In", projectID);
    }

    @Override
    public void signoutFromProject(String projectId) {
        processSigninSignoutEvent("", "Sign Out", projectId);
    }

    /**
     * The token is set as "uid" on the tracker, so it also goes out with later hits from that
     * tracker; sign-out passes an empty token. When the project is not found, no event is sent and
     * only the realm is closed.
     */
    private void processSigninSignoutEvent(String token, String event, String projectId) {

        Realm realm = Realm.getDefaultInstance();
        TWXProject project = TWXContentRepository.projectById(projectId, context, realm);
        if (project == null) {
            TWXContentRepository.closeRealm(realm);
            return;
        }

        String googleAnalyticsKey = project.getGoogleAnalyticsKeyAndroid();

        Tracker tracker = trackerForAnalyticsKey(googleAnalyticsKey);

        tracker.set("uid", token);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Entitlements")
                .setAction(event)
                .build());

        TWXContentRepository.closeRealm(realm);
    }

    @Override
    public void dispatch(Context context) {
        // Claims every unclaimed record for this provider; sessions are claimed too, but only
        // views are sent here.
        String sessionId = startDispatchSession(context);

        Realm realm = Realm.getDefaultInstance();
        RealmResults<TWXAnalyticsView> views = viewsForSessionId(sessionId, realm);

        if (views.size() > 0) {
            TWXLogger.info("[TwixlAnalytics] Dispatching Analytics: " + views.size() + " views");
            for (TWXAnalyticsView view : views) {

                TWXProject project = TWXContentRepository.projectById(view.getProjectId(), context, realm);
                // A view of a project that is gone is skipped; the cleanup below removes it with the
                // others.
                if (project == null) continue;

                String googleAnalyticsKey = project.getGoogleAnalyticsKeyAndroid();
                Tracker tracker = trackerForAnalyticsKey(googleAnalyticsKey);

                String screenName = view.getAnalyticsName();
                tracker.setScreenName(screenName);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
            // Needed because the dispatch period is zero, so the hits queued above would otherwise
            // stay on the device.
            GoogleAnalytics.getInstance(context).dispatchLocalHits();
        }
        TWXContentRepository.closeRealm(realm);

        // Runs with the batch id even when no views were found, since deleting the batch does not
        // depend on the hits being delivered.
        cleanupDispatchSession(context, sessionId);
    }

    /**
     * Creates the tracker for a key on the first request and returns the cached tracker on every
     * later call for that key.
     */
    public Tracker trackerForAnalyticsKey(String key) {

        if (!trackers.containsKey(key)) {
            // create Tracker using GA property
            Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(key);

            trackers.put(key, tracker);
        }
        return trackers.get(key);
    }
}
