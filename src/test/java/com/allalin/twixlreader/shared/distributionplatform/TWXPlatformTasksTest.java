/*
 * Tests four network tasks against a MockWebServer reached through the apiUrlNew setting or a
 * project's own URLs: reloading a project into the Realm store, downloading and unpacking a
 * content item, entitlement sign-in and problem reports. Task callbacks append their result to
 * results, null on success and the error text otherwise, so one list shows each call's outcome in
 * order. Every test queues one response per expected request and calls drain before checking
 * requests, rows or results.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import static com.allalin.twixlreader.TestSupport.context;
import static com.allalin.twixlreader.TestSupport.count;
import static com.allalin.twixlreader.TestSupport.drain;
import static com.allalin.twixlreader.TestSupport.setting;
import static com.allalin.twixlreader.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.allalin.twixlreader.TestSupport;
import com.allalin.twixlreader.shared.analytics.TWXAnalytics;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.networking.TWXDownloadManager;
import com.allalin.twixlreader.shared.networking.TWXObservableObject;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import io.realm.Realm;

import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TWXPlatformTasksTest {

    @Rule
    public final MockWebServer server = new MockWebServer();
    /**
     * Success adds null, so the list's toString reads like [null, Unknown project].
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        setting("apiUrlNew", server.url("/api/").toString());
    }

    /**
     * Builds a project answer in relaxed JSON: project p, one grid style, a root collection home
     * using that style, and the given content items.
     */
    private static String answer(String items) {
        return "{project:{id:'p', name:'P', entitlementsUrl:'ENT'}, collectionStyles:[{id:'grid', columns:2}],"
                + " collections:[{id:'home', projectId:'p', title:'Home', root:true, collectionStyleId:'grid'}],"
                + " contentItems:[" + items + "]}";
    }

    private void reload() throws Exception {
        TWXApplicationAPITask.reloadProject("p", context(), results::add);
        drain();
    }

    @Test
    public void reloadWritesTheProjectAndDropsWhatIsGone() throws Exception {
        // b has the lower sortOrder, so it comes first in the collection's item list.
        server.enqueue(new MockResponse().setBody(answer("{id:'a', projectId:'p', collectionId:'home', sortOrder:1}, {id:'b', projectId:'p', collectionId:'home', sortOrder:0}")));
        reload();
        Realm realm = Realm.getDefaultInstance();
        TWXCollection home = TWXContentRepository.rootCollectionForProjectId("p", context(), realm);
        assertEquals("grid", home.getCollectionStyle().getId());
        assertEquals("P", home.getProject().getName());
        assertEquals("b", TWXContentRepository.allContentItemsForCollectionId("home", context(), realm).get(0).getId());
        assertTrue(server.takeRequest().getBody().readUtf8().contains("project_id=p"));

        // The second answer lacks b, so the reload deletes it, while a keeps pointing at the same
        // home collection object.
        server.enqueue(new MockResponse().setBody(answer("{id:'a', projectId:'p', collectionId:'home'}")));
        reload();
        assertEquals(1, count(TWXContentItem.class));
        assertEquals(home, TWXContentRepository.contentItemById("a", context(), realm).getCollection());

        // A 404 whose error text is passed on as the result, then a 200 whose empty content item
        // cannot be stored and yields the generic Failed to load project.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{error:'Unknown project'}"));
        server.enqueue(new MockResponse().setBody("{project:{id:'p'}, collectionStyles:[], collections:[], contentItems:[{}]}"));
        reload();
        reload();
        assertEquals("[null, null, Unknown project, Failed to load project]", results.toString());
        // Neither failed reload changed the stored data: one item and one collection remain from
        // the second reload, though the last answer listed no collections.
        assertEquals(1, count(TWXContentItem.class));
        assertEquals(1, count(TWXCollection.class));
    }

    @Test
    public void downloadStoresContentAndNotifiesObservers() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("seq/frame_000.png"));
            out.write(new byte[1000]);
        }
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip.toByteArray())));
        // contentSize claims 200 bytes, but getDiskUsage below reports the 1000 unpacked bytes.
        TWXContentItem item = store(TWXContentItem.class, "{id:'a', contentUrl:'" + server.url("/content/a.zip") + "', contentSize:200}");
        List<String> heard = new ArrayList<>();
        Observer observer = (observable, data) -> heard.add(((TWXNotification) data).getName() + " " + ((TWXNotification) data).getContentItemId());
        TWXObservableObject.getInstance().addObserver(observer);

        TWXDownloadAPITask.reloadContentItem("a", TWXDownloadManager.kDownloadTypeOffline, context(), true);
        // Polls at most 50 times 100 ms, about five seconds, draining each time, until the first
        // notification arrives.
        for (int i = 0; i < 50 && heard.isEmpty(); i++) {
            Thread.sleep(100);
            drain();
        }
        // The observable is a shared instance, so the observer is removed before the assertions.
        TWXObservableObject.getInstance().deleteObserver(observer);

        assertEquals("[contentItemDownloaded a]", heard.toString());
        // The entry is unpacked under the item's local folder with its path kept.
        assertTrue(new File(item.localFolder(context()), "seq/frame_000.png").isFile());
        assertEquals(1000, item.getDiskUsage());
        assertTrue(item.isDownloaded(context()));
        item.clearDiskCache(context());
        assertFalse(item.isDownloaded(context()));
    }

    @Test
    public void signinStoresTheTokenOrPassesTheErrorOn() throws Exception {
        // Sign-in goes to the project's entitlementsUrl, not to the host named in the form Uri.
        store(TWXProject.class, "{id:'p', entitlementsUrl:'" + server.url("/entitlements/p") + "'}");
        server.enqueue(new MockResponse().setBody("{token:'t1'}"));
        server.enqueue(new MockResponse().setBody("{error:'Wrong email address or password'}"));
        // The form fields travel in the Uri query; the request path checked below keeps only
        // do=signin and adds app_id, while the password goes into the body.
        Uri form = Uri.parse("http://x/entitlements/p?do=signin&username=u&password=pw");
        TWXAnalytics.performStartupTasks(context());

        TWXEntitlementsSigninTask.signin("p", form, context(), results::add);
        TWXEntitlementsSigninTask.signin("p", form, context(), results::add);
        drain();

        RecordedRequest request = server.takeRequest();
        assertEquals("/entitlements/p?do=signin&app_id=com.allalin.twixlreader", request.getPath());
        assertTrue(request.getBody().readUtf8().contains("password=pw"));
        // The second answer is a 200 with an error key, which the task still reports as a failure.
        assertEquals("[null, Wrong email address or password]", results.toString());
        assertEquals("t1", Realm.getDefaultInstance().where(TWXProject.class).findFirst().getEntitlementToken());
    }

    @Test
    public void problemReportSendsItsFieldsWithTheDefaultAddressAsFallback() throws Exception {
        // An empty supportEmail makes the report fall back to the default support address checked
        // below.
        store(TWXProject.class, "{id:'p', supportEmail:''}");
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setResponseCode(400).setBody("{error:'A description is required'}"));

        TWXReportAProblemAPITask.reportAProblem("me@example.com", "It crashes", "p", 42, context(), results::add);
        // This report, with null text and ticket 0, gets the queued 400, and its error text
        // becomes the second result.
        TWXReportAProblemAPITask.reportAProblem("me@example.com", null, "p", 0, context(), results::add);
        drain();

        RecordedRequest request = server.takeRequest();
        assertEquals("/api/report-a-problem", request.getPath());
        // Form encoding writes spaces as plus signs, so they are turned back into spaces before
        // percent-decoding.
        String form = Uri.decode(request.getBody().readUtf8().replace('+', ' '));
        assertTrue(form, form.contains("support_email=support@helpdesk.example"));
        assertTrue(form.contains("report_text=It crashes") && form.contains("support_ticket_id=42"));
        assertTrue(form.contains("subject=[Reader] Problem report"));
        assertEquals("[null, A description is required]", results.toString());
    }
}
