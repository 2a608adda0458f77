/*
 * A custom banner panel with two lines of text, an action button and a close icon, created through
 * the static make factories and then added with show. make fills in the text, picks the button
 * label from ButtonType, and stores a top offset plus, for the retry type only, a callback. show
 * and dismiss both post their view changes to the parent's message queue. The banner therefore
 * appears or disappears on a later pass of the UI thread, not during the call itself.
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

    private AppCompatTextView text1View, text2View;
    private AppCompatTextView buttonView;
    private ImageView closeView;
    private View view;
    private ViewGroup parent;
    /**
     * Top margin in pixels applied to the banner when it is added; make sets it and only show uses
     * it.
     */
    private int vShift;

    /**
     * Set only for BUTTON_RETRY; with BUTTON_OK the action button just dismisses the banner.
     */
    private TmxSnackbarCallback callback;

    public enum ButtonType {
        BUTTON_OK,
        BUTTON_RETRY
    }

    public interface TmxSnackbarCallback {
        void onAction();
    }

    private TmxSnackbar(@NonNull ViewGroup p) {
        parent = p;

        // Without a context or an inflater the constructor stops early and leaves the views unset.
        if (parent.getContext() == null) {
            Log.e(BANNERS_TAG, "error creating TmxSnackbar - parent has no context");
            return;
        }

        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater == null) {
            Log.e(BANNERS_TAG, "error creating TmxSnackbar - cannot get inflater");
            return;
        }

        // Inflated against the parent but not attached, so the layout params are generated by that
        // parent's type; show relies on this when it casts them to FrameLayout or
        // CoordinatorLayout params.
        view = inflater.inflate(R.layout.presence_sdk_banner_panel, parent, false);

        text1View = view.findViewById(R.id.presence_sdk_banner_text1);
        text2View = view.findViewById(R.id.presence_sdk_banner_text2);
        buttonView = view.findViewById(R.id.presence_sdk_banner_button);
        closeView = view.findViewById(R.id.presence_sdk_banner_close);

        // The action button runs the callback before dismissing, and it dismisses even when no
        // callback is set.
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callback != null) {
                    callback.onAction();
                }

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

    public static TmxSnackbar make(ViewGroup parent, String message1, String message2, ButtonType buttonType, int vShift, TmxSnackbarCallback callback) {
        TmxSnackbar errorBanner = new TmxSnackbar(parent);

        errorBanner.setFirstLine(message1);
        errorBanner.setSecondLine(message2);
        errorBanner.setButtonType(buttonType);
        errorBanner.vShift = vShift;

        // A callback passed with BUTTON_OK is dropped here.
        if(buttonType == ButtonType.BUTTON_RETRY) errorBanner.callback = callback;

        return errorBanner;
    }

    public static TmxSnackbar make(ViewGroup parent, String message1, String message2, ButtonType buttonType, int vShift){
        return make(parent, message1, message2, buttonType, vShift, null);
    }

    private void setFirstLine(String message) {
        text1View.setText(message);
    }

    private void setSecondLine(String message) {
        text2View.setText(message);
    }

    private void setButtonType(ButtonType buttonType) {
        switch(buttonType) {
            case BUTTON_OK :
                buttonView.setText(R.string.presence_sdk_okay);
                // The OK type hides the close icon, since its button already closes the banner;
                // the retry type keeps both, so the user can either retry or just close.
                closeView.setVisibility(View.GONE);
                break;
            case BUTTON_RETRY :
                buttonView.setText(R.string.presence_sdk_operation_retry);
                break;
        }
    }

    /**
     * The margin is applied after addView because the cast reads the params the view already
     * carries. A parent other than a FrameLayout or a CoordinatorLayout still shows the banner,
     * just without the offset.
     */
    public void show(final ViewGroup parent) {
        parent.post(new Runnable() {
            @Override public void run() {
                parent.addView(view);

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

    public void dismiss() {
        Log.d(BANNERS_TAG, "Dismiss banner");
        parent.post(new Runnable() {
            @Override public void run() {
                // Removes the view from whatever parent currently holds it; the null-parent check
                // makes a repeated dismiss, or a dismiss before show's runnable has run, do
                // nothing.
                if (view != null && view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });
    }

    /**
     * Because show posts its work, this returns false right after show until the posted runnable
     * has added the view.
     */
    public boolean isShown() {
        return view != null && view.getParent() != null;
    }

}
