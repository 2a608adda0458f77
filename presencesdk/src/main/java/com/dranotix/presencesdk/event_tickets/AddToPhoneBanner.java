/*
 * Banner that is inflated once, styled from ConfigManager colours, and added to or removed from a
 * parent ViewGroup on demand. The parent is held weakly, so display and dismiss do nothing once it
 * has been collected, and the displayed flag then keeps its last value. The close icon calls
 * dismiss, so the flag follows user dismissal as well as calls from code.
 */
package com.dranotix.presencesdk.event_tickets;

import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.util.DeviceDimensionHelper;

import java.lang.ref.WeakReference;

class AddToPhoneBanner {

    private final TextView tvText;
    private final ImageView ivIcon;
    private final View mView;
    /**
     * A weak reference means the banner does not keep the host layout reachable.
     */
    private final WeakReference<ViewGroup> mBaseView;
    private boolean mIsDisplayed = false;

    AddToPhoneBanner(final ViewGroup baseView) {
        mBaseView = new WeakReference<>(baseView);
        final LayoutInflater inflater = LayoutInflater.from(baseView.getContext());
        // attachToRoot is false, so the parent only supplies layout params; display attaches the
        // view later.
        mView = inflater.inflate(R.layout.presence_sdk_view_fan_banner, baseView, false);
        ivIcon = mView.findViewById(R.id.presence_sdk_fan_banner_icon);
        final ImageView icClose = mView.findViewById(R.id.presence_sdk_fan_banner_close);
        icClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        tvText = mView.findViewById(R.id.presence_sdk_fan_banner_text);

        int bannerBackgroundColor = ConfigManager.getInstance(baseView.getContext()).getAddToPhoneBannerBackgroundColor();
        int bannerStrokeColor = ConfigManager.getInstance(baseView.getContext()).getAddToPhoneBannerStrokeColor();

        // The stroke colour is used twice: as the icon tint and as a 1 dp border around the
        // background drawable, which is filled with the background colour.
        ivIcon.setColorFilter(bannerStrokeColor, PorterDuff.Mode.SRC_IN);
        GradientDrawable backgroundDrawable = (GradientDrawable) baseView.getContext().getResources().getDrawable(R.drawable.presence_sdk_fan_banner_background);
        backgroundDrawable.setStroke((int) DeviceDimensionHelper.convertDpToPixel(1, baseView.getContext()), bannerStrokeColor);

        backgroundDrawable.setColor(bannerBackgroundColor);
        mView.setBackground(backgroundDrawable);
    }

    /**
     * Display banner through baseView
     *
     * @param text    It will be shown on the banner
     * @param hasIcon It will show/hide the icon on banner
     */
    public void display(String text, boolean hasIcon) {
        ViewGroup baseView = mBaseView.get();
        if (baseView == null) {
            return;
        }
        // Removing the view first lets display be called again to change the text, since adding a
        // view that already has a parent throws IllegalStateException.
        baseView.removeView(mView);
        tvText.setText(text);
        ivIcon.setVisibility(hasIcon ? View.VISIBLE : View.GONE);
        baseView.addView(mView);
        mIsDisplayed = true;
    }

    void dismiss() {
        ViewGroup baseView = mBaseView.get();
        if (baseView == null) {
            return;
        }
        baseView.removeView(mView);
        mIsDisplayed = false;
    }

    boolean isDisplayed() {
        return mIsDisplayed;
    }
}
