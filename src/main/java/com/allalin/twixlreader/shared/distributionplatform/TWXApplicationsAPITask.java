/*
 * Reloads the signed-in user's project list for one owner filter from the platform's
 * "applications" endpoint and makes Realm mirror that list. Without a signed-in user it navigates
 * to login and makes no callback; without a network connection it reports an error at once.
 * Otherwise, on TWXAPICallQueue, it posts the username and filter with the standard parameters and
 * stores each returned project. It then deletes local projects of that owner that the response
 * left out, and reports null or an error text on the main thread. All writes share one
 * transaction, so a failure while storing leaves the previous list in place.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.categories.TWXUUID;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXUserSession;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TWXApplicationsAPITask extends TWXAPITask {

    private TWXApplicationsAPITask() {}

    public static void reloadProjects(final String filter, final Context context, final TWXCallbackCompletion completionCallback) {
        TWXLogger.info("Loading projects: " + filter);
        if (TWXUserSession.user == null) {
            TWXNavigator.navigateToLogin(context);
        } else if (!TWXHttpKit.isReachable(context)) {
            TWXLogger.error("Failed to load projects, no network connection");
            runCompletionCallback(completionCallback, "Failed to load projects, no network connection");
        } else {
            TWXAPICallQueue.execute(new Runnable() {
                @Override
                public void run() {
                    String pathStr = apiURLForActionNew("applications", context);

                    Map<String, String> arguments = new HashMap<>();

                    arguments.put("username", TWXUserSession.user.getUsername());
                    arguments.put("filter", filter);

                    Map<String, String> params = apiParameters(context, arguments);
                    // A per-call id stamped on every project in this response; projects still
                    // carrying an older id were not returned, and those are the ones treated as
                    // stale.
                    String sessionId = TWXUUID.UUIDString();
                    long start = System.currentTimeMillis();

                    try {

                        OkHttpClient httpClient = new OkHttpClient();

                        Request postRequest = TWXHttpKit.postRequest(pathStr, params, null, null);
                        Response response = httpClient.newCall(postRequest).execute();

                        TWXHttpKit.logHTTPRequest(postRequest, params);

                        if (response.isSuccessful()) {

                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            try {
                                JSONArray projectsArray = new JSONArray(response.body().string());
                                for (int index = 0; index < projectsArray.length(); index++) {
                                    JSONObject project = projectsArray.getJSONObject(index);
                                    // The stored name is copied from the response's "title"; a
                                    // project without "title" throws and aborts the whole reload.
                                    project.put("name", project.getString("title"));
                                    project.put("sessionId", sessionId);
                                    // Creates the project, or updates the stored one with the same
                                    // primary key, so projects that are already present take the
                                    // new id.
                                    realm.createOrUpdateObjectFromJson(TWXProject.class, project);
                                }
                                // Projects not returned in this response are removed
                                RealmResults<TWXProject> staleProjects = realm.where(TWXProject.class).notEqualTo("sessionId", sessionId).equalTo("owner", filter).findAll();
                                if (staleProjects.size() > 0) {
                                    // Relies on the live results shrinking as each object is
                                    // deleted, so taking index 0 repeatedly empties them.
                                    while(staleProjects.size() > 0) {
                                        staleProjects.get(0).deleteFromRealm();
                                    }
                                }
                                realm.commitTransaction();
                                runCompletionCallback(completionCallback, null);
                            } catch (Exception ex) {
                                TWXLogger.error("Failed to load projects", ex);
                                runCompletionCallback(completionCallback, "Failed to load projects");
                            } finally {
                                // The realm is still in a transaction only when the commit was not
                                // reached, so cancelling drops every project written from this
                                // response.
                                if (realm.isInTransaction()) {
                                    realm.cancelTransaction();
                                }
                                TWXContentRepository.closeRealm(realm);
                            }
                        } else {

                            JSONObject jObject = new JSONObject(response.body().string());

                            if (jObject.has("error")) {
                                TWXLogger.error(jObject.getString("error"));
                                runCompletionCallback(completionCallback, jObject.getString("error"));
                            } else {
                                TWXLogger.error(response.message() + " " + postRequest.body());
                                runCompletionCallback(completionCallback, response.message());
                            }
                        }
                        TWXHttpKit.logHttpStatistics(response, start);
                    } catch (Exception exception) {
                        // Failures outside the storing step end up here with a generic message,
                        // for example a network error or a non-JSON error body.
                        TWXLogger.error(exception);
                        runCompletionCallback(completionCallback, "Failed to load projects");
                    }
                }
            });
        }
    }
}
