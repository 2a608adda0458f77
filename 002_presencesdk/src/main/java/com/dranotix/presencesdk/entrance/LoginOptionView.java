/*
 * Shows a bottom sheet offering two sign-in choices, each handled by a LoginOptionPresenter built
 * on the TMLoginApi instance from getInstance. setupDialog inflates the layout, wires one click
 * listener to each option and gives the sheet a 172 dp height and the same peek height. Either
 * click first dismisses the sheet and then asks the presenter to start the matching sign-in. The
 * presenter is created in onCreate, handed this view in onViewCreated, and detached and set to
 * null in onDestroy. The click listeners use it, so they depend on running inside that span.
 */
package com.dranotix.presencesdk.entrance;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.FrameLayout;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.util.DeviceDimensionHelper;
import com.dranotix.presencesdk.util.TmxToast;

public final class LoginOptionView extends BottomSheetDialogFragment {

    /**
     * Exists from onCreate until onDestroy, which detaches it and sets this field back to null.
     */
    LoginOptionPresenter mPresenter;

    FrameLayout mFlTicketmasterAccount;

    FrameLayout mFlTeamAccount;

    /**
     * Set only when the sheet's layout params carry a BottomSheetBehavior; otherwise it stays null
     * and no callback or peek height is applied.
     */
    @Nullable
    BottomSheetBehavior mBehavior;

    /**
     * A null bundle leaves the fragment with no arguments at all rather than an empty set.
     */
    public static LoginOptionView newInstance(Bundle bundle) {
        LoginOptionView fragment = new LoginOptionView();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new LoginOptionPresenter(TMLoginApi.getInstance(getContext()));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPresenter.onTakeView(this);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.presence_sdk_fragment_sheet_login_options, null);
        mFlTicketmasterAccount = contentView.findViewById(R.id.presence_sdk_fl_tm_account);
        mFlTeamAccount = contentView.findViewById(R.id.presence_sdk_fl_team_account);
        mFlTicketmasterAccount.setOnClickListener(TmAccountListener);
        mFlTeamAccount.setOnClickListener(TeamAccountListener);

        dialog.setContentView(contentView);

        // The support library wraps the content view in this bottom sheet container. Its layout
        // height is fixed to the int-truncated pixel value for 172 dp, the same value used as the
        // peek height below.
        View view = dialog.findViewById(android.support.design.R.id.design_bottom_sheet);
        view.getLayoutParams().height = (int) DeviceDimensionHelper.convertDpToPixel(172, getContext());

        // The content view's parent is the child of the CoordinatorLayout, so its layout params
        // hold the behavior that controls dragging and peeking.
        CoordinatorLayout.LayoutParams layoutParams =
                (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        // The instanceof test decides the cast, so a layout with any other behavior simply skips
        // the callback and peek-height setup.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            mBehavior = (BottomSheetBehavior) behavior;
            mBehavior.setBottomSheetCallback(BottomSheetListener);
            mBehavior.setPeekHeight((int) DeviceDimensionHelper.convertDpToPixel(172, getContext()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onTakeView(null);
        mPresenter = null;
    }

    void showToast(String msg) {
        TmxToast.showShort(getContext(), msg);
    }

    private final BottomSheetBehavior.BottomSheetCallback BottomSheetListener = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Dragging the sheet fully down only hides it; calling dismiss also removes the
            // fragment. Every other state change is ignored.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Both option listeners follow the same order: close the sheet first, then hand the chosen
     * account type to the presenter.
     */
    private final View.OnClickListener TmAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
            mPresenter.signIntoTicketmaster();
        }
    };

    private final View.OnClickListener TeamAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
            mPresenter.signIntoTeamAccount();
        }
    };
}
