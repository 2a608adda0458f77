/*
 * Applies the SDK's configured font to lists of views. The font is loaded lazily from
 * ConfigManager's mTypeFace on the first call that needs it and cached in a static field shared by
 * all later calls, so a configuration change after a successful load is not picked up. The
 * "system" setting loads nothing, which leaves every view with its current font.
 */
package com.dranotix.presencesdk.util;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.login.ConfigManager;

import java.util.List;

public class TypeFaceUtil {

    public static final String TYPEFACE_SYSTEM = "system";
    public static final String TYPEFACE_AVERTA = "presence_sdk_averta";
    /**
     * Stays null until a load succeeds; each setTypeFace call retries the load while it is null.
     */
    private static Typeface typeFace;
    private static final String TAG = TypeFaceUtil.class.getSimpleName();

    /**
     * Loads the custom typeface configured for the SDK, unless the system typeface is configured.
     *
     * @param view view whose context is used to read the configuration and load the font.
     * @return When true, a custom typeface has been loaded.
     */
    private static boolean fetchTypeFace(@NonNull View view) {
        ConfigManager configManager = ConfigManager.getInstance(view.getContext());
        String psdkTypeFace = configManager.mTypeFace;

        int fontId = 0;
        if (TYPEFACE_SYSTEM.equalsIgnoreCase(psdkTypeFace)) {
            Log.d(TAG, "typeface specified is system. So no custom type face required.");
            return false;
        } else if (TYPEFACE_AVERTA.equalsIgnoreCase(psdkTypeFace)) {
            Log.d(TAG, "typeface specified is averta.");
            fontId = R.font.presence_sdk_averta;
        } else {
            // Any value other than "system", null included, also selects the averta font.
            fontId = R.font.presence_sdk_averta;
        }

        if (0 == fontId) {
            Log.e(TAG, "Invalid resource id value for font typeface.");
            return false;
        }

        // A missing font resource is caught and reported as false rather than thrown.
        try {
            typeFace = ResourcesCompat.getFont(view.getContext(), fontId);
            return true;
        } catch (Resources.NotFoundException ex) {
            Log.e(TAG, "Failed to load custom font.");
            return false;
        }
    }

    /**
     * set the specified type face into each supported UI objects.
     *
     * @param children list of views whose type face needs to be changed.
     */
    public static void setTypeFace(List<View> children) {
        if (null != children && !children.isEmpty()) {
            for (View view : children) {
                if (null == view) {
                    continue;
                }
                // The first non-null view triggers the load. When the load fails, the loop breaks,
                // so no view in the list is changed, yet the list is still cleared below.
                if (null == typeFace) {
                    if (!fetchTypeFace(view)) {
                        break;
                    }
                }

                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    // Keeps the view's current style, such as bold or italic, and falls back to
                    // NORMAL when the view has no typeface.
                    textView.setTypeface(typeFace, null == textView.getTypeface()
                            ? Typeface.NORMAL : textView.getTypeface().getStyle());
                } else if (view instanceof Button) {
                    Button button = (Button) view;
                    button.setTypeface(typeFace, button.getTypeface().getStyle());
                } else if (view instanceof EditText) {
                    EditText editText = (EditText) view;
                    editText.setTypeface(typeFace);
                } else if (view instanceof RadioButton) {
                    RadioButton radioButton = (RadioButton) view;
                    radioButton.setTypeface(typeFace, radioButton.getTypeface().getStyle());
                }
            }
            // Clearing empties the caller's own list, so it cannot be reused for another pass.
            children.clear();
        } else {
            Log.e(TAG, "UI object list is null or empty.");
        }
    }
}
