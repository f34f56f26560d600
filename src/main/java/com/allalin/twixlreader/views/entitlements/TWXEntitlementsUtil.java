/*
 * Reads the project's entitlements URL from the store and appends the action, the app identifier
 * and at most one extra pair as query parameters, returning the result as a string.
 */
package com.allalin.twixlreader.views.entitlements;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

import io.realm.Realm;

/**
 * Builds the entitlement server's URLs from the project's entitlements URL.
 */
public final class TWXEntitlementsUtil {

    private TWXEntitlementsUtil() {
    }

    public static String urlForAction(String projectId, String action, Context context) {
        return urlForAction(projectId, action, null, null, context);
    }

    // "" when the project has no entitlement server
    public static String urlForAction(String projectId, String action, String paramName, String paramValue, Context context) {
        Realm realm = Realm.getDefaultInstance();
        TWXProject project = TWXContentRepository.projectById(projectId, context, realm);
        String baseUrl = project == null ? null : project.getEntitlementsUrl();
        // Only the URL string is kept, so the store can be closed before the URL is built.
        TWXContentRepository.closeRealm(realm);
        if (TextUtils.isEmpty(baseUrl)) {
            return "";
        }
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("do", action)
                .appendQueryParameter("app_id", TWXReaderSettings.appIdentifier(context));
        // Both name and value must be non-null; with either null the URL ends after app_id, as in
        // the three-argument form.
        if (paramName != null && paramValue != null) {
            builder.appendQueryParameter(paramName, paramValue);
        }
        return builder.build().toString();
    }
}
