/*
 * Persists three colours (branding, header and ticket) as ints in a private SharedPreferences file
 * and reads them back for theming. Each setter writes one key with apply(), which saves to disk
 * asynchronously while later getters in the same process see the new value at once. Getters prefer
 * a stored value and fall back to a colour resource when the key was never set. They return the
 * hard-coded constant only when the context is null. getHexBrandingColor builds on
 * getBrandingColor to produce a #RRGGBB string.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranotix.presencesdk.R;

public final class PresenceSdkBrandingColor {

    private static final String TAG = PresenceSdkBrandingColor.class.getSimpleName();

    /**
     * These file and key names locate colours already saved on devices; renaming any of them loses
     * those values.
     */
    private static final String BRANDING_COLOR_FILE = "presence_sdk_branding_color_file";
    private static final String CUSTOM_BRANDING_COLOR = "custom_branding_color";
    private static final String CUSTOM_TICKET_COLOR = "custom_ticket_color";
    private static final String CUSTOM_HEADER_COLOR = "custom_header_color";

    private PresenceSdkBrandingColor() {

    }

    /**
     * A null context is logged and the call returns, leaving any stored colour unchanged.
     */
    public static void setBrandingColor(Context context, int brandingColor) {
        if (null == context) {
            Log.e(TAG, "context is null.");
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(BRANDING_COLOR_FILE, Context.MODE_PRIVATE).edit();
        editor.putInt(CUSTOM_BRANDING_COLOR, brandingColor);
        editor.apply();
    }

    public static int getBrandingColor(Context context) {

        // This constant is returned only when context is null; with a context, the result comes
        // from preferences or from the presence_sdk_black_pearl resource.
        final int TMX_DEFAULT_BRAND_COLOR = 0xFF1F262D;// #1f262d
        int brandingColor = TMX_DEFAULT_BRAND_COLOR;
        if (null != context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(BRANDING_COLOR_FILE, Context.MODE_PRIVATE);
            // sharedPreferences.getInt defValue is only used when you try to get an
            // int with a key, but that key does not exist
            if (sharedPreferences.contains(CUSTOM_BRANDING_COLOR)) {
                brandingColor = sharedPreferences.getInt(CUSTOM_BRANDING_COLOR, TMX_DEFAULT_BRAND_COLOR);
            } else {
                // Nothing is written back here, so users who never set a colour always get the
                // current resource value.
                brandingColor = context.getResources().getColor(R.color.presence_sdk_black_pearl);
            }
        }

        return brandingColor;
    }

    public static int getHeaderColor(Context context) {

        // As with branding, this constant is used only for a null context.
        final int TMX_DEFAULT_HEADER_COLOR = 0xFF1F262D;// #1f262d
        int headerColor = TMX_DEFAULT_HEADER_COLOR;
        if (null != context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(BRANDING_COLOR_FILE, Context.MODE_PRIVATE);
            // sharedPreferences.getInt defValue is only used when you try to get an
            // int with a key, but that key does not exist
            if (sharedPreferences.contains(CUSTOM_HEADER_COLOR)) {
                headerColor = sharedPreferences.getInt(CUSTOM_HEADER_COLOR, TMX_DEFAULT_HEADER_COLOR);
            } else {
                // The header falls back to the same black_pearl resource as branding, so the two
                // match until one of them is set.
                headerColor = context.getResources().getColor(R.color.presence_sdk_black_pearl);
            }
        }

        return headerColor;
    }

    public static void setHeaderColor(Context context, int headerColor) {
        if (null == context) {
            Log.e(TAG, "context is null.");
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(BRANDING_COLOR_FILE, Context.MODE_PRIVATE).edit();
        editor.putInt(CUSTOM_HEADER_COLOR, headerColor);
        editor.apply();
    }

    public static int getTicketColor(Context context) {
        // The ticket colour differs from the other two: both its constant and its fallback
        // resource are the brand blue rather than black pearl.
        final int TMX_DEFAULT_TICKET_COLOR = 0xFF026CDF;// #026cdf, ticketmaster brand color
        int ticketColor = TMX_DEFAULT_TICKET_COLOR;
        if (null != context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(BRANDING_COLOR_FILE, Context.MODE_PRIVATE);
            // sharedPreferences.getInt defValue is only used when you try to get an
            // int with a key, but that key does not exist
            if (sharedPreferences.contains(CUSTOM_TICKET_COLOR)) {
                ticketColor = sharedPreferences.getInt(CUSTOM_TICKET_COLOR, TMX_DEFAULT_TICKET_COLOR);
            } else {
                ticketColor = context.getResources().getColor(R.color.presence_sdk_tm_brand_blue);
            }
        }

        return ticketColor;
    }

    public static void setTicketColor(Context context, int ticketColor) {
        if (null == context) {
            Log.e(TAG, "context is null.");
            return;
        }
        // Setters do not touch the other two keys, so each colour can be customised on its own.
        SharedPreferences.Editor editor = context.getSharedPreferences(BRANDING_COLOR_FILE, Context.MODE_PRIVATE).edit();
        editor.putInt(CUSTOM_TICKET_COLOR, ticketColor);
        editor.apply();
    }

    public static String getHexBrandingColor(Context context) {

        int brandingColor = getBrandingColor(context);
        String hexColor = "";
        // A colour of 0, such as a stored fully transparent black, yields an empty string rather
        // than "#000000".
        if (brandingColor != 0) {
            // Masking drops the alpha byte: 0xFF1F262D becomes 0x1F262D and formats as "#1F262D".
            // %06X zero-pads, so 0xFF0000FF gives "#0000FF".
            hexColor = String.format("#%06X", (0xFFFFFF & brandingColor));
        }
        return hexColor;
    }
}
