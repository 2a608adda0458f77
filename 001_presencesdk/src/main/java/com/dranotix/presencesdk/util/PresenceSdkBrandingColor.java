/*
 * Stores three integer colors (branding, header and ticket) under separate keys in one private
 * SharedPreferences file, and reads each back with a fallback to the packaged branding color
 * resource. Setters write through an editor with apply(), so the write happens asynchronously
 * after the in-memory value changes. A null context makes a setter return without writing, and
 * makes a getter return 0. getHexBrandingColor builds on getBrandingColor and turns its result
 * into an RGB hex string.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranotix.presencesdk.R;

/**
 * This is to save customer color to shared preferences.
 */
public final class PresenceSdkBrandingColor {
    private static final String TAG = PresenceSdkBrandingColor.class.getSimpleName();
    private static final String BRANDING_COLOR_FILE = "presence_sdk_branding_color_file";
    private static final String CUSTOM_BRANDING_COLOR = "custom_branding_color";
    private static final String CUSTOM_TICKET_COLOR = "custom_ticket_color";
    private static final String CUSTOM_HEADER_COLOR = "custom_header_color";
    /**
     * Every member is static, so the class cannot be instantiated.
     */
    private PresenceSdkBrandingColor() {
    }

    public static void setBrandingColor(Context context, int brandingColor) {
        if (null == context) {
            // Log is this package's own class, whose methods do nothing, so a null context is
            // dropped silently.
            Log.e(TAG, "context is null.");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(
                BRANDING_COLOR_FILE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(CUSTOM_BRANDING_COLOR, brandingColor);
        editor.apply();
    }

    public static int getBrandingColor(Context context) {
        // 0 is what a null context yields; it is also a valid stored color (fully transparent
        // black), so callers cannot tell the two apart.
        int brandingColor = 0;
        if (null != context) {
            SharedPreferences prefs = context.getSharedPreferences(
                    BRANDING_COLOR_FILE,
                    Context.MODE_PRIVATE);
            // contains() is checked instead of relying on the getInt default because any int, 0
            // included, is a legal color, so no default value could mark "unset".
            if (prefs.contains(CUSTOM_BRANDING_COLOR)) {
                brandingColor = prefs.getInt(CUSTOM_BRANDING_COLOR, 0);
            } else {
                brandingColor = context.getResources().getColor(R.color.presence_sdk_branding_color);
            }
        }

        return brandingColor;
    }

    public static int getHeaderColor(Context context) {
        int ticketColor = 0;
        if (null != context) {
            SharedPreferences prefs = context.getSharedPreferences(
                    BRANDING_COLOR_FILE,
                    Context.MODE_PRIVATE);
            // When no header color is stored, the fallback is the resource branding color, not a
            // custom branding color saved with setBrandingColor.
            if (prefs.contains(CUSTOM_HEADER_COLOR)) {
                ticketColor = prefs.getInt(CUSTOM_HEADER_COLOR, 0);
            } else {
                // default value is branding color
                ticketColor = context.getResources().getColor(R.color.presence_sdk_branding_color);
            }
        }
        return ticketColor;
    }

    public static void setHeaderColor(Context context, int headerColor) {
        if (null == context) {
            Log.e(TAG, "context is null.");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(
                BRANDING_COLOR_FILE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(CUSTOM_HEADER_COLOR, headerColor);
        editor.apply();
    }

    public static int getTicketColor(Context context) {
        int ticketColor = 0;
        if (null != context) {
            SharedPreferences prefs = context.getSharedPreferences(
                    BRANDING_COLOR_FILE,
                    Context.MODE_PRIVATE);
            // Ticket color follows the same rule as the header: without its own key it uses the
            // resource color and ignores any stored custom branding color.
            if (prefs.contains(CUSTOM_TICKET_COLOR)) {
                ticketColor = prefs.getInt(CUSTOM_TICKET_COLOR, 0);
            } else {
                // default value is branding color
                ticketColor = context.getResources().getColor(R.color.presence_sdk_branding_color);
            }
        }
        return ticketColor;
    }

    public static void setTicketColor(Context context, int ticketColor) {
        if (null == context) {
            Log.e(TAG, "context is null.");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(
                BRANDING_COLOR_FILE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(CUSTOM_TICKET_COLOR, ticketColor);
        editor.apply();
    }

    /**
     * Returns the current branding color as a hex string.
     *
     * @param context context
     * @return color in hex value where alpha is omitted (for example: #FF0000 for red color)
     */
    public static String getHexBrandingColor(Context context) {
        int brandingColor = getBrandingColor(context);
        // A result of 0 from a null context or a stored transparent black gives "". Opaque black
        // 0xFF000000 is nonzero and gives "#000000".
        if (brandingColor != 0) {
            // Masking drops the alpha byte and %06X zero-pads to six digits. For example,
            // 0xFFFF0000 gives "#FF0000" and 0xFF0000FF gives "#0000FF".
            return String.format("#%06X", (0xFFFFFF & brandingColor));
        }
        return "";
    }
}
