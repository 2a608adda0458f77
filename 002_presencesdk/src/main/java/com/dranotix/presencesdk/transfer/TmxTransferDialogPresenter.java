/*
 * Connects the transfer dialog view to TmxTransferDialogModel. It holds the tickets passed in the
 * arguments, the user's selection and the typed recipient details. It forwards the model's
 * progress, error and dismiss requests to the view whenever a view is attached. onTransferClicked
 * checks connectivity and the send form, then passes the note, recipient, listener and recipient
 * type to the model before starting the transfer, because the model reads them while building the
 * request.
 */
package com.dranotix.presencesdk.transfer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

class TmxTransferDialogPresenter {
    private static final String TAG = "TmxTransferDialog";
    @Nullable
    private TmxTransferDialogView mView;
    @Nullable
    private TmxTransferDialogModel mModel;
    private Context mContext;
    private List<TmxEventTicketsResponseBody.EventTicket> mEventTickets;
    private List<TmxEventTicketsResponseBody.EventTicket> mSelectedTickets;


    private String contactFirstName;
    private String contactLastName;
    private String contactEmailOrPhone;
    private String note;
    private TransferRecipientType mTransferRecipientType;

    /**
     * Reads the tickets from the event_tickets argument and builds the model with them; a missing
     * entry gives a null list, which the model accepts.
     */
    TmxTransferDialogPresenter(Context context, Bundle args) {
        mContext = context;
        mEventTickets = (List<TmxEventTicketsResponseBody.EventTicket>) args.getSerializable("event_tickets");
        mModel = new TmxTransferDialogModel(this, context, mEventTickets);
    }

    /**
     * Attaching the view immediately shows seat selection with all event tickets, so the view
     * passed in must not be null.
     */
    void setView(TmxTransferDialogView view) {
        mView = view;
        mView.showSeatSelectionFragment(mEventTickets);
    }

    /**
     * Afterwards, view calls and model forwarding through this presenter do nothing, because each
     * one checks for null.
     */
    void clearState() {
        mView = null;
        if (mModel != null) {
            mModel.clearState();
        }
        mModel = null;
    }

    void setSelectedTickets(List<TmxEventTicketsResponseBody.EventTicket> mSelectedTickets) {
        this.mSelectedTickets = mSelectedTickets;
    }

    List<TmxEventTicketsResponseBody.EventTicket> getSelectedTickets() {
        return mSelectedTickets;
    }

    List<TmxEventTicketsResponseBody.EventTicket> getEventTickets() {
        return mEventTickets;
    }

    /**
     * Read from TokenManager on every call, so request headers pick up a refreshed token.
     */
    public String getHostAccessToken() {
        return TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
    }

    public String getArchticsAccessToken() {
        return TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);
    }

    void dismissDialog() {
        if (mView == null) {
            return;
        }
        mView.dismissAllowingStateLoss();
    }

    void showProgress() {
        if (mView != null) {
            mView.showProgress(true);
        }
    }

    void hideProgress() {
        if (mView != null) {
            mView.showProgress(false);
        }
    }

    private void initiateTransfer(List<TmxEventTicketsResponseBody.EventTicket> selectedTickets) {
        if (mModel != null) {
            mModel.initiateTransfer(selectedTickets);
        }
    }

    void showErrorMessageToRetry() {
        if (mView != null) {
            mView.showErrorMessageToRetry();
        }
    }

    void setContactName(String firstName, String lastName) {
        // Null names become empty strings and other names are trimmed, while the e-mail or phone
        // and the note are stored as given.
        this.contactFirstName = (null != firstName) ? firstName.trim() : "";
        this.contactLastName = (null != lastName) ? lastName.trim() : "";
    }

    void setContactEmailOrPhone(String emailOrPhone){
        this.contactEmailOrPhone = emailOrPhone;
    }

    void setNote(String note){
        this.note = note;
    }

    String getContactFirstName() {
        return contactFirstName;
    }

    String getContactLastName() {
        return contactLastName;
    }

    String getContactEmailOrPhone() {
        return contactEmailOrPhone;
    }

    String getNote() {
        return note;
    }

    /**
     * The note is left unchanged here.
     */
    void resetContactDetails() {
        contactFirstName = "";
        contactLastName = "";
        contactEmailOrPhone = "";
    }

    public void onTransferClicked(){
        if (mView == null) {
            Log.e(TAG, "TransferDialogView is null");
            return;
        }

        // The checks run in this order: view present, device online, send-tickets form shown, form
        // valid, model present. Any failure returns without sending.
        if (!TmxNetworkUtil.isDeviceConnected(mView.getContext())) {
            mView.showOfflineError();
            return;
        }

        if (mView.childFragment == null || !(mView.childFragment instanceof TmxSendTicketsView)) {
            Log.e(TAG, "TransferDialogView has wrong childFragment (should be TmxSendTicketsView)");
            return;
        }

        TmxSendTicketsView sendTicketFragment = (TmxSendTicketsView) mView.childFragment;

        if (sendTicketFragment.isFormInputValid()) {
            if (mModel == null) {
                Log.e(TAG, "TransferDialogModel is null");
                return;
            }

            // These setters must run before initiateTransfer, because the model reads their values
            // while building the request body and again when the response arrives.
            mModel.setTransferNote(getNote());
            mModel.setTransferParameters(new TmxInitiateTransferPostBody.TransferRecipient(getContactFirstName(),
                    getContactLastName(),
                    getContactEmailOrPhone()));
            mModel.setListener(mView.listener);
            // Anything that is not a valid e-mail is treated as a phone number, which makes the
            // model send the default address for the recipient.
            if (CommonUtils.isEmailValid(getContactEmailOrPhone())) {
                mModel.setTransferRecipientType(TransferRecipientType.RECIPIENT_TYPE_EMAIL);
            } else {
                mModel.setTransferRecipientType(TransferRecipientType.RECIPIENT_TYPE_SMS);
            }
            initiateTransfer(getSelectedTickets());
        }
    }
}
