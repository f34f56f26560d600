/*
 * Exercises the search screen, the in-app web browser and back handling for full-screen video
 * under Robolectric, with each test starting from freshly reset and seeded data. Screens are
 * opened through TestSupport.open and inspected by walking their view trees with views and texts,
 * while started activities are read back from the Robolectric shadow. The browser tests call the
 * controller's WebView and loading callbacks directly instead of loading real pages. They read
 * menu state through a fake menu built by preparedMenu.
 */
package com.allalin.twixlreader.controllers.reader;

import static com.allalin.twixlreader.TWXScreensTest.texts;
import static com.allalin.twixlreader.TWXScreensTest.views;
import static com.allalin.twixlreader.TestSupport.context;
import static com.allalin.twixlreader.TestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.allalin.twixlreader.TestSupport;
import com.allalin.twixlreader.views.info.TWXInfoView;
import com.allalin.twixlreader.views.search.TWXSearchCollectionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TWXSearchAndBrowserTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.seed();
    }

    @Test
    public void searchListsMatchesAndATapOpensTheItem() throws Exception {
        TWXSearchActivity search = (TWXSearchActivity) open(new Intent(context(), TWXSearchActivity.class).putExtra("projectId", "sample").putExtra("search", "story"));
        TWXSearchCollectionView results = views(search.getWindow().getDecorView(), TWXSearchCollectionView.class).get(0);
        // The results view is measured and laid out at a fixed 480 by 800 so its cells exist
        // before their texts are collected and one is clicked.
        results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 480, 800);

        assertEquals(View.VISIBLE, results.getVisibility());
        // The query story must match all three seeded titles. The clickable LinearLayout holding
        // Second Story is the cell tapped next.
        assertTrue(texts(results).containsAll(java.util.List.of("Cover Story", "First Story", "Second Story")));
        views(results, android.widget.LinearLayout.class).stream()
                .filter(cell -> cell.hasOnClickListeners() && texts(cell).contains("Second Story")).findFirst().get().performClick();
        // The tap must start the pager on second-story within the stories collection.
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals("second-story", opened.getStringExtra("contentItemId"));
        assertEquals("stories", opened.getStringExtra("collectionId"));
    }

    @Test
    public void shortQueriesShowABlankMessageAndNoHitsShowNothingFound() throws Exception {
        TWXSearchActivity search = (TWXSearchActivity) open(new Intent(context(), TWXSearchActivity.class).putExtra("projectId", "sample"));
        SearchView field = views(search.getWindow().getDecorView(), SearchView.class).get(0);
        TWXInfoView empty = views(search.getWindow().getDecorView(), TWXInfoView.class).get(0);
        View results = views(search.getWindow().getDecorView(), TWXSearchCollectionView.class).get(0);

        // A two-letter query counts as too short, so the info view becomes visible with a blank
        // message. A query with no match then shows Nothing found and hides the results as
        // INVISIBLE.
        field.setQuery("st", false);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(texts(empty).contains(""));
        field.setQuery("zebra", false);
        assertTrue(texts(empty).contains("Nothing found"));
        assertEquals(View.INVISIBLE, results.getVisibility());
    }

    @Test
    public void browserLoadsTheUrlAndRoutesOtherSchemes() throws Exception {
        TWXWebBrowserViewController web = (TWXWebBrowserViewController) open(new Intent(context(), TWXWebBrowserViewController.class)
                .putExtra("url", "https://sample.example/").putExtra("projectId", "sample"));

        // Returning false lets the WebView load ordinary https pages itself. The other schemes
        // return true and are routed to outside activities.
        assertFalse(web.shouldOverrideUrlLoading(null, "https://sample.example/next"));
        assertTrue(web.shouldOverrideUrlLoading(null, "mailto:help@sample.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(web).getNextStartedActivity().getAction());
        // callto links are rewritten to a tel: URI that keeps the number unchanged.
        assertTrue(web.shouldOverrideUrlLoading(null, "callto:+3212345"));
        assertEquals("tel:+3212345", shadowOf(web).getNextStartedActivity().getDataString());
        assertTrue(web.shouldOverrideUrlLoading(null, "market://details?id=x"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(web).getNextStartedActivity().getAction());
    }

    /**
     * Builds a fake menu and runs create and then prepare, so visibility and enabled state reflect
     * the page state at the moment of the call. A menu built earlier would keep stale values.
     */
    private static Menu preparedMenu(TWXWebBrowserViewController web) {
        Menu menu = new RoboMenu(web);
        web.onCreateOptionsMenu(menu);
        web.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void browserButtonsFollowThePageState() throws Exception {
        TWXWebBrowserViewController web = (TWXWebBrowserViewController) open(new Intent(context(), TWXWebBrowserViewController.class)
                .putExtra("url", "https://sample.example/").putExtra("projectId", "sample"));
        web.onStartLoading();
        // Idling the main looper runs any UI work the loading callback posted before the menu is
        // built.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = preparedMenu(web);
        // While loading, item 3 shows, item 2 is hidden and item 0 is disabled. After loading
        // finishes, items 3 and 2 swap visibility.
        assertTrue(menu.findItem(3).isVisible());
        assertFalse(menu.findItem(2).isVisible());
        assertFalse(menu.findItem(0).isEnabled());

        web.onFinishedLoading();
        shadowOf(Looper.getMainLooper()).idle();
        menu = preparedMenu(web);
        assertFalse(menu.findItem(3).isVisible());
        assertTrue(menu.findItem(2).isVisible());

        // The page title received from the WebView becomes the action bar title.
        web.onReceivedTitle("Sample site");
        assertEquals("Sample site", web.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void backLeavesAFullScreenVideoBeforeTheScreen() throws Exception {
        // Each screen records its own name through the hide callback of the custom view it shows,
        // so the list proves which screens left their video on back, and in what order.
        List<String> hidden = new ArrayList<>();
        TWXBrowseCollectionActivity browse = (TWXBrowseCollectionActivity) open(new Intent(context(), TWXBrowseCollectionActivity.class).putExtra("collectionId", "home"));
        // The first back press on each screen must only hide the custom view, and the isFinishing
        // check below confirms that none of the three screens closed.
        browse.showCustomView(new View(browse), () -> hidden.add("browse"), new WebView(browse));
        browse.onBackPressed();
        TWXDetailCollectionActivity detail = (TWXDetailCollectionActivity) open(new Intent(context(), TWXDetailCollectionActivity.class)
                .putExtra("collectionId", "stories").putExtra("contentItemId", "first-story"));
        detail.showCustomView(new View(detail), () -> hidden.add("detail"), new WebView(detail));
        detail.onBackPressed();
        TWXWebBrowserViewController web = (TWXWebBrowserViewController) open(new Intent(context(), TWXWebBrowserViewController.class)
                .putExtra("url", "https://sample.example/").putExtra("projectId", "sample"));
        web.showCustomView(new View(web), () -> hidden.add("web"), new WebView(web));
        web.onBackPressed();

        assertEquals(List.of("browse", "detail", "web"), hidden);
        assertFalse(browse.isFinishing() || detail.isFinishing() || web.isFinishing());
        // With no custom view left, a second back press finishes the browser normally.
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }
}
