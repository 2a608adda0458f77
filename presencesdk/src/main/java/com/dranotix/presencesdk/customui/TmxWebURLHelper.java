/*
 * Decides whether to open the host backend's configured web URL, either in an in-app web view or
 * in an external app, and limits how often that happens. A launch is attempted when five minutes
 * have passed since the last attempt in this process, or when the URL differs from the one last
 * saved in shared preferences. The launch mode comes from the configuration's launch URL value,
 * matched against two fixed strings.
 */
package com.dranotix.presencesdk.customui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.TmxWebUriHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

public class TmxWebURLHelper {

    private static final String WEB_URL_INTERNAL = "internal";
    private static final String WEB_URL_EXTERNAL = "external";
    private static final String TAG = TmxWebURLHelper.class.getSimpleName();

    private static final String WEB_URL_PREFS = "presence_sdk_WebURLPrefStorage";
    private static final String PREF_LAST_WEB_URL_SHOW = "web_url_last_show";
    /**
     * Five minutes in milliseconds (300000).
     */
    private static final long limit = 5 * 60 * 1000;
    /**
     * Time of the last attempt, kept only in memory; 0 means no attempt yet, which
     * isTimePassToShow treats as due.
     */
    private static AtomicLong lastTime = new AtomicLong(0);

    public static void checkIfShowWebURL(@NonNull Context context) {
        TMLoginConfiguration configuration =
                ConfigManager.getInstance(context).getLoginConfiguration(
                        TMLoginApi.BackendName.HOST);
        if(null == configuration) {
            Log.e(TAG, "Configuration is not available. Maybe retrieving cached configuraiton failed.");
            return;
        }
        String webURL = configuration.getWebViewURL();
        // updateWebURL runs on every check, not only when the time window has passed, so a changed
        // URL is always recorded and can force a launch by itself.
        boolean isWebURLChanged = updateWebURL(context, webURL);

        if (isTimePassToShow() || isWebURLChanged) {
            // The timestamp is reset before the URL is validated, so an invalid URL or an unknown
            // launch mode still starts a new five-minute wait.
            lastTime.set(System.currentTimeMillis());
            if (configuration.getLaunchURL() != null && !webURL.isEmpty() && checkURL(webURL)) {
                switch (configuration.getLaunchURL()) {
                    case WEB_URL_INTERNAL:
                        TmxWebUriHelper.openWebUriWebView(context, webURL);
                        GameDayHelper.setGameDayFlowInForeground();
                        break;
                    case WEB_URL_EXTERNAL:
                        TmxWebUriHelper.openWebUriExternal(context, webURL);
                        GameDayHelper.setGameDayFlowInForeground();
                        break;
                    default:
                        Log.e(TAG, "Web URL launch method unknown");
                }
            }
        }
    }

    /**
     * Only checks that java.net.URL can parse the string, which requires a protocol it recognizes;
     * nothing is fetched.
     */
    private static boolean checkURL(String webURL) {
        try {
            URL url = new URL(webURL);
            return true;
        } catch (MalformedURLException urlException) {
            Log.e(TAG, "apigee web url is invalid.");
        }
        return false;
    }

    public static void clearSavedState() {
        lastTime.set(0);
    }

    private static boolean isTimePassToShow() {
        final long now = System.currentTimeMillis();
        final long last = lastTime.get();
        final long passed = now - last;
        // Example: a last attempt at 1000 ms and now at 241000 ms gives 240000 ms passed, which is
        // under the 300000 ms limit, so this returns false unless last is 0.
        return last == 0 || passed > limit;
    }

    private static boolean updateWebURL(Context context, @NonNull String webURL) {
        boolean result = false;
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(WEB_URL_PREFS, Context.MODE_PRIVATE);
        String lastCachedItem = sharedPreferences.getString(PREF_LAST_WEB_URL_SHOW, "");
        // When nothing was stored or the stored value differs, this saves the URL and returns
        // true; an identical stored URL returns false without writing.
        if (TextUtils.isEmpty(lastCachedItem) || !TextUtils.equals(lastCachedItem, webURL)) {
            sharedPreferences.edit().putString(PREF_LAST_WEB_URL_SHOW, webURL)
                    .apply();
            result = true;
        }
        return result;
    }
}
