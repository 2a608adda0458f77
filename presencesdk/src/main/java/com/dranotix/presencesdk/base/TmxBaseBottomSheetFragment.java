/*
 * Sizes a bottom sheet dialog to a dp height, 240 by default, and lets subclasses lock it open or
 * block dragging. onCreateDialog registers the fragment as the show listener, so onShow runs once
 * the sheet's views exist. onShow sets the sheet's layout and peek height and captures the
 * BottomSheetBehavior with the default callback. setHeight and setHeightToFillView resize later
 * and also capture the behavior. The captured behavior, the lock flag and the stored height are
 * the state read by the callbacks and the dragging switches.
 */
package com.dranotix.presencesdk.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.DeviceDimensionHelper;

public abstract class TmxBaseBottomSheetFragment extends BottomSheetDialogFragment implements DialogInterface.OnShowListener {
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * Read by the callbacks: while true, every state change forces the sheet back to expanded, so
     * it cannot be swiped away.
     */
    private boolean mDialogLocked = false;
    /**
     * In dp, converted to pixels at each use; setHeight stores it even before the dialog exists,
     * so onShow applies it.
     */
    private float mHeight = 240f;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
        // design_bottom_sheet is the Material library's id for the view that holds the sheet
        // content.
        View bottomSheetInternal = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

        if(bottomSheetInternal != null) {
            bottomSheetInternal.getLayoutParams().height = (int) DeviceDimensionHelper.convertDpToPixel(mHeight, getContext());
        }

        if (getView() != null && getView().getParent() != null) {
            // The parent of the fragment's view is that sheet container, and its CoordinatorLayout
            // params carry the behavior.
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) getView().getParent()).getLayoutParams();
            CoordinatorLayout.Behavior behavior = params.getBehavior();
            if (behavior != null && behavior instanceof BottomSheetBehavior) {
                mBottomSheetBehavior = (BottomSheetBehavior) behavior;
                // mBottomSheetBehavior is first set here, in setHeight or in setHeightToFillView.
                // Until then enableDragging and disableDragging do nothing.
                mBottomSheetBehavior.setBottomSheetCallback(BottomSheetListener);
                // A peek height equal to the layout height means the collapsed sheet already shows
                // its full height.
                mBottomSheetBehavior.setPeekHeight((int) DeviceDimensionHelper.convertDpToPixel(mHeight, getContext()));
            }
        }
    }

    /**
     * Also blocks closing by an outside tap; before the dialog exists only the flag is stored.
     */
    protected void setDialogLocked(boolean dialogLocked) {
        mDialogLocked = dialogLocked;
        Dialog dialog = getDialog();
        if (dialog != null ) {
            dialog.setCanceledOnTouchOutside(!dialogLocked);
        }
    }

    public void setHeight(float height) {
        this.mHeight = height;
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) getDialog();

        View bottomSheetInternal = bottomSheetDialog != null ? bottomSheetDialog.findViewById(R.id.design_bottom_sheet) : null;
        if(getView() == null)
            return;

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) getView().getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if (bottomSheetInternal != null) {
            bottomSheetInternal.getLayoutParams().height = (int) DeviceDimensionHelper.convertDpToPixel(height, getContext());
        }

        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            mBottomSheetBehavior = (BottomSheetBehavior) behavior;
            mBottomSheetBehavior.setPeekHeight((int) DeviceDimensionHelper.convertDpToPixel(height, getContext()));
        }
        // requestLayout applies the changed height to a sheet already on screen.
        if (bottomSheetInternal != null) {
            bottomSheetInternal.requestLayout();
        }
    }

    /**
     * Takes pixels, unlike setHeight, and leaves mHeight unchanged, so a later onShow restores the
     * dp height. No callback is set here, so a behavior captured only here keeps whatever callback
     * it already had.
     */
    public void setHeightToFillView(int viewHeight) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) getDialog();

        if(bottomSheetDialog != null) {
            View bottomSheetInternal = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

            if(bottomSheetInternal != null) {
                mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheetInternal);
                mBottomSheetBehavior.setPeekHeight(viewHeight);
                bottomSheetInternal.getLayoutParams().height = viewHeight;
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    private class TmxBottomSheetListener extends BottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (mDialogLocked) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                // Dismissing on hide means swiping the sheet down closes the fragment as well.
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    }

    /**
     * Restores the default callback, which allows dragging and dismisses on hide unless locked.
     */
    protected void enableDragging() {
        setBottomSheetListener(BottomSheetListener);
    }

    /**
     * Swaps in the callback below, which snaps back to expanded as soon as a drag starts.
     */
    protected void disableDragging() {
        setBottomSheetListener(BottomSheetListenerNoDragging);
    }

    private void setBottomSheetListener(BottomSheetBehavior.BottomSheetCallback callback){
        if(mBottomSheetBehavior != null){
            mBottomSheetBehavior.setBottomSheetCallback(callback);
        }
    }

    private final BottomSheetBehavior.BottomSheetCallback
            BottomSheetListener = new TmxBottomSheetListener();

    private final BottomSheetBehavior.BottomSheetCallback
            BottomSheetListenerNoDragging = new TmxBottomSheetListener() {
        @Override
        public void onStateChanged( @NonNull View bottomSheet, int newState) {
            // The base logic runs first, so locked and hidden sheets are handled as they are with
            // dragging enabled.
            super.onStateChanged(bottomSheet, newState);
            if(newState == BottomSheetBehavior.STATE_DRAGGING){
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    };



}
