/*
 * Robolectric tests of the browse screen, with a MockWebServer answering the app's API calls
 * through the apiUrlNew setting. They cover a first launch from an empty store, reload failures,
 * observer clean-up on destroy, how item taps route by content type and link scheme, the offline
 * download and delete flow, the empty view, the paywall and open-as redirects, and the hamburger
 * menu. Most tests seed the sample project, patch single fields with store, open the home
 * collection and drain before checking.
 */
package com.allalin.twixlreader.controllers.reader;

import static com.allalin.twixlreader.TWXScreensTest.texts;
import static com.allalin.twixlreader.TWXScreensTest.views;
import static com.allalin.twixlreader.TestSupport.context;
import static com.allalin.twixlreader.TestSupport.drain;
import static com.allalin.twixlreader.TestSupport.nextStarted;
import static com.allalin.twixlreader.TestSupport.open;
import static com.allalin.twixlreader.TestSupport.setting;
import static com.allalin.twixlreader.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.allalin.twixlreader.TestSupport;
import com.allalin.twixlreader.controllers.TWXLaunchActivity;
import com.allalin.twixlreader.controllers.settings.TWXPaywallActivity;
import com.allalin.twixlreader.controllers.settings.TWXSettingsActivity;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.networking.TWXObservableObject;
import com.allalin.twixlreader.views.error.TWXErrorWithButtonView;
import com.allalin.twixlreader.views.menu.TWXMenuButton;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TWXBrowseCollectionActivityTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // API calls are pointed at this server's /api/ path.
        setting("apiUrlNew", server.url("/api/").toString());
    }

    private TWXBrowseCollectionActivity openHome() throws Exception {
        Intent intent = new Intent(context(), TWXBrowseCollectionActivity.class).putExtra("collectionId", "home");
        TWXBrowseCollectionActivity browse = (TWXBrowseCollectionActivity) open(intent);
        // Opening starts loading work; drain lets it finish before the test looks at the screen.
        drain();
        return browse;
    }

    private static void item(String id, String contentType, String contentData) throws Exception {
        // sortOrder 9 places these items after the seeded ones in home.
        store(TWXContentItem.class, "{id:'" + id + "', name:'" + id + "', projectId:'sample', collectionId:'home', sortOrder:9, contentType:'" + contentType
                + "', titleText:'" + id + "', contentData:'" + contentData + "', coverImageUrl:'c', collection:{id:'home'}}");
    }

    private static void tap(TWXBrowseCollectionActivity browse, String contentItemId) {
        // Acts for a content item through dismissAction directly, without a cell in the view.
        browse.dismissAction("contentItem", contentItemId);
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startListsTheRootCollectionFromThePlatform() throws Exception {
        final String answer = "{project:{id:'sample', name:'Sample'}, collectionStyles:[{id:'grid', columns:2}],"
                + " collections:[{id:'home', projectId:'sample', title:'Home', root:true, openCollectionAs:'browse', collectionStyleId:'grid'}],"
                + " contentItems:[{id:'a', projectId:'sample', collectionId:'home', titleText:'Cover Story', coverImageUrl:'" + server.url("/c.png") + "'},"
                + " {id:'b', projectId:'sample', collectionId:'home', titleText:'Gallery', sortOrder:1, coverImageUrl:'" + server.url("/c.png") + "'}]}";
        server.setDispatcher(new Dispatcher() {
            // Counts project requests inside the dispatcher, so the first gets the full answer and
            // each later one the error.
            private int reloads = 0;

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any other path, cover images included, gets a 404.
                if (!request.getPath().equals("/api/project")) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().setBody(reloads++ == 0 ? answer : "{error:'Try later'}");
            }
        });
        // Nothing is seeded here, so the listed items can only come from the server's first
        // answer.
        Activity launcher = Robolectric.buildActivity(TWXLaunchActivity.class).setup().get();

        Activity browse = open(nextStarted(launcher));
        drain();

        assertTrue(browse instanceof TWXBrowseCollectionActivity);
        assertTrue(texts(browse).containsAll(List.of("Cover Story", "Gallery")));

        // The second project request gets the error; the dialog shows its message and the items
        // from the first answer stay on screen.
        shadowOf(browse).clickMenuItem(TWXActivityKit.kReloadMenuId);
        drain();
        assertEquals("Try later", latestDialogMessage());
        assertTrue(texts(browse).containsAll(List.of("Cover Story", "Gallery")));
    }

    @Test
    public void aFailedFirstReloadStillShowsTheStoredItems() throws Exception {
        TestSupport.seed();
        // Patches only nextFullReload; 0 makes a reload due when the screen opens, unlike the
        // seeded value.
        store(TWXProject.class, "{id:'sample', nextFullReload:0}");
        server.enqueue(new MockResponse().setBody("{error:'Try later'}"));

        TWXBrowseCollectionActivity browse = openHome();

        assertEquals("Try later", latestDialogMessage());
        assertTrue(texts(browse).contains("Cover Story"));
    }

    @Test
    public void aClosedScreenStopsListeningForDownloads() throws Exception {
        TestSupport.seed();
        // Counted before the screen is built, so observers that exist without it are allowed for.
        int observers = TWXObservableObject.getInstance().countObservers();
        Intent intent = new Intent(context(), TWXBrowseCollectionActivity.class).putExtra("collectionId", "home");

        // Runs the full lifecycle to destroy; the observer count must return to its earlier value.
        Robolectric.buildActivity(TWXBrowseCollectionActivity.class, intent).setup().pause().stop().destroy();

        assertEquals(observers, TWXObservableObject.getInstance().countObservers());
    }

    @Test
    public void itemTapsRouteByTypeAndLink() throws Exception {
        TestSupport.seed();
        // Each extra item is a weblink whose contentData carries the link: a page link, a link to
        // a missing item, a paywall link and an unknown scheme.
        item("to-second", "weblink", "tp-pagelink://second-story/3");
        item("to-missing", "weblink", "navto://missing#0");
        item("to-paywall", "weblink", "tp-paywall://show");
        item("to-nowhere", "weblink", "foo://bar");
        TWXBrowseCollectionActivity browse = openHome();

        tap(browse, "cover-story");
        // getNextStartedActivity removes the intent it returns, so each check sees the screen
        // started by the tap just before.
        Intent detail = shadowOf(browse).getNextStartedActivity();
        assertEquals(TWXDetailCollectionActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("cover-story", detail.getStringExtra("contentItemId"));

        tap(browse, "website");
        assertEquals("https://sample.example/", shadowOf(browse).getNextStartedActivity().getStringExtra("url"));

        tap(browse, "to-second");
        Intent page = shadowOf(browse).getNextStartedActivity();
        assertEquals("stories", page.getStringExtra("collectionId"));
        // Page 3 in the link arrives as pageNumber 2; the default of -1 would show a missing
        // extra.
        assertEquals(2, page.getIntExtra("pageNumber", -1));

        tap(browse, "to-missing");
        assertEquals("Content item with name \"missing\" doesn't exist in this collection", latestDialogMessage());

        tap(browse, "to-paywall");
        Intent paywall = shadowOf(browse).getNextStartedActivity();
        assertEquals(TWXPaywallActivity.class.getName(), paywall.getComponent().getClassName());
        // false as default makes the check fail when the extra is missing.
        assertTrue(paywall.getBooleanExtra("allowClose", false));

        tap(browse, "to-nowhere");
        assertEquals("Unsupported link: foo://bar", latestDialogMessage());
    }

    @Test
    public void offlineToggleRefusesForSpaceDownloadsWhenConfirmedAndDeletes() throws Exception {
        TestSupport.seed();
        store(TWXContentItem.class, "{id:'cover-story', contentSize:5000, contentUrl:'" + server.url("/content/cover-story.zip") + "'}");
        // 5000 bytes against a maxCacheSize of 1000; the message gives the size in KB, 5000 / 1024
        // ≈ 4.88, shown as 4.9.
        setting("maxCacheSize", "1000");
        TWXBrowseCollectionActivity browse = openHome();
        Realm realm = Realm.getDefaultInstance();
        TWXCollection home = TWXContentRepository.collectionById("home", context(), realm);

        shadowOf(browse).clickMenuItem(TWXActivityKit.kOfflineMenuId);
        assertEquals("Not enough space to store 4.9 KB offline.", latestDialogMessage());
        assertFalse(home.isOffline());

        // With maxCacheSize 0 the same toggle asks for confirmation instead of refusing, and the
        // queued 404 answers the download it starts.
        setting("maxCacheSize", "0");
        server.enqueue(new MockResponse().setResponseCode(404));
        shadowOf(browse).clickMenuItem(TWXActivityKit.kOfflineMenuId);
        assertEquals("Download this collection (4.9 KB) to read it offline?", latestDialogMessage());
        // Confirming marks the collection offline, and the download request reaches the server
        // even though it gets a 404.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
        assertTrue(home.isOffline());
        assertEquals("/content/cover-story.zip", server.takeRequest().getPath());

        TWXContentItem item = TWXContentRepository.contentItemById("cover-story", context(), realm);
        // A page.png directory is made under the item's local folder and diskUsage set to 2048,
        // which the removal question shows as 2.0 KB.
        assertTrue(new File(item.localFolder(context()), "page.png").mkdirs());
        store(TWXContentItem.class, "{id:'cover-story', diskUsage:2048}");
        shadowOf(browse).clickMenuItem(TWXActivityKit.kOfflineMenuId);
        assertEquals("Remove the 2.0 KB stored for this collection?", latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
        assertFalse(home.isOffline());
        assertFalse(item.isDownloaded(context()));
        assertEquals(0, item.getDiskUsage());
    }

    @Test
    public void emptyCollectionShowsTheEmptyViewWhoseButtonReloads() throws Exception {
        TestSupport.seed();
        // Patching home this way leaves its other seeded fields in place; the loop below deletes
        // every item of home, so the collection is empty when opened.
        store(TWXCollection.class, "{id:'home', projectId:'sample', title:'Home'}");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (TWXContentItem item : TWXContentRepository.allContentItemsForCollectionId("home", context(), realm)) {
            item.deleteFromRealm();
        }
        realm.commitTransaction();
        TWXBrowseCollectionActivity browse = openHome();

        TWXErrorWithButtonView empty = views(browse.getWindow().getDecorView(), TWXErrorWithButtonView.class).get(0);
        assertEquals(View.VISIBLE, empty.getVisibility());
        server.enqueue(new MockResponse().setBody("{error:'Offline for maintenance'}"));
        // views returns buttons in tree order, and get(0) takes the first, the one the empty view
        // builds.
        views(empty, Button.class).get(0).performClick();
        drain();
        assertEquals("/api/project", server.takeRequest().getPath());
        assertEquals("Offline for maintenance", latestDialogMessage());
    }

    @Test
    public void paywallAndOpenAsRedirects() throws Exception {
        TestSupport.seed();
        // A collection that is not root and requires entitlements sends its screen to the paywall
        // as soon as it opens.
        store(TWXCollection.class, "{id:'home', root:false, requiresEntitlements:true}");
        TWXBrowseCollectionActivity browse = openHome();
        assertEquals(TWXPaywallActivity.class.getName(), shadowOf(browse).getNextStartedActivity().getComponent().getClassName());

        // Feeds back a paywall result carrying the message FINISH, which makes the browse screen
        // finish.
        shadowOf(browse).receiveResult(new Intent(browse, TWXPaywallActivity.class), Activity.RESULT_OK, new Intent().putExtra("message", "FINISH"));
        assertTrue(browse.isFinishing());

        // With no paywall and openCollectionAs detail, opening home as browse hands over to the
        // detail screen and finishes.
        store(TWXCollection.class, "{id:'home', requiresEntitlements:false, openCollectionAs:'detail'}");
        TWXBrowseCollectionActivity redirected = openHome();
        assertEquals(TWXDetailCollectionActivity.class.getName(), shadowOf(redirected).getNextStartedActivity().getComponent().getClassName());
        assertTrue(redirected.isFinishing());
        assertEquals("detail", TWXContentRepository.collectionById("home", context(), Realm.getDefaultInstance()).getPreviousOpenCollectionAs());
    }

    @Test
    public void hamburgerMenuButtonsAndItemsAct() throws Exception {
        TestSupport.seed();
        // Patches the project to use a hamburger menu listing the stories collection, 300 wide.
        store(TWXProject.class, "{id:'sample', useHamburgerMenu:true, hamburgerCollectionId:'stories', hamburgerMenuWidth:300}");
        TWXBrowseCollectionActivity browse = openHome();
        View menu = browse.findViewById(com.allalin.twixlreader.R.id.hamburgerContainer);

        List<TWXMenuButton> buttons = views(menu, TWXMenuButton.class);
        // The last menu button in tree order is the one expected to open settings.
        buttons.get(buttons.size() - 1).performClick();
        assertEquals(TWXSettingsActivity.class.getName(), shadowOf(browse).getNextStartedActivity().getComponent().getClassName());

        assertTrue(texts(browse).contains("Second Story"));
        // The first LinearLayout in tree order with a click listener whose texts include the title
        // is the menu cell; layouts holding the text without a listener are skipped.
        views(menu, android.widget.LinearLayout.class).stream()
                .filter(cell -> cell.hasOnClickListeners() && texts(cell).contains("Second Story")).findFirst().get().performClick();
        assertEquals("second-story", shadowOf(browse).getNextStartedActivity().getStringExtra("contentItemId"));
    }
}
