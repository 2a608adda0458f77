package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.NonNull;

/**
 * Conversions between dp and pixels, based on the current display metrics.
 */
public final class DeviceDimensionHelper {

    private DeviceDimensionHelper() {/*no instance*/}

    public static float convertDpToPixel(float dp, Context context){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics(context));
    }

    public static float convertPixelsToDp(float px, Context context){
        // dp = px × 160 / densityDpi. For example, 300 px at 480 dpi is 100 dp.
        return px / getDisplayMetrics(context).densityDpi * DisplayMetrics.DENSITY_DEFAULT;
    }

    @NonNull
    public static DisplayMetrics getDisplayMetrics(Context context) {
        //try to get display metrics from application level
        Resources r = null;
        if (context != null) {
            r = context.getResources();
        }

        //try to get display metrics at system level
        if (r == null) {
            r = Resources.getSystem();
        }

        //try again to get display metrics
        DisplayMetrics dm = null;
        if (r != null) {
            dm = r.getDisplayMetrics();
        }

        //fallback to generic metrics
        if (dm == null) {
            dm = new DisplayMetrics();
            dm.setToDefaults();
        }
        return dm;
    }
}
