/*
 * Drives the transfer dialog: it forwards user input to the model, switches fragments on the view
 * and runs the transfer as two chained network calls. onTransferClicked checks connectivity,
 * whether the recipient is the sender and whether the form is valid, then asks the model to send.
 * On success, mInitiateTransferListener fetches transfer details from the host or Archtics path.
 * transferDetailsListener then reports the transferring tickets and the initiate response to the
 * stored listener, clears the tickets and dismisses the dialog, whether the details call succeeded
 * or failed.
 */
package com.dranotix.presencesdk.transfer;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

class TmxTransferDialogPresenter extends BasePresenter<TmxTransferDialogContract.View> implements TmxTransferDialogContract.Presenter {

    private TmxTransferDialogModel mModel;
    /**
     * Replaced on each onTransferClicked. Both network listeners report through whichever one was
     * stored last.
     */
    private TmxInitiateTransferListener mListener;

    TmxTransferDialogPresenter(TmxTransferDialogModel model) {
        mModel = model;
    }

    @Override
    public void start() {
        getView().showSeatSelectionFragment(mModel.getEventTickets());
    }

    @Override
    public void backToSeatsTapped() {
        getView().showSeatSelectionFragment(mModel.getEventTickets());
    }

    @Override
    public void sendToTapped() {
        getView().showSendToFragment();
    }

    @Override
    public void enterRecipientTapped() {
        getView().showSendTicketsFragment(mModel.getContactFirstName(),
                mModel.getContactLastName(),
                mModel.getContactEmail(),
                mModel.getContactPhone(),
                mModel.getSelectedTickets());
    }

    @Override
    public void setSelectedTickets(List<TmxEventTicketsResponseBody.EventTicket> selectedTickets) {
        mModel.setSelectedTickets(selectedTickets);
    }

    @Override
    public void setContactName(String firstName, String lastName) {
        mModel.setContactName(firstName, lastName);
    }

    @Override
    public void setContactEmailOrPhone(String emailOrPhone) {
        mModel.setEmailOrPhone(emailOrPhone);
    }

    @Override
    public void setNote(String note) {
        mModel.setTransferNote(note);
    }

    @Override
    public void resetContactDetails() {
        mModel.resetContactDetails();
    }

    @Override
    public void onTransferClicked(boolean isOnline, boolean isFormInputValid, TmxInitiateTransferListener tmxInitiateTransferListener) {
        this.mListener = tmxInitiateTransferListener;
        // The checks run in a fixed order: offline first, then the host same-recipient check, then
        // form validity. So the same-recipient dialog can appear even when the form is invalid,
        // and an invalid form returns silently without showing progress.
        if (!isOnline) {
            getView().showOfflineError();
            return;
        }
        if (mModel.isHost() && mModel.isRecipientEqualSender()) {
            getView().showNeedDifferentRecipientDialog();
            return;
        }
        if (!isFormInputValid) {
            return;
        }

        String requestBody;
        getView().showProgress(true);
        requestBody = mModel.initiateTransfer(mInitiateTransferListener);
        // A null body means no tickets were selected. Otherwise the listener gets the parsed body
        // before any server reply arrives.
        if (null != requestBody) {
            mListener.onTransferInitiateStarted(TmxInitiateTransferPostBody.fromJson(requestBody));
        } else {
            getView().showProgress(false);
            getView().showErrorMessageToRetry();
        }
    }

    private final TmxNetworkRequestListener mInitiateTransferListener = new TmxNetworkRequestListener() {
        @Override
        public void onError(int errorCode, String errorResponse) {
            Log.e("TmxTransferDialogModel", "Transfer failed:" + errorResponse);
            getView().showProgress(false);
            getView().showErrorMessageToRetry();
            // handleTransferErrorResponse also clears the model's transferring tickets and may
            // trigger a token refresh before the error type is shown.
            getView().showError(mModel.handleTransferErrorResponse(errorCode, errorResponse));
        }

        @Override
        public void onResponse(String response) {
            // The response must be stored first, because notifyTransferCompleted later passes it
            // to the listener. The host choice is re-read from the first selected ticket.
            mModel.handleTransferResponse(response);
            if (mModel.isHost()) {
                mModel.getTransferDetailsHost(transferDetailsListener);
            } else {
                mModel.getTransferDetailsArchtics(transferDetailsListener);
            }
        }
    };

    private final TmxNetworkRequestListener transferDetailsListener = new TmxNetworkRequestListener() {
        @Override
        public void onResponse(@Nullable String response) {
            mModel.processTransferDetailsResponse(response);
            notifyTransferCompleted();
        }

        @Override
        public void onError(int errorCode, @Nullable String errorResponse) {
            notifyTransferCompleted();
        }

        // The tickets and response are handed to the listener before the model's transferring
        // tickets are cleared; reversing these steps would pass null.
        private void notifyTransferCompleted() {
            getView().showProgress(false);

            mListener.onTransferInitiateResponse(mModel.getTransferringTickets(),
                    mModel.getTransferInitiateResponseBody());
            mModel.clearTransferringTickets();

            getView().dismissWithStateLoss();
        }
    };
}
