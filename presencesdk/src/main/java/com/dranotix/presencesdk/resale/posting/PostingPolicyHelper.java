/*
 * Builds the posting policy URL from a shared base plus "/postings/policy" and a query string
 * derived from the tickets. Archtics requests list every ticket id, expanding multi-seat listings,
 * plus the first ticket's event and section. Host requests carry the first ticket's event and
 * order ids and a comma-joined list of seat posting ids.
 */
package com.dranotix.presencesdk.resale.posting;

import android.net.Uri;

import androidx.annotation.VisibleForTesting;

import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

class PostingPolicyHelper {
    String getUrl(final boolean isHostEvent, final List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        StringBuilder postingPolicyBuilder = new StringBuilder(TmxGlobalConstants.TMX_BASE_URL
                + TmxGlobalConstants.TMX_URL_CONFIG + "/postings/policy");
        // Archtics path: ids are URL-encoded, the first gets '?' and later ones '&'. For example,
        // ids a and b with event E and section S give
        // ?ticket_ids[]=a&ticket_ids[]=b&event_id=E&section=S. The first ticket is read via
        // get(0), so a non-null list must be non-empty here.
        if (!isHostEvent && eventTickets != null) {
            List<String> ticketIds = getUnbundledTicketIds(eventTickets);
            boolean questionMarkIncluded = false;
            for (String ticketId : ticketIds) {
                if (!questionMarkIncluded) {
                    questionMarkIncluded = true;
                    postingPolicyBuilder.append('?');
                } else {
                    postingPolicyBuilder.append('&');
                }
                postingPolicyBuilder.append(String.format("%s=%s", "ticket_ids[]", Uri.encode(ticketId)));
            }
            postingPolicyBuilder.append(String.format("&%s=%s", "event_id", Uri.encode(eventTickets.get(0).mEventId)))
                    .append(String.format("&%s=%s", "section", Uri.encode(eventTickets.get(0).mSectionLabel)));
        } else if (eventTickets != null && eventTickets.size() > 0) {
            postingPolicyBuilder.append(buildQueryForHost(eventTickets));
        }
        Log.d("Posting Policy", "Url " + postingPolicyBuilder.toString());
        return postingPolicyBuilder.toString();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    String buildQueryForHost(final List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        StringBuilder postingPolicyBuilder = new StringBuilder();
        postingPolicyBuilder.append("?event_id=");
        postingPolicyBuilder.append(eventTickets.get(0).mEventId);
        postingPolicyBuilder.append("&order_id=");
        postingPolicyBuilder.append(eventTickets.get(0).mOrderId);
        postingPolicyBuilder.append("&seat_posting_ids[]=");
        for (int i = 0; i < eventTickets.size(); i++) {
            TmxEventTicketsResponseBody.EventTicket eventTicket = eventTickets.get(i);
            if (eventTicket.getPostingPolicyTickets().size() > 0) {
                for (int j = 0; j < eventTicket.getPostingPolicyTickets().size(); j++) {
                    if (i == eventTickets.size() - 1 && j == eventTicket.getPostingPolicyTickets().size() - 1) {
                        postingPolicyBuilder.append(eventTicket.getPostingPolicyTickets().get(j).getSeatPostingId());
                    } else {
                        postingPolicyBuilder.append(eventTicket.getPostingPolicyTickets().get(j).getSeatPostingId());
                        postingPolicyBuilder.append(",");
                    }
                }
            } else {
                if (i == eventTickets.size() - 1) {
                    postingPolicyBuilder.append(eventTicket.mSeatPostingId);
                } else {
                    postingPolicyBuilder.append(eventTicket.mSeatPostingId);
                    postingPolicyBuilder.append(",");
                }
            }
        }
        return postingPolicyBuilder.toString();
    }

    /**
     * Expands a ticket listed for resale more than once into consecutive ids when its id has
     * exactly four dot-separated parts. It adds 0 through count-1 to the numeric last part; for
     * example, a.b.c.5 with count 3 yields a.b.c.5, a.b.c.6 and a.b.c.7. Other tickets contribute
     * their id unchanged, even if null. A non-numeric last part makes Integer.parseInt throw out
     * of getUrl.
     */
    private List<String> getUnbundledTicketIds(final List<TmxEventTicketsResponseBody.EventTicket> tickets) {
        ArrayList<String> ticketIds = new ArrayList<>();
        for (TmxEventTicketsResponseBody.EventTicket ticket : tickets) {
            if (ticket.mResaleListedCount > 1) {
                int resaleCount = ticket.mResaleListedCount;
                String[] seatLocation = null;
                if (ticket.mTicketId != null) {
                    seatLocation = ticket.mTicketId.split(Pattern.quote("."));
                }
                if (seatLocation != null && seatLocation.length == 4) {
                    for (int i=0; i<resaleCount; i++) {
                        int seat = Integer.parseInt(seatLocation[3]) + i;
                        String ticketId = ticket.mTicketId.substring(0, ticket.mTicketId.lastIndexOf(".") + 1) + seat;
                        ticketIds.add(ticketId);
                    }
                } else {
                    ticketIds.add(ticket.mTicketId);
                }
            } else {
                ticketIds.add(ticket.mTicketId);
            }
        }
        return ticketIds;
    }
}
