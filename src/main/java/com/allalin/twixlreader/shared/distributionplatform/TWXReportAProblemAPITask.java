/*
 * Sends a user's problem report to the report-a-problem API. reportAProblem checks the network
 * first. It then resolves the project's support address on TWXAPICallQueue, assembles the report
 * fields, merges them through apiParameters and posts them to the URL from apiURLForActionNew. It
 * maps the JSON reply to a callback result: null means the report was accepted, and any other
 * value is the message to show. The Realm instance used for the project lookup is opened and
 * closed inside the queued task.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.categories.TWXString;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.queues.TWXAPICallQueue;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class TWXReportAProblemAPITask extends TWXAPITask {

    private TWXReportAProblemAPITask() { }

    public static void reportAProblem(final String email, final String text, final String projectId, final int ticketId, final Context context, final TWXCallbackCompletion completionCallback) {

        if (!TWXHttpKit.isReachable(context)) {
            TWXLogger.error("Failed to report a problem, no network connection");
            // Unlike the other failure paths, the no-network message is translated through the
            // app's string resources.
            runCompletionCallback(completionCallback, TWXTranslationKit.translate(context, R.string.error_no_network_connection));
            return;
        }

        TWXAPICallQueue.execute(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                try {
                    // A null or empty projectId skips the lookup, leaving project null so that the
                    // default support address is used.
                    TWXProject project = null;
                    if (!TextUtils.isEmpty(projectId)) {
                        project = TWXContentRepository.projectById(projectId, context, realm);
                    }

                    String supportEmail = null;
                    if (project != null) supportEmail = project.getSupportEmail();
                    // The fallback also applies when the project exists but has no support address
                    // set.
                    if (TextUtils.isEmpty(supportEmail)) supportEmail = "support@helpdesk.example";

                    String subject = TWXTranslationKit.translate(context, R.string.report_a_problem_email_subject);

                    Map<String, String> additionalParameters = new HashMap<>();
                    additionalParameters.put("support_email", supportEmail);
                    additionalParameters.put("email", TWXString.safeEmptyString(email));
                    additionalParameters.put("report_text", TWXString.safeEmptyString(text));
                    // The current logger text travels with the report, alongside the user's own
                    // text.
                    additionalParameters.put("log", TWXString.safeEmptyString(TWXLogger.getLogText()));
                    additionalParameters.put("use_zendesk", "1");
                    // The integer id is always sent as its decimal string; for example, 0 becomes
                    // "0".
                    additionalParameters.put("support_ticket_id", Integer.toString(ticketId));
                    // The subject is the translated subject prefixed by the bracketed full app
                    // name; for example, app name Reader and subject Problem give "[Reader]
                    // Problem".
                    additionalParameters.put("subject", "[" + TWXReaderSettings.fullAppName(context) + "] " + subject);

                    // The report fields are merged with the common API parameters.
                    Map<String, String> parameters = apiParameters(context, additionalParameters);

                    final String url = apiURLForActionNew("report-a-problem", context);

                    long startTime = System.currentTimeMillis();
                    OkHttpClient client = new OkHttpClient();
                    Request request = TWXHttpKit.postRequest(url, parameters, null, null);
                    Response response = client.newCall(request).execute();
                    TWXHttpKit.logHTTPRequest(request, parameters);

                    // The body is parsed before the status check, so a non-JSON body sends a
                    // response of any status into the catch block.
                    JSONObject jObject = new JSONObject(response.body().string());
                    if (response.isSuccessful()) {
                        // On a successful status, any error key, even one with an empty value, is
                        // returned as the failure message, and only its absence counts as success.
                        if (jObject.has("error")) {
                            runCompletionCallback(completionCallback, jObject.getString("error"));
                        } else {
                            runCompletionCallback(completionCallback, null);
                        }
                    } else {
                        // Failing statuses prefer the server's error text and fall back to the
                        // HTTP reason phrase, logging whichever is used.
                        if (jObject.has("error")) {
                            TWXLogger.error(jObject.getString("error"));
                            runCompletionCallback(completionCallback, jObject.getString("error"));
                        } else {
                            TWXLogger.error(response.message());
                            runCompletionCallback(completionCallback, response.message());
                        }
                    }

                    TWXHttpKit.logHttpStatistics(response, startTime);

                } catch (Exception e) {
                    // Any exception, whether from network I/O, JSON parsing or the Realm lookup,
                    // yields this fixed English message rather than a translated one.
                    TWXLogger.error("Failed to report a problem", e);
                    runCompletionCallback(completionCallback, "Failed to report a problem");
                } finally {
                    // Closing in finally releases the thread's Realm instance on success and
                    // failure alike.
                    TWXContentRepository.closeRealm(realm);
                }
            }
        });
    }

}
