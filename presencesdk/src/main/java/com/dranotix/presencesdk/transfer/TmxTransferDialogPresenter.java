/*
 * Drives the transfer dialog. It moves the view between the seat selection, send-to and
 * send-tickets screens, and passes user input to the model. onTransferClicked starts the request.
 * Its response either completes at once (host streaming events) or first fetches transfer details;
 * both detail callbacks end in notifyTransferCompleted. That method reports to the
 * TmxInitiateTransferListener saved from the last click and dismisses the dialog.
 */
package com.dranotix.presencesdk.transfer;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

class TmxTransferDialogPresenter extends BasePresenter<TmxTransferDialogContract.View>
        implements TmxTransferDialogContract.Presenter {

    private TmxTransferDialogModel mModel;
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
        getView().showSendTicketsFragment(mModel.getContactFirstName(), mModel.getContactLastName(),
                mModel.getContactEmail(), mModel.getContactPhone(), mModel.getSelectedTickets());
    }

    @Override
    public void setSelectedTickets(List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        mModel.setSelectedTickets(eventTickets);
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

    /**
     * Checks run in this order: offline shows an error; then a host transfer to the sender's own
     * email is blocked; then only a valid form starts the request. An invalid form does nothing
     * further. A null body means no tickets were selected, so progress is hidden and a retry
     * message is shown.
     */
    @Override
    public void onTransferClicked(boolean isNetworkAvailable, boolean isFormInputValid, TmxInitiateTransferListener transferListener) {
        // Saved before any check, because the asynchronous callbacks below report to it.
        mListener = transferListener;
        if (!isNetworkAvailable) {
            getView().showOfflineError();
        } else {
            if (mModel.isHost() && mModel.isRecipientEqualSender()) {
                getView().showNeedDifferentRecipientDialog();
                return;
            }
            if (isFormInputValid) {
                getView().showProgress(true);
                String postBody = mModel.initiateTransfer(mInitiateTransferListener);
                if (postBody != null) {
                    mListener.onTransferInitiateStarted(TmxInitiateTransferPostBody.fromJson(postBody));
                } else {
                    getView().showProgress(false);
                    getView().showErrorMessageToRetry();
                }
            }
        }
    }

    /**
     * On error the view gets both the retry message and a typed error. The model call also clears
     * transferringTickets and may refresh an access token.
     */
    private final TmxNetworkRequestListener mInitiateTransferListener = new TmxNetworkRequestListener() {
        @Override
        public void onError(int errorCode, String error) {
            Log.e("TmxTransferDialogModel", "Transfer failed:" + error);
            getView().showProgress(false);
            getView().showErrorMessageToRetry();
            getView().showError(mModel.handleTransferErrorResponse(errorCode, error));
        }

        @Override
        public void onResponse(String response) {
            mModel.handleTransferResponse(response);
            // Host streaming events skip the details lookup. Other host transfers look details up
            // by order ids; non-host transfers look them up by event id.
            if (mModel.isHost()) {
                if (mModel.isStreamingEvent()) {
                    notifyTransferCompleted();
                } else {
                    mModel.getTransferDetailsHost(transferDetailsListener);
                }
            } else {
                mModel.getTransferDetailsArchtics(transferDetailsListener);
            }
        }
    };

    /**
     * A failed details lookup still completes the transfer; the tickets just keep no transfer ids.
     */
    private final TmxNetworkRequestListener transferDetailsListener = new TmxNetworkRequestListener() {
        @Override
        public void onResponse(@Nullable String response) {
            mModel.processTransferDetailsResponse(response);
            notifyTransferCompleted();
        }

        @Override
        public void onError(int code, @Nullable String errorMessage) {
            notifyTransferCompleted();
        }
    };

    /**
     * Reports before clearing, since the listener receives the model's current transferringTickets
     * list and the stored response body. The dialog is dismissed last.
     */
    private void notifyTransferCompleted() {
        getView().showProgress(false);
        mListener.onTransferInitiateResponse(mModel.getTransferringTickets(), mModel.getTransferInitiateResponseBody());
        mModel.clearTransferringTickets();
        getView().dismissWithStateLoss();
    }

}
