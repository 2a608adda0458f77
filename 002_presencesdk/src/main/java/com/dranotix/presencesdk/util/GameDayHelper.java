/*
 * Keeps a per-team game-day flag and URL, held in static fields and saved in a private preferences
 * file under keys that end with the team name from EntranceView. Values arrive either from that
 * file through loadFromStorage or from a "game_day" response header through processHeaders, and
 * each setter updates the field and the file together. Callers then ask whether to show the
 * game-day dialog, which needs the flag set and a network connection, and for one entry point also
 * an Archtics login. Until one of the loaders runs, the flag reads false and the URL falls back to
 * a default.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.entrance.EntranceView;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.network.TmxNetworkUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameDayHelper {
    private static final String TAG = GameDayHelper.class.getSimpleName();

    private static final String TMX_HEADER_GAMEDAY = "game_day";
    private static final String JSON_KEY_GAME_DAY_ENABLED = "game_day_enabled";
    private static final String JSON_KEY_GAME_DAY_URL = "game_day_url";

    private static final String GAME_DAY_STORAGE = "Gameday_storage.dat";
    private static final String PREF_GAME_DAY_URL = "game_day_url_";
    private static final String PREF_GAME_DAY_ENABLED = "game_day_enabled_";

    /**
     * Process-wide copies of one team's values; nothing in this class reloads them when the team
     * name changes, so loadFromStorage has to run again to pick up another team's values.
     */
    private static boolean isGameDayEnabled;
    private static String gameDayURL;

    public static void loadFromStorage(@NonNull Context context) {
        String teamName = EntranceView.getTeamName(context);
        SharedPreferences preferences = getGameDayPreferences(context);
        // Loading goes through the public setters, which write the values just read back to the
        // same keys.
        setGameDayEnabled(preferences.getBoolean(PREF_GAME_DAY_ENABLED + teamName, false), context);
        setGameDayUrlIfValidOrNull(preferences.getString(PREF_GAME_DAY_URL + teamName, null), context);
    }

    public static boolean isGameDayEnabled() {
        return isGameDayEnabled;
    }

    public static void setGameDayEnabled(boolean isEnabled, @NonNull Context context) {
        isGameDayEnabled = isEnabled;
        getGameDayPreferences(context).edit().putBoolean(PREF_GAME_DAY_ENABLED + EntranceView.getTeamName(context), isEnabled).apply();
    }

    public static String getGameDayUrl(Context context) {
        // With no stored URL, the fallback is a fixed address with the current team name as its
        // client_id query value.
        return gameDayURL != null ? gameDayURL : "https://mobileentry.example/?client_id=" + EntranceView.getTeamName(context);
    }

    private static void setGameDayUrl(@Nullable String url, @NonNull Context context) {
        gameDayURL = url;
        getGameDayPreferences(context).edit().putString(PREF_GAME_DAY_URL + EntranceView.getTeamName(context), url).apply();
    }

    public static void setGameDayUrlIfValidOrNull(@Nullable String url, @NonNull Context context) {
        // Only a string the URL constructor accepts is stored. When parsing fails, a null value or
        // the text "null" in any case clears the stored URL, while any other malformed string is
        // only logged and the previous URL is kept.
        try {
            // Validate the URL format
            new URL(url);
            setGameDayUrl(url, context);
        } catch (MalformedURLException e) {
            if (url != null && !url.equalsIgnoreCase("null")) {
                Log.e(TAG, "Unable to set Game Day URL - URL is malformed: " + url);
            } else {
                setGameDayUrl(null, context);
            }
        }
    }

    public static void launchGameDayIfEnabledAndArchticsSignedIn(Context context) {
        boolean isLoggedInToArchtics = TMLoginApi.getInstance(context).isLoggedIn(TMLoginApi.BackendName.ARCHTICS);
        if (isLoggedInToArchtics) {
            launchGameDayIfEnabled(context);
        } else {
            Log.d(TAG, "GameDay dialog is not shown because not logged to Archtics");
        }
    }

    public static void launchGameDayIfEnabled(Context context) {
        if (isGameDayEnabled && TmxNetworkUtil.isDeviceConnected(context)) {
            PresenceSDK.getPresenceSDK(context).getMainView().showGameDayDialog();
        }
    }

    public static boolean shouldLaunchGameDay(int statusCode) {
        // Integer division maps the whole 500 to 599 range to 5, e.g. 503/100 = 5 while 499/100 =
        // 4 and 600/100 = 6; -2 is accepted as a separate code.
        return statusCode / 100 == 5 || statusCode == -2;
    }

    public static boolean shouldLaunchGameDay(String errorMessage) {
        // Substring match, so any message that contains either token counts; a null message throws
        // a NullPointerException.
        return errorMessage.contains("UNKNOWN_ERROR") || errorMessage.contains("SERVICE_NOT_RECOGNIZED");
    }

    public static void processHeaders(Map<String, String> headers, @NonNull Context context) {
        if (headers == null) {
            return;
        }
        String gameDayObjectString = headers.get(GameDayHelper.TMX_HEADER_GAMEDAY);
        if (gameDayObjectString != null) {
            try {
                JSONObject gameDayDataObject = new JSONObject(gameDayObjectString);
                // getBoolean throws when the key is missing or its value cannot be read as a
                // boolean, which skips both updates. The URL is optional, and a JSON null read
                // with optString arrives as the text "null", which clears the stored URL.
                boolean enable = gameDayDataObject.getBoolean(JSON_KEY_GAME_DAY_ENABLED);
                setGameDayEnabled(enable, context);
                setGameDayUrlIfValidOrNull(gameDayDataObject.optString(JSON_KEY_GAME_DAY_URL), context);
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing Header JSON response");
            }
        }
    }

    private static SharedPreferences getGameDayPreferences(Context context) {
        return context.getSharedPreferences(GAME_DAY_STORAGE, Context.MODE_PRIVATE);
    }

}
