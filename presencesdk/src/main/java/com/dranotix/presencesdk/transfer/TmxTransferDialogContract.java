/*
 * Declares the two sides of the transfer dialog. The presenter takes the fan's taps and entered
 * data (chosen tickets, recipient name, email or phone, note). It tells the view which step to
 * show (seat selection, send-to, then the send-tickets form filled with the gathered contact
 * details and tickets) and which progress or error state to display.
 */
package com.dranotix.presencesdk.transfer;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;

import java.util.List;

/**
 * View is implemented by TmxTransferDialogView. Presenter is implemented by
 * TmxTransferDialogPresenter.
 */
interface TmxTransferDialogContract {

    interface View {
        void showSeatSelectionFragment(List<TmxEventTicketsResponseBody.EventTicket> eventTickets);

        void showSendToFragment();

        /**
         * Receives the recipient's details and the chosen tickets together, so the form can show
         * both.
         */
        void showSendTicketsFragment(String firstName, String lastName, String email, String phone,
                                     List<TmxEventTicketsResponseBody.EventTicket> selectedTickets);

        void showProgress(boolean progress);

        void showErrorMessageToRetry();

        void showOfflineError();

        void showError(TmxTransferError error);

        void showNeedDifferentRecipientDialog();

        void dismissWithStateLoss();
    }

    interface Presenter {
        void start();

        void backToSeatsTapped();

        void sendToTapped();

        void enterRecipientTapped();

        void setSelectedTickets(List<TmxEventTicketsResponseBody.EventTicket> eventTickets);

        void setContactName(String firstName, String lastName);

        void setContactEmailOrPhone(String emailOrPhone);

        void setNote(String note);

        void resetContactDetails();

        /**
         * The caller works out network availability and form validity and passes them in. The
         * outcome of the transfer goes to transferListener.
         */
        void onTransferClicked(boolean isNetworkAvailable, boolean isFormInputValid,
                               TmxInitiateTransferListener transferListener);
    }
}
