/*
 * Callback for the result of starting a resale. It gets either the ticket list with an optional
 * error message, or a bare error signal.
 */
package com.dranotix.presencesdk.resale;

import android.support.annotation.Nullable;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;

import java.util.List;

public interface TmxInitiateResaleListener {
    void onResaleInitiateResponse(@Nullable List<TmxEventTicketsResponseBody.EventTicket> tmxEventTicketsResponseBody,
                                  @Nullable String errorMsg);

    void onResaleInitiateError();
}
