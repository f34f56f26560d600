/*
 * Builds a javascript: URL from the request URI's callback parameter and an argument and loads it
 * in the WebView. Tokens go to the page as quoted JSON strings, device info as a JSON object.
 */
package com.allalin.twixlreader.shared.kits;

import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Answers a page's requests by calling the JavaScript function the request names in its
 * "callback" parameter.
 */
public final class TWXJavaScriptKit {

    private TWXJavaScriptKit() {
    }

    public static void runGetEntitlementToken(Uri uri, WebView webView, String token) {
        // quote adds the quotes and escapes the token, so a null token reaches the page as an
        // empty string.
        run(uri, webView, JSONObject.quote(token == null ? "" : token));
    }

    public static void runGetDeviceInfo(Uri uri, WebView webView, String deviceToken, String appVersion, String packageName, String entitlementsToken) {
        try {
            JSONObject info = new JSONObject();
            info.put("deviceToken", deviceToken);
            info.put("appVersion", appVersion);
            info.put("packageName", packageName);
            info.put("entitlementToken", entitlementsToken == null ? "" : entitlementsToken);
            run(uri, webView, info.toString());
        } catch (Exception ignored) {
            // JSONObject.put only fails for non-finite numbers
        }
    }

    private static void run(Uri uri, WebView webView, String argument) {
        String callback = uri.getQueryParameter("callback");
        // Without a callback parameter nothing is loaded.
        if (callback != null) {
            webView.loadUrl("javascript:" + callback + "(" + argument + ");");
        }
    }
}
