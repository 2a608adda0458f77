/*
 * Bottom-sheet menu for editing an existing resale listing. onCreate builds the presenter from the
 * fragment arguments, and onCreateView inflates the three option rows, wires their clicks and
 * hands the view to the presenter. onViewCreated then passes the cancel listener along. The price
 * row opens the resale dialog in edit mode with a translucent overlay over this sheet, and the
 * delete row asks the presenter for the cancel dialog. onShow fixes the sheet's height and peek
 * height, and dragging the sheet fully hidden dismisses the fragment.
 */
package com.dranotix.presencesdk.resale;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.DeviceDimensionHelper;

public class TmxEditResaleView extends BottomSheetDialogFragment implements DialogInterface.OnShowListener {

    private TmxEditResalePresenter mPresenter;
    private TmxCancelResaleListener mListener;
    private FrameLayout mFlPricePerTicket, mFlPaymentAccounts, mFlDeleteListing;
    private View mView;
    private BottomSheetBehavior mBottomSheetBehavior;
    private View mVOverlay;

    /**
     * With null arguments none are set, and getArguments later returns null to both the presenter
     * and the price click handler.
     */
    public static TmxEditResaleView newInstance(Bundle args) {
        TmxEditResaleView fragment = new TmxEditResaleView();
        if (args != null) {
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new TmxEditResalePresenter(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.presence_sdk_fragment_edit_resale_options_dialog,
                container,
                false);

        mFlPricePerTicket = mView.findViewById(R.id.presence_sdk_fl_price_per_ticket);
        mFlPaymentAccounts = mView.findViewById(R.id.presence_sdk_fl_payment_accounts);
        mFlDeleteListing = mView.findViewById(R.id.presence_sdk_fl_delete_listing);

        mFlPricePerTicket.setOnClickListener(PricePerTicketListener);
        mFlPaymentAccounts.setOnClickListener(PaymentAccountsListener);
        mFlDeleteListing.setOnClickListener(DeleteListingListener);

        mVOverlay = mView.findViewById(R.id.presence_sdk_resell_edit_overlay_main);

        // Must come after the views are found. The presenter keeps this fragment and later uses
        // its child fragment manager.
        mPresenter.onTakeView(this);
        return mView;
    }

    /**
     * A visible, clickable overlay consumes touches so the options below can't be tapped while the
     * price dialog is open.
     */
    private void enableOverlayScreen() {
        mVOverlay.setVisibility(View.VISIBLE);
        mVOverlay.setClickable(true);
    }

    /**
     * Undoes the overlay and also closes this sheet, so calling it ends the edit menu altogether.
     */
    public void disableOverlayScreen() {
        mVOverlay.setClickable(false);
        mVOverlay.setVisibility(View.GONE);
        dismiss();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is read only here, so setListener has to be called before the view is
        // created. A later call updates this fragment but never reaches the presenter.
        mPresenter.setListener(mListener);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(this); //Provides BottomSheet behavior
        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;

        View bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // Fixes the sheet container at 164 dp, matching the peek height below, so the sheet
            // opens at its full height in one step.
            bottomSheet.getLayoutParams().height = (int) DeviceDimensionHelper.convertDpToPixel(164, getContext());
        }

        // The inflated view's parent is the sheet container inside the CoordinatorLayout. Its
        // layout params hold the BottomSheetBehavior needed for the peek height and state
        // callback.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) mView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            mBottomSheetBehavior = (BottomSheetBehavior) behavior;

            mBottomSheetBehavior.setBottomSheetCallback(BottomSheetListener);
            mBottomSheetBehavior.setPeekHeight((int) DeviceDimensionHelper.convertDpToPixel(164, getContext()));
        }
    }

    public void setListener(TmxCancelResaleListener listener) {
        mListener = listener;
    }

    private final View.OnClickListener PricePerTicketListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            enableOverlayScreen();

            // Copies the arguments instead of reusing them, so adding the "is_resale_edit" flag
            // doesn't change this fragment's own arguments bundle.
            Bundle bundle = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
            bundle.putBoolean("is_resale_edit", true);
            TmxResaleDialogView fragment = TmxResaleDialogView.newInstance(bundle);
            // request code for the edit-resale result
            fragment.setTargetFragment(TmxEditResaleView.this, 1001);
            // The cancel listener is passed on only if the same object also implements
            // TmxInitiateResaleListener. Otherwise the resale dialog gets no listener.
            if (mListener instanceof TmxInitiateResaleListener) {
                fragment.setResaleListener((TmxInitiateResaleListener) mListener);
            }
            // Shown through this fragment's own manager rather than the child manager the
            // presenter uses, so the price dialog is a sibling of this sheet.
            fragment.show(getFragmentManager(), fragment.getTag());
        }
    };

    private final View.OnClickListener PaymentAccountsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    private final View.OnClickListener DeleteListingListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mPresenter.showCancelPostingDialog();
        }
    };

    private final BottomSheetBehavior.BottomSheetCallback BottomSheetListener = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Hiding the sheet by dragging does not remove the fragment by itself, so dismissing
            // here keeps the fragment and its dialog from lingering.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

}
