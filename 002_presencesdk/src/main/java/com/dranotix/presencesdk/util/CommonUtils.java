/*
 * Static, stateless helpers for several jobs: UI styling for the status bar, drawables and
 * buttons; boolean and string values kept in one private SharedPreferences file; text shaping for
 * seat lists, names, titles, prices and the SDK version; and stripping the query from URLs. The
 * two listener methods work as a pair on a list the caller owns. Each listener is stored behind a
 * WeakReference, so registering it does not keep it alive. No method keeps state between calls;
 * the preference methods share state only through the named file.
 */
package com.dranotix.presencesdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CommonUtils {
    /**
     * Log tag used when a duplicate listener registration is skipped.
     */
    private static final String LISTENERS_TAG = "GeneralSubscribers";
    public static final String STRING_NULL = "null";

    /**
     * Below Lollipop the call does nothing, since Window.setStatusBarColor exists only from API
     * 21. The shown colour is the status-bar foreground colour composited over the branding
     * colour, so a translucent foreground shades the brand colour rather than replacing it.
     */
    public static void changeStatusBarColor(Window window, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int statusBarForeground = ContextCompat.getColor(activity, R.color.presence_sdk_status_bar_foreground);
            final int statusBarColor = ColorUtils.compositeColors(statusBarForeground, PresenceSdkBrandingColor.getBrandingColor(activity));
            window.setStatusBarColor(statusBarColor);
        }
    }

    public static Drawable getTintedDrawable(final Context context, @DrawableRes final int drawableResId, final int color) {
        final Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        // SRC_IN keeps the drawable's own alpha shape and replaces its colour with the given one.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Every preference helper opens the same file in mode 0 (private), so booleans and strings
     * share one key space. Reading a key with the getter of the other type makes SharedPreferences
     * throw ClassCastException. apply writes to disk in the background, but the in-memory value is
     * visible at once.
     */
    public static void savePreference(Context context, String preference, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("psdk_shared_preferences_file", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(preference, value);
        editor.apply();
    }

    public static boolean getPreferenceValue(Context context, String key, boolean defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("psdk_shared_preferences_file", 0);
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public static void savePreference(Context context, String preference, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("psdk_shared_preferences_file", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(preference, value);
        editor.apply();
    }

    /**
     * Returns defaultValue when the key has never been saved.
     */
    public static String getPreferenceValue(Context context, String key, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("psdk_shared_preferences_file", 0);
        return sharedPreferences.getString(key, defaultValue);
    }

    public static void hideKeyboard(Context c, View edit) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            // The keyboard is hidden for whichever window owns the view's token; flag 0 requests
            // no special behaviour.
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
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
     * If every label parses as an integer, consecutive runs collapse into ranges.
     * ["5","1","2","3"] sorts to 1,2,3,5; at 5 the gap closes the run with "-3" and starts a new
     * one, giving "1-3, 5". ["1","3"] gives "1, 3", because a run of one gets no dash. If any
     * label is non-numeric, the labels are joined with ", " in string order. An empty list gives
     * "-".
     */
    public static String generateSelectedSeatsText(List<String> selectedSeats) {
        String seatsText = "";
        if (!selectedSeats.isEmpty()) {
            // Sorts the caller's list in place; this string order is what the non-numeric path
            // prints, e.g. "10" before "9".
            Collections.sort(selectedSeats);

            List<Integer> seatsNumbers = new ArrayList<>();
            boolean partialSeats = true;
            int first = 0;

            for (String seat : selectedSeats) {
                try {
                    seatsNumbers.add(Integer.parseInt(seat));
                } catch (NumberFormatException exp) {
                    partialSeats = false;
                    // One non-numeric label switches the whole list to plain joining.
                    break;
                }
            }
            // Numeric order is needed separately because string order would put 10 before 9 and
            // break the gap checks.
            Collections.sort(seatsNumbers);
            first = partialSeats ? seatsNumbers.get(0) : first;
            String firstCurrent = partialSeats ? String.valueOf(first) : selectedSeats.get(0);

            StringBuilder sb = new StringBuilder(firstCurrent);
            for (int i = 1; i < selectedSeats.size(); i++) {

                if (partialSeats) {
                    int currentValue = seatsNumbers.get(i);
                    int prevValue = seatsNumbers.get(i - 1);

                    if (currentValue > prevValue + 1) {
                        if (prevValue > first) sb.append("-").append(prevValue);
                        sb.append(", ").append(currentValue);
                        first = currentValue;
                    } else if (i == selectedSeats.size() - 1) {
                        sb.append("-").append(currentValue);
                    }
                } else {
                    sb.append(", ").append(selectedSeats.get(i));
                }
            }
            seatsText = sb.toString();
        }
        return !seatsText.isEmpty() ? seatsText : "-";
    }

    /**
     * ColorStateList picks the first spec that matches, so the disabled spec must stay first. The
     * empty spec matches anything and acts as the fallback. The two int arguments go into the list
     * as given, with no resource lookup, and the list tints the button background.
     */
    public static void setButtonStateColors(@NonNull final Context context, @NonNull final Button button, final int enabledColorId, final int disabledColorId) {
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused},
                new int[]{}
        };
        int[] colorsArray = new int[]{
                disabledColorId,
                enabledColorId,
                enabledColorId
        };
        final ColorStateList buttonTextColorList = new ColorStateList(states, colorsArray);
        ViewCompat.setBackgroundTintList(button, buttonTextColorList);
    }

    public static String emptyStringIfNull(@Nullable String string) {
        return string == null ? "" : string;
    }

    /**
     * Compares by identity (==), so a second call with the same object is ignored; cleared
     * references are not pruned here.
     */
    public static <T> void registerListenerWeakReference(@NonNull final List<WeakReference<T>> listenersList, @NonNull final T listener) {
        for (WeakReference<T> weakReference : listenersList) {
            if (weakReference != null && weakReference.get() == listener) {
                Log.d(LISTENERS_TAG, "listener already registered");
                return;
            }
        }
        listenersList.add(new WeakReference<>(listener));
    }

    public static <T> void unregisterListenerWeakReference(@NonNull final List<WeakReference<T>> listenersList, @NonNull final T listener) {
        final List<WeakReference<T>> emptyRefs = new ArrayList<>();
        for (WeakReference<T> weakReference : listenersList) {
            if (weakReference == null || weakReference.get() == null || weakReference.get() == listener) {
                emptyRefs.add(weakReference);
            }
        }
        // Matches are collected first and removed in one removeAll after the loop, because
        // removing inside the for-each would throw ConcurrentModificationException. Null entries
        // and references whose referent was collected are pruned in the same pass.
        listenersList.removeAll(emptyRefs);
    }

    public static String makePriceWithCurrency(final TmxPostingDetailsResponseBody.TmxPostingItem.Price price) {
        // The dollar sign is fixed and the amount is printed with %s as is, so an amount that
        // prints as 25.00 becomes "$25.00".
        String currencySymbol = "$";

        return String.format("%s%s", currencySymbol, price.amount);
    }

    @NonNull
    public static String getNameString(final String first, final String last) {
        // TextUtils.isEmpty treats null and "" alike, so a missing part is dropped without leaving
        // a stray space.
        if (!TextUtils.isEmpty(first) && !TextUtils.isEmpty(last)) {
            return String.format("%s %s", first, last);
        } else if (!TextUtils.isEmpty(first)) {
            return first;
        } else if (!TextUtils.isEmpty(last)) {
            return last;
        } else return "";
    }

    public static String toTitleCase(final String string) {
        if (TextUtils.isEmpty(string)) return "";

        // Splits on runs of underscores, dots, commas and whitespace: "NEW_york.city" becomes "New
        // York City". A leading separator produces an empty first word, which is skipped below;
        // the join then leaves a leading space that trim removes.
        final String[] titleWords = string.split("[_.,\\s]+");
        for (int i = 0; i < titleWords.length; i++) {
            if (titleWords[i].isEmpty()) continue;
            titleWords[i] = titleWords[i].substring(0, 1).toUpperCase(Locale.getDefault()) + titleWords[i].substring(1).toLowerCase(Locale.getDefault());
        }

        return TextUtils.join(" ", titleWords).trim();
    }

    public static String getPsdkVersionString() {
        // Locale.ROOT keeps ASCII digits whatever the device locale, giving "1.13.3".
        return String.format(Locale.ROOT, "%d.%d.%d", 1, 13, 3);
    }

    /**
     * Exact, case-sensitive linear scan; a null lookupStr returns false.
     */
    public static boolean matchAnyOf(String lookupStr, String[] strings) {
        for (String oneStr : strings) {
            if (oneStr.equals(lookupStr))
                return true;
        }
        return false;
    }
}
