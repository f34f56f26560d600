/*
 * Fetches one project from the platform and mirrors it into the default Realm store. reloadProject
 * checks connectivity on the caller's thread, then runs the POST on the API call queue, parses the
 * JSON answer and hands it to storeProject. storeProject upserts styles, collections and items,
 * links them by id and deletes what the answer no longer lists. The completion callback gets null
 * on success and an error text on failure.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;

import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.realm.Realm;
import io.realm.RealmObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reloads one project from the platform: its collection styles, collections and content items.
 */
public final class TWXApplicationAPITask extends TWXAPITask {

    private TWXApplicationAPITask() {
    }

    public static void reloadProject(final String projectId, final Context context, final TWXCallbackCompletion completionCallback) {
        TWXLogger.info("Loading project: " + projectId);
        // With no network the callback runs at once on the calling thread and no request is
        // queued.
        if (!TWXHttpKit.isReachable(context)) {
            TWXLogger.error("Failed to load project, no network connection");
            runCompletionCallback(completionCallback, "No network connection");
            return;
        }

        TWXAPICallQueue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> arguments = new HashMap<>();
                    arguments.put("project_id", projectId);
                    // apiParameters builds the full parameter map from project_id and the context.
                    Map<String, String> params = apiParameters(context, arguments);

                    long startTime = System.currentTimeMillis();
                    Request request = TWXHttpKit.postRequest(apiURLForActionNew("project", context), params, null, null);
                    Response response = new OkHttpClient().newCall(request).execute();
                    // The request is logged after it has run; the params logging leaves out
                    // admin_api_key.
                    TWXHttpKit.logHTTPRequest(request, params);

                    // The body is parsed before the status is checked, so a body that is not JSON
                    // throws and ends in the catch with the generic message.
                    JSONObject answer = new JSONObject(response.body().string());
                    // Success needs both a 2xx status and no "error" key; a 2xx answer that
                    // carries "error" counts as a failure.
                    if (response.isSuccessful() && !answer.has("error")) {
                        storeProject(answer);
                        runCompletionCallback(completionCallback, null);
                    } else {
                        // The server's own error text is preferred over the HTTP reason phrase.
                        String error = answer.has("error") ? answer.getString("error") : response.message();
                        TWXLogger.error(error);
                        runCompletionCallback(completionCallback, error);
                    }
                    // Runs after storing and the callback, so the measured time includes the store
                    // work.
                    TWXHttpKit.logHttpStatistics(response, startTime);

                } catch (Exception exception) {
                    // Network, JSON and storeProject exceptions all land here; storeProject has
                    // already cancelled its transaction by then.
                    TWXLogger.error("Failed to load project", exception);
                    runCompletionCallback(completionCallback, "Failed to load project");
                }
            }
        });
    }

    /**
     * Writes the answer in one transaction and removes what it no longer holds; on any error the
     * store stays as it was.
     */
    private static void storeProject(JSONObject answer) throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            // Upsert by primary key; the returned managed project is what collections are linked
            // to below.
            TWXProject project = realm.createOrUpdateObjectFromJson(TWXProject.class, answer.getJSONObject("project"));

            Set<String> styleIds = new HashSet<>();
            JSONArray styles = answer.getJSONArray("collectionStyles");
            for (int i = 0; i < styles.length(); i++) {
                styleIds.add(realm.createOrUpdateObjectFromJson(TWXCollectionStyle.class, styles.getJSONObject(i)).getId());
            }

            Set<String> collectionIds = new HashSet<>();
            JSONArray collections = answer.getJSONArray("collections");
            for (int i = 0; i < collections.length(); i++) {
                JSONObject json = collections.getJSONObject(i);
                // Existence is checked before the upsert, because afterwards every collection
                // would look as if it already existed.
                boolean isNew = realm.where(TWXCollection.class).equalTo("id", json.getString("id")).findFirst() == null;
                TWXCollection collection = realm.createOrUpdateObjectFromJson(TWXCollection.class, json);
                // A new collection opens as the platform says, without a redirect
                if (isNew) {
                    collection.setPreviousOpenCollectionAs(collection.getOpenCollectionAs());
                }
                // The JSON names related objects by id (collectionStyleId, collectionId), so links
                // are set here from those ids after each upsert.
                collection.setProject(project);
                // optString gives an empty id when collectionStyleId is missing; findFirst returns
                // null when no style matches, and the style link is then cleared.
                collection.setCollectionStyle(realm.where(TWXCollectionStyle.class).equalTo("id", json.optString("collectionStyleId")).findFirst());
                collectionIds.add(collection.getId());
            }

            Set<String> itemIds = new HashSet<>();
            JSONArray items = answer.getJSONArray("contentItems");
            for (int i = 0; i < items.length(); i++) {
                TWXContentItem item = realm.createOrUpdateObjectFromJson(TWXContentItem.class, items.getJSONObject(i));
                // Items are stored after all collections, so the collection an item names is
                // already written in this transaction.
                item.setCollection(realm.where(TWXCollection.class).equalTo("id", item.getCollectionId()).findFirst());
                itemIds.add(item.getId());
            }

            // Stored items of this project whose id did not appear in the answer are deleted; an
            // empty contentItems array therefore removes all of the project's items.
            for (TWXContentItem item : realm.where(TWXContentItem.class).equalTo("projectId", project.getId()).findAll()) {
                deleteIfGone(item, item.getId(), itemIds);
            }
            for (TWXCollection collection : realm.where(TWXCollection.class).equalTo("projectId", project.getId()).findAll()) {
                deleteIfGone(collection, collection.getId(), collectionIds);
            }
            // Commits only after the deletes; if anything above throws, the finally cancels and
            // nothing of this answer is kept.
            realm.commitTransaction();
        } finally {
            // After a successful commit isInTransaction is false, so this only rolls back when an
            // exception left the transaction open.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            // Closes the Realm opened at the top of this method on every path.
            TWXContentRepository.closeRealm(realm);
        }
    }

    /**
     * Deletes a managed object whose id is not in the set seen in the answer; it must run inside
     * the open transaction.
     */
    private static void deleteIfGone(RealmObject object, String id, Set<String> ids) {
        if (!ids.contains(id)) {
            object.deleteFromRealm();
        }
    }
}
