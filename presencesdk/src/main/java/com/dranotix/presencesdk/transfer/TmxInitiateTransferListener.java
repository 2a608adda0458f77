package com.dranotix.presencesdk.transfer;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;

import java.util.ArrayList;
import java.util.List;

/**
 * This interface contains all callbacks used to inform client about what's happening
 * when initiating transfer.
 */

public interface TmxInitiateTransferListener {

    /**
     * Called right before the initiate transfer request is sent to the backend.
     */
    void onTransferInitiateStarted(@Nullable final TmxInitiateTransferPostBody initiateTransferRequestBody);

    /**
     * Called to inform result regarding the transfer has been initiated successfully.
     */
    void onTransferInitiateResponse(@Nullable final ArrayList<TmxEventTicketsResponseBody.EventTicket> eventTickets,
                                    @Nullable final TmxInitiateTransferResponseBody initiateTransferResponseBody);

    /**
     * Called to inform if any errors happen while initiating transfer.
     */
    void onTransferInitiateError(final TmxTransferError transferError);

    /**
     * Called when the transfer dialog is dismissed, whether or not a transfer was sent.
     */
    void onTransferDismissed();

    /**
     * Called to inform when initiating transfer process completes regardless of the outcome
     * (success or fail).
     */
    void onTransferInitiateCompleted(@Nullable final List<TmxEventTicketsResponseBody.EventTicket> getTransferrableTicketListReq);
}
