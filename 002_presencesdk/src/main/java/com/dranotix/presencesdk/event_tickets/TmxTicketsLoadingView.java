/*
 * Shows a pulsing placeholder while tickets load. onCreateView inflates a skeleton layout, looks
 * up seven parts of it (three top groups, two middle bars, a caption bar and a barcode bar) and
 * starts one repeating alpha animation on each. onDestroy clears the animation on the same seven
 * views. The fields are assigned only in onCreateView, so onDestroy expects that method to have
 * run first.
 */
package com.dranotix.presencesdk.event_tickets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.dranotix.presencesdk.R;

public final class TmxTicketsLoadingView extends Fragment {

    RelativeLayout topLeftGroup;
    RelativeLayout topCenterGroup;
    RelativeLayout topRightGroup;

    View middleTitleBar;
    View middleDescBar;

    View captionBar;
    View barcodeBar;


    /**
     * Takes no arguments, so every instance shows the same layout.
     */
    public static TmxTicketsLoadingView newInstance() {
        return new TmxTicketsLoadingView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View topUpView = inflater.inflate(R.layout.presence_sdk_fragment_loading_tickets, container, false);

        topLeftGroup = (RelativeLayout) topUpView.findViewById(R.id.presence_sdk_rl_left_group);
        topCenterGroup = (RelativeLayout) topUpView.findViewById(R.id.presence_sdk_rl_center_group);
        topRightGroup = (RelativeLayout) topUpView.findViewById(R.id.presence_sdk_rl_right_group);

        middleTitleBar = topUpView.findViewById(R.id.presence_sdk_view_title_bar);
        middleDescBar = topUpView.findViewById(R.id.presence_sdk_view_description_bar);

        captionBar = topUpView.findViewById(R.id.presence_sdk_view_caption_bar);
        barcodeBar = topUpView.findViewById(R.id.presence_sdk_view_barcode);

        // A single Animation instance is started on all seven views, so they share one timing and
        // pulse together instead of drifting apart.
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.presence_sdk_alpha_repeat);

        topLeftGroup.startAnimation(myFadeInAnimation);
        topCenterGroup.startAnimation(myFadeInAnimation);
        topRightGroup.startAnimation(myFadeInAnimation);

        middleTitleBar.startAnimation(myFadeInAnimation);
        middleDescBar.startAnimation(myFadeInAnimation);

        captionBar.startAnimation(myFadeInAnimation);
        barcodeBar.startAnimation(myFadeInAnimation);

        return topUpView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the repeating animation on each view that onCreateView started it on.
        topLeftGroup.clearAnimation();
        topCenterGroup.clearAnimation();
        topRightGroup.clearAnimation();

        middleTitleBar.clearAnimation();
        middleDescBar.clearAnimation();

        captionBar.clearAnimation();
        barcodeBar.clearAnimation();
    }
}
