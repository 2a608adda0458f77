/*
 * Shows a loading placeholder: it inflates a skeleton layout, looks up seven views (three top
 * groups plus title, description, caption and barcode bars) and starts one alpha animation from
 * resources on all of them. onDestroy later clears those animations through the same fields, so it
 * relies on onCreateView having run first. newInstance is the factory callers use.
 */
package com.dranotix.presencesdk.event_tickets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dranotix.presencesdk.R;

/**
 * Placeholder page that pulses while tickets load.
 */
public final class TmxTicketsLoadingView extends Fragment {

    /**
     * The three top placeholder groups; these and the four bars below are assigned only in
     * onCreateView.
     */
    RelativeLayout topLeftGroup;
    RelativeLayout topCenterGroup;
    RelativeLayout topRightGroup;

    View middleTitleBar;
    View middleDescBar;
    View captionBar;
    View barcodeBar;

    /**
     * Returns a new fragment with no arguments, so it carries no state beyond what onCreateView
     * builds.
     */
    public static TmxTicketsLoadingView newInstance() {
        return new TmxTicketsLoadingView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.presence_sdk_fragment_loading_tickets, container, false);
        topLeftGroup = view.findViewById(R.id.presence_sdk_rl_left_group);
        topCenterGroup = view.findViewById(R.id.presence_sdk_rl_center_group);
        topRightGroup = view.findViewById(R.id.presence_sdk_rl_right_group);

        middleTitleBar = view.findViewById(R.id.presence_sdk_view_title_bar);
        middleDescBar = view.findViewById(R.id.presence_sdk_view_description_bar);

        captionBar = view.findViewById(R.id.presence_sdk_view_caption_bar);
        barcodeBar = view.findViewById(R.id.presence_sdk_view_barcode);

        // One Animation instance is shared by all bars, so they fade in step.
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.presence_sdk_alpha_repeat);
        topLeftGroup.startAnimation(myFadeInAnimation);
        topCenterGroup.startAnimation(myFadeInAnimation);
        topRightGroup.startAnimation(myFadeInAnimation);
        middleTitleBar.startAnimation(myFadeInAnimation);
        middleDescBar.startAnimation(myFadeInAnimation);
        captionBar.startAnimation(myFadeInAnimation);
        barcodeBar.startAnimation(myFadeInAnimation);
        return view;
    }

    @Override
    public void onDestroy() {
        // Clears the animations started in onCreateView. The fields are only set there, so this
        // assumes a view was created.
        super.onDestroy();
        // Each of the seven views started in onCreateView is cleared here, one call per view, so
        // none keeps running the shared animation.
        topLeftGroup.clearAnimation();
        topCenterGroup.clearAnimation();
        topRightGroup.clearAnimation();

        middleTitleBar.clearAnimation();
        middleDescBar.clearAnimation();

        captionBar.clearAnimation();
        barcodeBar.clearAnimation();
    }
}
