/*
 * Posts a batch of analytics data to the platform's "analytics" endpoint and reports the outcome
 * through a completion callback on the main thread: null on success, otherwise an error text.
 * Without a network connection, the callback gets "No network connection" at once and nothing is
 * queued. Otherwise the request runs on TWXAPICallQueue, with a JSON body built from the standard
 * API parameters plus "analyticsData" and "appKey".
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;

import org.json.JSONObject;

public final class TWXAnalyticsAPITask extends TWXAPITask {

    private TWXAnalyticsAPITask() {
    }

    public static void sendData(final JSONObject data, final Context context, final TWXCallbackCompletion completionCallback) {
        if (!TWXHttpKit.isReachable(context)) {
            TWXLogger.error("Failed to send history data, no network connection");
            runCompletionCallback(completionCallback, "No network connection");
        } else {
            TWXAPICallQueue.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String pathStr = apiURLForActionNew("analytics", context);

                        JSONObject jsonObject = new JSONObject(apiParameters(context));

                        jsonObject.put("analyticsData", data);
                        jsonObject.put("appKey", TWXReaderSettings.applicationId(context));

                        // Send the numeric parameters as numbers instead of strings
                        jsonObject.put("install_date", Integer.parseInt(jsonObject.getString("install_date")));
                        jsonObject.put("screen_width", Integer.parseInt(jsonObject.getString("screen_width")));
                        jsonObject.put("screen_height", Integer.parseInt(jsonObject.getString("screen_height")));
                        // screen_scale keeps its fraction, so "1.5" becomes 1.5. If any of these
                        // four values fails to parse, the request is not sent and the catch below
                        // reports the exception text.
                        jsonObject.put("screen_scale", Float.parseFloat(jsonObject.getString("screen_scale")));

                        // The log copy is parsed from the serialized body, so removing the admin
                        // key from it leaves the request itself unchanged.
                        JSONObject loggedObject = new JSONObject(jsonObject.toString());
                        loggedObject.remove("admin_api_key");
                        TWXLogger.debug("Sending data: " + loggedObject.toString(4));

                        long startTime = System.currentTimeMillis();

                        OkHttpClient httpClient = new OkHttpClient();

                        // The body is the indented form of the JSON that was logged, but with the
                        // admin key still included.
                        Request postRequest = TWXHttpKit.postRequest(pathStr, null, jsonObject.toString(4), null);
                        Response response = httpClient.newCall(postRequest).execute();

                        TWXHttpKit.logHTTPRequest(postRequest);

                        if (response.isSuccessful()) {
                            runCompletionCallback(completionCallback, null);
                        } else {
                            // Error responses are expected to carry a JSON body; a non-JSON body
                            // throws, and the exception text becomes the reported error. An
                            // "error" field takes precedence over the HTTP status message.
                            JSONObject jObject = new JSONObject(response.body().string());

                            if (jObject.has("error")) {
                                TWXLogger.error(jObject.getString("error"));
                                runCompletionCallback(completionCallback, jObject.getString("error"));
                            } else {
                                TWXLogger.error(response.message());
                                runCompletionCallback(completionCallback, response.message());
                            }
                        }

                        // Uses the start time taken before the client was built, so the measured
                        // time covers client setup as well as the call.
                        TWXHttpKit.logHttpStatistics(response, startTime);

                    } catch (Exception exception) {
                        TWXLogger.error("Failed to send analytics", exception);
                        runCompletionCallback(completionCallback, exception.toString());
                    }
                }
            });
        }
    }
}
