/*
 * Helpers shared by the Robolectric tests. reset clears every model class in MODELS and two static
 * fields; setting and store change configuration and records; open, nextStarted and drain move
 * activities and queued work along. Tests call reset first, then seed or store, then open a screen
 * and drain.
 */
package com.allalin.twixlreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.allalin.twixlreader.shared.analytics.TWXAnalytics;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsSession;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsView;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;
import com.allalin.twixlreader.views.base.TWXProgressHUD;

import io.realm.Realm;
import io.realm.RealmObject;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Shared set-up of the Robolectric tests: an empty store, settings, and waiting for the API queue. */
public final class TestSupport {

    /**
     * reset deletes only these classes; a model left out here keeps its rows from one test to the
     * next.
     */
    private static final Class<?>[] MODELS = {TWXProject.class, TWXCollection.class, TWXContentItem.class,
            TWXCollectionStyle.class, TWXAnalyticsSession.class, TWXAnalyticsView.class};

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Empties the store and forgets the process-wide analytics instance. */
    @SuppressWarnings("unchecked")
    public static void reset() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (Class<?> model : MODELS) {
            // The cast lets where accept a class held as Class<?>; every object of each class is
            // deleted inside one transaction.
            for (RealmObject object : realm.where((Class<RealmObject>) model).findAll()) {
                object.deleteFromRealm();
            }
        }
        realm.commitTransaction();
        // Static fields outlive a single test, so the cached analytics instance and progress
        // dialog are nulled by reflection; renaming either field makes reset throw
        // NoSuchFieldException.
        Field instance = TWXAnalytics.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field hud = TWXProgressHUD.class.getDeclaredField("dialog");
        hud.setAccessible(true);
        hud.set(null, null);
    }

    public static void setting(String name, String value) throws Exception {
        Context context = context();
        // Writes a meta-data entry under the twx. prefix, so setting("maxCacheSize", "1000") sets
        // twx.maxCacheSize; it relies on the package's metaData bundle already existing.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("twx." + name, value);
    }

    public static <E extends RealmObject> E store(Class<E> model, String json) throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Creates the object or, when one with the same primary key exists, updates only the
        // fields present in the JSON, so {id:'sample', nextFullReload:0} changes just that field.
        // The org.json parser accepts the single-quoted, unquoted-key style used here.
        E object = realm.createOrUpdateObjectFromJson(model, new JSONObject(json));
        realm.commitTransaction();
        // The returned object belongs to a default Realm instance that is left open.
        return object;
    }

    public static <E extends RealmObject> int count(Class<E> model) {
        return Realm.getDefaultInstance().where(model).findAll().size();
    }

    /** Waits until the API queue has run what was queued, then runs what it posted to the main thread. */
    public static void drain() throws Exception {
        // Three rounds let work queued by one round's task or main-thread post also run.
        for (int round = 0; round < 3; round++) {
            CountDownLatch latch = new CountDownLatch(1);
            TWXAPICallQueue.execute(latch::countDown);
            // The await result is ignored, so a queue that never runs the task costs 20 s per
            // round instead of failing. idleFor then runs main-thread posts and timers due within
            // 50 ms.
            latch.await(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Opens the screen an intent names, as the system would, through onResume. */
    public static Activity open(Intent intent) throws Exception {
        // Resolves the activity class by name from the intent's component; an intent without a
        // component fails with a NullPointerException.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next screen an activity started, waiting for the API queue while there is none yet. */
    public static Intent nextStarted(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Up to 50 tries, each a 50 ms sleep and a drain, then null if nothing was started.
        // getNextStartedActivity consumes the intent, so a second call sees the next one.
        for (int i = 0; i < 50 && intent == null; i++) {
            Thread.sleep(50);
            drain();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /**
     * A sample project as a reload stores it: a browse root "home" and a detail collection
     * "stories", each with items; no reload is due.
     */
    public static void seed() throws Exception {
        store(TWXProject.class, "{id:'sample', name:'Sample', nextFullReload:4102444800000, entitlementToken:'', entitlementsUrl:'http://localhost:9/entitlements/sample',"
                + " navBarBackgroundColor:'#1565C0', navBarForegroundColor:'#FFFFFF', searchCellStyleId:'grid', searchCollectionStyleId:'grid', allowSocialSharing:true}");
        store(TWXCollectionStyle.class, "{id:'grid', columns:2, cellHeight:100, backgroundColor:'#FFFFFF'}");
        store(TWXCollection.class, "{id:'home', projectId:'sample', title:'Home', root:true, openCollectionAs:'browse', previousOpenCollectionAs:'browse', project:{id:'sample'}, collectionStyle:{id:'grid'}}");
        store(TWXCollection.class, "{id:'stories', projectId:'sample', title:'Stories', openCollectionAs:'detail', previousOpenCollectionAs:'detail', project:{id:'sample'}, collectionStyle:{id:'grid'}}");
        // Each row is id, collection, content type, title and contentData; the row index becomes
        // sortOrder, so items keep this order within their collection.
        String[][] items = {
                {"cover-story", "home", "indesign-article", "Cover Story", ""},
                {"website", "home", "weblink", "Our Website", "https://sample.example/"},
                {"first-story", "stories", "indesign-article", "First Story", ""},
                {"second-story", "stories", "image", "Second Story", ""},
        };
        for (int i = 0; i < items.length; i++) {
            // The nested {id:...} objects link to the collection already stored under that id; the
            // article and cover URLs are built from the item id.
            store(TWXContentItem.class, "{id:'" + items[i][0] + "', name:'" + items[i][0] + "', projectId:'sample', collectionId:'" + items[i][1] + "', sortOrder:" + i
                    + ", contentType:'" + items[i][2] + "', titleText:'" + items[i][3] + "', tocTitleText:'" + items[i][3] + "', contentData:'" + items[i][4]
                    + "', articleUrl:'https://sample.example/" + items[i][0] + "', coverImageUrl:'http://localhost:9/covers/" + items[i][0] + ".png', collection:{id:'" + items[i][1] + "'}}");
        }
    }
}
