/*
 * Merges price codes from a list of per-ticket extra details into the tickets of an already loaded
 * event tickets response. The Builder takes the response, and setPriceCodes matches each ticket to
 * an entry by ticket id and writes the codes straight onto that ticket object. build then wraps
 * the same response, so the merge changes the response that was passed in.
 */
package com.dranotix.presencesdk.event_tickets.details.additional_info;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;

import java.util.HashMap;
import java.util.List;

public class EventTicketsAdditionalInfo {
    private TmxEventTicketsResponseBody mResponseBody;

    public static class Builder {
        private TmxEventTicketsResponseBody mResponseBody;

        public Builder(TmxEventTicketsResponseBody responseBody) {
            mResponseBody = responseBody;
        }

        public Builder setPriceCodes(List<AdditionalInfoResponseBody> additionalInfo) {
            HashMap<String, AdditionalInfoResponseBody> additionalInfoMap = AdditionalInfoResponseBody.toMap(additionalInfo);
            // With no tickets or no entries there is nothing to merge, and the response is left as
            // it was.
            if (mResponseBody.getTickets() == null || additionalInfoMap.size() == 0) {
                return this;
            }
            for (TmxEventTicketsResponseBody.EventTicket eventTicket: mResponseBody.getTickets()) {
                if (additionalInfoMap.get(eventTicket.mTicketId) == null) {
                    continue;
                }
                List<String> priceCodes = additionalInfoMap.get(eventTicket.mTicketId).getPriceCodes();
                // A missing or empty code list is skipped, so it never replaces codes a ticket
                // already holds.
                if (priceCodes == null || priceCodes.size() == 0) {
                    continue;
                }
                eventTicket.setPriceCodes(priceCodes);
            }
            return this;
        }

        public EventTicketsAdditionalInfo build() {
            return new EventTicketsAdditionalInfo(this);
        }
    }

    private EventTicketsAdditionalInfo(Builder builder) {
        mResponseBody = builder.mResponseBody;
    }

    public TmxEventTicketsResponseBody getResponseBody() {
        return mResponseBody;
    }
}
