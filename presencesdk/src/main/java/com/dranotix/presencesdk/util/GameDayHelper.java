package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dranotix.presencesdk.MainView;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.customui.GameDayDialogFragment;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.network.TmxNetworkUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Holds process-wide game day state. The enabled flag and URL are persisted under keys suffixed
 * with the team name, so each team keeps its own values in one preferences file.
 */
public final class GameDayHelper {

    private static final String TAG = GameDayHelper.class.getSimpleName();

    private static final String TMX_HEADER_GAMEDAY = "game_day";
    static final String HEADER_GAME_DAY_ENABLED = "GameDayEnabled";
    static final String HEADER_GAME_DAY_URL = "GameDayUrl";

    private static final String GAME_DAY_STORAGE = "Gameday_storage.dat";
    private static final String PREF_GAME_DAY_URL = "game_day_url_";
    private static final String PREF_GAME_DAY_ENABLED = "game_day_enabled_";

    /**
     * In-memory copies of the stored values. They change only through the setters, which also
     * write them to storage.
     */
    private static boolean sGameDayEnabled;
    private static String gameDayURL;

    /**
     * The flow flags are never persisted, so a new process starts with both false.
     */
    private static boolean gameDayFlowDismissed = false;
    private static boolean gameDayFlowInForeground = false;

    /**
     * Called to load the GameDay URL and enabled state from persistent storage.
     *
     * @param context context
     */
    public static void loadFromStorage(@NonNull Context context) {
        String teamName = CommonUtils.getTeamName(context);
        SharedPreferences preferences = getGameDayPreferences(context);
        // A missing key gives false and null. Both setters write the values back, so loading also
        // re-persists them. A stored null clears the URL.
        setGameDayEnabled(preferences.getBoolean(PREF_GAME_DAY_ENABLED + teamName, false), context);
        setGameDayUrlIfValidOrNull(preferences.getString(PREF_GAME_DAY_URL + teamName, null), context);
    }

    /**
     * Called to return if the GameDay is enabled.
     */
    public static boolean isGameDayEnabled() {
        return sGameDayEnabled;
    }

    /**
     * Sets if Game Day is enabled and saves in persistent storage.
     *
     * @param isEnabled if Game Day is enabled
     * @param context   context
     */
    public static void setGameDayEnabled(boolean isEnabled, @NonNull Context context) {
        sGameDayEnabled = isEnabled;
        getGameDayPreferences(context).edit()
                .putBoolean(PREF_GAME_DAY_ENABLED + CommonUtils.getTeamName(context), isEnabled)
                .apply();
    }

    /**
     * Called to return the GameDay URL, or a default URL for the current team if none is set.
     */
    public static String getGameDayUrl(Context context) {
        // When no URL is stored, a default is built from the team name.
        return gameDayURL != null
                ? gameDayURL
                : TmxGlobalConstants.GAMEDAY_URL + CommonUtils.getTeamName(context);
    }

    /**
     * Sets the Game Day URL and saves in persistent storage.
     *
     * @param url     Game Day URL
     * @param context context
     */
    private static void setGameDayUrl(@Nullable String url, @NonNull Context context) {
        gameDayURL = url;
        // Passing null to putString removes the key, so a cleared URL is not written as text.
        getGameDayPreferences(context).edit().putString(PREF_GAME_DAY_URL + CommonUtils.getTeamName(context), url).apply();
    }

    /**
     * Sets the Game Day URL and saves in persistent storage if it is a valid URL.
     * A null URL (or the text "null") clears the stored URL.
     *
     * @param url     Game Day URL
     * @param context context
     */
    public static void setGameDayUrlIfValidOrNull(@Nullable String url, @NonNull Context context) {

        try {
            new URL(url);
            setGameDayUrl(url, context);
        } catch (MalformedURLException e) {
            if (url == null || url.equalsIgnoreCase("null")) {
                setGameDayUrl(null, context);
            } else {
                // This Log is the no-op class in this package. A malformed URL is dropped without
                // trace, and the previous URL stays.
                Log.e(TAG, "Unable to set Game Day URL - URL is malformed: " + url);
            }
        }
    }

    /**
     * Launches GameDay Dialog if enabled and a user has Archtics profile.
     *
     * @param context context
     */
    public static void launchGameDayIfEnabledAndArchticsSignedIn(Context context) {
        // The dialog is offered only to users signed in to the Archtics backend.
        boolean isLoggedInToArchtics = TMLoginApi.getInstance(context).isLoggedIn(TMLoginApi.BackendName.ARCHTICS);
        if (isLoggedInToArchtics) {
            launchGameDayIfEnabled(context);
        } else {
            Log.d(TAG, "GameDay dialog is not shown because not logged to Archtics");
        }
    }

    /**
     * Launches Game Day Dialog if enabled.
     *
     * @param context context
     */
    public static synchronized void launchGameDayIfEnabled(Context context) {

        // dismissed is never reset here. After one dismissal, no further launch happens until the
        // process restarts.
        if (sGameDayEnabled && !gameDayFlowDismissed && !gameDayFlowInForeground) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Responses arrive on the network threads; the dialog and the toasts need the main one.
                new Handler(Looper.getMainLooper()).post(() -> launchGameDayIfEnabled(context));
                return;
            }
            // With the SDK's screen up, the fan is asked first; the dialog's Yes opens the page.
            final MainView mainView = PresenceSDK.getPresenceSDK(context).getMainView();
            if (mainView != null && mainView.isResumed()) {
                gameDayFlowInForeground = true;
                GameDayDialogFragment.showGameDayDialog(null, mainView.getActivity());
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getGameDayUrl(context)));
            // Required because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // resolveActivity returns null when nothing can open the URL.
            if (null != intent.resolveActivity(context.getPackageManager())) {
                if (TmxNetworkUtil.isDeviceConnected(context)) {
                    // The flag is set before starting so that a second call cannot open a second
                    // flow. It is set only on a real launch, so offline or no-browser attempts can
                    // be retried.
                    gameDayFlowInForeground = true;
                    context.startActivity(intent);
                } else {
                    TmxToast.showShort(context, R.string.presence_sdk_error_no_connection);
                }
            } else {
                TmxToast.showShort(context, "Web browser is not installed");
            }
        }

    }

    /**
     * Returns true if the error message contains an error code for which GameDay should be launched.
     *
     * @param message message
     * @return boolean if GameDay should be launched
     */
    public static boolean shouldLaunchGameDay(String message) {
        // message must be non-null. Matching is by substring.
        return message.contains("UNKNOWN_ERROR") || message.contains("SERVICE_NOT_RECOGNIZED");
    }

    /**
     * Loads values from server response headers.
     * <p>
     * HEADER_GAME_DAY_ENABLED is a boolean flag that enables or disables the GameDay functionality.
     * It may be missing.
     * <p>
     * HEADER_GAME_DAY_URL is a string value containing an URL to use for the GameDay functionality.
     * It may be missing.
     *
     * @param headers TMX-headers
     * @param context context
     * @return true if gameDay is enabled for current white label
     */
    public static boolean processHeadersForGameDay(Map<String, String> headers, @NonNull Context context) {
        // Returns false whenever the enabled header is absent, even if a stored flag is true.
        // Absent headers leave storage untouched.
        boolean gameDayEnabled = false;
        if (headers == null) {
            return false;
        }
        if (headers.containsKey(HEADER_GAME_DAY_ENABLED)) {
            // Boolean.valueOf is true only for "true", ignoring case. Any other value, or null,
            // disables game day and persists false.
            gameDayEnabled = Boolean.valueOf(headers.get(HEADER_GAME_DAY_ENABLED));
            setGameDayEnabled(gameDayEnabled, context);
        }

        if (headers.containsKey(HEADER_GAME_DAY_URL)) {
            // A present key with a null value clears the stored URL.
            setGameDayUrlIfValidOrNull(headers.get(HEADER_GAME_DAY_URL), context);
        }

        return gameDayEnabled;
    }

    /**
     * This function is called when the GameDay Flow is dismissed.
     */
    public static synchronized void gameDayFlowIsDismissed() {
        // A dismissal counts only while a flow is showing. Calls at other times change nothing.
        if (gameDayFlowInForeground) {
            gameDayFlowDismissed = true;
            gameDayFlowInForeground = false;
        }
    }

    public static synchronized boolean isGameDayFlowInForeground() {
        return gameDayFlowInForeground;
    }

    /**
     * Blocks launches until gameDayFlowIsDismissed is called, but it does not set the dismissed
     * flag itself.
     */
    public static synchronized void setGameDayFlowInForeground() {
        gameDayFlowInForeground = true;
    }

    private static SharedPreferences getGameDayPreferences(Context context) {
        // MODE_PRIVATE file shared by all teams. Keys are separated by team suffix.
        return context.getSharedPreferences(GAME_DAY_STORAGE, Context.MODE_PRIVATE);
    }
}
