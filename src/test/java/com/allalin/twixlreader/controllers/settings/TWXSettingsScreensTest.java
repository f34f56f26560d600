/*
 * Covers the entitlements web page, the report-a-problem form, the paywall and reviewer project
 * loading, all against a MockWebServer whose queued responses are consumed in enqueue order. setUp
 * reseeds data, points the API setting and the sample project's entitlements URL at the server and
 * clears the signed-in user, so each test starts signed out. Tests open screens, fill fields or
 * feed URLs to the entitlements WebViewClient, and drain pending work. They then check dialogs,
 * activity results, stored Realm objects, session fields and the bodies of recorded requests.
 */
package com.allalin.twixlreader.controllers.settings;

import static com.allalin.twixlreader.TWXScreensTest.views;
import static com.allalin.twixlreader.TestSupport.context;
import static com.allalin.twixlreader.TestSupport.count;
import static com.allalin.twixlreader.TestSupport.drain;
import static com.allalin.twixlreader.TestSupport.nextStarted;
import static com.allalin.twixlreader.TestSupport.open;
import static com.allalin.twixlreader.TestSupport.setting;
import static com.allalin.twixlreader.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import com.allalin.twixlreader.TestSupport;
import com.allalin.twixlreader.shared.analytics.TWXAnalytics;
import com.allalin.twixlreader.shared.distributionplatform.TWXApplicationsAPITask;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXUserSession;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsView;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.views.form.TWXFormEditText;
import com.allalin.twixlreader.views.form.TWXFormEmailEditText;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TWXSettingsScreensTest {

    @Rule
    public final MockWebServer server = new MockWebServer();
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.seed();
        setting("apiUrlNew", server.url("/api/").toString());
        store(TWXProject.class, "{id:'sample', entitlementsUrl:'" + server.url("/entitlements/sample") + "'}");
        // The session user is a static field, so clearing it keeps a sign-in from one test from
        // carrying into the next.
        TWXUserSession.user = null;
    }

    /**
     * Returns the message of the most recent alert dialog, which the form and paywall tests use to
     * read errors and confirmations.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Reads the sample project from Realm at each call, so token changes made by the screens are
     * seen.
     */
    private static TWXProject project() {
        return TWXContentRepository.projectById("sample", context(), Realm.getDefaultInstance());
    }

    // ----- entitlements -----

    private Activity entitlements;
    /**
     * WebView of the open entitlements screen. pageAsks feeds URLs to its client as if the page
     * had navigated to them.
     */
    private WebView page;

    /**
     * Returns whether the screen's WebViewClient claims the URL, which is how the page's custom
     * scheme requests get handled.
     */
    private boolean pageAsks(String url) {
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    private void openEntitlements() throws Exception {
        entitlements = open(new Intent(context(), TWXEntitlementsActivity.class).putExtra("projectId", "sample"));
        page = views(entitlements.getWindow().getDecorView(), WebView.class).get(0);
    }

    @Test
    public void signinThroughTheFormStoresTheTokenAndLoadsTheSuccessPage() throws Exception {
        TWXAnalytics.performStartupTasks(context());
        openEntitlements();
        // The error response is queued first because the first sign-in consumes it, and the second
        // sign-in then gets the token.
        server.enqueue(new MockResponse().setBody("{error:'Wrong email address or password'}"));
        server.enqueue(new MockResponse().setBody("{token:'t1'}"));

        // A sign-in URL on the entitlements path is intercepted and the credentials are sent. On
        // an error body the page is sent to signin_error with the app id and the message
        // percent-encoded, so spaces become %20.
        pageAsks(server.url("/entitlements/sample?do=signin&username=reader&password=bad").toString());
        drain();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("do=signin_error&app_id=com.allalin.twixlreader&error=Wrong%20email%20address%20or%20password"));

        pageAsks(server.url("/entitlements/sample?do=signin&username=reader&password=secret").toString());
        drain();
        // A token answer is written to the project and passed back to the page on the
        // signin_succeeded URL.
        assertEquals("t1", project().getEntitlementToken());
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("do=signin_succeeded&app_id=com.allalin.twixlreader&token=t1"));
    }

    @Test
    public void pageActionsAnswerTrustedPagesOnlyAndSetAndClearTheToken() throws Exception {
        TWXAnalytics analytics = TWXAnalytics.sharedAnalytics(context());
        // A view is recorded before any token exists. The count below expects two views carrying
        // t2 once the token is set.
        analytics.trackCollectionIdView("home", "browse", "");
        openEntitlements();

        // With no token stored, the callback is loaded as JavaScript with an empty string
        // argument.
        assertTrue(pageAsks("tp-entitlements-get-token://?callback=gotToken"));
        assertEquals("javascript:gotToken(\"\");", shadowOf(page).getLastLoadedUrl());
        // After the page moves to another host, a device-info request is still claimed but no
        // callback is loaded, so the last URL stays that page. Loading the entitlements URL again
        // makes the following requests answered.
        page.loadUrl("https://elsewhere.example/");
        assertTrue(pageAsks("tp-device-info://?callback=gotInfo"));
        assertEquals("https://elsewhere.example/", shadowOf(page).getLastLoadedUrl());
        page.loadUrl(server.url("/entitlements/sample?do=signin_form").toString());

        // Setting a token stores it on the project, and after draining exactly two analytics view
        // rows must carry it.
        assertTrue(pageAsks("tp-entitlements-set-token://t2"));
        drain();
        assertEquals("t2", project().getEntitlementToken());
        assertEquals(2, Realm.getDefaultInstance().where(TWXAnalyticsView.class).equalTo("entitlementToken", "t2").findAll().size());

        // Clearing sets the token to an empty string, closes the screen and returns the message OK
        // to the caller.
        assertTrue(pageAsks("tp-entitlements-clear-token://"));
        assertEquals("", project().getEntitlementToken());
        assertTrue(entitlements.isFinishing());
        assertEquals("OK", shadowOf(entitlements).getResultIntent().getStringExtra("message"));
    }

    // ----- report a problem -----

    private Activity report;

    /**
     * Fills the email field, writes the description into the last form field on the screen and
     * presses Send report. The caller drains afterwards so the request can finish.
     */
    private void submit(String email, String description) {
        views(report.getWindow().getDecorView(), TWXFormEmailEditText.class).get(0).setText(email);
        List<TWXFormEditText> fields = views(report.getWindow().getDecorView(), TWXFormEditText.class);
        fields.get(fields.size() - 1).setText(description);
        views(report.getWindow().getDecorView(), Button.class).stream().filter(b -> b.getText().toString().equals("Send report")).findFirst().get().performClick();
    }

    @Test
    public void reportIsSentThanksAreShownAndTheEmailIsKept() throws Exception {
        report = open(new Intent(context(), TWXReportAProblemActivity.class).putExtra("projectId", "sample"));
        // The first submit gets a 500 whose error text is shown in a dialog, and the form stays
        // open. The second submit gets an empty JSON object and counts as sent.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{error:'Mail server down'}"));
        server.enqueue(new MockResponse().setBody("{}"));

        submit("me@example.com", "It crashes");
        drain();
        assertEquals("Mail server down", dialogMessage());
        assertTrue(!report.isFinishing());

        submit("me@example.com", "It crashes");
        drain();
        assertEquals("Thank you, your report was sent.", dialogMessage());
        // Dismissing the thanks dialog is what closes the form.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        drain();
        assertTrue(report.isFinishing());
        // takeRequest returns the earliest recorded request, which is the failed first submit. Its
        // form body still holds report_text starting with It.
        assertTrue(server.takeRequest().getBody().readUtf8().contains("report_text=It"));

        // A new form opens with the email entered before already filled in.
        Activity next = open(new Intent(context(), TWXReportAProblemActivity.class).putExtra("projectId", "sample"));
        assertEquals("me@example.com", views(next.getWindow().getDecorView(), TWXFormEmailEditText.class).get(0).getText().toString());
    }

    @Test
    public void reportFormChecksItsFieldsInOrder() throws Exception {
        // With the reviewer app type, a ticket number is also required once the email and
        // description pass.
        setting("appType", "reviewer");
        report = open(new Intent(context(), TWXReportAProblemActivity.class).putExtra("projectId", "sample"));
        // Each submit fixes one more field, so the dialogs show the checks in order: missing
        // email, invalid email, missing description, missing ticket number. Since every submit is
        // rejected, no request reaches the server.
        submit("", "");
        assertEquals("Please enter your email address.", dialogMessage());
        submit("me@", "");
        assertEquals("Please enter a valid email address.", dialogMessage());
        submit("me@example.com", "");
        assertEquals("Please describe the problem.", dialogMessage());
        submit("me@example.com", "It crashes");
        assertEquals("Please enter the support ticket number.", dialogMessage());
        assertEquals(0, server.getRequestCount());
    }

    // ----- settings, paywall, reviewer sign-in -----

    @Test
    public void paywallAnswersByAccessAndHowItCloses() throws Exception {
        // A collection that requires entitlements is behind the paywall. With allowClose false,
        // back returns FINISH, and with true it returns JUSTCLOSE.
        store(com.allalin.twixlreader.shared.model.realm.TWXCollection.class, "{id:'stories', requiresEntitlements:true}");
        Intent intent = new Intent(context(), TWXPaywallActivity.class).putExtra("collectionId", "stories").putExtra("allowClose", false);
        Activity locked = open(intent);
        locked.onBackPressed();
        assertEquals("FINISH", shadowOf(locked).getResultIntent().getStringExtra("message"));

        // new Intent(intent) copies the extras, so the original intent keeps allowClose false for
        // the third screen.
        Activity closable = open(new Intent(intent).putExtra("allowClose", true));
        closable.onBackPressed();
        assertEquals("JUSTCLOSE", shadowOf(closable).getResultIntent().getStringExtra("message"));

        Activity signingIn = open(intent);
        // The first button opens the entitlements screen. Once a token is stored and that screen
        // reports OK, the paywall passes OK on as its own result.
        views(signingIn.getWindow().getDecorView(), Button.class).get(0).performClick();
        Intent signin = shadowOf(signingIn).getNextStartedActivity();
        assertEquals(TWXEntitlementsActivity.class.getName(), signin.getComponent().getClassName());
        store(TWXProject.class, "{id:'sample', entitlementToken:'t3'}");
        shadowOf(signingIn).receiveResult(signin, Activity.RESULT_OK, new Intent().putExtra("message", "OK"));
        assertEquals("OK", shadowOf(signingIn).getResultIntent().getStringExtra("message"));
    }

    @Test
    public void reviewerProjectsNeedTheSigninAndReplaceWhatIsGone() throws Exception {
        setting("appType", "reviewer");
        // A bare activity hosts the project reload and receives the activities it starts, while
        // results collects each callback value.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With the reviewer app type and no admin key yet, the reload must start the login screen.
        TWXApplicationsAPITask.reloadProjects("allalin", host, results::add);
        Activity login = open(nextStarted(host));
        assertTrue(login instanceof TWXLoginActivity);

        // The login response supplies the admin API key that later project requests send, and a
        // successful login closes the screen.
        server.enqueue(new MockResponse().setBody("{username:'reviewer', owner:'allalin', admin_api_key:'key'}"));
        List<TWXFormEditText> fields = views(login.getWindow().getDecorView(), TWXFormEditText.class);
        fields.get(0).setText("reviewer");
        fields.get(1).setText("review");
        views(login.getWindow().getDecorView(), Button.class).get(0).performClick();
        drain();
        assertEquals("key", TWXUserSession.adminApiKey);
        assertTrue(login.isFinishing());

        // old has the same owner but is missing from the next response, so the reload must remove
        // it while adding the reviews project.
        store(TWXProject.class, "{id:'old', owner:'allalin'}");
        server.enqueue(new MockResponse().setBody("[{id:'reviews', title:'Review Copies', owner:'allalin'}]"));
        TWXApplicationsAPITask.reloadProjects("allalin", host, results::add);
        drain();
        // The first recorded request is the login and the second is the project reload, which must
        // carry the admin key.
        server.takeRequest();
        assertTrue(server.takeRequest().getBody().readUtf8().contains("admin_api_key=key"));
        // A successful reload reports null to the callback, and the store then holds two projects:
        // reviews and one other.
        assertEquals("[null]", results.toString());
        assertEquals("Review Copies", Realm.getDefaultInstance().where(TWXProject.class).equalTo("id", "reviews").findFirst().getName());
        assertNull(TWXContentRepository.projectById("old", context(), Realm.getDefaultInstance()));
        assertEquals(2, count(TWXProject.class));

        // A 500 answer reports the failure text to the callback instead of null.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        TWXApplicationsAPITask.reloadProjects("allalin", host, results::add);
        drain();
        assertEquals("[null, Failed to load projects]", results.toString());
    }
}
