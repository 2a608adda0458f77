/*
 * A Dialog that places three supplied views into the top, content and bottom placeholders of a
 * base layout, with an optional disclaimer. It sizes its window to the screen width less 16dp on
 * each side. Views may come from the constructor or the setters: before onCreate they are only
 * stored and onCreate inserts them, while afterwards the setters replace the placeholder contents
 * directly. A result listener is stored for subclasses to call from their action buttons.
 */
package com.dranotix.presencesdk.customui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.DeviceDimensionHelper;

public class AuroraBaseDialog extends Dialog {

    public interface ResultListener {
        /**
         * Intercept dialog result.
         * Called when user hits one of action buttons (if dialog has them)
         * Must dismiss or hide dialog manually if needed, at the end of listener's execution
         * @param dialog  AuroraBaseDialog instance
         * @param what   Action ID
         */
        void onResult(Dialog dialog, int what);
    }

    /**
     * Stays null until setResultListener is called; subclasses read it when an action button is
     * pressed.
     */
    protected ResultListener mResultListener;
    private static final String TAG = AuroraBaseDialog.class.getSimpleName();
    private View mTopView;
    private View mCentralView;
    private View mBottomView;
    private ViewGroup mTopPlaceholder;
    private ViewGroup mCentralPlaceholder;
    private ViewGroup mBottomPlaceholder;
    /**
     * This flag is read only in onCreate, so setShowDisclaimer affects the dialog only when called
     * before onCreate runs.
     */
    private boolean mShowDisclaimer;
    private View mDisclaimerView;

    protected AuroraBaseDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * @param context context
     * @param themeResId theme resource id
     */
    public AuroraBaseDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public AuroraBaseDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Constructor with given views and default appearance
     */
    public AuroraBaseDialog(@NonNull Context context, View topView, View centralView, View bottomView) {
        super(context);
        mTopView = topView;
        mCentralView = centralView;
        mBottomView = bottomView;
    }

    /**
     * Placeholders are null until onCreate has run, so earlier calls only keep the view;
     * removeAllViews keeps exactly one child in the area.
     */
    public void setTopView(View view) {
        mTopView = view;
        if (mTopPlaceholder!=null) {
            mTopPlaceholder.removeAllViews();
            mTopPlaceholder.addView(mTopView);
        }
    }

    public void setCentralView(View view) {
        mCentralView = view;
        if (mCentralPlaceholder!=null) {
            mCentralPlaceholder.removeAllViews();
            mCentralPlaceholder.addView(mCentralView);
        }
    }

    /**
     * Unlike the onCreate path, this adds the bottom view with full-width, wrap-content params.
     */
    public void setBottomView(View view) {
        mBottomView = view;
        if (mBottomPlaceholder!=null) {
            mBottomPlaceholder.removeAllViews();
            ViewGroup.LayoutParams lp = new  ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mBottomPlaceholder.addView(mBottomView, lp);
        }
    }

    public void setShowDisclaimer(boolean displayDisclaimer) {
        mShowDisclaimer = displayDisclaimer;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Returning here skips setContentView, so the placeholders stay null and the setters keep
        // only storing views.
        if (getWindow()==null) {
            Log.e(TAG, "AuroraModal is not attached");
            return;
        }

        setContentView(R.layout.dialog_aurora_modal_base);

        //Dialog width is screen width without 16 density pixels at both sides

        DisplayMetrics displayMetrics = DeviceDimensionHelper.getDisplayMetrics(getContext());
        int screenWidth = displayMetrics.widthPixels;
        float dm = DeviceDimensionHelper.convertDpToPixel(16, getContext());
        // Example: a 1080px-wide screen at density 3 turns 16dp into 48px, giving a width of 1080
        // - 96 = 984px.
        getWindow().getAttributes().width = (int) (screenWidth - 2 * dm);

        mTopPlaceholder = findViewById(R.id.aurora_title_area);
        mCentralPlaceholder = findViewById(R.id.aurora_content_area);
        mBottomPlaceholder = findViewById(R.id.aurora_bottom_area);
        mDisclaimerView  = findViewById(R.id.aurora_disclaimer);

        if (mTopView !=null) {
            mTopPlaceholder.removeAllViews();
            mTopPlaceholder.addView(mTopView);
        }

        if (mCentralView !=null) {
            mCentralPlaceholder.removeAllViews();
            mCentralPlaceholder.addView(mCentralView);
        }

        if (mBottomView !=null) {
            mBottomPlaceholder.removeAllViews();
            mBottomPlaceholder.addView(mBottomView);
        }

        // The disclaimer shows only if the flag was set before creation, and is gone otherwise.
        mDisclaimerView.setVisibility(mShowDisclaimer ? View.VISIBLE : View.GONE);
    }

    public void setResultListener(ResultListener resultListener) {
        mResultListener = resultListener;
    }

}
