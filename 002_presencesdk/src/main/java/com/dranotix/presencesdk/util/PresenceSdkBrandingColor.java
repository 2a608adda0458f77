/*
 * Saves one custom branding color in a private preferences file and reads it back, falling back to
 * the SDK's color resource when none is stored. With a null context both methods log an error: the
 * setter writes nothing and the getter returns 0.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranotix.presencesdk.R;

public final class PresenceSdkBrandingColor {
    private static final String TAG = PresenceSdkBrandingColor.class.getSimpleName();

    private static final String BRANDING_COLOR_FILE = "presence_sdk_branding_color_file";
    private static final String CUSTOM_BRANDING_COLOR = "custom_branding_color";

    public static void setBrandingColor(Context context, int brandingColor) {
        if (null == context) {
            Log.e(TAG, "context is null.");
            return;
        }

        SharedPreferences.Editor editor =
                context.getSharedPreferences(BRANDING_COLOR_FILE, Context.MODE_PRIVATE).edit();
        editor.putInt(CUSTOM_BRANDING_COLOR, brandingColor);
        editor.apply();
    }

    public static int getBrandingColor(Context context) {
        int brandingColor = 0;

        if (null == context) {
            Log.e(TAG, "context is null.");
            return brandingColor;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(BRANDING_COLOR_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            brandingColor = sharedPreferences.getInt(CUSTOM_BRANDING_COLOR, 0);
            // Zero doubles as "not set", so a stored 0, which is fully transparent black, also
            // yields the resource color.
            if (brandingColor == 0) {
                brandingColor = context.getResources().getColor(R.color.presence_sdk_branding_color);
            }
        }

        return brandingColor;
    }

    public static String getHexBrandingColor(Context context) {
        int brandingColor = PresenceSdkBrandingColor.getBrandingColor(context);
        String hexColor = "";
        if (brandingColor != 0) {
            // Masking drops the alpha byte, e.g. 0xFF3366CC formats as "#3366CC", padded to six
            // digits; a color of 0 gives an empty string.
            hexColor = String.format("#%06X", (0xFFFFFF & brandingColor));
        }
        return hexColor;
    }
}
