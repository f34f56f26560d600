/*
 * Drives the content pager activity under Robolectric against a MockWebServer whose dispatcher
 * answers every request with 404, so network calls are recorded but never succeed. setUp resets
 * and seeds the test data, points the API setting at the server, adds a third story to the stories
 * collection and gives all three stories content URLs on that server. Each test opens the pager on
 * a story through openStories, which drains pending work before returning. It then acts on the
 * pager by paging, feeding in-page link URLs, using the table of contents or cycling the
 * lifecycle, and checks titles, views, started intents, stored analytics rows or recorded request
 * paths.
 */
package com.allalin.twixlreader.controllers.reader;

import static com.allalin.twixlreader.TWXScreensTest.texts;
import static com.allalin.twixlreader.TWXScreensTest.views;
import static com.allalin.twixlreader.TestSupport.context;
import static com.allalin.twixlreader.TestSupport.drain;
import static com.allalin.twixlreader.TestSupport.open;
import static com.allalin.twixlreader.TestSupport.setting;
import static com.allalin.twixlreader.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.allalin.twixlreader.TestSupport;
import com.allalin.twixlreader.controllers.settings.TWXPaywallActivity;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsView;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.networking.TWXObservableObject;
import com.allalin.twixlreader.views.TOC.TWXTOCMenuAdapter;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TWXDetailCollectionActivityTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.seed();
        // Answering 404 to everything makes reloads and downloads fail quickly, while
        // MockWebServer still records each request path for requestedContent to read.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        setting("apiUrlNew", server.url("/api/").toString());
        // The tests treat this item as the last of three pages in stories, reached by
        // tp-last-article, so its sortOrder of 9 is expected to sort after the seeded stories.
        store(TWXContentItem.class, "{id:'third-story', name:'third-story', projectId:'sample', collectionId:'stories', sortOrder:9, contentType:'image',"
                + " titleText:'Third Story', tocTitleText:'Third Story', coverImageUrl:'c', collection:{id:'stories'}}");
        // Each story gets a zip URL on the mock server, so a download of any page shows up as a
        // request for /content/<id>.zip, which swipingToAPageFetchesTheNextTwoPages compares
        // against.
        for (String id : new String[]{"first-story", "second-story", "third-story"}) {
            store(TWXContentItem.class, "{id:'" + id + "', contentSize:10, contentUrl:'" + server.url("/content/" + id + ".zip") + "'}");
        }
    }

    /**
     * Opens the pager on one story of the stories collection and drains queued work, so the title
     * and views are settled before the test inspects them.
     */
    private TWXDetailCollectionActivity openStories(String contentItemId) throws Exception {
        Intent intent = new Intent(context(), TWXDetailCollectionActivity.class).putExtra("collectionId", "stories").putExtra("contentItemId", contentItemId);
        TWXDetailCollectionActivity detail = (TWXDetailCollectionActivity) open(intent);
        drain();
        return detail;
    }

    private static String title(TWXDetailCollectionActivity detail) {
        return detail.getSupportActionBar().getTitle().toString();
    }

    /**
     * Collects the distinct paths of requests already recorded and still arriving. The first wait
     * allows one second and later waits 200 ms, and the loop stops at the first wait that times
     * out with null. Duplicate paths collapse in the set, so a zip fetched twice counts once.
     */
    private Set<String> requestedContent() throws Exception {
        Set<String> paths = new HashSet<>();
        for (RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS); request != null; request = server.takeRequest(200, TimeUnit.MILLISECONDS)) {
            paths.add(request.getPath());
        }
        return paths;
    }

    @Test
    public void pagingToTheSecondItemUpdatesTitleAndRecordsAView() throws Exception {
        TWXDetailCollectionActivity detail = openStories("first-story");
        assertEquals("First Story", title(detail));

        // next() moves from first-story to second-story, and exactly one analytics view row for
        // second-story from the platform provider is expected, so one page change records one
        // view.
        detail.next();

        assertEquals("Second Story", title(detail));
        assertEquals(1, Realm.getDefaultInstance().where(TWXAnalyticsView.class).equalTo("contentItemId", "second-story").equalTo("provider",
                "com.allalin.twixlreader.shared.analytics.providers.TWXPlatformAnalyticsProvider").findAll().size());
    }

    @Test
    public void aFailedFirstReloadOfARootPagerStillBuildsItsMenu() throws Exception {
        // stories is stored as a root collection and the project enables a hamburger menu built
        // from home. Every request gets 404, so the reload the pager starts on open fails, yet the
        // hamburger container must still list Cover Story.
        store(TWXCollection.class, "{id:'home', root:false}");
        store(TWXCollection.class, "{id:'stories', root:true}");
        store(TWXProject.class, "{id:'sample', nextFullReload:0, useHamburgerMenu:true, hamburgerCollectionId:'home', hamburgerMenuWidth:300}");

        TWXDetailCollectionActivity detail = openStories("first-story");

        assertTrue(texts(detail.findViewById(com.allalin.twixlreader.R.id.hamburgerContainer)).contains("Cover Story"));
    }

    @Test
    public void pageLinksAct() throws Exception {
        TWXDetailCollectionActivity detail = openStories("first-story");

        // hide must hide the action bar and toggle must bring it back, with each link reported as
        // handled.
        assertTrue(detail.onLoadURL("tp-toolbar://hide"));
        assertFalse(detail.getSupportActionBar().isShowing());
        assertTrue(detail.onLoadURL("tp-toolbar://toggle"));
        assertTrue(detail.getSupportActionBar().isShowing());

        // Article links move relative to the current page: last goes to third-story, then previous
        // goes back to second-story, which is the page shared next.
        assertTrue(detail.onLoadURL("tp-last-article://"));
        assertEquals("Third Story", title(detail));
        assertTrue(detail.onLoadURL("tp-previous-article://"));
        assertEquals("Second Story", title(detail));
        assertTrue(detail.onLoadURL("tp-share://show"));
        detail.dismissAction("share", null);
        // The share link and dismissAction are expected to leave two started activities in the
        // queue. Each is read through its EXTRA_INTENT wrapper and must carry the second story's
        // URL as its text.
        for (int i = 0; i < 2; i++) {
            Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("https://sample.example/second-story", share.getStringExtra(Intent.EXTRA_TEXT));
        }
        assertTrue(detail.onLoadURL("tp-first-article://"));
        assertEquals("First Story", title(detail));
        // A navto link names an item id followed by a fragment and jumps straight to that item.
        assertTrue(detail.onLoadURL("navto://third-story#0"));
        assertEquals("Third Story", title(detail));

        // A page link to a name not in the collection is still reported as handled, but it shows
        // an alert naming the item instead of changing page.
        assertTrue(detail.onLoadURL("tp-pagelink://missing/1"));
        assertEquals("Content item with name \"missing\" doesn't exist in this collection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        assertTrue(detail.onLoadURL("tp-paywall://show"));
        assertEquals(TWXPaywallActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Plain web links open the in-app browser with the URL in the url extra. An unknown scheme
        // returns false.
        assertTrue(detail.onLoadURL("https://sample.example/more"));
        assertEquals("https://sample.example/more", shadowOf(detail).getNextStartedActivity().getStringExtra("url"));
        assertFalse(detail.onLoadURL("foo://bar"));
    }

    @Test
    public void comingBackToThePagerHearsDownloadsAgain() throws Exception {
        Intent intent = new Intent(context(), TWXDetailCollectionActivity.class).putExtra("collectionId", "stories").putExtra("contentItemId", "first-story");
        // The observer count is read after setup and compared after a full pause, stop, restart,
        // start and resume cycle. Equal counts mean the pager neither keeps an extra registration
        // nor loses the one it had.
        ActivityController<TWXDetailCollectionActivity> pager = Robolectric.buildActivity(TWXDetailCollectionActivity.class, intent).setup();
        int observers = TWXObservableObject.getInstance().countObservers();

        pager.pause().stop().restart().start().resume();

        assertEquals(observers, TWXObservableObject.getInstance().countObservers());
    }

    @Test
    public void tocListsItemsAndATapJumpsThereAndCloses() throws Exception {
        TWXDetailCollectionActivity detail = openStories("first-story");
        assertTrue(detail.onLoadURL("tp-toc://show"));
        // The TOC list is picked out of all RecyclerViews by its adapter type, and it must show
        // the three stories.
        RecyclerView toc = views(detail.getWindow().getDecorView(), RecyclerView.class).stream()
                .filter(list -> list.getAdapter() instanceof TWXTOCMenuAdapter).findFirst().get();
        assertEquals(View.VISIBLE, toc.getVisibility());
        assertEquals(3, toc.getAdapter().getItemCount());

        // Picking an entry by title and id jumps the pager there and hides the list as INVISIBLE
        // rather than GONE.
        detail.menuItemSelected("Third Story", "third-story");

        assertEquals("Third Story", title(detail));
        assertEquals(View.INVISIBLE, toc.getVisibility());
    }

    @Test
    public void swipingToAPageFetchesTheNextTwoPages() throws Exception {
        TWXDetailCollectionActivity detail = openStories("first-story");
        // Drains and discards the requests made while opening, so the next call only sees those
        // triggered by onPageSelected.
        requestedContent();

        // Selecting page 0 must request the zips of the two following pages and nothing else,
        // since the set comparison is exact.
        detail.onPageSelected(0);

        assertEquals(Set.of("/content/second-story.zip", "/content/third-story.zip"), requestedContent());
    }
}
