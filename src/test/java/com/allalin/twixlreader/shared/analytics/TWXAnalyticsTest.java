/*
 * Checks that analytics views and sessions are recorded and sent: setUp stores one project with a
 * Google Analytics key, a root collection and one content item, and points the apiUrlNew setting
 * at a MockWebServer. startAndTrack runs the startup and foreground tasks and tracks one
 * collection view and one content-item view; each test then counts the stored rows, triggers a
 * send and reads what the server received. Queued responses answer requests in order, and drain
 * runs after each send so its work is done before anything is checked.
 */
package com.allalin.twixlreader.shared.analytics;

import static com.allalin.twixlreader.TestSupport.context;
import static com.allalin.twixlreader.TestSupport.count;
import static com.allalin.twixlreader.TestSupport.drain;
import static com.allalin.twixlreader.TestSupport.setting;
import static com.allalin.twixlreader.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allalin.twixlreader.TestSupport;
import com.allalin.twixlreader.shared.analytics.providers.TWXGoogleAnalyticsProvider;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsSession;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsView;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TWXAnalyticsTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        setting("apiUrlNew", server.url("/api/").toString());
        store(TWXProject.class, "{id:'sample', name:'Sample', googleAnalyticsKeyAndroid:'UA-1-1', entitlementToken:''}");
        TWXCollection root = store(TWXCollection.class, "{id:'root', projectId:'sample', title:'Home', root:true}");
        store(TWXContentItem.class, "{id:'item', projectId:'sample', collectionId:'root', name:'Cover story'}").setCollection(root);
    }

    private TWXAnalytics startAndTrack() {
        TWXAnalytics.performStartupTasks(context());
        TWXAnalytics.performEnterForegroundTasks(context());
        TWXAnalytics analytics = TWXAnalytics.sharedAnalytics(context());
        // The arguments come back in the sent JSON as collection_uuid root and view_mode browse.
        analytics.trackCollectionIdView("root", "browse", "");
        // Page 2 is what the second sent view carries in its page field.
        analytics.trackContentItemIdView("item", 2, "");
        return analytics;
    }

    @Test
    public void viewsAndSessionAreRecordedPerProviderAndSent() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        startAndTrack();
        // Two track calls leave four view rows, two for each call, which the test name reads as
        // one row per provider.
        assertEquals(4, count(TWXAnalyticsView.class));

        TWXAnalytics.performShutdownTasks(context());
        drain();

        RecordedRequest request = server.takeRequest();
        assertEquals("/api/analytics", request.getPath());
        JSONObject data = new JSONObject(request.getBody().readUtf8()).getJSONObject("analyticsData");
        assertEquals(1, data.getJSONArray("sessions").length());
        JSONObject collectionView = data.getJSONArray("views").getJSONObject(0);
        assertEquals("root", collectionView.getString("collection_uuid"));
        assertEquals("browse", collectionView.getString("view_mode"));
        assertEquals(2, data.getJSONArray("views").getJSONObject(1).getInt("page"));
        // A successful answer removes every sent view and session row.
        assertEquals(0, count(TWXAnalyticsView.class));
        assertEquals(0, count(TWXAnalyticsSession.class));
    }

    @Test
    public void failedSendReleasesRowsForTheNextDispatch() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"error\":\"try later\"}"));
        server.enqueue(new MockResponse().setBody("{}"));
        TWXAnalytics analytics = startAndTrack();

        analytics.dispatchAsync();
        drain();
        // Two of the four rows remain after the 500 answer, and the first of them holds no
        // sessionId, which leaves it free for the next dispatch.
        assertEquals(2, count(TWXAnalyticsView.class));
        assertTrue(Realm.getDefaultInstance().where(TWXAnalyticsView.class).findFirst().getSessionId() == null);

        analytics.dispatchAsync();
        drain();
        // Discards the failed first request so the next takeRequest reads the retry.
        server.takeRequest();
        // The retry carries the two rows that remained, and its success deletes them.
        assertEquals(2, new JSONObject(server.takeRequest().getBody().readUtf8()).getJSONObject("analyticsData").getJSONArray("views").length());
        assertEquals(0, count(TWXAnalyticsView.class));
    }

    @Test
    public void googleViewsOfAGoneProjectDoNotHoldBackTheOthers() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        TWXAnalytics analytics = startAndTrack();
        // A Google provider view for project gone, which has no project row.
        store(TWXAnalyticsView.class, "{id:'old', projectId:'gone', analyticsName:'Old', provider:'" + TWXGoogleAnalyticsProvider.class.getName() + "'}");

        analytics.dispatchAsync();
        drain();

        // One dispatch with a single success answer leaves no rows at all, so the row of the
        // missing project goes along with the others.
        assertEquals(0, count(TWXAnalyticsView.class));
    }

    @Test
    public void noSessionWithoutRootOrWithoutRequiredToken() throws Exception {
        // No startup tasks run here; a project id with no root collection gives no session.
        TWXAnalytics analytics = TWXAnalytics.sharedAnalytics(context());
        analytics.startSessionForProjectId("unknown");
        analytics.stopSession();
        assertEquals(0, count(TWXAnalyticsSession.class));

        // Rewrites the root collection with requiresEntitlements set while the project's
        // entitlementToken is empty, which also yields no session.
        store(TWXCollection.class, "{id:'root', requiresEntitlements:true}");
        analytics.startSessionForProjectId("sample");
        analytics.stopSession();
        assertEquals(0, count(TWXAnalyticsSession.class));
    }

    @Test
    public void reviewerAppOrSwitchedOffPreferenceRecordsNothing() throws Exception {
        TWXPreferences.setSendAnalyticsData(false, context());
        startAndTrack();
        assertEquals(0, count(TWXAnalyticsView.class));

        TestSupport.reset();
        // The preference is turned back on so the reviewer appType alone accounts for the empty
        // result.
        TWXPreferences.setSendAnalyticsData(true, context());
        setting("appType", "reviewer");
        startAndTrack();
        assertEquals(0, count(TWXAnalyticsView.class));
    }

    @Test
    public void signinWithNewTokenTracksTheLastScreenAgain() throws Exception {
        TWXAnalytics analytics = TWXAnalytics.sharedAnalytics(context());
        analytics.trackCollectionIdView("root", "browse", "");
        store(TWXProject.class, "{id:'sample', entitlementToken:'tok'}");

        analytics.signinWithEntitlementToken("tok", "sample");

        // The earlier track call left two rows; signing in with the matching token records the
        // same collection view again as two more rows, both carrying the token.
        assertEquals(4, count(TWXAnalyticsView.class));
        assertEquals(2, Realm.getDefaultInstance().where(TWXAnalyticsView.class).equalTo("entitlementToken", "tok").findAll().size());
        analytics.signinWithEntitlementToken("TOK", "sample");
        // A token that differs from the stored one only in case adds no rows.
        assertEquals(4, count(TWXAnalyticsView.class));
    }
}
