/*
 * Static helpers used across the SDK. They identify the host app by its package name and apply
 * branding colours to buttons and the status bar. They store boolean and string preferences in a
 * single private preferences file, manage weak-reference listener lists, and format seats, prices,
 * names and URLs. Server alert messages are filtered against the last alert cached on disk, so
 * each distinct alert is acted on only once per screen kind. The class also launches the login,
 * password-recovery and terms screens, picking the activity, URL and extras from the login
 * configuration, the environment and the locale.
 */
package com.dranotix.presencesdk.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.dranotix.presence.time.SecureEntryClock;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.TmxConstants;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.common.TmxAlertMessageResponseObject;
import com.dranotix.presencesdk.datastore.TmxListDataStorage;
import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.DualLoginView;
import com.dranotix.presencesdk.login.IdentityLoginView;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TmxLoginView;
import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CommonUtils {

    public static final String TAG = "CommonUtils";

    /**
     * Log tag used only by the listener register and unregister helpers, so duplicate
     * registrations can be filtered in logs.
     */
    private static final String LISTENERS_TAG = "GeneralSubscribers";

    public static final String STRING_NULL = "null";

    /**
     * Package names for the app family that checkIfLnApp treats as its own; they are matched
     * case-insensitively against the running application's package.
     */
    private static final String LN_APP_PACKAGE_NAME_PROD = "com.livenation.mobile.android.na";
    private static final String LN_APP_PACKAGE_NAME_STAGING = "com.livenation.mobile.android.na.staging";

    /**
     * Package names for the regional and development builds that checkIfTmApp recognises; any
     * match, or the force flag, makes isTeamApp return false.
     */
    private static final String TM_APP_PACKAGE_NAME = "com.dranotix.mobile.android.na";
    private static final String TM_APP_UK_PACKAGE_NAME = "com.dranotix.mobile.android.uk";
    private static final String TM_APP_IE_PACKAGE_NAME = "com.dranotix.mobile.android.ie";
    private static final String TM_APP_AU_PACKAGE_NAME = "com.dranotix.mobile.android.au";
    private static final String TM_APP_NZ_PACKAGE_NAME = "com.dranotix.mobile.android.nz";
    private static final String TM_APP_DEV_PACKAGE_NAME = "com.dranotix.mobile.android.foryou";

    // Trigger point of alerts meant for the barcode screen.
    private static final String MYTICKETBARCODESCREENSHOWED = "MYTICKETBARCODESCREENSHOWED";
    /**
     * Terms pages picked by showTermsAndConditions; the CA entry ends in a language parameter
     * whose value is appended at runtime.
     */
    public final static String URL_TERMS_AND_CONDITIONS = "https://www.dranotix.com/h/terms.html";
    public static final String URL_TERMS_AND_CONDITIONS_CA = "https://www.ticketmaster.ca/h/terms.html?lang=";
    public static final String URL_TERMS_AND_CONDTIONS_AUSTRALIA = "https://www.dranotix.com.au/h/terms.html";

    /**
     * True when the application's package matches any of the six package names, ignoring case. It
     * is also true whenever TmxConstants.sForceTmApp is set, whatever the package.
     */
    public static boolean checkIfTmApp(Context context) {
        return TM_APP_PACKAGE_NAME.equalsIgnoreCase(context.getApplicationInfo().packageName)
                || TM_APP_UK_PACKAGE_NAME.equalsIgnoreCase(context.getApplicationInfo().packageName)
                || TM_APP_IE_PACKAGE_NAME.equalsIgnoreCase(context.getApplicationInfo().packageName)
                || TM_APP_AU_PACKAGE_NAME.equalsIgnoreCase(context.getApplicationInfo().packageName)
                || TM_APP_NZ_PACKAGE_NAME.equalsIgnoreCase(context.getApplicationInfo().packageName)
                || TM_APP_DEV_PACKAGE_NAME.equalsIgnoreCase(context.getApplicationInfo().packageName)
                || TmxConstants.sForceTmApp;
    }

    /**
     * True only for the two package names above, compared case-insensitively; the force flag has
     * no effect here.
     */
    public static boolean checkIfLnApp(Context context) {
        return LN_APP_PACKAGE_NAME_PROD.equalsIgnoreCase(context.getApplicationInfo().packageName)
                || LN_APP_PACKAGE_NAME_STAGING.equalsIgnoreCase(context.getApplicationInfo().packageName);
    }

    /**
     * Any app that is neither kind counts as a team app, so forcing sForceTmApp also makes this
     * return false.
     */
    public static boolean isTeamApp(Context context) {
        if (CommonUtils.checkIfTmApp(context) || CommonUtils.checkIfLnApp(context)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the shared clock instance, bound to the configured NTP host when one is set.
     */
    public static SecureEntryClock getSecureEntryClock(Context context) {
        SecureEntryClock secureEntryClock;
        // A null, empty or whitespace-only host falls back to the instance without a custom host,
        // so a blank setting is treated as unset.
        if (TmxConstants.sNtpHost != null && !TmxConstants.sNtpHost.trim().isEmpty()) {
            secureEntryClock = SecureEntryClock.getInstance(context, TmxConstants.sNtpHost);
        } else {
            secureEntryClock = SecureEntryClock.getInstance(context);
        }
        return secureEntryClock;
    }

    /* Theme related methods START */
    /**
     * Change status bar color
     *
     * @param window   status bar
     * @param activity attached
     */
    public static void changeStatusBarColor(Window window, Activity activity) {
        // The status bar foreground colour is composited over the header colour. A translucent
        // foreground therefore darkens or tints the header colour instead of replacing it, and an
        // opaque one wins outright.
        int statusBarForeground = ContextCompat.getColor(activity, R.color.presence_sdk_status_bar_foreground);
        int statusBarColor = ColorUtils.compositeColors(statusBarForeground, PresenceSdkBrandingColor.getHeaderColor(activity));
        window.setStatusBarColor(statusBarColor);
    }

    /**
     * Change buttons to brand color
     *
     * @param context ...
     * @param buttons List of button to be changed
     */
    public static void changeButtonsToBranding(Context context, Button... buttons) {
        // Delegates with streamingEvent set to false.
        changeButtonsToBranding(context, false, buttons);
    }

    public static void changeButtonsToBranding(Context context, boolean streamingEvent, Button... buttons) {
        // The branding colour tints the button backgrounds, and the theme colour is used for the
        // button text.
        int buttonColor = PresenceSdkBrandingColor.getBrandingColor(context);
        int themeColor = PresenceSdkThemeUtil.getTheme(context).getColor();
        for (Button button : buttons) {
            // A drawable is fetched for each button so that each button gets its own background
            // object. If the selector cannot be loaded, only the text colour changes.
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.presence_sdk_action_buttons_events_selector);
            if (drawable != null) {
                drawable.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
                button.setBackground(drawable);
            }
            button.setTextColor(themeColor);
        }
    }

    /**
     * Same styling as changeButtonsToBranding, except that the background tint comes from the
     * promoter branding when one is given. The SDK branding colour is passed in as the fallback to
     * promoterBranding.getColor; a null branding leaves the SDK colour in place.
     */
    public static void changeButtonToPromoterBranding(Context context, TmxEventListResponseBody.PromoterBranding promoterBranding, Button... buttons) {
        int buttonColor = PresenceSdkBrandingColor.getBrandingColor(context);
        if (promoterBranding != null) {
            buttonColor = promoterBranding.getColor(buttonColor);
        }
        int themeColor = PresenceSdkThemeUtil.getTheme(context).getColor();
        for (Button button : buttons) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.presence_sdk_action_buttons_events_selector);
            if (drawable != null) {
                drawable.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
                button.setBackground(drawable);
            }
            button.setTextColor(themeColor);
        }
    }
    /* Theme related methods END */

    /**
     * Save key value for shared preference.
     *
     * @param context
     * @param key
     * @param value
     */
    public static void savePreference(Context context, String key, boolean value) {
        // Every preference helper here reads and writes the same private file, so keys must be
        // unique across boolean and string values. apply() commits asynchronously and gives no
        // success result.
        SharedPreferences pref = context.getSharedPreferences("psdk_shared_preferences_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Delete the specified pair from shared preference.
     *
     * @param context
     * @param key
     */
    public static void deletePreference(Context context, String key) {
        // Opens an editor only when the key exists, so deleting a missing key does nothing.
        SharedPreferences pref = context.getSharedPreferences("psdk_shared_preferences_file", Context.MODE_PRIVATE);
        if (pref.contains(key)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(key).apply();
        }
    }

    /**
     * Get  value for shared preference.
     *
     * @param context
     * @param key
     * @param defaultValue
     */
    public static boolean getPreferenceValue(Context context, String key, boolean defaultValue) {
        // Returns defaultValue when the key is absent.
        SharedPreferences pref = context.getSharedPreferences("psdk_shared_preferences_file", Context.MODE_PRIVATE);
        return pref.getBoolean(key, defaultValue);
    }

    /**
     * Save key value for shared preference.
     *
     * @param context
     * @param key
     * @param value
     */
    public static void savePreference(Context context, String key, String value) {
        // The string counterpart of the boolean save; it writes to the same file, so a key reused
        // with another type overwrites the earlier value.
        SharedPreferences pref = context.getSharedPreferences("psdk_shared_preferences_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Get  value for shared preference.
     *
     * @param context
     * @param key
     * @param defaultValue
     */
    public static String getPreferenceValue(Context context, String key, String defaultValue) {
        // Returns defaultValue when the key is absent; a stored null string also comes back as
        // null.
        SharedPreferences pref = context.getSharedPreferences("psdk_shared_preferences_file", Context.MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }

    /**
     * Uses the window token of the given view, so the view must be attached to a window for the
     * keyboard to be hidden. If the input service is unavailable, nothing happens.
     */
    public static void hideKeyboard(Context c, View editText) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static boolean isEmailValid(String email) {
        // matches() requires the whole string to fit the platform email pattern, not just a
        // substring.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getUrlWithoutParameters(String url) {
        try {
            URI uri = new URI(url);
            return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment()).toString();
        } catch (URISyntaxException e) {
            return "";
        }
    }

    /**
     * Builds a compact seat label. Numeric seats are collapsed into ranges, for example
     * ["4","1","2","3","7"] gives "1-4, 7". If any seat is non-numeric, all seats are listed
     * comma-separated in string order. An empty list gives "-". Note that the caller's list is
     * sorted in place.
     */
    public static String generateSelectedSeatsText(List<String> selectedSeats) {

        String shortcutSection = "";
        if (!selectedSeats.isEmpty()) {
            // This string sort orders the output only in the non-numeric case; numeric seats are
            // sorted separately below, so "10" and "9" still come out as 9 and 10.
            Collections.sort(selectedSeats);

            List<Integer> seats = new ArrayList<>();
            // last marks the first seat of the range currently being built; it is set only in the
            // numeric case.
            int last = 0;
            boolean isNumericSeats = true;
            // Parsing stops at the first non-numeric seat. That single failure switches the whole
            // label to plain listing, so the partially filled seats list is never read.
            for (String seat : selectedSeats) {
                try {
                    int numericSeat = Integer.parseInt(seat);
                    seats.add(numericSeat);
                } catch (NumberFormatException e) {
                    isNumericSeats = false;
                    break;
                }
            }
            Collections.sort(seats);

            if (isNumericSeats) {
                last = seats.get(0);
            }
            String firstSeatName = isNumericSeats ? String.valueOf(last) : selectedSeats.get(0);
            StringBuilder str = new StringBuilder(firstSeatName);

            // "last" holds the first seat of the current consecutive range
            for (int i = 1; i < selectedSeats.size(); i++) {
                if (isNumericSeats) {
                    int current = seats.get(i);
                    int previous = seats.get(i - 1);
                    // A gap closes the open range. For seats 1,3,4: at 3, previous 1 equals last,
                    // so no "-1" is written and ", 3" is appended. At 4 there is no gap and it is
                    // the final seat, so "-4" is appended, giving "1, 3-4".
                    if (current > previous + 1) {
                        // A range is written only when it spans more than one seat; a lone seat
                        // needs no "-end" suffix.
                        if (previous > last) {
                            str.append('-').append(previous);
                        }
                        str.append(", ").append(current);
                        last = current;
                    } else if (i == selectedSeats.size() - 1) {
                        str.append('-').append(current);
                    }
                } else {
                    // Non-numeric seats are simply joined in string-sorted order.
                    str.append(", ").append(selectedSeats.get(i));
                }
            }
            shortcutSection = str.toString();
        }
        return !shortcutSection.isEmpty() ? shortcutSection : "-";
    }

    /**
     * The state lists are matched top to bottom and the first match wins. A disabled button gets
     * colorOff. An enabled button that is neither pressed nor focused gets colorOn. The empty
     * state set catches everything else, such as pressed or focused, and also gets colorOn. So
     * colorOff appears only when the button is disabled.
     */
    public static void setButtonStateColors(@NonNull Context context, @NonNull Button button, int colorOn, int colorOff) {
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused}, // neither pressed nor focused
                new int[]{} // any other state
        };

        int[] colors = new int[]{
                colorOff, // disabled
                colorOn, // neither pressed nor focused
                colorOn // any other state
        };

        ColorStateList myList = new ColorStateList(states, colors);

        ViewCompat.setBackgroundTintList(button, myList);
    }

    /**
     * Turns null into an empty string and returns any other value unchanged.
     */
    public static String emptyStringIfNull(@Nullable String str) {
        return str == null ? "" : str;
    }

    /**
     * This is a util method to register your code as a listener to an entity on the SDK. If the list contains this reference it
     * will make sure it doesn't duplicate it
     *
     * @param <T>           T is the abstract object that it will attach to
     * @param listenerList The list containing the weak reference objects belonging to the module for which the listener
     *                      is registering
     * @param subscriber    Abstract class of type T, acting as the target for the listener.
     */
    public static <T> void registerListenerWeakReference(@NonNull List<WeakReference<T>> listenerList, @NonNull T subscriber) {
        // Compares by identity (==), not equals, so two equal but distinct subscribers are both
        // kept. Null or cleared references are skipped but not removed here.
        for (WeakReference<T> ref : listenerList) {
            if (ref != null && ref.get() == subscriber) {
                Log.d(LISTENERS_TAG, "listener already registered");
                return;
            }
        }
        // The list keeps the subscriber only weakly, so a subscriber that nothing else holds can
        // be collected without ever being unregistered.
        listenerList.add(new WeakReference<>(subscriber));
    }

    /**
     * This is a util method to unregister your code as a listener to an entity on the SDK. If the list contains this reference it
     * will make sure it removes it. Will also remove null references.
     *
     * @param listenerList The list containing the weak reference objects belonging to the module for which the listener
     *                      is registering
     * @param subscriber    Abstract class of type T, acting as the target for the listener.
     */
    public static <T> void unregisterListenerWeakReference(@NonNull List<WeakReference<T>> listenerList, @NonNull T subscriber) {
        // Matches are gathered first and removed afterwards, because removing while iterating the
        // list would throw ConcurrentModificationException. The same pass also prunes null entries
        // and references whose subscriber has already been collected.
        List<WeakReference<T>> listenersToRemove = new ArrayList<>();
        for (WeakReference<T> ref : listenerList) {
            if (ref == null || ref.get() == null || ref.get() == subscriber) {
                listenersToRemove.add(ref);
            }
        }
        listenerList.removeAll(listenersToRemove);
    }

    /**
     * Returns an empty string for a null price or an empty amount. Otherwise it prefixes the
     * rounded amount with a fixed dollar sign, whatever currency the price carries.
     */
    public static String makePriceWithCurrency(TmxPostingDetailsResponseBody.TmxPostingItem.Price price) {
        if (price != null && !TextUtils.isEmpty(price.amount)) {
            String currency = "$";
            return String.format("%s%s", currency, roundValueToTwoDecimals(price.amount));
        }
        return "";
    }

    /**
     * The string is parsed as a double, then turned into a BigDecimal through its shortest decimal
     * form and rounded to two places using banker's rounding. For example, "12.345" gives "12.34",
     * "12.355" gives "12.36" and "5" gives "5.00". Non-numeric text throws NumberFormatException.
     */
    public static String roundValueToTwoDecimals(String priceValue) {
        return BigDecimal.valueOf(Double.parseDouble(priceValue))
                .setScale(2, BigDecimal.ROUND_HALF_EVEN)
                .toString();
    }

    /**
     * Joins the two names with a single space when both are non-empty, returns whichever one is
     * present otherwise, and returns an empty string when both are null or empty.
     */
    @NonNull
    public static String getNameString(String firstName, String lastName) {
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            return String.format("%s %s", firstName, lastName);
        } else if (!TextUtils.isEmpty(firstName)) {
            return firstName;
        } else if (!TextUtils.isEmpty(lastName)) {
            return lastName;
        }
        return "";
    }

    /**
     * Splits on runs of underscores, dots, commas and whitespace, capitalises each word using the
     * default locale, and rejoins with single spaces. For example, "HELLO_world.foo" becomes
     * "Hello World Foo".
     */
    public static String toTitleCase(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }

        String[] words = input.split("[_.,\\s]+");
        for (int i = 0; i < words.length; i++) {
            // A leading separator produces an empty first token. It is skipped here, and the space
            // it leaves at the start of the joined result is removed by trim().
            if (!TextUtils.isEmpty(words[i])) {
                words[i] = words[i].substring(0, 1).toUpperCase(Locale.getDefault())
                        + words[i].substring(1).toLowerCase(Locale.getDefault());
            }
        }

        return TextUtils.join(" ", words).trim();
    }

    /**
     * Locale.ROOT keeps the three numbers in ASCII digits whatever the device locale is.
     */
    public static String getPsdkVersionString() {
        return String.format(Locale.ROOT, "%d.%d.%d", 2
                , 2, 0);
    }

    /**
     * A case-sensitive exact match against each entry. A null aString is never a match, and null
     * entries in the array never equal a non-null string.
     */
    public static boolean matchAnyOf(String aString, String[] listOfStrings) {
        if (aString == null) {
            return false;
        }

        for (String oneStr : listOfStrings) {
            if (aString.equals(oneStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The uri argument is used as a package name. A successful lookup means the package is
     * installed, and a NameNotFoundException means it is not.
     */
    public static boolean isAppInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Application " + uri + " is not installed");
        }
        return false;
    }

    /**
     * Starts the package's launcher activity when one exists; otherwise it only logs an error. A
     * non-activity context may need FLAG_ACTIVITY_NEW_TASK, which this method does not add.
     */
    public static void launchApplication(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        Intent appStartIntent = pm.getLaunchIntentForPackage(uri);
        if (null != appStartIntent) {
            context.startActivity(appStartIntent);
        } else {
            Log.e(TAG, "Launching " + uri + " - Package not found");
        }
    }

    /**
     * Reads the debuggable flag from the application info, returning false for a null context or
     * null info.
     */
    public static boolean isDebuggable(Context c) {
        if (c == null) {
            return false;
        }
        ApplicationInfo appInfo = c.getApplicationInfo();
        if (appInfo == null) {
            return false;
        }
        return 0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    /**
     * Resolves a string resource by its name within the app's own package. getIdentifier returns 0
     * when no such resource exists, and that case yields an empty string.
     */
    public static String getStringResourceByName(Context aContext, String aString) {
        String packageName = aContext.getPackageName();
        int resId = aContext.getResources().getIdentifier(aString, "string", packageName);
        if (resId == 0) {
            return "";
        } else {
            return aContext.getString(resId);
        }
    }

    /**
     * Two alerts are the same when the stored one exists and both its title and body are non-null
     * and equal to the new alert's, ignoring case. A stored alert that lacks either field never
     * counts as the same.
     */
    static boolean sameAlertMessages(TmxAlertMessageResponseObject currentAlertMsgObject, TmxAlertMessageResponseObject newAlertMsgObject) {
        return currentAlertMsgObject != null && (currentAlertMsgObject.title != null && currentAlertMsgObject.title.equalsIgnoreCase(newAlertMsgObject.title)
                && currentAlertMsgObject.body != null && currentAlertMsgObject.body.equalsIgnoreCase(newAlertMsgObject.body));
    }

    /**
     * Each screen kind keeps its own cache file. The barcode screen uses a fixed file. The event
     * or ticket screen uses a file keyed by quantityEvent, or a shared event-view file when
     * quantityEvent is empty. Only the first alert of each kind in the list is acted on. A kind
     * with no alert in the list has its cache file deleted, so the same alert can trigger again if
     * it later returns.
     */
    public static void processTmxAlertMessages(Context context, List<TmxAlertMessageResponseObject> tmxAlertMessageResponseObjects, String quantityEvent) {
        TmxObjectDataStorage<TmxAlertMessageResponseObject> tmxAlertMessageResponseObjectDataStorage = new TmxObjectDataStorage<>(context);

        String eventIdGroupView = "";

        // For example, a quantityEvent of "42" selects "alert_message_ticket_view_42.dat".
        if (!TextUtils.isEmpty(quantityEvent)) {
            eventIdGroupView = String.format("alert_message_ticket_view_%s.dat", quantityEvent);
        } else {
            eventIdGroupView = "alert_message_event_view.dat";
        }
        if (tmxAlertMessageResponseObjects != null && !tmxAlertMessageResponseObjects.isEmpty()) {
            // These flags cap handling at one alert per kind, even if the server sends several.
            boolean foundBarcodeAlert = false;
            boolean foundEventOrGroupViewAlert = false;
            // assume only one alert should be shown from server side and each page has its own alerts.
            for (TmxAlertMessageResponseObject alertMessageObj : tmxAlertMessageResponseObjects) {
                // Only the barcode trigger point is checked; alerts with any other trigger point,
                // or with no meta at all, count as event or group view alerts.
                if (alertMessageObj.meta != null && alertMessageObj.meta.triggerPoint != null && MYTICKETBARCODESCREENSHOWED.equalsIgnoreCase(alertMessageObj.meta.triggerPoint)) {
                    if (!foundBarcodeAlert) {
                        foundBarcodeAlert = true;
                        handleBarcodeScreenAlerts(context, tmxAlertMessageResponseObjectDataStorage, alertMessageObj);
                    }

                } else {
                    if (!foundEventOrGroupViewAlert) {
                        foundEventOrGroupViewAlert = true;
                        handleEventTicketAlerts(context, quantityEvent, tmxAlertMessageResponseObjectDataStorage, eventIdGroupView, alertMessageObj);
                    }

                }
            }

            if (!foundBarcodeAlert) {
                tmxAlertMessageResponseObjectDataStorage.deleteFile(context.getFilesDir().getAbsolutePath(), "alert_message_barcode_view.dat");
            }
            if (!foundEventOrGroupViewAlert) {
                tmxAlertMessageResponseObjectDataStorage.deleteFile(context.getFilesDir().getAbsolutePath(), eventIdGroupView);
            }

        } else {
            // A null or empty list clears both cache files, so any alert that is sent again later
            // is treated as new.
            Log.d(TAG, "alert message object is null.");
            tmxAlertMessageResponseObjectDataStorage.deleteFile(context.getFilesDir().getAbsolutePath(), "alert_message_barcode_view.dat");
            tmxAlertMessageResponseObjectDataStorage.deleteFile(context.getFilesDir().getAbsolutePath(), eventIdGroupView);
        }
    }

    /**
     * Skips alerts already stored for this view. Otherwise it caches the new alert and shows it in
     * a dialog straight away. The dialog is shown even when storing fails, and in that case the
     * same alert will be shown again on the next call.
     */
    private static void handleEventTicketAlerts(Context context, String eventId, TmxObjectDataStorage<TmxAlertMessageResponseObject> tmxAlertMessageResponseObjectDataStorage, String eventIdGroupView, TmxAlertMessageResponseObject alertMessageObj) {
        TmxAlertMessageResponseObject currentAlertMsgOembject = tmxAlertMessageResponseObjectDataStorage.getLatestKnownDataFromLocalFile(eventIdGroupView);
        if (sameAlertMessages(currentAlertMsgOembject, alertMessageObj)) {
            return;
        }
        boolean isStored = tmxAlertMessageResponseObjectDataStorage.storeLatestDataToLocalFile(alertMessageObj, eventIdGroupView);
        if (!isStored) {
            Log.e(TAG, "Failed to store alert message for event or ticket view for event id : " + eventId);
        }
        DialogUtils.showAlertDialog(context, alertMessageObj);
    }

    /**
     * Unlike the event path, no dialog is shown here. The new alert is cached, and the "shown
     * before" preference is cleared, so a later reader of that flag sees the new alert as not yet
     * shown.
     */
    private static void handleBarcodeScreenAlerts(Context context, TmxObjectDataStorage<TmxAlertMessageResponseObject> tmxAlertMessageResponseObjectDataStorage, TmxAlertMessageResponseObject alertMessageObj) {
        TmxAlertMessageResponseObject currentAlertMsgOembject = tmxAlertMessageResponseObjectDataStorage.getLatestKnownDataFromLocalFile("alert_message_barcode_view.dat");
        if (sameAlertMessages(currentAlertMsgOembject, alertMessageObj)) {
            return;
        }
        boolean isStored = tmxAlertMessageResponseObjectDataStorage.storeLatestDataToLocalFile(alertMessageObj, "alert_message_barcode_view.dat");
        if (!isStored) {
            Log.e(TAG, "Failed to store alert message for barcode view");
        }
        deletePreference(context, "alert_message_barcode_shown_before");
    }

    /**
     * Gives each process its own WebView data directory by using the current process name as a
     * suffix. This must run before any WebView is created in the process; otherwise the platform
     * throws IllegalStateException, which is only logged here.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public static void setUniqueWebViewDataDirectory(Context context) {
        try {
            WebView.setDataDirectorySuffix(getCurrentProcessName(context));
        } catch (IllegalStateException ex) {
            Log.i(TAG, "Web view has already been initialized. Ex = " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            // Invalid characters in the suffix make the platform throw IllegalArgumentException,
            // which is logged rather than propagated.
            Log.e(TAG, "Suffix value has invalid chars. Ex = " + ex.getMessage());
        } catch (Exception ex) {
            Log.e(TAG, "Unknown error. Ex " + ex.getMessage());
        }
    }

    /**
     * Scans the running processes for this process's pid and returns its name, or an empty string
     * when no entry matches.
     */
    private static String getCurrentProcessName(Context context) {
        String processName = "";
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
                break;
            }
        }
        return processName;
    }

    public static void addSpannableWithClick(SpannableStringBuilder spannableStringBuilder, String text, View.OnClickListener listener) {
        // The target text must already occur in the builder; only its first occurrence is used.
        int indexStart = spannableStringBuilder.toString().indexOf(text);
        int indexEnd = indexStart + text.length();
        // Replacing underscores with spaces keeps the length unchanged, so indexStart and indexEnd
        // still cover the replaced text when the span is applied.
        spannableStringBuilder.replace(indexStart, indexEnd, text.replace("_", " "));
        // The span forwards clicks to the listener and turns off the default link underline, while
        // keeping the other default link styling.
        ClickableSpan termsConditionsClickableSpan = new ClickableSpan() {
            View view;

            public void onClick(@NonNull View view) {
                this.view = view;
                listener.onClick(view);
            }

            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted later at either edge does not extend the
        // clickable region.
        spannableStringBuilder.setSpan(termsConditionsClickableSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Rewrites the cached event list without the events that belong to the given backend. For
     * HOST, host events are dropped and all others are kept. For any other backend, non-host
     * events are dropped and host events are kept. With no cached list, nothing is written.
     */
    public static void removeCacheEvents(Context context, TMLoginApi.BackendName backendName) {
        Log.d(TAG, "removeCacheEvents() called with: context = [" + context + "], backendName = [" + backendName + "]");

        TmxListDataStorage<TmxEventListResponseBody.TmEvent> eventListTmxListDataStorage = new TmxListDataStorage<>(context, TmxEventListResponseBody.TmEvent.class);
        List<TmxEventListResponseBody.TmEvent> localFileTicketCountList = eventListTmxListDataStorage.getLatestKnownDataFromLocalFile("TmxEventList.ser");
        if (localFileTicketCountList == null) {
            return;
        }
        List<TmxEventListResponseBody.TmEvent> newTicketCountList = new ArrayList<>();
        for (TmxEventListResponseBody.TmEvent event : localFileTicketCountList) {
            if (event.isHostEvent() != (backendName == TMLoginApi.BackendName.HOST)) {
                newTicketCountList.add(event);
            }
        }
        // The filtered list replaces the whole cached file; a failed write is only logged, and the
        // old file's state is whatever the storage layer leaves behind.
        if (!eventListTmxListDataStorage.storeLatestDataToLocalFile(newTicketCountList, "TmxEventList.ser")) {
            Log.e(TAG, "Failed to update ticket count in a local file.");
        }
    }

    public static void showTermsAndConditions(Context context) {
        Intent intent = new Intent(context, SimpleWebView.class);
        String urlTermsConditions = "";
        // A forced en-AU locale takes priority over the device locale; failing that, a Canadian
        // French default locale selects the CA page, and any other locale gets the default page.
        if ("en-AU".equalsIgnoreCase(LocaleHelper.getForcedLocale(context))) {
            urlTermsConditions = URL_TERMS_AND_CONDTIONS_AUSTRALIA;
        } else if (Locale.getDefault().toString().equalsIgnoreCase(Locale.CANADA_FRENCH.toString())) {
            // The language value comes from the default locale, lowercased with the underscore
            // swapped for a hyphen, so fr_CA becomes "fr-ca".
            urlTermsConditions = URL_TERMS_AND_CONDITIONS_CA + Locale.getDefault().toString().toLowerCase().replace("_", "-");
        } else {
            urlTermsConditions = URL_TERMS_AND_CONDITIONS;
        }
        intent.putExtra("simple_webView_TITLE", context.getResources().getString(R.string.presence_sdk_title_terms_and_conditions));
        intent.putExtra("simple_webView_URL", urlTermsConditions);
        context.startActivity(intent);
    }

    /**
     * This is a method to launch a browser with the forgot password url.
     *
     * @param context
     */
    public static void launchForgotPasswordArchtics(Context context) {
        // Without a team name no URL can be built, so the method returns without launching
        // anything.
        String teamName = getTeamName(context);
        if (TextUtils.isEmpty(teamName)) {
            Log.e(TAG, "Failed to fetch team name to construct url.");
            return;
        }
        // When the login API instance is null, no browser is launched.
        if (TMLoginApi.getInstance(context) != null) {
            String forgot_password_url;
            if (ConfigManager.getInstance(context).mUseNewAccountManger) {
                // In Preprod and QA the base URL is used unformatted, so the team name is not
                // inserted into it.
                if (TmxGlobalConstants.getEnvironment().equals(PresenceSDK.SDKEnvironment.Preprod) || TmxGlobalConstants.getEnvironment().equals(PresenceSDK.SDKEnvironment.QA)) {
                    forgot_password_url = TmxGlobalConstants.NEW_FORGET_PASSWORD_BASE_URL;
                } else {
                    // With the new account manager in other environments, a Canadian French
                    // default locale selects the CA URL template; all other locales use the
                    // standard template. Both are filled with the team name.
                    if (Locale.getDefault().toString().equalsIgnoreCase(Locale.CANADA_FRENCH.toString())) {
                        forgot_password_url = String.format(TmxGlobalConstants.NEW_FORGET_PASSWORD_BASE_URL_CA, teamName);
                    } else {
                        forgot_password_url = String.format(TmxGlobalConstants.NEW_FORGET_PASSWORD_BASE_URL, teamName);
                    }
                }
            } else {
                // Without the new account manager, the older template is used, also filled with
                // the team name.
                forgot_password_url = String.format(TmxGlobalConstants.OLD_FORGOT_PASSWORD_URL, teamName);
            }
            Intent launchPasswordRecoveryView = new Intent(Intent.ACTION_VIEW, Uri.parse(forgot_password_url));
            context.startActivity(launchPasswordRecoveryView);
        }
    }

    public static String getTeamName(Context context){
        String teamName = "";
        // The team name is the Archtics client id with its suffix removed. For example,
        // "team1.sdk.android" gives "team1". An empty id, or an id with neither marker, yields an
        // empty string.
        String clientId = ConfigManager.getInstance(context).getClientId(TMLoginApi.BackendName.ARCHTICS);
        if (!TextUtils.isEmpty(clientId)) {
            //remove the application ID from the clientId
            if (clientId.contains(".sdk")) {
                // contains() checks the original casing, while the name is cut from the lowercased
                // id at the last occurrence of the marker, so the returned name is always
                // lowercase.
                clientId = clientId.toLowerCase(Locale.ROOT);
                teamName = clientId.substring(0, clientId.lastIndexOf(".sdk"));
            } else if (clientId.contains(".integration")) {
                clientId = clientId.toLowerCase(Locale.ROOT);
                teamName = clientId.substring(0, clientId.lastIndexOf(".integration"));
            }
        }
        return teamName;
    }

    /**
     * Chooses the login screen and fills the extras it reads. The title stays empty unless flow is
     * forgot password or create account.
     */
    public static void launchWebView(Context context, TMLoginApi.BackendName backendName, int flow){
        Intent launchSdkIntent = null;
        String title = "";
        // 20: forgot password flow
        if (flow == TMLoginApi.FLOW_FORGOT_PASSWORD) {
            title = context.getResources().getString(R.string.presence_sdk_login_opening_forgot_password);
        }
        // 10: create account flow
        if (flow == TMLoginApi.FLOW_CREATE_ACCOUNT) {
            title = context.getResources().getString(R.string.presence_sdk_login_opening_create_account);
        }
        // With dual login enabled, the dual login view is always used, and its mode is taken from
        // the backend: host, Archtics, or dual for any other backend.
        if (ConfigManager.getInstance(context).mDualLoginIdentityEnabled) {
            launchSdkIntent = new Intent(context, DualLoginView.class);
            String mode = DualLoginView.LoginMode.dualLogin.name();
            if (backendName == TMLoginApi.BackendName.HOST) {
                mode = DualLoginView.LoginMode.hostLogin.name();
            }
            if (backendName == TMLoginApi.BackendName.ARCHTICS){
                mode = DualLoginView.LoginMode.archticsLogin.name();
            }
            launchSdkIntent.putExtra("simple_webView_LOGIN_MODE", mode);
        } else {
            // Without dual login, HOST opens the identity view and every other backend opens the
            // standard login view; both receive the backend through an extra.
            if (backendName == TMLoginApi.BackendName.HOST) {
                launchSdkIntent = new Intent(context, IdentityLoginView.class);

            } else {
                launchSdkIntent = new Intent(context, TmxLoginView.class);
            }
            launchSdkIntent.putExtra("Backend_Name_Key", backendName);
        }
        launchSdkIntent.putExtra("goto_flow_param", flow);
        // A countdown of zero seconds is always passed on this path.
        launchSdkIntent.putExtra("CountDown_Timer_Num_Of_Sec_Key", 0);
        launchSdkIntent.putExtra("simple_webView_TITLE", title);
        // NEW_TASK is added so the activity can be started from a non-activity context, such as
        // the application context.
        launchSdkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchSdkIntent);
    }

    /**
     * The same colour with its alpha replaced by the given factor (0..1) of full opacity.
     */
    public static int getColorWithAlpha(int color, float ratio) {
        // The ratio is scaled to 0..255 and rounded. For example, 0.5 gives round(127.5) = 128,
        // and 1 gives 255, which is fully opaque. The RGB channels are kept unchanged.
        int alpha = Math.round(255 * ratio);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
