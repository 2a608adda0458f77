package com.dranotix.presencesdk.resale;

import android.app.Dialog;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dranotix.presencesdk.R;

/**
 * Tells the fan that the card chosen as the refund (clawback) card cannot be removed. It offers
 * only OK, which closes it and leaves the card in place.
 */
public class TmxRemoveClawbackCardDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.presence_sdk_remove_account)
                .setMessage(R.string.presence_sdk_remove_clawback_card_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
