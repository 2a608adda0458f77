/*
 * Presents a bottom sheet with two account sign-in options. setupDialog inflates the layout, sets
 * both the sheet height and its peek height to 172 dp, and wires the click listeners; each click
 * closes the sheet and asks the presenter to start the matching sign-in. The presenter receives
 * this view in onViewCreated and loses it in onDestroy, and showToast lets it show short messages.
 * Dragging the sheet until it is fully hidden dismisses the fragment.
 */
package com.dranotix.presencesdk.entrance;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.util.DeviceDimensionHelper;
import com.dranotix.presencesdk.util.TmxToast;

public final class LoginOptionView extends BottomSheetDialogFragment {

    LoginOptionPresenter mPresenter;
    @Nullable
    BottomSheetBehavior mBehavior;
    FrameLayout mFlTicketmasterAccount;
    FrameLayout mFlTeamAccount;

    public static LoginOptionView newInstance(Bundle arguments) {
        LoginOptionView fragment = new LoginOptionView();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter is built from the login api for the current context, and onDestroy drops
        // it.
        mPresenter = new LoginOptionPresenter(TMLoginApi.getInstance(getContext()));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPresenter.onTakeView(this);
    }

    /**
     * Puts the content straight into the dialog rather than returning it from onCreateView;
     * setupDialog is a restricted support API, hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(
                getContext(),
                R.layout.presence_sdk_fragment_sheet_login_options,
                null
        );
        mFlTicketmasterAccount = contentView
                .findViewById(R.id.presence_sdk_fl_tm_account);
        mFlTeamAccount = contentView
                .findViewById(R.id.presence_sdk_fl_team_account);

        mFlTicketmasterAccount.setOnClickListener(TmAccountListener);
        mFlTeamAccount.setOnClickListener(TeamAccountListener);

        dialog.setContentView(contentView);

        // design_bottom_sheet is the container the material dialog wraps the content in. Its
        // height is fixed at 172 dp converted for the screen density, for example about 516 px at
        // 3x.
        View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        bottomSheet.getLayoutParams().height =
                (int) DeviceDimensionHelper.convertDpToPixel(
                        172,
                        getContext()
                );

        // The content's parent is the sheet inside a CoordinatorLayout, so its layout params carry
        // the behavior that controls sliding.
        CoordinatorLayout.LayoutParams layoutParams =
                (CoordinatorLayout.LayoutParams) ((View) contentView
                        .getParent())
                        .getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        // The hide callback and the peek height are applied only to a BottomSheetBehavior. The
        // peek height equals the sheet height, so the sheet opens fully.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            mBehavior = (BottomSheetBehavior) behavior;
            mBehavior.setBottomSheetCallback(BottomSheetListener);
            mBehavior.setPeekHeight((int) DeviceDimensionHelper.convertDpToPixel(
                    172,
                    getContext()
            ));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the view before dropping the presenter, so the presenter keeps no reference to
        // the destroyed fragment.
        mPresenter.onTakeView(null);
        mPresenter = null;
    }

    void showToast(String msg) {
        TmxToast.showShort(getContext(), msg);
    }

    private final BottomSheetBehavior.BottomSheetCallback BottomSheetListener = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Only the hidden state dismisses the fragment; collapsing or partial dragging leaves
            // it open.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                LoginOptionView.this.dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };
    private final View.OnClickListener TmAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginOptionView.this.dismiss();
            mPresenter.signIntoTicketmaster();
        }
    };

    private final View.OnClickListener TeamAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginOptionView.this.dismiss();
            mPresenter.signIntoTeamAccount();
        }
    };
}
