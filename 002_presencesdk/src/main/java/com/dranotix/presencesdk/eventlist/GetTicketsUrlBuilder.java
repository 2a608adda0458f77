/*
 * Builds the request URLs the SDK sends to the ticket and postings endpoints. It works from event
 * lists, single events, or the failed-ticket entries that a previous tickets response returned.
 * Event-list and failed-ticket paths first reduce their input to ShortEvent values or to id lists,
 * then join host orders into three parallel comma-separated lists (orderIds, tapOrderIds and
 * tapEventIds), plus a separate eventIds list for non-host events. Failed tickets are resolved
 * back to orders and events through static lookups on TmxTicketsPrefetcher, so those lookups must
 * already hold the prefetched data. Every method is static and the class keeps no state of its
 * own, though the comma-separated builder writes back into the HostOrder objects it reads.
 */
package com.dranotix.presencesdk.eventlist;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.network.NetworkCodes;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GetTicketsUrlBuilder {
    private static final String TAG = "PrefetchUrlBuilder";
    /**
     * Caps how many entries each of orderIds, tapOrderIds and tapEventIds may carry in one URL.
     * The three lists are cut at the same count so their positions stay aligned, e.g. 25 host
     * orders yield the first 20 of each. The eventIds list is written without this cap.
     */
    private static final int MAX_URL_PARAMS = 20;

    /**
     * Values matched against FailedTicket.service to choose how its refId is resolved to an order
     * or event.
     */
    private static final String RETRY_TYPE_ARCHTICS = "ARCHTICS";
    private static final String RETRY_TYPE_HOST = "ORDERS_API";
    private static final String RETRY_TYPE_TAP = "TAP";
    /**
     * Values matched against FailedTicket.operation. TAP failures are routed by these, and
     * failures with either operation plus a client-error status are skipped by
     * failedTicketIgnored.
     */
    private static final String RETRY_OPERATION_TRANSFER = "TRANSFER";
    private static final String RETRY_OPERATION_POSTING = "POSTING";

    /**
     * Appends eventId as given, e.g. E1 gives ...postings?event_id=E1.
     */
    public static String buildGetPostingsUrlArchtics(String eventId) {
        StringBuilder getAllTicketsUrl = new StringBuilder("https://uapi.tickets.example/tmx/v1/postings/postings");
        getAllTicketsUrl.append("?");
        getAllTicketsUrl.append("event_id");
        getAllTicketsUrl.append("=");
        getAllTicketsUrl.append(eventId);

        return getAllTicketsUrl.toString();
    }

    /**
     *
     * @param jtoId if not empty return all Postings for jtoId
     * @param hostOrderIds if no jtoId is present, the postings are fetched for these host orders
     * @return The complete url for a GET postings request to HOST
     */
    public static String buildGetPostingsUrlHost(String jtoId, List<String> hostOrderIds) {
        StringBuilder getAllTicketsUrl = new StringBuilder("https://uapi.tickets.example/tmx/v1/postings/postings");
        // firstParam chooses between '?' and '&' so only the first order id opens the query
        // string.
        boolean firstParam = true;
        // A non-empty jtoId wins and hostOrderIds is not read. Otherwise hostOrderIds must be
        // non-null, and an empty list leaves the base URL with no query at all.
        if (!TextUtils.isEmpty(jtoId)) {
            getAllTicketsUrl.append("?");
            getAllTicketsUrl.append("order_ids[]");
            getAllTicketsUrl.append("=");
            getAllTicketsUrl.append(jtoId);
        } else {
            // Each host order id gets its own order_ids[] pair, e.g. ["A","B"] gives
            // ?order_ids[]=A&order_ids[]=B.
            for (String startc : hostOrderIds) {
                getAllTicketsUrl.append(firstParam ? "?" : "&");
                getAllTicketsUrl.append("order_ids[]");
                getAllTicketsUrl.append("=");
                getAllTicketsUrl.append(startc);
                firstParam = false;
            }
        }
        return getAllTicketsUrl.toString();
    }

    /**
     * Wraps each TmEvent in a ShortEvent, which picks the host or Archtics event id and drops
     * tapEventId for non-series-child events, then hands the list to the comma-separated builder.
     */
    public static String buildGetAllTicketsUrl(List<TmxEventListResponseBody.TmEvent> tmEvents, boolean enabledBarcodeV2, boolean nfcCapableDevice) {
        List<ShortEvent> shortEvents = new ArrayList<>();
        for (TmxEventListResponseBody.TmEvent event : tmEvents) {
            shortEvents.add(new ShortEvent(event));
        }
        String baseUrl = "https://uapi.tickets.example/tmx/v1/events/tickets.json";
        return buildPrefetchUrlFromEventsCommaSeparated(baseUrl, shortEvents, enabledBarcodeV2, nfcCapableDevice);
    }

    /**
     * Counts failed tickets that pass the same two filters the retry builders use: a non-empty
     * service, and not ignored by failedTicketIgnored. It does not check whether an order or event
     * can be found for the entry, so the count can be higher than the number of ids a retry URL
     * ends up carrying.
     */
    public static int countRepeatEntry(List<TmxEventTicketsResponseBody.FailedTicket> listFaild) {
        int count = 0;
        for (TmxEventTicketsResponseBody.FailedTicket failed : listFaild) {
            if (TextUtils.isEmpty(failed.service)) {
                Log.e(TAG, "failed::countRepeatEntry  Failed.service is null");
                continue;
            }
            if (failedTicketIgnored(failed)) {
                Log.d(TAG, "failed::countRepeatEntry  Failed ticket has 4xx response code - ignored:" +
                    failed.responseBody.statusCode + ":" + failed.responseBody.description);
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * True only when the operation is POSTING or TRANSFER, a response body is present, and
     * NetworkCodes classes its status as a client error; such failures are left out of retries. A
     * null responseBody makes it false, so callers read responseBody in their log line only after
     * it has returned true.
     */
    private static boolean failedTicketIgnored(TmxEventTicketsResponseBody.FailedTicket failed) {
        return !TextUtils.isEmpty(failed.operation) &&
            (failed.operation.equals(RETRY_OPERATION_POSTING) || failed.operation.equals(RETRY_OPERATION_TRANSFER)) &&
            failed.responseBody != null &&
            NetworkCodes.isClientError(failed.responseBody.statusCode);
    }

    /**
     * @param listFaild the list of failed tickets, returned from server in a previous request
     * @param enabledBarcodeV2 if barcode V2 is enabled or not(if it is true, then sent some extra params to BE)
     * @return The complete url for a GET ticket request, based on a list of failed tickets
     */
    public static String buildGetAllTicketsUrlFromFailedThick(List<TmxEventTicketsResponseBody.FailedTicket> listFaild, boolean enabledBarcodeV2, boolean nfcCapableDevice) {
        // Collects at most one ShortEvent per kept failed ticket. Entries whose lookup finds
        // nothing are dropped without a log, and a null return tells the caller that no retry URL
        // could be built.
        List<ShortEvent> lshortEvent = new ArrayList<>();
        for (TmxEventTicketsResponseBody.FailedTicket failed : listFaild) {
            if (TextUtils.isEmpty(failed.service)) {
                Log.e(TAG, "Failed.service is null");
                continue;
            }
            if (failedTicketIgnored(failed)) {
                Log.d(TAG, "failed ticket has 4xx response code - ignored:" +
                    failed.responseBody.statusCode + ":" + failed.responseBody.description);
                continue;
            }
            ShortEvent shortEvent = null;
            // For a TAP posting failure, refId is an order id and maps straight to its event.
            if (failed.service.equals(RETRY_TYPE_TAP) && RETRY_OPERATION_POSTING.equals(failed.operation)) {
                if (!TextUtils.isEmpty(failed.refId)) {
                    shortEvent = TmxTicketsPrefetcher.findEventByOrder(failed.refId);
                }
            } else if (failed.service.equals(RETRY_TYPE_TAP) && RETRY_OPERATION_TRANSFER.equals(failed.operation)) {
                if (!TextUtils.isEmpty(failed.refId)) {
                    String orderId = TmxTicketsPrefetcher.findOrderIdByOrderTapId(failed.refId);
                    if (orderId != null) {
                        shortEvent = TmxTicketsPrefetcher.findEventByOrder(orderId);
                    }
                }
            } else if (failed.service.equals(RETRY_TYPE_HOST)) {
                if (!TextUtils.isEmpty(failed.refId)) {
                    shortEvent = TmxTicketsPrefetcher.findEventByOrder(failed.refId);
                }
            } else if (failed.service.equals(RETRY_TYPE_ARCHTICS)) {
                shortEvent = TmxTicketsPrefetcher.findEventByEventId(failed.refId);
            } else {
                Log.e(TAG, "Prefetch Retry:: Unknown retry case");
            }
            // Repeats are not removed here. The comma-separated builder drops repeated host order
            // triples, while repeated eventIds stay.
            if (shortEvent != null) {
                lshortEvent.add(shortEvent);
            }
        }

        if (lshortEvent.isEmpty()) {
            return null;
        } else {
            String baseUrl = "https://uapi.tickets.example/tmx/v1/events/tickets.json";
            return buildPrefetchUrlFromEventsCommaSeparated(baseUrl, lshortEvent, enabledBarcodeV2, nfcCapableDevice);
        }
    }

    /**
     * Unlike the thick variant, this can add several entries per failed ticket: one per event that
     * findEventsByOrder returns for the order. It always returns a URL, even when every list is
     * empty, e.g. ...tickets.json?orderIds[]=&tapOrderIds[]=&tapEventIds[]=.
     */
    public static String buildGetAllTicketsUrlFromFailedThin(List<TmxEventTicketsResponseBody.FailedTicket> listFaild) {
        // orderIds, tapOrderIds and tapEventIds are parallel. Each TAP or ORDERS_API branch adds
        // exactly one entry to all three per event, using the literal "null" where a value is
        // missing, so index i of each list describes the same order and event.
        ArrayList<String> orderIds = new ArrayList<>();
        ArrayList<String> tapOrderIds = new ArrayList<>();
        ArrayList<String> tapEventIds = new ArrayList<>();
        ArrayList<String> eventIds = new ArrayList<>();
        for (TmxEventTicketsResponseBody.FailedTicket failed : listFaild) {
            if (TextUtils.isEmpty(failed.service)) {
                Log.e(TAG, "Failed.service is null");
                continue;
            }
            if (failedTicketIgnored(failed)) {
                Log.d(TAG, "failed ticket has 4xx response code - ignored:" +
                    failed.responseBody.statusCode + ":" + failed.responseBody.description);
                continue;
            }
            if (failed.service.equals(RETRY_TYPE_TAP) && RETRY_OPERATION_POSTING.equals(failed.operation)) {
                if (!TextUtils.isEmpty(failed.refId)) {
                    List<ShortEvent> shortEvents = TmxTicketsPrefetcher.findEventsByOrder(failed.refId);
                    if (shortEvents != null) {
                        for (ShortEvent shortEvent : shortEvents) {
                            orderIds.add(failed.refId);
                            // The tap order id falls back to the order id itself when no mapping
                            // is known, e.g. refId O1 with no mapping gives a tapOrderIds entry of
                            // O1.
                            String tapOrderId = TmxTicketsPrefetcher.findTapOrderIdByOrderId(failed.refId);
                            if (!TextUtils.isEmpty(tapOrderId)) {
                                tapOrderIds.add(tapOrderId);
                            } else {
                                tapOrderIds.add(failed.refId);
                            }
                            String tapEventId = null;
                            if(shortEvent != null) {
                                tapEventId = shortEvent.getTapEventId();
                            }
                            if (!TextUtils.isEmpty(tapEventId)) {
                                tapEventIds.add(tapEventId);
                            } else {
                                tapEventIds.add("null");
                            }
                        }
                    }
                }
            } else if (failed.service.equals(RETRY_TYPE_TAP) && RETRY_OPERATION_TRANSFER.equals(failed.operation)) {
                if (!TextUtils.isEmpty(failed.refId)) {
                    // Here refId is the tap order id, so it goes into tapOrderIds unchanged and
                    // the order id is looked up in reverse. A missing order id is written as
                    // "null".
                    String orderId = TmxTicketsPrefetcher.findOrderIdByOrderTapId(failed.refId);
                    List<ShortEvent> shortEvents = TmxTicketsPrefetcher.findEventsByOrder(orderId);
                    if (shortEvents != null) {
                        for (ShortEvent shortEvent : shortEvents) {
                            tapOrderIds.add(failed.refId);
                            if (!TextUtils.isEmpty(orderId)) {
                                orderIds.add(orderId);
                            } else {
                                orderIds.add("null");
                            }
                            String tapEventId = shortEvent.getTapEventId();
                            if (!TextUtils.isEmpty(tapEventId)) {
                                tapEventIds.add(tapEventId);
                            } else {
                                tapEventIds.add("null");
                            }
                        }
                    }
                }
            } else if (failed.service.equals(RETRY_TYPE_HOST)) {
                if (!TextUtils.isEmpty(failed.refId)) {
                    List<ShortEvent> shortEvents = TmxTicketsPrefetcher.findEventsByOrder(failed.refId);
                    if (shortEvents != null) {
                        for (ShortEvent shortEvent : shortEvents) {
                            orderIds.add(failed.refId);
                            String tapOrderId = TmxTicketsPrefetcher.findTapOrderIdByOrderId(failed.refId);
                            if (!TextUtils.isEmpty(tapOrderId)) {
                                tapOrderIds.add(tapOrderId);
                            } else {
                                tapOrderIds.add(failed.refId);
                            }
                            String tapEventId = null;
                            if (shortEvent != null) {
                                tapEventId = shortEvent.getTapEventId();
                            }
                            if (!TextUtils.isEmpty(tapEventId)) {
                                tapEventIds.add(tapEventId);
                            } else {
                                tapEventIds.add("null");
                            }
                        }
                    }
                }
            } else if (failed.service.equals(RETRY_TYPE_ARCHTICS)) {
                // ARCHTICS failures add their refId as an event id, one entry per failed ticket,
                // without any lookup.
                eventIds.add(failed.refId);
            } else {
                Log.e(TAG, "Prefetch Retry smart Logic:: Unknown retry case: service=" + failed.service + "operation=" + failed.operation);
            }
        }
        // The three host lists are always written, even when empty, and each is capped at
        // MAX_URL_PARAMS. eventIds is added only when non-empty and has no cap.
        StringBuilder getAllTicketsUrl = new StringBuilder("https://uapi.tickets.example/tmx/v1/events/tickets.json");
        getAllTicketsUrl.append("?");
        getAllTicketsUrl.append("orderIds[]");
        getAllTicketsUrl.append("=");

        int i = 0;
        Iterator<String> it = orderIds.iterator();
        // Stops after MAX_URL_PARAMS ids or at the end of the list. Commas go only between ids,
        // e.g. [A,B,C] gives A,B,C.
        while (i != MAX_URL_PARAMS && it.hasNext()) {
            String id = it.next();
            if (i > 0) {
                getAllTicketsUrl.append(",");
            }
            getAllTicketsUrl.append(id);
            i++;
        }

        getAllTicketsUrl.append("&");
        getAllTicketsUrl.append("tapOrderIds[]");
        getAllTicketsUrl.append("=");

        i = 0;
        it = tapOrderIds.iterator();
        while (i != MAX_URL_PARAMS && it.hasNext()) {
            String id = it.next();
            if (i > 0) {
                getAllTicketsUrl.append(",");
            }
            getAllTicketsUrl.append(id);
            i++;
        }

        getAllTicketsUrl.append("&");
        getAllTicketsUrl.append("tapEventIds[]");
        getAllTicketsUrl.append("=");

        i = 0;
        it = tapEventIds.iterator();
        while (i != MAX_URL_PARAMS && it.hasNext()) {
            String id = it.next();
            if (i > 0) {
                getAllTicketsUrl.append(",");
            }
            getAllTicketsUrl.append(id);
            i++;
        }

        if (eventIds.size() != 0) {
            getAllTicketsUrl.append("&");
            getAllTicketsUrl.append("eventIds[]");
            getAllTicketsUrl.append("=");

            i = 0;
            it = eventIds.iterator();
            while (it.hasNext()) {
                String id = it.next();
                if (i > 0) {
                    getAllTicketsUrl.append(",");
                }
                getAllTicketsUrl.append(id);
                i++;
            }
        }
        return getAllTicketsUrl.toString();
    }

    /**
     * Builds the single-event tickets URL from buildOneEventUrlPart. The path segment is "0" for
     * host events and the event id otherwise, e.g. a non-host event E1 gives
     * .../events/E1.json?eventIds[]=E1.
     */
    @NonNull
    public static String buildCompleteEventTicketsUrlNew(TmxEventListModel.EventInfo eventInfo, String orderId, String pollingUrl) {
        StringBuilder downloadTicketsUrl = new StringBuilder();
        downloadTicketsUrl.append(String.format("%s/%s.json", "https://uapi.tickets.example/tmx/v1/events",
                (eventInfo.mIsHostEvent ? "0" : eventInfo.mEventId)));
        downloadTicketsUrl.append("?");
        // For a host event, only the host order matching orderId (ignoring case) is written, and
        // the part is empty if none matches. A host event with a null order list gives null, which
        // leaves just the path and '?'.
        String urlPart = buildOneEventUrlPart(new ShortEvent(eventInfo), orderId);
        if (urlPart != null) {
            // The query already opens with '?', so the part's leading '&' is dropped.
            if (urlPart.startsWith("&")) {
                urlPart = urlPart.substring(1);
            }
            downloadTicketsUrl.append(urlPart);
        }
        if (!TextUtils.isEmpty(pollingUrl)) {
            downloadTicketsUrl.append("&");
            downloadTicketsUrl.append("pollingUrl");
            downloadTicketsUrl.append("=");
            downloadTicketsUrl.append(pollingUrl);
        }
        return downloadTicketsUrl.toString();
    }

    /**
     * Same URL shape as buildCompleteEventTicketsUrlNew, but built inline from EventInfo and with
     * an optional nfcCapableDevice flag. pollingUrl is added only for host events.
     */
    @NonNull
    public static String buildCompleteEventTicketsUrl(TmxEventListModel.EventInfo eventInfo, String orderId, String pollingUrl, boolean isBarcodeV2Enabled, boolean nfcCapableDevice) {
        StringBuilder downloadTicketsUrl = new StringBuilder();
        downloadTicketsUrl.append(String.format("%s/%s.json?", "https://uapi.tickets.example/tmx/v1/events", (eventInfo.mIsHostEvent ? "0" : eventInfo.mEventId)));
        if (eventInfo.mIsHostEvent) {
            if (!TextUtils.isEmpty(orderId)) {
                downloadTicketsUrl.append(String.format("&orderIds[]=%s", orderId));
            }
            String tapOrderId = null;
            // Scans every host order and keeps the legacy id of the last one whose id equals
            // orderId exactly; mHostOrders must be non-null for host events. If none matches, or
            // the match has a null legacy id, orderId itself is used.
            for (TmxEventListResponseBody.HostOrder hostOrder : eventInfo.mHostOrders) {
                if (hostOrder.mOrderId.equals(orderId)) {
                    tapOrderId = hostOrder.mLegacyOrderId;
                }
            }
            if (tapOrderId == null) {
                tapOrderId = orderId;
            }

            downloadTicketsUrl.append("&");
            downloadTicketsUrl.append("tapOrderIds[]");
            downloadTicketsUrl.append("=");
            downloadTicketsUrl.append(tapOrderId);

            downloadTicketsUrl.append("&");
            downloadTicketsUrl.append("tapEventIds[]");
            downloadTicketsUrl.append("=");
            // A tap event id is sent only for series children that have one; otherwise the literal
            // "null" keeps the parameter present.
            if (eventInfo.isSeriesChild() && !TextUtils.isEmpty(eventInfo.tapEventId)) {
                downloadTicketsUrl.append(eventInfo.tapEventId);
            } else {
                downloadTicketsUrl.append("null");
            }
            if (!TextUtils.isEmpty(pollingUrl)) {
                downloadTicketsUrl.append((String.format("&pollingUrl=%s", pollingUrl)));
            }
        } else {
            downloadTicketsUrl.append("&");
            downloadTicketsUrl.append("eventIds[]");
            downloadTicketsUrl.append("=");
            downloadTicketsUrl.append(eventInfo.mEventId);
        }

        // nfcCapableDevice is sent only when barcode V2 is enabled, as true or false.
        if (isBarcodeV2Enabled) {
            downloadTicketsUrl.append("&");
            downloadTicketsUrl.append("nfcCapableDevice");
            downloadTicketsUrl.append("=");
            downloadTicketsUrl.append(nfcCapableDevice);
        }

        return downloadTicketsUrl.toString();
    }

    /**
     * Without barcode V2, the deliveries URL has no query string.
     */
    public static String getTicketsOtpUrl(boolean isBarcodeV2Enabled, boolean nfcCapableDevice) {
        StringBuilder sb = new StringBuilder("https://uapi.tickets.example/tmx/v1/events/tickets/deliveries");
        if (isBarcodeV2Enabled) {
            sb.append("?");
            sb.append("nfcCapableDevice");
            sb.append("=");
            sb.append(nfcCapableDevice);
        }
        return sb.toString();
    }

    /**
     * Joins buildOneEventUrlPart results for each event, passing an empty order id. Null parts
     * (host events without an order list) are skipped. The first flag flips only on a part that
     * starts with '&', so only that part loses its '&', since the query already opens with '?'.
     */
    public static String buildPrefetchUrlFromEvents(String baseUrl, List<ShortEvent> lshortEvent) {
        StringBuilder getAllTicketsUrl = new StringBuilder(baseUrl);
        getAllTicketsUrl.append("?");
        boolean first = true;

        for (ShortEvent shortEvent : lshortEvent) {
            String urlPart = buildOneEventUrlPart(shortEvent, "");
            if (urlPart == null) {
                continue;
            }
            if(first && urlPart.startsWith("&")) {
                urlPart = urlPart.substring(1);
                first = false;
            }
            getAllTicketsUrl.append(urlPart);
        }

        return getAllTicketsUrl.toString();
    }

    /**
     * Returns a fragment starting with '&', or an empty string when a host event has no order
     * matching orderId (ignoring case), or null when a host event has no order list. Host orders
     * with an empty id never match, so an empty orderId matches nothing.
     */
    @Nullable
    private static String buildOneEventUrlPart(ShortEvent shortEvent, String orderId) {
        StringBuilder url = new StringBuilder();
        if (shortEvent.isHost()) {
            if (shortEvent.getHostOrders() != null) {
                for (TmxEventListResponseBody.HostOrder hostOrder : shortEvent.getHostOrders()) {
                    if(hostOrder != null && !TextUtils.isEmpty(hostOrder.mOrderId) && hostOrder.mOrderId.equalsIgnoreCase(orderId)){
                        url.append("&");
                        url.append("orderIds[]");
                        url.append("=");
                        url.append(hostOrder.mOrderId);
                        url.append("&");
                        url.append("tapOrderIds[]");
                        url.append("=");
                        // A missing legacy id falls back to the order id, e.g. order O1 with no
                        // legacy id gives tapOrderIds[]=O1.
                        String tapOrderId = hostOrder.mLegacyOrderId;
                        if (TextUtils.isEmpty(tapOrderId)) {
                            tapOrderId = hostOrder.mOrderId;
                        }
                        url.append(tapOrderId);
                        url.append("&");
                        url.append("tapEventIds[]");
                        url.append("=");
                        // tapEventIds[] gets the tap event id only for series children that have
                        // one; otherwise it gets the literal "null".
                        if (shortEvent.isChild() && !TextUtils.isEmpty(shortEvent.getTapEventId())) {
                            url.append(shortEvent.getTapEventId());
                        } else {
                            url.append("null");
                        }
                        // only the first matching order is used
                        break;
                    }
                }
            } else {
                Log.e(TAG, "buildCompleteEventTicketsUrl:: is HOST event but no Orders");
                return null;
            }
        } else {
            url.append("&");
            url.append("eventIds[]");
            url.append("=");
            url.append(shortEvent.getEventId());
        }
        return url.toString();
    }

    /**
     * Flattens the events into parallel orderIds, tapOrderIds and tapEventIds lists, with one
     * entry per distinct (order id, legacy order id, tap event id) triple across all host orders.
     * Non-host events go into eventIds, and host events with a null order list add nothing. It
     * always returns a URL with the three host lists present, even when empty.
     */
    private static String buildPrefetchUrlFromEventsCommaSeparated(String baseUrl, List<ShortEvent> lshortEvent, boolean enableBarcodeV2, boolean nfcCapableDevice) {
        ArrayList<String> orderIds = new ArrayList<>();
        ArrayList<String> tapOrderIds = new ArrayList<>();
        ArrayList<String> tapEventIds = new ArrayList<>();
        ArrayList<String> eventIds = new ArrayList<>();
        for (ShortEvent shortEvent : lshortEvent) {
            if (shortEvent.isHost()) {
                if (shortEvent.getHostOrders() != null) {
                    for (TmxEventListResponseBody.HostOrder hostOrder : shortEvent.getHostOrders()) {
                        // Writes the fallback back into the caller's HostOrder, so after this call
                        // its mLegacyOrderId equals mOrderId whenever it was empty, and later
                        // readers of the same object see the filled value.
                        if (TextUtils.isEmpty(hostOrder.mLegacyOrderId)) {
                            hostOrder.mLegacyOrderId = hostOrder.mOrderId;
                        }
                        boolean alreadyExtist = false;
                        // Linear search over entries already added, comparing by index across the
                        // three parallel lists. Example: two events list order A with legacy L and
                        // no tap event id. The first adds A, L and "null". The second matches at
                        // i=0, because a null tap event id matches the stored "null", and adds
                        // nothing. An order with a null id is never treated as a repeat.
                        for (int i = 0; i != orderIds.size(); i++) {
                            if (hostOrder.mOrderId != null && hostOrder.mOrderId.equals(orderIds.get(i))
                                && ((hostOrder.mLegacyOrderId == null && tapOrderIds.get(i).equals("null")) || tapOrderIds.get(i).equals(hostOrder.mLegacyOrderId))
                                && ((shortEvent.getTapEventId() == null && tapEventIds.get(i).equals("null")) || tapEventIds.get(i).equals(shortEvent.getTapEventId()))) {
                                alreadyExtist = true;
                                break;
                            }
                        }
                        // Each new triple adds exactly one entry to all three lists, writing
                        // "null" for empty values, which keeps index i aligned across them.
                        if (!alreadyExtist) {
                            if (!TextUtils.isEmpty(hostOrder.mOrderId)) {
                                orderIds.add(hostOrder.mOrderId);
                            } else {
                                orderIds.add("null");
                            }
                            if (!TextUtils.isEmpty(hostOrder.mLegacyOrderId)) {
                                tapOrderIds.add(hostOrder.mLegacyOrderId);
                            } else {
                                tapOrderIds.add("null");
                            }
                            if (!TextUtils.isEmpty(shortEvent.getTapEventId())) {
                                tapEventIds.add(shortEvent.getTapEventId());
                            } else {
                                tapEventIds.add("null");
                            }
                        }
                    }
                } else {
                    continue;
                }
            } else {
                // Non-host events add their event id with no repeat check.
                eventIds.add(shortEvent.getEventId());
            }
        }

        // Example output: orders A and B, legacy L for A and tap event T for B's event, give
        // ?orderIds[]=A,B&tapOrderIds[]=L,B&tapEventIds[]=null,T.
        StringBuilder getAllTicketsUrl = new StringBuilder(baseUrl);
        getAllTicketsUrl.append("?");
        getAllTicketsUrl.append("orderIds[]");
        getAllTicketsUrl.append("=");

        int i = 0;
        Iterator<String> it = orderIds.iterator();
        while (i != MAX_URL_PARAMS && it.hasNext()) {
            String id = it.next();
            if (i > 0) {
                getAllTicketsUrl.append(",");
            }
            getAllTicketsUrl.append(id);
            i++;
        }

        getAllTicketsUrl.append("&");
        getAllTicketsUrl.append("tapOrderIds[]");
        getAllTicketsUrl.append("=");

        i = 0;
        it = tapOrderIds.iterator();
        while (i != MAX_URL_PARAMS && it.hasNext()) {
            String id = it.next();
            if (i > 0) {
                getAllTicketsUrl.append(",");
            }
            getAllTicketsUrl.append(id);
            i++;
        }

        getAllTicketsUrl.append("&");
        getAllTicketsUrl.append("tapEventIds[]");
        getAllTicketsUrl.append("=");

        i = 0;
        it = tapEventIds.iterator();
        while (i != MAX_URL_PARAMS && it.hasNext()) {
            String id = it.next();
            if (i > 0) {
                getAllTicketsUrl.append(",");
            }
            getAllTicketsUrl.append(id);
            i++;
        }

        if (eventIds.size() != 0) {
            getAllTicketsUrl.append("&");
            getAllTicketsUrl.append("eventIds[]");
            getAllTicketsUrl.append("=");

            i = 0;
            it = eventIds.iterator();
            while (it.hasNext()) {
                String id = it.next();
                if (i > 0) {
                    getAllTicketsUrl.append(",");
                }
                getAllTicketsUrl.append(id);
                i++;
            }
        }

        // The device flag comes last and only when barcode V2 is enabled.
        if(enableBarcodeV2) {
            getAllTicketsUrl.append("&");
            getAllTicketsUrl.append("nfcCapableDevice");
            getAllTicketsUrl.append("=");
            getAllTicketsUrl.append(nfcCapableDevice);
        }

        return getAllTicketsUrl.toString();
    }
}
