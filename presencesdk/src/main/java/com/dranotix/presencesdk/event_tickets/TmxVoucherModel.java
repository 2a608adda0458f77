/*
 * Flattens the added-value items (vouchers) of a ticket list into one list, in ticket order.
 * createVouchers replaces the contents each time it is called, and getVouchers returns that same
 * list.
 */
package com.dranotix.presencesdk.event_tickets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

class TmxVoucherModel {
	private List<TmxEventTicketsResponseBody.EventTicket.AddedValue> vouchers = new ArrayList<>();

	TmxVoucherModel(@Nullable List<TmxEventTicketsResponseBody.EventTicket> ticketList) {
		if (ticketList != null) {
			createVouchers(ticketList);
		}
	}

	void createVouchers(@NonNull List<TmxEventTicketsResponseBody.EventTicket> ticketList) {
		// Clearing first makes each call a full rebuild rather than an append.
		vouchers.clear();

		for (TmxEventTicketsResponseBody.EventTicket ticket : ticketList) {
			if (ticket.addedValues != null && !ticket.addedValues.isEmpty()) {
				vouchers.addAll(ticket.addedValues);
			}
		}
	}

	@NonNull
	List<TmxEventTicketsResponseBody.EventTicket.AddedValue> getVouchers() {
		// Returns the live field, so a later createVouchers call changes the contents of a list
		// handed out earlier.
		return vouchers;
	}
}
