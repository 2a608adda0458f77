/*
 * Applies the SDK's configured font to lists of views, loading the font once and caching it in a
 * static field for later calls. The name set on PresenceSDK selects the font: "system" keeps the
 * platform font, and every other value, including "presence_sdk_averta", loads the bundled averta
 * font. A call that gets past its null and empty check empties the list it was given once the loop
 * ends.
 */
package com.dranotix.presencesdk.util;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;

import java.util.List;

public class TypeFaceUtil {
    private static final String TAG = TypeFaceUtil.class.getSimpleName();

    public static final String TYPEFACE_AVERTA = "presence_sdk_averta";
    public static final String TYPEFACE_SYSTEM = "system";

    /**
     * Stays null until a load succeeds, so with a "system" setting or a failed load every later
     * call tries again.
     */
    private static Typeface typeFace;

    /**
     * Returns true only when typeFace now holds a loaded font; false tells setTypeFace to stop.
     */
    private static boolean fetchTypeFace(View view) {
        String psdkTypeFace = PresenceSDK.getPresenceSDK(view.getContext()).getTypeFace();
        int fontResourceId = 0;
        if ("system".equalsIgnoreCase(psdkTypeFace)) {
            Log.d(TAG, "typeface specified is system. So no custom type face required.");
            return false;
        } else if ("presence_sdk_averta".equalsIgnoreCase(psdkTypeFace)) {
            Log.d(TAG, "typeface specified is averta.");
            fontResourceId = R.font.presence_sdk_averta;
        } else {
            fontResourceId = R.font.presence_sdk_averta;
        }

        if (0 == fontResourceId) {
            Log.e(TAG, "Invalid resource id value for font typeface.");
            return false;
        }

        try {
            typeFace = ResourcesCompat.getFont(view.getContext(), fontResourceId);
            return true;
        } catch (Resources.NotFoundException ex) {
            Log.e(TAG, "Failed to load custom font.");
            return false;
        }
    }

    public static void setTypeFace(List<View> viewsList) {
        // Null or empty input returns here, before the list would be cleared.
        if (null == viewsList || viewsList.isEmpty()) {
            Log.e(TAG, "UI object list is null or empty.");
            return;
        }

        for (View currentView : viewsList) {
            if (null == currentView) {
                continue;
            }

            if (null == typeFace) {
                // A false result ends the loop and leaves this view and the remaining ones
                // unchanged, though the list is still cleared below.
                if (!fetchTypeFace(currentView)) {
                    break;
                }
            }

            // Any TextView, subclasses included, gets the cached font; views outside that
            // hierarchy keep their font.
            if (currentView instanceof TextView) {
                TextView textView = TextView.class.cast(currentView);
                textView.setTypeface(typeFace);
            } else if (currentView instanceof Button) {
                Button button = Button.class.cast(currentView);
                button.setTypeface(typeFace);
            } else if (currentView instanceof EditText) {
                EditText editText = EditText.class.cast(currentView);
                editText.setTypeface(typeFace);
            } else if (currentView instanceof RadioButton) {
                RadioButton radioButton = RadioButton.class.cast(currentView);
                radioButton.setTypeface(typeFace);
            }
        }

        // This empties the caller's list, so it has to be mutable; an unmodifiable list throws
        // here.
        viewsList.clear();
    }


}
