/*
 * Converts between dp and pixels using display metrics from the given context. If no context is
 * given, it falls back to system resources and then to default metrics, so both conversions work
 * with a null context.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class DeviceDimensionHelper {
    private DeviceDimensionHelper() {
    }

    public static float convertDpToPixel(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics(context));
    }

    /**
     * Divides by the dpi and multiplies by the 160 dpi baseline: 300 px at 480 dpi is 100 dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        return px / metrics.densityDpi * DisplayMetrics.DENSITY_DEFAULT;
    }

    @NonNull
    private static DisplayMetrics getDisplayMetrics(Context context) {
        Resources r = null;
        if (context != null) {
            r = context.getResources();
        }
        if (r == null) {
            r = Resources.getSystem();
        }
        DisplayMetrics dm = null;
        if (r != null) {
            dm = r.getDisplayMetrics();
        }
        if (dm == null) {
            dm = new DisplayMetrics();
            dm.setToDefaults();
        }
        return dm;
    }
}
