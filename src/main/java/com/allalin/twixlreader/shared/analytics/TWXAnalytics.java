/*
 * Records reader analytics as Realm objects (app sessions, collection views and content-item
 * views) and has the providers send them. A lazily created singleton holds two providers, the open
 * session's start date, project id and entitlement token, and the last tracked view. Startup
 * begins a dispatch that repeats every 30 seconds, entering the foreground opens a session for the
 * configured application id, and shutdown closes the session and then dispatches. Sign-in and
 * sign-out close and reopen the session and pass the event to each provider; sign-in also records
 * the last view again when the token changed. Each record is written once per provider, and
 * recording and dispatch first check isAllowedToSendAnalytics.
 */
package com.allalin.twixlreader.shared.analytics;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.allalin.twixlreader.shared.analytics.providers.TWXAnalyticsProvider;
import com.allalin.twixlreader.shared.analytics.providers.TWXGoogleAnalyticsProvider;
import com.allalin.twixlreader.shared.analytics.providers.TWXPlatformAnalyticsProvider;
import com.allalin.twixlreader.shared.categories.TWXUUID;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsSession;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsView;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TWXAnalytics {

    /**
     * Set on the first sharedAnalytics call and never reset, so every later call shares its state.
     */
    private static TWXAnalytics instance = null;

    /**
     * The context from the first sharedAnalytics call, used by the providers, the settings checks
     * and the repository lookups.
     */
    private Context context;
    /**
     * Fixed in the constructor; each tracked view and each closed session becomes one Realm record
     * per entry, so adding a provider adds a record to every event.
     */
    private List<TWXAnalyticsProvider> analyticsProviders;

    /**
     * Non-null while a session is open: startSessionForProjectId returns early while it is set,
     * and only a successful commit in stopSession clears it.
     */
    private Date currentSessionStartDate;
    private String currentSessionProjectId;
    /**
     * Read from the project when the session starts and stamped on its session records;
     * stopSession does not clear it, but the next start overwrites it.
     */
    private String currentEntitlementToken;

    /**
     * A Handler created without a Looper argument binds to the constructing thread's Looper, so
     * the dispatch runnable runs on that thread.
     */
    private Handler dispatchTimer = new Handler();

    /**
     * The most recent tracked view, kept so that a sign-in with a different token can record it
     * again under that token.
     */
    private TWXAnalyticsViewData lastViewData;

    // Init
    protected TWXAnalytics(Context context) {
        this.context = context;
        this.analyticsProviders = new ArrayList<>();
        this.analyticsProviders.add(new TWXGoogleAnalyticsProvider(context));
        this.analyticsProviders.add(new TWXPlatformAnalyticsProvider(context));
    }

    // perform tasks
    public static void performStartupTasks(Context context) {
        // The first dispatch runs 30 seconds after this call, not at once.
        sharedAnalytics(context).startAutoDispatch();
    }

    public static void performShutdownTasks(Context context) {
        sharedAnalytics(context).stopSessionAndDispatchAsync();
    }

    public static void performEnterForegroundTasks(Context context) {
        // Sessions opened from the foreground always use the configured application id as their
        // project id.
        String projectID = TWXReaderSettings.applicationId(context);
        sharedAnalytics(context).startSessionForProjectId(projectID);
    }

    // shared instance
    public static TWXAnalytics sharedAnalytics(Context context) {
        // Only the first caller's context is stored; the context passed on any later call is
        // ignored.
        if (instance == null) {
            instance = new TWXAnalytics(context);
        }
        return instance;
    }

    // start dispatching analytics
    public void startAutoDispatch() {
        startTimer();
    }

    private void startTimer() {
        // Checked only when the timer starts; once it runs, it keeps rescheduling itself, and
        // turning analytics off later only makes each dispatchAsync return without sending.
        if (isAllowedToSendAnalytics()) {
            TWXLogger.debug("[TwixlAnalytics] Starting Analytics Dispatch Timer");
            Runnable statusCheck = new Runnable() {
                public void run() {
                    TWXAnalytics.this.dispatchAsync();
                    // The runnable posts itself again after each dispatch, so dispatches repeat at
                    // a fixed 30000 ms interval.
                    dispatchTimer.postDelayed(this, 30000);
                }
            };
            dispatchTimer.postDelayed(statusCheck, 30000);
        }
    }

    // dispatch unsent analytics data to providers
    public void dispatchAsync() {
        // Stored records are not read here; each provider's dispatch handles its own sending.
        if (isAllowedToSendAnalytics()) {
            for (TWXAnalyticsProvider provider : analyticsProviders) {
                provider.dispatch(context);
            }
        }
    }

    // session
    public void startSessionForProjectId(String projectId) {
        if (isAllowedToSendAnalytics()) {

            // check for active session
            if(currentSessionStartDate != null) {
                return;
            }

            // check root
            Realm realm = Realm.getDefaultInstance();
            // No session is opened until the project's root collection exists in Realm.
            TWXCollection rootCollection = TWXContentRepository.rootCollectionForProjectId(projectId, context, realm);

            // no root collection? -> do not start a session!
            if (rootCollection == null) {
                TWXLogger.debug("[TwixlAnalytics] Not Starting Session: " + projectId + " (no root collection yet)");
                realm.close();
                return;
            }

            // check for keep all data offline and entitlements
            TWXProject project = TWXContentRepository.projectById(projectId, context, realm);
            // Skipped only when the project exists, its token is null or empty, and the root
            // requires entitlements; with no project row, the session still opens with an empty
            // token.
            if(project != null && TextUtils.isEmpty(project.getEntitlementToken()) && rootCollection.isRequiresEntitlements())
            {
                TWXLogger.debug("[TwixlAnalytics] Not Starting Session: " + projectId + " (root requires entitlements and keep all data offline, but token is empty)");
                realm.close();
                return;
            }

            // session start date = now
            currentSessionStartDate = new Date();
            currentSessionProjectId = projectId;
            currentEntitlementToken = project != null ? project.getEntitlementToken() : "";
            TWXLogger.info("[TwixlAnalytics] Start Session: " + currentSessionProjectId + " (" + currentSessionStartDate + ")");

            // The fields keep a Date and Strings that were copied out of the project, so they stay
            // usable after the Realm is closed.
            realm.close();
        }
    }

    /**
     * Writes one TWXAnalyticsSession per provider and clears the open session. On
     * IllegalStateException the write is cancelled and the state stays set, so the session stays
     * open and a later stop retries it. currentEntitlementToken is never cleared here.
     */
    public void stopSession() {
        if (isAllowedToSendAnalytics()) {
            if (currentSessionStartDate == null) {
                TWXLogger.info("[TwixlAnalytics] No session start date");
            } else {
                TWXLogger.info("[TwixlAnalytics] Finish Session: " + currentSessionProjectId);

                Realm realm = null;
                try {

                    // get realm
                    realm = Realm.getDefaultInstance();
                    realm.beginTransaction();

                    // create a session record for each provider
                    for (TWXAnalyticsProvider provider : analyticsProviders) {
                        // Each record gets a fresh UUID string as its primary key, so each
                        // provider's copy is a separate row.
                        TWXAnalyticsSession session = realm.createObject(TWXAnalyticsSession.class, TWXUUID.UUIDString());
                        session.setProvider(provider.getName());
                        session.setProjectId(currentSessionProjectId);
                        session.setStartTime(currentSessionStartDate);
                        session.setEndTime(new Date());
                        session.setEntitlementToken(currentEntitlementToken);
                    }

                    // clean up
                    realm.commitTransaction();
                    TWXContentRepository.closeRealm(realm);
                    // Cleared only after the commit, so a failed write leaves the session open and
                    // a later stop writes it.
                    currentSessionStartDate = null;
                    currentSessionProjectId = null;

                } catch (IllegalStateException e) {
                    TWXLogger.error(e);
                    if (realm != null && realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    TWXContentRepository.closeRealm(realm);
                }
            }
        }
    }

    public void stopSessionAndDispatchAsync() {
        // Stopping first means the new session records are already in Realm when the providers
        // dispatch.
        stopSession();
        dispatchAsync();
    }

    // authentication
    public void signinWithEntitlementToken(String entitlementToken, String projectId) {
        TWXLogger.info("[TwixlAnalytics] User Signin: project: " + projectId);
        // Closes the session under the old token; the new session reads its token from the stored
        // project, not from the entitlementToken argument.
        stopSession();
        startSessionForProjectId(projectId);

        // pass signins on to providers
        for (TWXAnalyticsProvider provider : analyticsProviders) {
            provider.signinWithEntitlementToken(entitlementToken, projectId);
        }

        // update last view data
        if (lastViewData != null) {
            // The view is recorded again only when the token differs, ignoring case: a last view
            // with "abc" and a sign-in with "ABC" records nothing.
            if (!lastViewData.getEntitlementToken().equalsIgnoreCase(entitlementToken)) {
                // update current collection view mode
                if (lastViewData.getViewType() == TWXAnalyticsViewData.Type.COLLECTION) {
                    // The track call replaces lastViewData with the new token, so signing in again
                    // with the same token does not record the view twice.
                    trackCollectionIdView(lastViewData.getCollectionId(), lastViewData.getCollectionViewMode(), entitlementToken);
                }
                // update current content item view
                if (lastViewData.getViewType() == TWXAnalyticsViewData.Type.CONTENT_ITEM) {
                    trackContentItemIdView(lastViewData.getContentItemId(),lastViewData.getContentItemPage(), entitlementToken);
                }
            }
        }
    }

    public void signoutFromProject(String projectId) {
        TWXLogger.info("[TwixlAnalytics] User Signout: " + projectId);
        // Restarts the session like sign-in, but without recording the last view again.
        stopSession();
        startSessionForProjectId(projectId);

        // pass signouts on to providers
        for (TWXAnalyticsProvider provider : analyticsProviders) {
            provider.signoutFromProject(projectId);
        }
    }

    // views
    public void trackCollectionIdView(final String collectionId, final String viewMode, final String entitlementToken) {
        if (isAllowedToSendAnalytics()) {
            Realm realm = Realm.getDefaultInstance();
            TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);
            TWXLogger.info("[TwixlAnalytics] Collection View: " + collection.getId() + " " + viewMode);

            // project id
            String projectId = collection.getProjectId();

            // analytics name
            String analyticsName = collection.getAnalyticsNameForViewMode(viewMode);

            // orientation
            String orientation = TWXDeviceKit.isPortrait(context) ? "portrait" : "landscape";

            // start transaction
            realm.beginTransaction();

            // save analytic views for each provider
            for (TWXAnalyticsProvider provider : analyticsProviders) {
                TWXAnalyticsView view = realm.createObject(TWXAnalyticsView.class, TWXUUID.UUIDString());
                view.setViewType("collection");
                view.setViewMode(viewMode);
                view.setCreatedOn(new Date());
                view.setProjectId(projectId);
                view.setCollectionId(collectionId);
                view.setAnalyticsName(analyticsName);
                view.setOrientation(orientation);
                view.setProvider(provider.getName());
                view.setEntitlementToken(entitlementToken);
            }

            // finish transaction
            realm.commitTransaction();
            TWXContentRepository.closeRealm(realm);

            // save as last view
            TWXAnalyticsViewData lastViewData = new TWXAnalyticsViewData();
            lastViewData.setViewType(TWXAnalyticsViewData.Type.COLLECTION);
            lastViewData.setCollectionId(collectionId);
            lastViewData.setCollectionViewMode(viewMode);
            lastViewData.setEntitlementToken(entitlementToken);
            this.lastViewData = lastViewData;
        }
    }

    public void trackContentItemIdView(final String contentItemId, final int contentItemPage, final String entitlementToken) {
        if (isAllowedToSendAnalytics()) {
            Realm realm = Realm.getDefaultInstance();
            TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);
            TWXLogger.info("[TwixlAnalytics] Content Item View: " + contentItem.getId() + " page: " + contentItemPage);

            // project id
            String projectId = contentItem.getCollection().getProjectId();

            // collection id
            String collectionId = contentItem.getCollectionId();

            // analytics name
            String analyticsName = contentItem.analyticsName();

            // orientation
            String orientation = TWXDeviceKit.isPortrait(context) ? "portrait" : "landscape";

            // start transaction
            realm.beginTransaction();

            // save analytic views for each provider
            for (TWXAnalyticsProvider provider : analyticsProviders) {
                TWXAnalyticsView view = realm.createObject(TWXAnalyticsView.class, TWXUUID.UUIDString());
                view.setViewType("content-item");
                // Content-item views always use the "detail" mode, unlike collection views, which
                // use the caller's mode.
                view.setViewMode("detail");
                view.setCreatedOn(new Date());
                view.setProjectId(projectId);
                view.setCollectionId(collectionId);
                view.setContentItemId(contentItemId);
                view.setAnalyticsName(analyticsName);
                view.setOrientation(orientation);
                view.setProvider(provider.getName());
                view.setPage(contentItemPage);
                view.setEntitlementToken(entitlementToken);
            }

            // finish transaction
            realm.commitTransaction();
            TWXContentRepository.closeRealm(realm);

            // save as last view
            TWXAnalyticsViewData lastViewData = new TWXAnalyticsViewData();
            lastViewData.setViewType(TWXAnalyticsViewData.Type.CONTENT_ITEM);
            lastViewData.setContentItemId(contentItemId);
            lastViewData.setContentItemPage(contentItemPage);
            lastViewData.setEntitlementToken(entitlementToken);
            this.lastViewData = lastViewData;
        }
    }

    // analytics are off for reviewer apps and when the user disabled sending analytics data
    private boolean isAllowedToSendAnalytics() {
        // A reviewer app never sends analytics, whatever the user's preference is.
        if (TWXReaderSettings.appType(context) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer) {
            return false;
        }
        return TWXPreferences.sendAnalyticsData(context);
    }
}
