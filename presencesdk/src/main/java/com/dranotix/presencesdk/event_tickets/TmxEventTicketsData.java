/*
 * Groups the lists of ticket data: postings, all tickets, the showable subset with its
 * transfer-state and posting-state slices, transferable and resellable tickets, and transfer
 * details. Every list starts empty rather than null.
 */
package com.dranotix.presencesdk.event_tickets;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody;
import com.dranotix.presencesdk.transfer.TmxTransferDetailsResponseBody;

import java.util.ArrayList;
import java.util.List;

class TmxEventTicketsData {
    @NonNull
    List<TmxPostingDetailsResponseBody.TmxPostingItem> mPostingDetails = new ArrayList<>();
    @NonNull
    List<TmxEventTicketsResponseBody.EventTicket> mAllTicketsList = new ArrayList<>();
    @NonNull
    List<TmxEventTicketsResponseBody.EventTicket> mShowableTicketsList = new ArrayList<>();
    List<TmxEventTicketsResponseBody.EventTicket> mShowableTransferStateTickets = new ArrayList<>();
    List<TmxEventTicketsResponseBody.EventTicket> mShowablePostingStateTickets = new ArrayList<>();
    @NonNull
    List<TmxEventTicketsResponseBody.EventTicket> mTransferrableTickets = new ArrayList<>();
    @NonNull
    List<TmxEventTicketsResponseBody.EventTicket> mResellableTickets = new ArrayList<>();
    @NonNull
    List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> mTransferDetails = new ArrayList<>();

    /**
     * Empties the ticket lists and mTransferDetails in place rather than replacing them, so code
     * holding a reference to one of these lists sees it empty.
     */
    void clear() {
        mAllTicketsList.clear();
        mShowableTicketsList.clear();
        mShowableTransferStateTickets.clear();
        mShowablePostingStateTickets.clear();
        mTransferrableTickets.clear();
        mResellableTickets.clear();
        mTransferDetails.clear();
    }
}
