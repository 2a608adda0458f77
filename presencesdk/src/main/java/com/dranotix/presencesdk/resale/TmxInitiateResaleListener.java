/*
 * Callback for starting a resale: success delivers an optional ticket list and ticket id, and
 * failure delivers only a status code.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;

import java.util.List;

public interface TmxInitiateResaleListener {
    void onResaleInitiateResponse(@Nullable final List<TmxEventTicketsResponseBody.EventTicket> responseBody, @Nullable final String ticketId);

    void onResaleInitiateError(final int statusCode);
}
