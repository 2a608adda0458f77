/*
 * Builds URLs for ticket-transfer endpoints by joining TMX_BASE_URL, TMX_URL_CONFIG and a
 * transfers path with a query string. getTransferUrl and getTransferUrlForMfa share
 * getTransferParametersString, which chooses the orderId value from the ticket's host, streaming
 * and TMTT flags. Ids are inserted as given, and nothing is cached.
 */
package com.dranotix.presencesdk.util;

import static com.dranotix.presencesdk.TmxGlobalConstants.TMX_BASE_URL;
import static com.dranotix.presencesdk.TmxGlobalConstants.TMX_URL_CONFIG;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;

import java.util.List;

public class TransferUrlUtils {

    private TransferUrlUtils() {
    }

    // URL for cancelling a transfer
    public static String getCancelTransferUrl(String transferId, String orderId, boolean streamingEvent) {
        // Example: transferId "T1", orderId "O9" and streamingEvent true give base + config +
        // "/transfers/T1.json?orderId=O9&streamingEvent=true".
        return new StringBuilder()
                .append(TMX_BASE_URL)
                .append(TMX_URL_CONFIG)
                .append("/transfers/")
                .append(transferId)
                .append(".json?")
                .append("orderId")
                .append("=")
                .append(orderId)
                .append("&")
                .append("streamingEvent")
                .append("=")
                .append(streamingEvent)
                .toString();
    }

    public static String getTransferUrl(TmxEventTicketsResponseBody.EventTicket ticket) {
        StringBuilder stringBuilder = new StringBuilder(TMX_BASE_URL.concat(TMX_URL_CONFIG).concat("/transfers.json"));
        stringBuilder.append(getTransferParametersString(ticket));
        return stringBuilder.toString();
    }

    public static String getTransferUrlForMfa(TmxEventTicketsResponseBody.EventTicket ticket) {
        // The query is the same as in getTransferUrl; only the path differs, with /mfa in front of
        // transfers.json.
        StringBuilder stringBuilder = new StringBuilder(TMX_BASE_URL.concat(TMX_URL_CONFIG).concat("/mfa/transfers.json"));
        stringBuilder.append(getTransferParametersString(ticket));
        return stringBuilder.toString();
    }

    private static String getTransferParametersString(TmxEventTicketsResponseBody.EventTicket ticket) {
        StringBuilder sb = new StringBuilder();
        sb.append('?')
                .append("orderId")
                .append('=');
        // Example: a host ticket with mStreamingEvent true gives
        // ?orderId=<mRefOrderId>&streamingEvent=true, while a host ticket with neither flag set
        // uses mOrderId.
        if (ticket.mIsHostTicket) {
            if (ticket.mStreamingEvent || ticket.mUseTmtt) {
                sb.append(ticket.mRefOrderId);
            } else {
                sb.append(ticket.mOrderId);
            }
        } else {
            // Non-host tickets pass the event id as the orderId value
            sb.append(ticket.mEventId);
        }
        // streamingEvent is always appended as true or false, whichever branch chose the orderId.
        sb.append('&')
                .append("streamingEvent")
                .append('=')
                .append(ticket.mStreamingEvent);
        return sb.toString();
    }

    // return transfer details url for events owned by Archtics
    public static String createArchticsTransferDetailsUrl(String eventId) {
        String transferDetailsUrl = TMX_BASE_URL.concat(TMX_URL_CONFIG).concat("/transfers.json");
        // This query keys on eventId rather than orderId; for eventId "E1" the URL ends with
        // "/transfers.json?eventId=E1".
        return transferDetailsUrl.concat("?eventId=" + eventId);
    }


    // orderIds is a list of all the orders owned by the host
    public static String createHostTransferDetailsUrl(List<String> orderIds) {
        // Query format: ?orderIds[]=<id1>&orderIds[]=<id2>...
        StringBuilder stringBuilder = new StringBuilder(TMX_BASE_URL.concat(TMX_URL_CONFIG
                .concat("/transfers.json")));
        // An empty list yields the bare transfers.json URL with no query. The first id opens with
        // '?' and later ones with '&', so ["A","B"] gives "?orderIds[]=A&orderIds[]=B".
        for (int i = 0; i < orderIds.size(); i++) {
            stringBuilder.append(i == 0 ? '?' : '&');
            stringBuilder.append("orderIds[]");
            stringBuilder.append('=');
            stringBuilder.append(orderIds.get(i));
        }
        return stringBuilder.toString();
    }
}
