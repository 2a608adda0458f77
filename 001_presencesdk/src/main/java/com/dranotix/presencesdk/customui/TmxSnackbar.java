/*
 * Builds a dismissable banner from a layout, fills in its two text lines and an action button, and
 * attaches it to a parent view group through that group's message queue. The static make methods
 * run the private constructor, which inflates the layout and wires up the button and close icon.
 * They then set the texts, the button label and a top offset, which show applies once the view is
 * added. dismiss posts to the parent given at construction, while show posts to the parent passed
 * in, and isShown reports whether the banner currently has a parent.
 */
package com.dranotix.presencesdk.customui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.Log;

public class TmxSnackbar {
    public static final String BANNERS_TAG = "ErrorBanners";

    public enum ButtonType {
        BUTTON_OK,
        BUTTON_RETRY
    }

    public interface TmxSnackbarCallback {
        void onAction();
    }

    private View view;
    private AppCompatTextView text1View;
    private AppCompatTextView text2View;
    private AppCompatTextView buttonView;
    private ImageView closeView;

    private TmxSnackbarCallback callback;
    private ViewGroup parent;
    private int vShift;

    /**
     * The parent is stored before the early returns, so dismiss can still post to it when
     * inflation is skipped; in that case view stays null, and dismiss and isShown treat the banner
     * as never shown.
     */
    private TmxSnackbar(@NonNull ViewGroup parent) {
        this.parent = parent;
        if (parent.getContext() == null) {
            Log.e(BANNERS_TAG, "error creating TmxSnackbar - parent has no context");
            return;
        }
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            Log.e(BANNERS_TAG, "error creating TmxSnackbar - cannot get inflater");
            return;
        }

        // Inflating against the parent with attachToRoot false gives the view layout params of the
        // parent's type, which show later casts, but does not add it until show runs.
        view = inflater.inflate(R.layout.presence_sdk_banner_panel, parent, false);
        text1View = view.findViewById(R.id.presence_sdk_banner_text1);
        text2View = view.findViewById(R.id.presence_sdk_banner_text2);
        buttonView = view.findViewById(R.id.presence_sdk_banner_button);
        closeView = view.findViewById(R.id.presence_sdk_banner_close);

        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback is null unless the banner was made with BUTTON_RETRY, so the OK
                // button only dismisses.
                if (callback != null) callback.onAction();
                dismiss();
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * The callback is stored only for BUTTON_RETRY; with BUTTON_OK, any callback passed in is
     * dropped.
     */
    public static TmxSnackbar make(ViewGroup parent, String message1, String message2, ButtonType buttonType, int vShift, TmxSnackbarCallback callback) {
        TmxSnackbar errorBanner = new TmxSnackbar(parent);
        errorBanner.setFirstLine(message1);
        errorBanner.setSecondLine(message2);
        errorBanner.setButtonType(buttonType);
        errorBanner.vShift = vShift;
        if (buttonType == ButtonType.BUTTON_RETRY) {
            errorBanner.callback = callback;
        }
        return errorBanner;
    }

    public static TmxSnackbar make(ViewGroup parent, String message1, String message2, ButtonType buttonType, int vShift) {
        return make(parent, message1, message2, buttonType, vShift, null);
    }

    private void setFirstLine(String message) {
        text1View.setText(message);
    }

    private void setSecondLine(String message) {
        text2View.setText(message);
    }

    /**
     * For BUTTON_OK the close icon is hidden, leaving the OK button as the only way to dismiss;
     * retry keeps both.
     */
    private void setButtonType(ButtonType buttonType) {
        switch (buttonType) {
            case BUTTON_OK:
                buttonView.setText(R.string.presence_sdk_okay);
                closeView.setVisibility(View.GONE);
                break;
            case BUTTON_RETRY:
                buttonView.setText(R.string.presence_sdk_operation_retry);
                break;
        }
    }

    /**
     * Adding inside post runs on the parent's UI thread after pending work, so isShown stays false
     * until the runnable runs; addView throws if the banner already has a parent.
     */
    public void show(final ViewGroup parent) {
        parent.post(new Runnable() {
            @Override
            public void run() {
                parent.addView(view);
                // The vShift top margin in pixels is applied only for FrameLayout and
                // CoordinatorLayout parents; any other parent gets the banner with no offset and a
                // log entry.
                if (parent instanceof FrameLayout) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                    lp.topMargin = vShift;
                    view.setLayoutParams(lp);
                } else if (parent instanceof CoordinatorLayout) {
                    CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
                    lp.topMargin = vShift;
                    view.setLayoutParams(lp);
                } else {
                    Log.e(BANNERS_TAG, "cannot add margin to " + parent.getClass().getName());
                }
            }
        });
    }

    /**
     * The removal uses whichever view is the banner's current parent; if it was never shown or is
     * already removed, the runnable returns without doing anything, so repeated calls are
     * harmless.
     */
    public void dismiss() {
        Log.d(BANNERS_TAG, "Dismiss banner");
        parent.post(new Runnable() {
            @Override
            public void run() {
                if (view == null || view.getParent() == null) return;
                ((ViewGroup) view.getParent()).removeView(view);
            }
        });
    }

    public boolean isShown() {
        return view != null && view.getParent() != null;
    }
}
