/*
 * Robolectric tests that ask TWXNavigator for a screen, open the activity it started from the host
 * and check its visible text, title, loaded URL or search query. Every test starts from the
 * emptied and seeded store of TestSupport. views and texts walk the view tree and are reused by
 * other test classes.
 */
package com.allalin.twixlreader;

import static com.allalin.twixlreader.TestSupport.nextStarted;
import static com.allalin.twixlreader.TestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.allalin.twixlreader.views.form.TWXFormEditText;
import com.allalin.twixlreader.views.form.TWXFormEmailEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Each screen opens from the intent TWXNavigator builds and shows its content. */
@RunWith(RobolectricTestRunner.class)
public class TWXScreensTest {

    private Activity host;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.seed();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Depth-first, parent before children, and the start view itself is included when it matches;
     * a view that is not a ViewGroup ends the loop at once.
     */
    public static <V extends View> List<V> views(View view, Class<V> type) {
        List<V> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /**
     * Buttons and edit fields are TextViews too, so their labels and contents appear in the list;
     * hidden views are not skipped.
     */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(root, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static String loadedUrl(Activity activity) {
        // Takes the first WebView in tree order and asks its shadow for the last URL loaded; a
        // screen without one makes get(0) throw.
        return shadowOf(views(activity.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl();
    }

    @Test
    public void browseShowsTheRootCollectionsItems() throws Exception {
        TWXNavigator.navigateToViewControllerForCollection("home", null, host, "browse", false, 0);
        Activity browse = open(nextStarted(host));
        // drain runs the API queue and the main looper so the list is filled before the texts are
        // read.
        TestSupport.drain();
        assertTrue(texts(browse).toString(), texts(browse).containsAll(List.of("Cover Story", "Our Website")));
    }

    @Test
    public void detailShowsTheFirstPagesTitle() throws Exception {
        TWXNavigator.navigateToContentItem("first-story", "stories", "sample", 0, host);
        AppCompatActivity detail = (AppCompatActivity) open(nextStarted(host));
        assertEquals("First Story", detail.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void webBrowserLoadsTheUrl() throws Exception {
        TWXNavigator.navigateToURLString("https://sample.example/", "sample", host);
        assertEquals("https://sample.example/", loadedUrl(open(nextStarted(host))));
    }

    @Test
    public void entitlementsLoadTheSigninForm() throws Exception {
        TWXNavigator.navigateToEntitlements("sample", host);
        // Expects the signin_form action, the app identifier and an empty token after the seeded
        // entitlements URL.
        assertEquals("http://localhost:9/entitlements/sample?do=signin_form&app_id=com.allalin.twixlreader&token=", loadedUrl(open(nextStarted(host))));
    }

    @Test
    public void reportFormOpensFromSettingsWithItsFields() throws Exception {
        TWXNavigator.navigateToSettingsForProject("sample", host);
        Activity settings = open(nextStarted(host));
        for (Button button : views(settings.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals("Report a problem")) {
                // Every button with this label is clicked; the report screen is then the next
                // activity that settings started.
                button.performClick();
            }
        }
        Activity report = open(nextStarted(settings));
        View form = report.getWindow().getDecorView();
        assertEquals(1, views(form, TWXFormEmailEditText.class).size());
        // TWXFormEmailEditText extends TWXFormEditText, so this count of 2 includes the email
        // field: one email field plus one other.
        assertEquals(2, views(form, TWXFormEditText.class).size());
        assertTrue(texts(report).contains("Send report"));
    }

    @Test
    public void searchOpensFromATpSearchLinkWithItsQuery() throws Exception {
        // onLoadUrl returns true when it handles the link, and the part after the scheme becomes
        // the search screen's query.
        assertTrue(TWXNavigator.onLoadUrl("tp-search://story", "sample", "Home", host));
        Activity search = open(nextStarted(host));
        assertEquals("story", views(search.getWindow().getDecorView(), SearchView.class).get(0).getQuery().toString());
    }
}
