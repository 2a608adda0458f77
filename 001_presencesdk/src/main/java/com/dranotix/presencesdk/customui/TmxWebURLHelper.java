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

/**
 * Decides whether the configured web URL should be opened, throttled by a process-wide timer and a
 * URL stored in shared preferences.
 */
public class TmxWebURLHelper {

    private static final String TAG = TmxWebURLHelper.class.getSimpleName();
    private static final String WEB_URL_INTERNAL = "internal";
    private static final String WEB_URL_EXTERNAL = "external";
    private static final String WEB_URL_PREFS = "presence_sdk_WebURLPrefStorage";
    private static final String PREF_LAST_WEB_URL_SHOW = "web_url_last_show";

    /**
     * 1000 * 60 * 5 = 300,000 ms, five minutes.
     */
    private static final long limit = 1000 * 60 * 5;
    /**
     * Shared by all callers in the process. 0 means nothing was launched yet and is not persisted,
     * so a new process starts at 0.
     */
    private static AtomicLong lastTime = new AtomicLong(0);

    /**
     * Only check web url when it is time more than 5 min without launch or configuation web url is different from previous one.
     * If time pass 5 mins, but web url is the same as last one, wouldn't launch url. If weburl is different, launch the url.
     * The login configuration may be null, in which case nothing is launched.
     */
    public static void checkIfShowWebURL(@NonNull Context context) {
        TMLoginConfiguration configuration = ConfigManager.getInstance(context)
                .getLoginConfiguration(TMLoginApi.BackendName.HOST);
        if (null == configuration) {
            Log.e(TAG, "Configuration is not available. Maybe retrieving cached " +
                    "configuraiton failed.");
            return;
        }
        String webURL = configuration.getWebViewURL();
        // Runs before the time check, so the stored URL is refreshed on every call, even when
        // nothing is launched.
        boolean isWebURLChanged = updateWebURL(context, webURL);

        if (isTimePassToShow() || isWebURLChanged) {
            // launch url happens only if it is more than limit time frame since last time app launch the web url.
            lastTime.set(System.currentTimeMillis());

            // webURL is dereferenced here and passed to updateWebURL as @NonNull, so the
            // configuration must supply a non-null value.
            if (configuration.getLaunchURL() == null || webURL.isEmpty() || !checkURL(webURL)) {
                return;
            }
            // String switch compares with equals: only the exact lowercase values "external" and
            // "internal" launch.
            switch (configuration.getLaunchURL()) {
                case WEB_URL_EXTERNAL:
                    TmxWebUriHelper.openWebUriExternal(context, webURL);
                    GameDayHelper.setGameDayFlowInForeground();
                    break;
                case WEB_URL_INTERNAL:
                    TmxWebUriHelper.openWebUriWebView(context, webURL);
                    GameDayHelper.setGameDayFlowInForeground();
                    break;
                default:
                    Log.e(TAG, "Web URL launch method unknown");
                    break;
            }

        }
    }
    /**
     * Only a syntax check: java.net.URL rejects text without a known protocol, such as a bare host
     * name.
     */
    private static boolean checkURL(String url) {
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            Log.e(TAG, "apigee web url is invalid.");
            return false;
        }
        return true;
    }

    /**
     * Set lastTime as 0, which will cause next time app checkIfShowWebUrl returns true.
     */
    public static void clearSavedState() {
        lastTime.set(0);
    }


    private static boolean isTimePassToShow() {
        long now = System.currentTimeMillis();
        long lastShow = lastTime.get();
        long passed = now - lastShow;

        // Example: last launch at 1,000,000 ms and now 1,300,001 gives passed 300,001, which
        // exceeds the limit, so true. At exactly 300,000 it is false.
        return (lastShow == 0 || passed > limit);
    }

    /**
     * Update web url if it is different from previous one in share preference
     * @return true if webURL is updated, else return false.
     */
    private static boolean updateWebURL(Context context, @NonNull String webURL ){
        boolean result = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences(WEB_URL_PREFS, Context.MODE_PRIVATE);
        String lastURL = sharedPreferences.getString(PREF_LAST_WEB_URL_SHOW, "");
        // An empty stored value counts as changed, so an empty webURL reports a change on every
        // call.
        if (TextUtils.isEmpty(lastURL) || !TextUtils.equals(lastURL, webURL)) {
            // apply() writes to disk asynchronously, but the in-memory value is updated at once
            // for the next read.
            sharedPreferences.edit().putString(PREF_LAST_WEB_URL_SHOW, webURL).apply();
            result = true;
        }
        return result;
    }

}
