/*
 * Signs a device in to a project's entitlement server and stores the token it returns. signin
 * checks the network on the calling thread, then queues the work on TWXAPICallQueue. The queued
 * task builds POST parameters from device data plus the URI's query string, posts them to the
 * project's signin URL and parses the JSON reply. A changed token is written to the project inside
 * a Realm transaction and reported to analytics. Each outcome is reported through
 * runCompletionCallback, with null for success or an error message.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.analytics.TWXAnalytics;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;
import com.allalin.twixlreader.views.entitlements.TWXEntitlementsUtil;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class TWXEntitlementsSigninTask extends TWXAPITask {

    /**
     * The class holds only a static entry point, and the private constructor keeps it from being
     * instantiated.
     */
    private TWXEntitlementsSigninTask() { }

    public static void signin(final String projectId, final Uri uri, final Context context, final TWXCallbackCompletion completionCallback) {

        // Without a network the request is never queued, and the callback gets the fixed message
        // at once.
        if (!TWXHttpKit.isReachable(context)) {
            TWXLogger.error("Failed to send history data, no network connection");
            runCompletionCallback(completionCallback, "No network connection");
            return;
        }

        TWXAPICallQueue.execute(new Runnable() {
            @Override
            public void run() {
                // A Realm instance is confined to the thread that opened it, so it is opened
                // inside run() on the queue thread and closed in the finally block on every path.
                Realm realm = Realm.getDefaultInstance();
                try {

                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("do", "signin");
                    parameters.put("app_id", TWXReaderSettings.appIdentifier(context));
                    parameters.put("udid", TWXDeviceKit.getUUID(context));
                    parameters.put("device_model", TWXDeviceKit.twxDeviceModel());
                    parameters.put("app_version", TWXReaderSettings.appVersion(context));

                    // Query parameters are added after the fixed ones, so a key with the same name
                    // replaces the fixed value: a URI ending in ?do=x&code=1 sends do=x instead of
                    // signin, plus code=1.
                    Set<String> queryStringKeys = uri.getQueryParameterNames();
                    for (String key : queryStringKeys) {
                        String value = uri.getQueryParameter(key);
                        parameters.put(key, value);
                    }

                    // If the project lookup yields null, the getId call throws and the catch block
                    // reports the generic sign-in failure.
                    TWXProject project = TWXContentRepository.projectById(projectId, context, realm);
                    String url = TWXEntitlementsUtil.urlForAction(project.getId(), "signin", context);

                    long startTime = System.currentTimeMillis();
                    OkHttpClient client = new OkHttpClient();
                    Request request = TWXHttpKit.postRequest(url, parameters, null, null);
                    Response response = client.newCall(request).execute();
                    TWXHttpKit.logHTTPRequest(request, parameters);

                    // The body is parsed as JSON before the status is checked, so a non-JSON reply
                    // of any status throws and lands in the catch block instead of the branches
                    // below.
                    JSONObject jObject = new JSONObject(response.body().string());
                    // A 500 response is parsed the same way as a successful one
                    if(response.isSuccessful() || 500 == response.code()) {
                        // A present, non-empty token means success; otherwise a non-empty error
                        // string is passed on, and a reply with neither gets the fixed "Token is
                        // missing" message.
                        if (jObject.has("token") && !TextUtils.isEmpty(jObject.getString("token"))) {

                            String token = jObject.getString("token");

                            // The comparison ignores case, so a token that differs from the stored
                            // one only in letter case is neither saved nor reported to analytics,
                            // though the callback still signals success.
                            if (!token.equalsIgnoreCase(project.getEntitlementToken())) {
                                // The project is a managed object of this Realm, so its setter
                                // must run between beginTransaction and commitTransaction.
                                realm.beginTransaction();
                                project.setEntitlementToken(token);
                                realm.commitTransaction();

                                TWXAnalytics.sharedAnalytics(context).signinWithEntitlementToken(token, project.getId());
                            }

                            runCompletionCallback(completionCallback, null);
                        } else if (jObject.has("error") && !TextUtils.isEmpty(jObject.getString("error"))) {
                            String error = jObject.getString("error");
                            runCompletionCallback(completionCallback, error);
                        } else {
                            runCompletionCallback(completionCallback, "Token is missing");
                        }
                    } else {
                        // For other failing statuses, the JSON error field is preferred over the
                        // HTTP reason phrase, and whichever is used is also logged.
                        if (jObject.has("error")) {
                            TWXLogger.error(jObject.getString("error"));
                            runCompletionCallback(completionCallback, jObject.getString("error"));
                        } else {
                            TWXLogger.error(response.message());
                            runCompletionCallback(completionCallback, response.message());
                        }
                    }

                    // Statistics are logged only when no exception occurred, because the catch
                    // path skips this line.
                    TWXHttpKit.logHttpStatistics(response, startTime);

                } catch (Exception e) {
                    TWXLogger.error("Failed to sign in", e);
                    runCompletionCallback(completionCallback, "Failed to sign in");
                } finally {
                    TWXContentRepository.closeRealm(realm);
                }
            }
        });
    }

}
