/*
 * Signs a reviewer in against the platform's login action. The request runs on the API call queue;
 * on a 2xx answer that contains admin_api_key, the key and the user are stored in TWXUserSession's
 * static fields and the callback gets null. Otherwise the callback gets the server's error or the
 * HTTP reason phrase.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;

import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.model.TWXUserSession;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The reviewer sign-in: on success the user session holds the reviewer and the admin API key.
 */
public final class TWXLoginAPITask extends TWXAPITask {

    private TWXLoginAPITask() {
    }

    public static void login(final String username, final String password, final Context context, final TWXCallbackCompletion completionCallback) {
        // With no network the callback runs at once on the calling thread and nothing is queued.
        if (!TWXHttpKit.isReachable(context)) {
            runCompletionCallback(completionCallback, "No network connection");
            return;
        }
        TWXAPICallQueue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> arguments = new HashMap<>();
                    arguments.put("username", username);
                    arguments.put("password", password);
                    // Only username and password are sent, without the extra API parameters used
                    // for project loading, and the request is not logged.
                    Request request = TWXHttpKit.postRequest(apiURLForActionNew("login", context), arguments, null, null);
                    Response response = new OkHttpClient().newCall(request).execute();
                    JSONObject answer = new JSONObject(response.body().string());
                    // The key's presence decides success, so a 2xx answer without it counts as a
                    // failure.
                    if (response.isSuccessful() && answer.has("admin_api_key")) {
                        TWXUserSession.adminApiKey = answer.getString("admin_api_key");
                        // A missing owner becomes an empty string, while a missing username throws
                        // and ends in the catch.
                        TWXUserSession.user = new TWXUserSession.TWXUser(answer.getString("username"), answer.optString("owner"));
                        runCompletionCallback(completionCallback, null);
                    } else {
                        // Falls back to the HTTP reason phrase when the answer has no "error".
                        runCompletionCallback(completionCallback, answer.optString("error", response.message()));
                    }
                } catch (Exception exception) {
                    TWXLogger.error("Failed to sign in", exception);
                    runCompletionCallback(completionCallback, "Failed to sign in");
                }
            }
        });
    }
}
