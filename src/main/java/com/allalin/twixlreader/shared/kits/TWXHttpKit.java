/*
 * Builds OkHttp POST requests, logs requests and timings through TWXLogger, and checks whether a
 * network is connected.
 */
package com.allalin.twixlreader.shared.kits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Map;

public final class TWXHttpKit {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private TWXHttpKit() {
    }

    public static boolean isReachable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected means an active network that is up; it says nothing about whether the server
        // answers.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A POST of either form params or a JSON body, with optional extra headers.
     */
    public static Request postRequest(String url, Map<String, String> params, String json, Map<String, String> headers) {
        RequestBody body;
        // A JSON body takes precedence, and params are then ignored.
        if (json != null) {
            body = RequestBody.create(JSON, json);
        } else {
            FormEncodingBuilder form = new FormEncodingBuilder();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // Null values are sent as empty strings, so the key still appears in the form.
                    form.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
                }
            }
            body = form.build();
        }
        Request.Builder builder = new Request.Builder().url(url).post(body);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header replaces any earlier value with the same name.
                builder.header(header.getKey(), header.getValue());
            }
        }
        return builder.build();
    }

    public static void logHTTPRequest(Request request) {
        TWXLogger.debug("[HTTP] " + request.method() + " " + request.urlString());
    }

    /**
     * Each param is logged as its own debug line, except admin_api_key, which is never written to
     * the log.
     */
    public static void logHTTPRequest(Request request, Map<String, String> params) {
        logHTTPRequest(request);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (!"admin_api_key".equals(param.getKey())) {
                    TWXLogger.debug("[HTTP]   " + param.getKey() + " = " + param.getValue());
                }
            }
        }
    }

    public static void logHttpStatistics(Response response, long startTime) {
        // Elapsed time is counted from the caller's start time, so it covers whatever the caller
        // did in between, e.g. storing the answer.
        TWXLogger.debug("[HTTP] " + response.code() + " " + response.request().urlString() + " in " + (System.currentTimeMillis() - startTime) + " ms");
    }
}
