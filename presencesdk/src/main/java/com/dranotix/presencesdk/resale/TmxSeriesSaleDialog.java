/*
 * Builds a two-button alert whose OK button forwards to a listener set after construction.
 * newInstance passes no arguments, and setListener has to be called before the fan taps OK for the
 * tap to reach anyone. The listener lives only in a field, so an instance the framework recreates
 * starts with it unset.
 */
package com.dranotix.presencesdk.resale;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dranotix.presencesdk.R;

/**
 * Tells the fan that the tickets belong to a series (season) event before they are sent. Okay
 * hands on to the callback; cancel only closes the dialog.
 */
public final class TmxSeriesSaleDialog extends DialogFragment {

    public interface Callback {
        void onOkayTapped();
    }

    /**
     * Null until setListener is called.
     */
    private Callback mCallback;

    public static TmxSeriesSaleDialog newInstance() {
        return new TmxSeriesSaleDialog();
    }

    public void setListener(Callback callback) {
        mCallback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both buttons dismiss the dialog on their own, which is why cancel needs no listener.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.presence_sdk_series_dialog_title)
                .setMessage(R.string.presence_sdk_series_dialog_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, OK only closes the dialog, just as cancel does.
                        if (mCallback != null) {
                            mCallback.onOkayTapped();
                        }
                    }
                })
                .create();
    }
}
