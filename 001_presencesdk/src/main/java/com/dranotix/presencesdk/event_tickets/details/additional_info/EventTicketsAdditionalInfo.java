/*
 * Copies price codes from additional-info entries onto the matching tickets of a tickets response.
 * The Builder takes the response body, setPriceCodes matches entries to tickets by ticket ID and
 * calls setPriceCodes on each matched ticket, and build wraps that same body object. The body
 * passed in is therefore the one returned later by getResponseBody.
 */
package com.dranotix.presencesdk.event_tickets.details.additional_info;

import androidx.annotation.VisibleForTesting;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;

import java.util.HashMap;
import java.util.List;

/**
 * An object that holds events tickets with additional info (ex: price codes)
 */
@VisibleForTesting
class EventTicketsAdditionalInfo {
    private TmxEventTicketsResponseBody mResponseBody;

    private EventTicketsAdditionalInfo(Builder builder) {
        this.mResponseBody = builder.mResponseBody;
    }

    TmxEventTicketsResponseBody getResponseBody() {
        return mResponseBody;
    }

    static class Builder {
        private TmxEventTicketsResponseBody mResponseBody;

        Builder(TmxEventTicketsResponseBody responseBody) {
            mResponseBody = responseBody;
        }

        Builder setPriceCodes(List<AdditionalInfoResponseBody> additionalInfo) {
            final HashMap<String, AdditionalInfoResponseBody> additionalInfoMap =
                    AdditionalInfoResponseBody.toMap(additionalInfo);
            // Nothing changes when the response has no ticket list or no entries were given.
            if (mResponseBody.getTickets() == null || additionalInfoMap.size() == 0) {
                return this;
            }

            for (TmxEventTicketsResponseBody.EventTicket eventTicket : mResponseBody.getTickets()) {
                final String ticketId = eventTicket.mTicketId;
                // A ticket with no matching entry, or whose entry has null or empty price codes,
                // keeps its current codes; an entry with an empty list, for example, does not
                // clear existing codes.
                if (additionalInfoMap.get(ticketId) == null) {
                    continue;
                }
                final List<String> priceCodes = additionalInfoMap.get(ticketId).getPriceCodes();
                if (priceCodes == null || priceCodes.size() == 0) {
                    continue;
                }
                eventTicket.setPriceCodes(priceCodes);
            }
            return this;
        }

        EventTicketsAdditionalInfo build() {
            return new EventTicketsAdditionalInfo(this);
        }
    }
}
