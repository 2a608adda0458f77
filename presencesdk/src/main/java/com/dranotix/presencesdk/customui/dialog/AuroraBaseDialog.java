/*
 * Builds a dialog whose layout has three placeholder areas (top, central, bottom) and a
 * disclaimer, filled with views the caller supplies. Views can be given before or after the dialog
 * is created. Before onCreate the setters only store them, and onCreate inserts the stored ones
 * once the placeholders exist. After onCreate the setters replace the placeholder content at once.
 * The window width is set from the screen width, and button handling is left to subclasses through
 * the protected result listener.
 */
package com.dranotix.presencesdk.customui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.DeviceDimensionHelper;

/**
 * AuroraBaseDialog this is a base class for a modal that supports custom views for the top, central and bottom areas
 */
public class AuroraBaseDialog extends Dialog {

    private static final String TAG = AuroraBaseDialog.class.getSimpleName();

    /**
     * Result listener will be invoked when button on the base modal is pressed
     */
    public interface ResultListener {
        /**
         * buttonId is whatever the invoking subclass passes; this class never calls the listener
         * itself.
         */
        void onResult(Dialog dialog, int buttonId);
    }

    /**
     * Views to show in each area; they may be set before the layout exists and are inserted during
     * onCreate.
     */
    private View mTopView;
    private View mCentralView;
    private View mBottomView;
    /**
     * Stay null until onCreate finds them, so the setters use null to tell whether the layout has
     * been built yet.
     */
    private ViewGroup mTopPlaceholder;
    private ViewGroup mCentralPlaceholder;
    private ViewGroup mBottomPlaceholder;
    private View mDisclaimerView;
    /**
     * Protected so subclasses can report button presses to the caller.
     */
    protected ResultListener mResultListener;

    private boolean mShowDisclaimer;

    protected AuroraBaseDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public AuroraBaseDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public AuroraBaseDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Stores the three views only; they are attached to the layout in onCreate.
     */
    public AuroraBaseDialog(@NonNull Context context, View top, View center, View bottom) {
        super(context);
        mTopView = top;
        mCentralView = center;
        mBottomView = bottom;
    }

    /**
     * sets the top view of the modal
     *
     * @param view the view to use
     */
    public void setTopView(View view) {
        mTopView = view;
        // Before onCreate there is no placeholder, so only the reference is kept and onCreate
        // attaches it later.
        if (mTopPlaceholder != null) {
            mTopPlaceholder.removeAllViews();
            mTopPlaceholder.addView(mTopView);
        }
    }

    /**
     * sets the central view of the modal
     *
     * @param view the view to use
     */
    public void setCentralView(View view) {
        mCentralView = view;
        if (mCentralPlaceholder != null) {
            mCentralPlaceholder.removeAllViews();
            mCentralPlaceholder.addView(mCentralView);
        }
    }

    /**
     * sets the bottom view of the modal
     *
     * @param view the view to use
     */
    public void setBottomView(View view) {
        mBottomView = view;
        if (mBottomPlaceholder != null) {
            mBottomPlaceholder.removeAllViews();
            // Full width here so the bottom content stretches across the dialog when it is
            // replaced after creation.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mBottomPlaceholder.addView(mBottomView, lp);
        }
    }

    /**
     * Read only in onCreate, so it must be called before the dialog is first shown to have any
     * effect.
     */
    public void setShowDisclaimer(boolean display) {
        mShowDisclaimer = display;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a window the layout is never set and the placeholders stay null, so the setters
        // keep only storing views.
        if (getWindow() == null) {
            Log.e(TAG, "AuroraModal is not attached");
            return;
        }
        setContentView(R.layout.dialog_aurora_modal_base);

        int screenWidth = DeviceDimensionHelper.getDisplayMetrics(getContext()).widthPixels;
        float screenPaddings = DeviceDimensionHelper.convertDpToPixel(16, getContext());
        // Width is the screen width minus 16 dp converted to pixels; if the helper gives 48 px for
        // 16 dp on a 1080 px screen, the dialog is 1032 px wide.
        getWindow().getAttributes().width = (int) (screenWidth - screenPaddings);

        mTopPlaceholder = findViewById(R.id.aurora_title_area);
        mCentralPlaceholder = findViewById(R.id.aurora_content_area);
        mBottomPlaceholder = findViewById(R.id.aurora_bottom_area);
        mDisclaimerView = findViewById(R.id.aurora_disclaimer);
        // Each area keeps the layout's own content unless a view was supplied, and removeAllViews
        // clears that default before inserting the stored view.
        if (mTopView != null) {
            mTopPlaceholder.removeAllViews();
            mTopPlaceholder.addView(mTopView);
        }
        if (mCentralView != null) {
            mCentralPlaceholder.removeAllViews();
            mCentralPlaceholder.addView(mCentralView);
        }
        if (mBottomView != null) {
            mBottomPlaceholder.removeAllViews();
            mBottomPlaceholder.addView(mBottomView);
        }
        // Applies the flag as it stands at creation; changing it afterwards does not update the
        // disclaimer.
        mDisclaimerView.setVisibility(mShowDisclaimer ? View.VISIBLE : View.GONE);

    }

    /**
     * Set {@link ResultListener}
     *
     * @param resultListener result listener
     */

    public void setResultListener(ResultListener resultListener) {
        mResultListener = resultListener;
    }
}
