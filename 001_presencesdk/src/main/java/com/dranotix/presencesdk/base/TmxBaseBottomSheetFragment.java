/*
 * Sizes a Material bottom sheet dialog to a height in dp and controls whether the user can drag or
 * dismiss it. onCreateDialog registers the fragment as the dialog's show listener. onShow then
 * runs once the dialog's views exist: it applies mHeight to the sheet container and the peek
 * height, and attaches the default callback to the sheet's BottomSheetBehavior. setHeight repeats
 * that sizing later, and enableDragging and disableDragging only take effect after onShow or
 * setHeight has stored the behavior. The lock flag is shared with both callbacks, which push a
 * locked sheet back to expanded on each state change.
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

    /**
     * Read by both callbacks on every state change, so a change takes effect on the next drag or
     * settle.
     */
    private boolean mDialogLocked = false;
    /**
     * Stays null until onShow or setHeight finds a BottomSheetBehavior; until then enableDragging
     * and disableDragging do nothing.
     */
    private BottomSheetBehavior mBottomSheetBehavior;

    // Default height in Dp
    private float mHeight = 240;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

        // The Material container view; setting its layout height fixes the sheet's height, and a
        // missing container just skips that step.
        View bottomSheetInternal = d.findViewById(R.id.design_bottom_sheet);

        if (bottomSheetInternal != null) {
            //noinspection ConstantConditions
            bottomSheetInternal.getLayoutParams().height = (int) DeviceDimensionHelper.convertDpToPixel(mHeight, this.getContext());
        }

        // The behavior sits on the parent's CoordinatorLayout params, so without an attached
        // parent neither the peek height nor the callback gets set.
        if (getView() == null || getView().getParent() == null) {
            return;
        }

        //noinspection ConstantConditions
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) getView().getParent()).getLayoutParams();

        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            mBottomSheetBehavior = (BottomSheetBehavior) behavior;
            mBottomSheetBehavior.setBottomSheetCallback(BottomSheetListener);
            // Peek height equals the sheet height, so the collapsed state still shows the whole
            // sheet.
            mBottomSheetBehavior.setPeekHeight((int) DeviceDimensionHelper.convertDpToPixel(mHeight, this.getContext()));
        }
    }

    /**
     * This should be called to lock the dialog. This will both prevent the user from
     * dragging the dialog down and will also prevent the dialog from being canceled
     * when touching outside of the dialog.
     *
     * @param locked whether the dialog should be locked or not
     */
    protected void setDialogLocked(boolean locked) {
        mDialogLocked = locked;

        Dialog dialog = getDialog();

        if (dialog != null) {
            // If no dialog exists yet, only the flag is stored and outside taps keep their current
            // cancel setting.
            dialog.setCanceledOnTouchOutside(!locked);
        }
    }

    /**
     * Set the height of view.
     * Note: This should NOT exceed the height of the parent dialog.
     *
     * @param height the desired height of the dialog
     */
    public void setHeight(float height) {
        mHeight = height;

        // getDialog's result is dereferenced, so this may only be called while the dialog exists.
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();

        View bottomSheetInternal = dialog.findViewById(R.id.design_bottom_sheet);

        // If the view is detached, only mHeight is stored; the next onShow applies it.
        if (getView() == null || getView().getParent() == null) {
            return;
        }
        //noinspection ConstantConditions
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) getView().getParent()).getLayoutParams();

        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if (bottomSheetInternal != null) {
            //noinspection ConstantConditions
            bottomSheetInternal.getLayoutParams().height = (int) DeviceDimensionHelper.convertDpToPixel(mHeight, this.getContext());
        }

        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            mBottomSheetBehavior = (BottomSheetBehavior) behavior;
            mBottomSheetBehavior.setPeekHeight((int) DeviceDimensionHelper.convertDpToPixel(mHeight, this.getContext()));
        }

        if (bottomSheetInternal != null) {
            // Needed because the sheet may already be laid out; the new height and peek height
            // show only after a new layout pass.
            bottomSheetInternal.requestLayout();
        }
    }

    /**
     * Enable dragging of the bottom sheet.
     * The default implementation allows dragging
     *
     * @see #disableDragging()
     */
    protected void enableDragging() {
        setBottomSheetListener(BottomSheetListener);
    }

    /**
     * Disable dragging so the bottom sheet stays expanded.
     *
     * @see #enableDragging()
     */
    protected void disableDragging() {
        setBottomSheetListener(BottomSheetListenerNoDragging);
    }

    private void setBottomSheetListener(BottomSheetBehavior.BottomSheetCallback listener) {
        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.setBottomSheetCallback(listener);
        }
    }

    private final BottomSheetBehavior.BottomSheetCallback BottomSheetListener = new TmxBottomSheetListener();

    /**
     * Same rules as the default callback, plus it snaps the sheet back to expanded as soon as a
     * drag starts.
     */
    private final BottomSheetBehavior.BottomSheetCallback BottomSheetListenerNoDragging = new TmxBottomSheetListener() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            super.onStateChanged(bottomSheet, newState);
            if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    };

    private class TmxBottomSheetListener extends BottomSheetBehavior.BottomSheetCallback {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // A locked sheet is forced to expanded whatever the new state, even hidden; an
            // unlocked sheet that reaches hidden dismisses the fragment.
            if (mDialogLocked) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    }
}
