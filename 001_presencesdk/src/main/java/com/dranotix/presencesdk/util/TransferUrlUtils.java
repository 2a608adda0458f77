/*
 * Builds transfer endpoint URLs by appending paths and query parameters to TMX_BASE_URL plus
 * TMX_URL_CONFIG. getTransferUrl and getTransferUrlForMfa differ only in the "/mfa" path segment,
 * and both take the id from the ticket, while the other builders take their ids directly.
 */
package com.dranotix.presencesdk.util;

import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;

import java.util.List;

public class TransferUrlUtils {

    private TransferUrlUtils() {
        // Private Constructor to prevent instantiation.
    }

    /**
     * Yields ".../transfers/{transferId}.json?orderId={orderId}"; both ids are concatenated as
     * given, so a null id appears as the text "null".
     */
    public static String getCancelTransferUrl(String transferId, String orderId) {
        return TmxGlobalConstants.TMX_BASE_URL
                + TmxGlobalConstants.TMX_URL_CONFIG
                + "/transfers/"
                + transferId
                + ".json?"
                + "orderId" + "=" + orderId;
    }

    public static String getTransferUrl(TmxEventTicketsResponseBody.EventTicket ticket) {
        StringBuilder stringBuilder = new StringBuilder(
                TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG +
                        "/transfers.json");
        stringBuilder.append('?')
                .append("orderId")
                .append('=');
        // The orderId parameter holds the order id for a host ticket and the event id for any
        // other ticket; the MFA variant below makes the same choice.
        if (ticket.mIsHostTicket) {
            stringBuilder.append(ticket.mOrderId);
        } else {
            stringBuilder.append(ticket.mEventId);
        }
        return stringBuilder.toString();
    }

    public static String getTransferUrlForMfa(TmxEventTicketsResponseBody.EventTicket ticket) {
        StringBuilder stringBuilder = new StringBuilder(
                TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG +
                        "/mfa/transfers.json");
        stringBuilder.append('?')
                .append("orderId")
                .append('=');
        if (ticket.mIsHostTicket) {
            stringBuilder.append(ticket.mOrderId);
        } else {
            stringBuilder.append(ticket.mEventId);
        }
        return stringBuilder.toString();
    }

    public static String createArchticsTransferDetailsUrl(String eventId) {
        String transferDetailsUrl = TmxGlobalConstants.TMX_BASE_URL
                + TmxGlobalConstants.TMX_URL_CONFIG
                + "/transfers.json";
        return transferDetailsUrl
                .concat("?eventId=" + eventId);
    }

    /**
     * Adds one orderIds[] pair per id, the first after '?' and the rest after '&', so ["a","b"]
     * gives "/transfers.json?orderIds[]=a&orderIds[]=b". An empty list yields the bare path with
     * no query.
     */
    public static String createHostTransferDetailsUrl(List<String> orderIds) {
        StringBuilder stringBuilder = new StringBuilder(
                TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG +
                        "/transfers.json");
        for (int i = 0; i < orderIds.size(); i++) {
            stringBuilder.append(i == 0 ? '?' : '&');
            stringBuilder.append("orderIds[]");
            stringBuilder.append('=');
            stringBuilder.append(orderIds.get(i));
        }
        return stringBuilder.toString();
    }

}
