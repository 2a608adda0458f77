/*
 * Holds the ticket lists and related posting and transfer details for one event. Every list starts
 * out as a new empty ArrayList, so callers can add to it without a null check. clear empties the
 * ticket lists and mTransferDetails in place, so any reference to those lists that was already
 * handed out also sees them empty.
 */
package com.dranotix.presencesdk.event_tickets;

import android.support.annotation.NonNull;

import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody;
import com.dranotix.presencesdk.transfer.TmxTransferDetailsResponseBody;

import java.util.ArrayList;
import java.util.List;

class TmxEventTicketsData {

	@NonNull List<TmxPostingDetailsResponseBody.TmxPostingItem> mPostingDetails = new ArrayList<>();
	@NonNull List<TmxEventTicketsResponseBody.EventTicket> mAllTicketsList = new ArrayList<>();
	@NonNull List<TmxEventTicketsResponseBody.EventTicket> mShowableTicketsList = new ArrayList<>();
	List<TmxEventTicketsResponseBody.EventTicket> mShowableTransferStateTickets = new ArrayList<>();
	List<TmxEventTicketsResponseBody.EventTicket> mShowablePostingStateTickets = new ArrayList<>();
	@NonNull List<TmxEventTicketsResponseBody.EventTicket> mTransferrableTickets = new ArrayList<>();
	@NonNull List<TmxEventTicketsResponseBody.EventTicket> mResellableTickets = new ArrayList<>();
	@NonNull List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> mTransferDetails = new ArrayList<>();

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
