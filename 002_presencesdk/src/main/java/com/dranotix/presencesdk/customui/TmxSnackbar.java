package com.dranotix.presencesdk.customui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.Log;

/**
 * This class implements snack bar for error handling for the Ticketmaster Android SDK.
 */
public class TmxSnackbar {

    /**
     * Log tag shared by every message this class writes.
     */
    public static final String BANNERS_TAG = "ErrorBanners";

    public interface TmxSnackbarCallback {
        void onAction();
    }

    public enum ButtonType {
        BUTTON_OK,
        BUTTON_RETRY
    }

    private TmxSnackbarCallback callback;
    private AppCompatTextView text1View;
    private AppCompatTextView text2View;
    private AppCompatTextView buttonView;
    private ImageView closeView;
    private View view;
    private ViewGroup parent;
    private int vShift;

    /**
     * If the parent has no context or no inflater, this logs and returns early, so the views and
     * listeners are never set.
     */
    private TmxSnackbar (@NonNull ViewGroup aParent) {
        parent = aParent;
        if (parent.getContext() == null) {
            Log.e(BANNERS_TAG, "error creating TmxSnackbar - parent has no context");
            return;
        }
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            Log.e(BANNERS_TAG, "error creating TmxSnackbar - cannot get inflater");
            return;
        }
        // Passing the parent with attachToRoot false gives the view layout params of the parent's
        // type without adding it; show() adds it later.
        view = inflater.inflate(R.layout.presence_sdk_banner_panel, parent,false);
        text1View = (AppCompatTextView)view.findViewById(R.id.presence_sdk_banner_text1);
        text2View = (AppCompatTextView)view.findViewById(R.id.presence_sdk_banner_text2);
        buttonView = (AppCompatTextView)view.findViewById(R.id.presence_sdk_banner_button);
        closeView = (ImageView) view.findViewById(R.id.presence_sdk_banner_close);
        // The action button runs the callback first and then always dismisses, so the callback
        // cannot keep the banner open.
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onAction();
                }
                dismiss();
            }
        });

        // The close icon only dismisses and never calls the callback.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Creates error banner customized as requested
     * @param aParent parent to add this banner to
     * @param aLine1 text of the first line of the banner
     * @param aLine2 text of the second line of the banner
     * @param type type of the button (RETRY or OK)
     * @param verticalShift vertical shift to apply from the top of the parent
     * @param tmxSnackbarCallback a callback (use only for RETRY button)
     * @return a new errorBanner
     */
    public static TmxSnackbar make(ViewGroup aParent, String aLine1, String aLine2, ButtonType type, int verticalShift, TmxSnackbarCallback tmxSnackbarCallback) {
        TmxSnackbar errorBanner = new TmxSnackbar(aParent);
        errorBanner.setFirstLine(aLine1);
        errorBanner.setSecondLine(aLine2);
        errorBanner.setButtonType(type);
        errorBanner.vShift = verticalShift;
        // The callback is kept only for RETRY; for OK it is dropped and the button just dismisses.
        if (type == ButtonType.BUTTON_RETRY) {
            errorBanner.callback = tmxSnackbarCallback;
        }
        return errorBanner;
    }

    /**
     * Creates error banner customized as requested. No action with this banner (use OK button)
     * @param aParent parent to add this banner to
     * @param aLine1 text of the first line of the banner
     * @param aLine2 text of the second line of the banner
     * @param type type of the button (RETRY or OK)
     * @param verticalShift vertical shift to apply from the top of the parent
     * @return a new errorBanner
     */
    public static TmxSnackbar make(ViewGroup aParent, String aLine1, String aLine2, ButtonType type, int verticalShift) {
        return make(aParent, aLine1, aLine2, type, verticalShift, null);
    }

    /**
     * Sets text of the first line of this errorBanner
     * @param aLine1
     */
    private void setFirstLine(String aLine1) {
        text1View.setText(aLine1);
    }

    /**
     * Sets text of the second line of this errorBanner
     * @param aLine2
     */
    private void setSecondLine(String aLine2) {
        text2View.setText(aLine2);
    }

    /**
     * Sets type of a button for the erroBanner. If type is OK then close button is hidden
     * @param type
     */
    private void setButtonType(ButtonType type) {
        switch(type) {
            case BUTTON_OK:
                buttonView.setText(R.string.presence_sdk_okay);
                // With OK the button itself closes the banner, so the separate close icon is
                // hidden.
                closeView.setVisibility(View.GONE);
                break;
            case BUTTON_RETRY:
                buttonView.setText(R.string.presence_sdk_operation_retry);
                break;
            default:
                break;
        }
    }

    /**
     * Cause errorBanner to show as a child of new parent.
     * @param newParent as described above
     */
    public void show(final ViewGroup newParent) {
        // Posted so the add and margin change run on newParent's UI thread, after work already
        // queued there.
        newParent.post(new Runnable() {
            public void run() {
                newParent.addView(view);
                // The margin is set after addView so it is applied to the params the new parent
                // now holds.
                if (newParent instanceof FrameLayout) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                    lp.topMargin = vShift;
                    view.setLayoutParams (lp);
                } else if (newParent instanceof CoordinatorLayout) {
                    CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
                    lp.topMargin = vShift;
                    view.setLayoutParams(lp);
                } else {
                    // Any other parent type still shows the banner, but without the vertical
                    // shift.
                    Log.e(BANNERS_TAG, "cannot add margin to " + newParent.getClass().getName());
                }
            }
        });
    }

    /**
     * Causes this errorBanner to disappear
     */
    public void dismiss() {
        Log.d(BANNERS_TAG, "Dismiss banner");
        // Posted on the parent given to make(), not the one passed to show(). The view is removed
        // from whatever parent it currently has.
        parent.post(new Runnable() {
            public void run() {
                // The null checks make a repeated dismiss, or a dismiss before show, do nothing.
                if (view != null && view.getParent() != null) {
                    ((ViewGroup)view.getParent()).removeView(view);
                }
            }
        });
    }
}
