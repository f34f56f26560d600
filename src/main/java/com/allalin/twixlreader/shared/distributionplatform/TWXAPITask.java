/*
 * Base for the platform API task classes, holding the helpers that their static request methods
 * share. It builds endpoint URLs from the configured base URLs and builds the map of device, app
 * and environment parameters sent with requests. It also posts completion callbacks to the main
 * thread. The constructor is protected, so it runs only through subclasses.
 */
package com.allalin.twixlreader.shared.distributionplatform;

import android.content.Context;
import android.os.Build;

import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.categories.TWXUUID;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.TWXUserSession;

import java.util.HashMap;
import java.util.Map;

import needle.Needle;

public class TWXAPITask {

    protected TWXAPITask() {
    }

    // ----------------------------------------------
    // API Urls
    // ----------------------------------------------

    protected static String apiURLForAction(String action, Context context) {
        // Plain string concatenation: no separator is inserted between the base URL and the
        // action.
        return TWXReaderSettings.apiUrlString(context) + action;
    }

    protected static String apiURLForActionNew(String action, Context context) {
        // Same as apiURLForAction, but on the base returned by apiUrlStringNew, which the
        // analytics and applications tasks use.
        return TWXReaderSettings.apiUrlStringNew(context) + action;
    }

    // ----------------------------------------------
    // API Parameters
    // ----------------------------------------------

    public static Map<String, String> apiParameters(final Context context) {
        return apiParameters(context, null);
    }

    protected static Map<String, String> apiParameters(final Context context, Map<String, String> additionalParameters) {
        // Caller-supplied entries go in first, so a standard key set below overwrites any caller
        // value of the same name; for example, an extra "name" entry is replaced by manufacturer
        // and model.
        Map<String, String> params = new HashMap<>();

        if (additionalParameters != null) {
            params.putAll(additionalParameters);
        }
        params.put("uuid", TWXDeviceKit.getUUID(context));

        params.put("type", TWXDeviceKit.twxDeviceType(context));
        params.put("device_model", TWXDeviceKit.twxDeviceModel());
        // Every value is stored as a string; TWXAnalyticsAPITask parses some of them back into
        // numbers before sending.
        params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        params.put("name", Build.MANUFACTURER + " " + Build.MODEL);
        params.put("app_version", TWXReaderSettings.appVersion(context));
        params.put("twixl_version", TWXReaderSettings.twixlVersion(context));
        params.put("twixl_build", TWXReaderSettings.twixlBuild(context));
        params.put("install_date", TWXDeviceKit.twxInstallDate(context));

        params.put("screen_width", String.valueOf(TWXDeviceKit.getScreenWidthPortraitAsScaledPixels(context)));
        params.put("screen_height", String.valueOf(TWXDeviceKit.getScreenHeightPortraitAsScaledPixels(context)));
        params.put("system_bar_height", String.valueOf(TWXPreferences.systemBarHeight(context)));
        params.put("screen_scale", String.valueOf(TWXPixelKit.getDensity(context)));
        params.put("app_identifier", TWXReaderSettings.appIdentifier(context));
        // A new random id is made on every call, so each request built from this map carries its
        // own value.
        params.put("session_id", "session-" + TWXUUID.UUIDString());
        params.put("calculate_cell_sizes", "0");
        params.put("db_environment", TWXReaderSettings.environment(context));

        // db_environment defaults to the environment setting and is replaced only when the
        // dbEnvironment setting differs from "".
        if (!"".equals(TWXReaderSettings.dbEnvironment(context))) {
            params.put("db_environment", TWXReaderSettings.dbEnvironment(context));
        }

        // Reviewer apps also send the admin key and a fixed "reviewer" environment. A username is
        // added only when a signed-in user has one, and it overrides any username the caller
        // passed in.
        if (TWXReaderSettings.appType(context) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer) {
            params.put("admin_api_key", TWXUserSession.adminApiKey);
            params.put("environment", "reviewer");

            if (TWXUserSession.user != null && TWXUserSession.user.getUsername() != null) {
                params.put("username", TWXUserSession.user.getUsername());
            }
        }
        return params;
    }

    /**
     * Posts the callback to the main thread through Needle, so callers get results there even
     * though the requests run on TWXAPICallQueue. The callback must not be null, because it is
     * invoked there unchecked.
     */
    protected static void runCompletionCallback(final TWXCallbackCompletion callback, final String result) {
        Needle.onMainThread().execute(new Runnable() {
            @Override
            public void run() {
                callback.complete(result);
            }
        });
    }
}
