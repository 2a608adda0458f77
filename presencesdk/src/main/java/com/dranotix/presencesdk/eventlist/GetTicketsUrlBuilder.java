/*
 * Builds query URLs for a secure-tickets endpoint and a postings endpoint from event lists, from
 * one event's details, or from failed-ticket records that are being retried. Host events and
 * host-order retries fill three lists in step: order id, tap order id and tap event id. These
 * lists are then written at matching positions as comma-joined orderIds[], tapOrderIds[] and
 * tapEventIds[] values, while non-host events add plain eventIds[]. The retry path uses
 * TmxTicketsPrefetcher lookups to map between order ids, tap order ids and events.
 * countRepeatEntry and the retry builder skip the same failures through failedTicketIgnored.
 */
package com.dranotix.presencesdk.eventlist;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.network.NetworkCodes;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GetTicketsUrlBuilder {
    private static final String TAG = "PrefetchUrlBuilder";
    /**
     * These service and operation strings are compared with a failed ticket's service and
     * operation fields, and the match picks a retry branch: TAP with POSTING, TAP with TRANSFER,
     * ORDERS_API, or ARCHTICS.
     */
    private static final String RETRY_TYPE_TAP = "TAP";
    private static final String RETRY_TYPE_HOST = "ORDERS_API";
    private static final String RETRY_TYPE_ARCHTICS = "ARCHTICS";
    private static final String RETRY_OPERATION_POSTING = "POSTING";
    private static final String RETRY_OPERATION_TRANSFER = "TRANSFER";
    /**
     * Caps the entries written to orderIds[], tapOrderIds[] and tapEventIds[]. Each builder adds
     * to those three lists together, one entry each, so capping each at 20 keeps position n of
     * every list describing the same order. eventIds[] is not capped.
     */
    private static final int MAX_URL_PARAMS = 20;


    /**
     * The private constructor blocks instances, so the class is used only through its static
     * methods.
     */
    private GetTicketsUrlBuilder() {
    }


    /**
     * @param eventID event id the postings are requested for
     * @return URL to get informations about postings
     */
    public static String buildGetPostingsUrlArchtics(String eventID) {
        // eventID is concatenated without encoding, and a null id becomes the text "null" in the
        // query.
        return TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG
                + "/postings/postings" + '?' + "event_id" + '=' + eventID;
    }

    /**
     * Builds the prefetch URL with up to MAX_URL_PARAMS order ids in concatenated format
     * `?orderIds[]=1,2,3,4,5....20`
     *
     * @param tmxEventList list of events to fetch tickets for
     * @return prefetch URL which contains host orderIds and other params
     */
    public static String buildGetAllTicketsUrl(List<TmxEventListResponseBody.TmEvent> tmxEventList, boolean enabledBarcodeV2, boolean nfcCapableDevice) {
        // Each event is wrapped as a ShortEvent so the shared builder can use isHost,
        // getHostOrders, getTapEventId and getEventId on every entry.
        List<ShortEvent> shortEvents = new ArrayList<>();
        // convert the input list to ShortEvent list
        for (TmxEventListResponseBody.TmEvent tmEvent : tmxEventList) {
            shortEvents.add(new ShortEvent(tmEvent));
        }
        String prefetchEndpoint = TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/events/securetickets.json";
        return buildPrefetchUrlFromEventsCommaSeparated(prefetchEndpoint, shortEvents, enabledBarcodeV2, nfcCapableDevice);
    }

    /**
     * Counts the failures that still count as retryable: those with a non-empty service that
     * failedTicketIgnored does not reject. Services the retry builder does not recognise are still
     * counted here. Example: a TAP/POSTING failure whose status isClientError accepts, an ARCHTICS
     * failure, and one with no service give a count of 1.
     */
    public static int countRepeatEntry(List<TmxEventTicketsResponseBody.FailedTicket> failedTicketList) {
        int repeatEntry = 0;
        for (TmxEventTicketsResponseBody.FailedTicket failed : failedTicketList) {
            if (!TextUtils.isEmpty(failed.service)) {
                if (failedTicketIgnored(failed)) {
                    // responseBody is non-null here, because failedTicketIgnored returns true only
                    // after checking it.
                    Log.d(TAG, "failed::countRepeatEntry  Failed ticket has 4xx response code - ignored:"
                            + failed.responseBody.statusCode + ":" + failed.responseBody.description);
                    continue;
                }
                ++repeatEntry;
            } else {
                Log.e(TAG, "failed::countRepeatEntry  Failed.service is null");
            }
        }
        return repeatEntry;
    }

    /**
     * A failure is ignored only if all of these hold: it has a non-empty POSTING or TRANSFER
     * operation, it has a response body, and NetworkCodes.isClientError accepts that body's
     * status. The emptiness check runs before equals, so a null operation never reaches equals,
     * and a missing responseBody means the failure is kept for retry.
     */
    @VisibleForTesting
    static boolean failedTicketIgnored(TmxEventTicketsResponseBody.FailedTicket failedTicket) {
        // should ignore 4xx messages on POSTING and TRANSFER
        return !TextUtils.isEmpty(failedTicket.operation)
                && (failedTicket.operation.equals(RETRY_OPERATION_POSTING) || failedTicket.operation.equals(RETRY_OPERATION_TRANSFER))
                && failedTicket.responseBody != null
                && NetworkCodes.isClientError(failedTicket.responseBody.statusCode);
    }


    /**
     * Builds the prefetch URL with up to MAX_URL_PARAMS order ids in concatenated format for failed tickets
     *
     * @param failedTickets failed tickets to retry
     * @return prefetch URL which contains host orderIds and other params
     */
    public static String buildGetAllTicketsUrlFromFailedThin(List<TmxEventTicketsResponseBody.FailedTicket> failedTickets) {
        // orderIds, tapOrderIds and tapEventIds get one entry each per matched event, so they stay
        // the same length. eventIds collects Archtics event ids on their own.
        ArrayList<String> orderIds = new ArrayList<>();
        ArrayList<String> tapOrderIds = new ArrayList<>();
        ArrayList<String> tapEventIds = new ArrayList<>();
        ArrayList<String> eventIds = new ArrayList<>();

        // retry smart logic
        for (TmxEventTicketsResponseBody.FailedTicket failed : failedTickets) {
            String orderId, tapOrderId, tapEventId;
            if (!TextUtils.isEmpty(failed.service)) {
                if (failedTicketIgnored(failed)) {
                    Log.d(TAG, "failed ticket has 4xx response code - ignored:"
                            + failed.responseBody.statusCode + ":" + failed.responseBody.description);
                    continue;
                }
                // For a TAP posting, refId is an order id. Each event found for that order adds
                // one entry: the order id, its tap order id or else refId, and the event's tap
                // event id or else the literal "null".
                if (failed.service.equals(RETRY_TYPE_TAP) && RETRY_OPERATION_POSTING.equals(failed.operation)) {
                    if (!TextUtils.isEmpty(failed.refId)) {
                        List<ShortEvent> events = TmxTicketsPrefetcher.findEventsByOrder(failed.refId);
                        if (events != null) {
                            for (ShortEvent event : events) {
                                orderId = failed.refId;
                                tapOrderId = TmxTicketsPrefetcher.findTapOrderIdByOrderId(failed.refId);
                                tapEventId = null;
                                // A null element in the returned event list still yields an entry,
                                // with "null" as its tap event id.
                                if (event != null) {
                                    tapEventId = event.getTapEventId();
                                }
                                orderIds.add(orderId);
                                if (!TextUtils.isEmpty(tapOrderId)) {
                                    tapOrderIds.add(tapOrderId);
                                } else {
                                    tapOrderIds.add(failed.refId);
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
                        orderId = TmxTicketsPrefetcher.findOrderIdByOrderTapId(failed.refId);
                        List<ShortEvent> events = TmxTicketsPrefetcher.findEventsByOrder(orderId);
                        if (events != null) {
                            for (ShortEvent event : events) {
                                tapOrderIds.add(failed.refId);
                                tapEventId = event.getTapEventId();
                                if (!TextUtils.isEmpty(orderId)) {
                                    orderIds.add(orderId);
                                } else {
                                    orderIds.add("null");
                                }
                                if (!TextUtils.isEmpty(tapEventId)) {
                                    tapEventIds.add(tapEventId);
                                } else {
                                    tapEventIds.add("null");
                                }
                            }
                        }
                    }
                } else if (failed.service.equals(RETRY_TYPE_HOST)) { // HostOrders
                    if (!TextUtils.isEmpty(failed.refId)) {
                        List<ShortEvent> events = TmxTicketsPrefetcher.findEventsByOrder(failed.refId);
                        if (events != null) {
                            for (ShortEvent event : events) {
                                orderId = failed.refId;
                                tapOrderId = TmxTicketsPrefetcher.findTapOrderIdByOrderId(failed.refId);
                                tapEventId = null;
                                if (event != null) {
                                    tapEventId = event.getTapEventId();
                                }
                                orderIds.add(orderId);
                                if (!TextUtils.isEmpty(tapOrderId)) {
                                    tapOrderIds.add(tapOrderId);
                                } else {
                                    tapOrderIds.add(failed.refId);
                                }
                                if (!TextUtils.isEmpty(tapEventId)) {
                                    tapEventIds.add(tapEventId);
                                } else {
                                    tapEventIds.add("null");
                                }
                            }
                        }
                    }
                } else if (failed.service.equals(RETRY_TYPE_ARCHTICS)) { // ArchticsEvents
                    // The Archtics refId goes into eventIds with no emptiness check, so an empty
                    // refId gives an empty item in the list.
                    eventIds.add(failed.refId);
                } else {
                    // Any other combination, such as TAP with a different operation, is logged and
                    // dropped from the URL.
                    Log.e(TAG, "Prefetch Retry smart Logic:: Unknown retry case: service=" + failed.service + "operation=" + failed.operation);
                }
            } else {
                Log.e(TAG, "Failed.service is null");
            }
        }
        String prefetchEndpoint = TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/events/securetickets.json";
        StringBuilder sb = new StringBuilder(prefetchEndpoint);
        // The three order keys are always written, even when empty. Example: a single ARCHTICS
        // failure with refId E1 gives
        // "...securetickets.json?orderIds[]=&tapOrderIds[]=&tapEventIds[]=&eventIds[]=E1".
        sb.append('?').append("orderIds[]").append('=');
        int i = 0;
        for (String orderId : orderIds) {
            // When i reaches MAX_URL_PARAMS the rest are dropped. With 25 entries, only the first
            // 20 are written.
            if (i == MAX_URL_PARAMS) break;
            if (i > 0) {
                sb.append(',');
            }
            sb.append(orderId);
            i++;
        }

        sb.append('&').append("tapOrderIds[]").append('=');
        i = 0;
        for (String orderId : tapOrderIds) {
            if (i == MAX_URL_PARAMS) break;
            if (i > 0) {
                sb.append(',');
            }
            sb.append(orderId);
            i++;
        }

        sb.append('&').append("tapEventIds[]").append('=');
        i = 0;
        for (String eventId : tapEventIds) {
            if (i == MAX_URL_PARAMS) break;
            if (i > 0) {
                sb.append(',');
            }
            sb.append(eventId);
            i++;
        }

        // eventIds[] appears only when at least one Archtics failure was collected, and it has no
        // cap.
        if (eventIds.size() != 0) {
            sb.append('&').append("eventIds[]").append('=');
            i = 0;
            for (String eventId : eventIds) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(eventId);
                i++;
            }
        }
        return sb.toString();
    }

    @NonNull
    public static String buildCompleteEventTicketsUrl(TmxEventListModel.EventInfo eventInfo, String orderId, String pollingUrl, boolean enableBarcodeV2, boolean nfcCapableDevice, PresenceSDK.HostEnvironment presenceSDKHostEnvironment) {
        // A null eventInfo returns an empty string rather than null, which keeps the @NonNull
        // contract.
        if (eventInfo == null) {
            return "";
        }
        return buildCompleteEventTicketsUrl(
                eventInfo.mIsHostEvent,
                eventInfo.mEventId,
                eventInfo.mHostOrders,
                eventInfo.tapEventId,
                eventInfo.isSeriesChild(),
                orderId, pollingUrl, enableBarcodeV2, nfcCapableDevice, presenceSDKHostEnvironment);
    }

    @NonNull
    public static String buildCompleteEventTicketsUrl(boolean isHostEvent, String eventId, List<TmxEventListResponseBody.HostOrder> hostOrders, String tapEventId, boolean isSeriesChild, String orderId, String pollingUrl, boolean enableBarcodeV2, boolean nfcCapableDevice, PresenceSDK.HostEnvironment presenceSDKHostEnvironment) {
        StringBuilder sb = new StringBuilder();
        String prefetchEndpoint = TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/events/securetickets";
        // The event id is part of the path, and every parameter after it starts with '&'. Example,
        // for a host event E outside the UK, order O whose host order has legacy id L, and a
        // series child with tap event T:
        // ".../securetickets/E.json?&orderIds[]=O&tapOrderIds[]=L&tapEventIds[]=T".
        sb.append(String.format("%s/%s.json?", prefetchEndpoint, eventId));
        // In the UK host environment, neither branch adds order or event parameters, so only the
        // nfcCapableDevice flag can follow the path.
        if (isHostEvent && presenceSDKHostEnvironment != PresenceSDK.HostEnvironment.UK) {
            if (!TextUtils.isEmpty(orderId)) {
                sb.append(String.format("&orderIds[]=%s", orderId));
            }
            String tapOrderId = null;
            // The loop does not break, so if several host orders share orderId, the last match
            // supplies the tap order id.
            if (hostOrders != null)
                for (TmxEventListResponseBody.HostOrder hostOrder : hostOrders) {
                    if (hostOrder.mOrderId != null && hostOrder.mOrderId.equals(orderId)) {
                        tapOrderId = hostOrder.mLegacyOrderId;
                    }
                }
            // With no matching host order, the order id doubles as the tap order id. If orderId is
            // also null, StringBuilder writes the text "null".
            if (tapOrderId == null)
                tapOrderId = orderId;
            sb.append('&').append("tapOrderIds[]").append('=').append(tapOrderId);

            sb.append('&').append("tapEventIds[]").append('=');
            // A tap event id is sent only for series children, and every other case writes the
            // literal "null".
            if (isSeriesChild && !TextUtils.isEmpty(tapEventId)) {
                sb.append(tapEventId);
            } else {
                sb.append("null");
            }

            if (!TextUtils.isEmpty(pollingUrl)) {
                // pollingUrl is the only value that gets encoded with Uri.encode, so its own '?',
                // '&' and '=' characters cannot split this query.
                sb.append(String.format("&pollingUrl=%s", Uri.encode(pollingUrl)));
            }
        } else if (presenceSDKHostEnvironment != PresenceSDK.HostEnvironment.UK){
            sb.append('&').append("eventIds[]").append('=').append(eventId);
        }
        // The device flag is written as "true" or "false" only when barcode V2 is enabled.
        if(enableBarcodeV2) {
            sb.append('&').append("nfcCapableDevice").append('=').append(nfcCapableDevice);
        }
        return sb.toString();
    }

    /**
     * Builds the prefetch URL with up to MAX_URL_PARAMS host order ids in concatenated format
     * /events/securetickets.json?orderIds[]=1,2,3,4,5...20
     *
     * @param standardEventEndpoint endpoint the query parameters are appended to
     * @param universalEvents       list of host and non-host events
     * @return prefetch URL
     */
    private static String buildPrefetchUrlFromEventsCommaSeparated(String standardEventEndpoint, List<ShortEvent> universalEvents, boolean enableBarcodeV2, boolean nfcCapableDevice) {
        // allOrderIds, tapOrderIds and tapEventIds grow together, one entry each per unique host
        // order. allEventIds holds the ids of non-host events.
        ArrayList<String> allOrderIds = new ArrayList<>();
        ArrayList<String> tapOrderIds = new ArrayList<>();
        ArrayList<String> allEventIds = new ArrayList<>();
        ArrayList<String> tapEventIds = new ArrayList<>();

        for (ShortEvent universalEvent : universalEvents) {
            if (universalEvent.isHost()) {
                // A host event with no host orders adds nothing, not even an eventIds[] entry.
                if (universalEvent.getHostOrders() == null) {
                    continue;
                }
                for (TmxEventListResponseBody.HostOrder hostOrder : universalEvent.getHostOrders()) {
                    // The fallback is written into the HostOrder object itself, so the change
                    // outlives this call.
                    if (TextUtils.isEmpty(hostOrder.mLegacyOrderId)) {
                        // fall back to the order id when no legacy order id is set
                        hostOrder.mLegacyOrderId = hostOrder.mOrderId;
                    }

                    // A host order is skipped only when an earlier position has the same order id,
                    // tap order id and tap event id. Example: two events sharing order O with
                    // legacy L and no tap event id give (O, L, "null") once. With tap event ids T1
                    // and T2, both entries are kept. An order with a null order id never matches,
                    // so it is always added.
                    boolean isUniqueOrder = true;
                    for (int i = 0; i < allOrderIds.size(); i++) {
                        if (hostOrder.mOrderId != null &&
                                hostOrder.mOrderId.equals(allOrderIds.get(i)) &&
                                (hostOrder.mLegacyOrderId == null && tapOrderIds.get(i).equals("null") || tapOrderIds.get(i).equals(hostOrder.mLegacyOrderId)) &&
                                (universalEvent.getTapEventId() == null && tapEventIds.get(i).equals("null") || tapEventIds.get(i).equals(universalEvent.getTapEventId()))) {
                            isUniqueOrder = false;
                            break;
                        }
                    }
                    if (isUniqueOrder) {
                        if (!TextUtils.isEmpty(hostOrder.mOrderId)) {
                            allOrderIds.add(hostOrder.mOrderId);
                        } else {
                            allOrderIds.add("null");
                        }
                        if (!TextUtils.isEmpty(hostOrder.mLegacyOrderId)) {
                            tapOrderIds.add(hostOrder.mLegacyOrderId);
                        } else {
                            tapOrderIds.add("null");
                        }
                        if (!TextUtils.isEmpty(universalEvent.getTapEventId())) {
                            tapEventIds.add(universalEvent.getTapEventId());
                        } else {
                            tapEventIds.add("null");
                        }
                    }
                }
            } else {
                // Non-host events add their event id directly, with no duplicate check.
                allEventIds.add(universalEvent.getEventId());
            }
        }
        StringBuilder sb = new StringBuilder(standardEventEndpoint);
        // The query is laid out as in the retry builder: the three capped, position-aligned lists
        // come first, followed by an optional uncapped eventIds[].
        sb.append('?').append("orderIds[]").append('=');
        int i = 0;
        for (String orderId : allOrderIds) {
            // Entries past MAX_URL_PARAMS are cut the same way in each list, so the written
            // positions still line up.
            if (i == MAX_URL_PARAMS) break;
            if (i > 0) {
                sb.append(',');
            }
            sb.append(orderId);
            i++;
        }

        sb.append('&').append("tapOrderIds[]").append('=');
        i = 0;
        for (String orderId : tapOrderIds) {
            if (i == MAX_URL_PARAMS) break;
            if (i > 0) {
                sb.append(',');
            }
            sb.append(orderId);
            i++;
        }

        sb.append('&').append("tapEventIds[]").append('=');
        i = 0;
        for (String eventId : tapEventIds) {
            if (i == MAX_URL_PARAMS) break;
            if (i > 0) {
                sb.append(',');
            }
            sb.append(eventId);
            i++;
        }

        // eventIds[] is added only when at least one non-host event was seen.
        if (allEventIds.size() != 0) {
            sb.append('&').append("eventIds[]").append('=');
            i = 0;
            for (String eventId : allEventIds) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(eventId);
                i++;
            }
        }
        // The device flag follows the same barcode V2 rule as buildCompleteEventTicketsUrl.
        if(enableBarcodeV2) {
            sb.append('&').append("nfcCapableDevice").append('=').append(nfcCapableDevice);
        }
        return sb.toString();
    }
}
