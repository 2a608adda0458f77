/*
 * Drives the accept-transfer screen. It reads access tokens and a URI from the deep-link bundle,
 * fills the view's event fields, asks TmxAcceptTransferModel to claim the transfer and relays the
 * outcome to the view. The view calls onTakeView with itself once its widgets exist, and with null
 * on destroy. Taking a non-null view is what creates the model, so claimTransfer and clearState
 * need that to have happened first. Results that arrive while no view is attached are dropped.
 */
package com.dranotix.presencesdk.transfer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class TmxAcceptTransferPresenter {

    private String mHostAccessToken;
    private String mArchticsAccesssToken;
    private TmxAcceptTransferView mView;
    private TmxAcceptTransferModel mModel;
    private DateFormat mDfEventDate;
    private Bundle mDeepLinkData;
    final static String ACTION_KEY = "action";
    final static String URI_KEY = "uri";

    TmxAcceptTransferPresenter(Context context, Bundle deepLink) {
        // Event dates use the pattern from resources and are formatted in UTC regardless of the
        // device time zone.
        mDfEventDate = new SimpleDateFormat(context.getString(R.string.presence_sdk_date_format_transfer_tickets), Locale.getDefault());
        mDfEventDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        mDeepLinkData = deepLink;
    }

    /**
     * Takes a view.
     * @param view View to be taken.
     */
    void onTakeView(TmxAcceptTransferView view) {
        mView = view;
        if (mView != null) {
            // Each non-null view re-reads the deep link and builds a fresh model, replacing any
            // earlier one.
            interceptDeepLink();
        }
    }

    /**
     *  Accept deeplink and display transfer details to user.
     */
    private void interceptDeepLink() {

        if (mView == null) return;

        mModel = new TmxAcceptTransferModel(this, mView.getContext());

        // mDeepLinkData comes straight from the fragment arguments and is dereferenced here, so
        // the fragment needs non-null arguments.
        mHostAccessToken = mDeepLinkData.getString("host_access_token");
        mArchticsAccesssToken = mDeepLinkData.getString("archtics_access_token");
        mDeepLinkData.getString(ACTION_KEY);
        Uri data = mDeepLinkData.getParcelable(URI_KEY);
        if (data != null) {
            Log.d("deeplink", "Data : " + data.toString());
        }
        if (mView != null) {
            // Placeholder event details.
            mView.setEventTitle("Fitz & The Tantrums");
            mView.setEventDate(mDfEventDate.format(new Date(System.currentTimeMillis())) + " \u22c5 " + "Greek Theatre");
            mView.setTicketQuantity(2);
        }
    }

    String getHostAccessToken() {
        return mHostAccessToken;
    }

    String getArchticsAccessToken() {
        return mArchticsAccesssToken;
    }

    /**
     * Creates a dialog to confirm cancellation from transfer process.
     * @return Dialog with yes/no confirmation.
     */
    Dialog getCancelDialog() {
        // Needs an attached view. setCancelable(false) means only the buttons close the dialog.
        // The positive button finishes the whole activity, while the negative one just dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(mView.getActivity())
                .setCancelable(false)
                .setTitle(mView.getString(R.string.presence_sdk_dialog_title_cancel_transfer))
                .setMessage(mView.getString(R.string.presence_sdk_dialog_message_cancel_transfer))
                .setPositiveButton(mView.getString(R.string.presence_sdk_okay),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mView.getActivity().finish();
                            }
                        })
                .setNegativeButton(mView.getString(R.string.presence_sdk_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        return builder.create();
    }

    void clearState() {
        // Works only after onTakeView has created the model.
        mModel.clearState();
    }

    /**
     * Claim accepted transfer from model.
     */
    void claimTransfer() {
        Uri data = mDeepLinkData.getParcelable(URI_KEY);
        // Claims with the token query parameter of the deep-link URI, so a URI ending in
        // ?token=abc gives abc. A missing URI or parameter passes null, which the model ignores
        // without any callback.
        mModel.acceptTransfer(data == null ? null : data.getQueryParameter("token"));
    }

    /**
     * Both outcomes forward to the host's Callbacks while a view is attached.
     */
    void transferAccepted(String transferId) {
        if (mView != null) {
            mView.transferAccepted(transferId);
        }
    }

    void transferFailed() {
        if (mView != null) {
            mView.transferFailed();
        }
    }


}
