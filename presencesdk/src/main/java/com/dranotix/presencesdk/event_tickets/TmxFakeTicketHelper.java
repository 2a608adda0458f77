/*
 * Builds placeholder EventTicket objects so that transfers, resale postings, voided orders and
 * host orders can sit in the same list as real tickets. Each one starts from setupFakeTicket,
 * which copies the event name, image, artist and a date-and-venue description from the EventInfo
 * given at construction. It then fills in fields from its source: transfer status and counts,
 * posting status and counts, or a list of order ids. Seat details missing from a source are looked
 * up in the event's full ticket list by matching transfer id, seat id or seat posting id. The
 * Context is used only to load the localized date-and-venue string.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.text.TextUtils;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.HostVoidedOrder;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody.HostOrder;
import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody;
import com.dranotix.presencesdk.transfer.TmxTransferDetailsResponseBody;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.DateUtil;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates {@link com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket ticket} from different inputs
 * in the list of available tickets.
 */

final class TmxFakeTicketHelper {

    private static final String TAG = TmxFakeTicketHelper.class.getSimpleName();
    private TmxEventListModel.EventInfo mEventInfo;
    private Context mContext;

    TmxFakeTicketHelper(Context appContext, TmxEventListModel.EventInfo eventInfo) {
        mContext = appContext;
        mEventInfo = eventInfo;
    }

    /**
     * It generates basic EventTicket object from the Event info
     * Used to generate fake tickets to keep data from all sources in one list
     *
     * @return filled with real data from the EventInfo, with empty barcode information
     */
    private EventTicket setupFakeTicket() {
        // No barcode fields are set here, so the placeholder starts with no barcode.
        EventTicket ticket = new EventTicket();
        ticket.mEventDescription = prepareEventDateTimeDescription();
        ticket.mEventName = mEventInfo.mEventName;
        ticket.mEventImageLink = mEventInfo.mEventImageLink;
        ticket.mArtistName = mEventInfo.mArtistName;
        ticket.mArtistId = mEventInfo.mArtistId;
        return ticket;
    }

    String prepareEventDateTimeDescription() {
        // The date text comes from DateUtil's formatting of the event date; the overload below
        // takes ready-made text from the caller instead.
        String date = DateUtil.getFormattedDate(mEventInfo.mEventDate);
        return mContext.getString(R.string.presence_sdk_event_date_venue, date, mEventInfo.mEventVenue);
    }

    /**
     * The same description, with the event's own display date time in place of the formatted date.
     */
    String prepareEventDateTimeDescription(String displayDateTime) {
        return mContext.getString(R.string.presence_sdk_event_date_venue, displayDateTime, mEventInfo.mEventVenue);
    }

    /**
     * Creates Fake {@link EventTicket} object for the transfer.
     *
     * @param transferObject Transfer Object
     * @param allTicketList  List of all tickets available in event.
     * @return fake EventTicket object
     */
    EventTicket createFakeTicket(TmxTransferDetailsResponseBody.TmxTransferDetailItem transferObject, List<EventTicket> allTicketList) {
        EventTicket eventTicket = setupFakeTicket();
        eventTicket.mTransferDate = transferObject.getTransferDate();
        eventTicket.mTransferId = transferObject.getTransferId();
        eventTicket.setRecipient(transferObject.getRecipient());
        // Statuses are compared case-insensitively; any status other than complete or pending
        // leaves the status text and counts unset.
        if ("complete".equalsIgnoreCase(transferObject.getStatus())) {
            eventTicket.mTransferStatus = "TRANSFER COMPLETE";
            if (null != transferObject.getTickets() && !transferObject.getTickets().isEmpty()) {
                // The count becomes the larger of the listed tickets and the declared ticket
                // count: 2 listed with a count of 4 gives 4, and 3 listed with a count of 0 gives
                // 3.
                eventTicket.mTransferClaimedCount = transferObject.getTickets().size();
            }
            if (transferObject.getTicketCount() > eventTicket.mTransferClaimedCount) {
                eventTicket.mTransferClaimedCount = transferObject.getTicketCount();
            }
        } else if ("pending".equalsIgnoreCase(transferObject.getStatus())) {
            eventTicket.mTransferStatus = "TRANSFER PENDING";
            if (null != transferObject.getTickets() && !transferObject.getTickets().isEmpty()) {
                eventTicket.mTransferSentCount = transferObject.getTickets().size();
            }
            if (transferObject.getTicketCount() > eventTicket.mTransferSentCount) {
                eventTicket.mTransferSentCount = transferObject.getTicketCount();
            }
        }
        List<TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket> transferTickets = transferObject.getTickets();
        List<String> seatsList = new ArrayList<>();
        // When the transfer lists fewer ticket details than its count (e.g. a count of 3 with 1
        // listed), seats are collected instead from event tickets whose transfer id matches,
        // ignoring case. This branch sets no event id, price or order id.
        if (transferTickets == null || transferTickets.isEmpty() || transferTickets.size() < transferObject.getTicketCount()) {
            for (EventTicket currentAllTicket : allTicketList) {
                if (null == currentAllTicket.mTransfer) {
                    Log.d(TAG, "Transfer object is null in ticket object.");
                } else {
                    String transferIdFromTicketObject = currentAllTicket.mTransfer.getTransferId();
                    if (TextUtils.isEmpty(transferIdFromTicketObject)) {
                        Log.d(TAG, "TransferId is null or empty in ticket");
                    } else if (transferIdFromTicketObject.equalsIgnoreCase(transferObject.getTransferId())) {
                        // Each match overwrites seat type, section and row, so the last matching
                        // ticket wins, while seat labels are appended in list order.
                        eventTicket.mSeatType = currentAllTicket.mSeatType;
                        eventTicket.mSectionLabel = currentAllTicket.mSectionLabel;
                        eventTicket.mRowLabel = currentAllTicket.mRowLabel;
                        seatsList.add(currentAllTicket.mSeatLabel);
                        // The scan stops once the seats reach the ticket count; fewer matches
                        // leave a shorter list.
                        if (seatsList.size() == transferObject.getTicketCount()) {
                            break;
                        }
                    }
                }
            }
            if (seatsList.isEmpty()) {
                Log.d(TAG, "No related seats are found for this transfer Id: " + transferObject.getTransferId());
            }
        } else {
            // Sorts the list returned by getTickets() in place using seatsComparator, so "first"
            // below means first in that comparator's order.
            Collections.sort(transferTickets, TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket.seatsComparator);
            TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket firstTicket = transferTickets.get(0);
            eventTicket.mEventId = firstTicket.getEventId();
            for (TmxTransferDetailsResponseBody.TmxTransferDetailItem.Ticket ticket : transferTickets) {
                seatsList.add(ticket.getSeatLabel());
            }
            // Price, host flag, section, row and order id all come from the first sorted ticket
            // only.
            eventTicket.mTicketPrice = firstTicket.getTicketPrice();
            eventTicket.mIsHostTicket = firstTicket.getIsHostTicket();
            eventTicket.mSectionLabel = firstTicket.getSectionLabel();
            eventTicket.mRowLabel = firstTicket.getRowLabel();
            eventTicket.mOrderId = firstTicket.getOrderId();
            if (!TextUtils.isEmpty(firstTicket.getSeatType())) {
                eventTicket.mSeatType = firstTicket.getSeatType();
            } else {
                // Without a seat type on the first ticket, it is taken from any event ticket whose
                // mSeatTransferId matches that ticket's seat id and that has a seat type; the last
                // match wins.
                for (EventTicket currentAllTicket : allTicketList) {
                    if (!TextUtils.isEmpty(currentAllTicket.mSeatTransferId)
                            && currentAllTicket.mSeatTransferId.equalsIgnoreCase(firstTicket.getSeatId())
                            && !TextUtils.isEmpty(currentAllTicket.mSeatType)) {
                        eventTicket.mSeatType = currentAllTicket.mSeatType;
                    }
                }
            }
        }
        // An empty seats list is still passed on when no matches were found.
        eventTicket.mSeatLabel = CommonUtils.generateSelectedSeatsText(seatsList);
        eventTicket.mBundledSeatLabelList = seatsList;
        return eventTicket;
    }

    /**
     * Creates Fake {@link EventTicket} object for the posting.
     *
     * @param postingObject Posting Object
     * @param allTicketList List of all tickets available in event.
     * @return fake EventTicket object
     */
    EventTicket createFakeTicketPosting(TmxPostingDetailsResponseBody.TmxPostingItem postingObject, List<EventTicket> allTicketList) {
        EventTicket eventTicket = setupFakeTicket();
        eventTicket.mPostingId = postingObject.getPostingId();
        // mPosting is a new, empty TmxPostingItem rather than the posting passed in.
        eventTicket.mPosting = new TmxPostingDetailsResponseBody.TmxPostingItem();

        List<TmxPostingDetailsResponseBody.TmxPostingItem.Ticket> tickets = postingObject.getTickets();
        if (tickets != null && tickets.size() > 0) {
            TmxPostingDetailsResponseBody.TmxPostingItem.Ticket ticket = tickets.get(0);
            if (ticket != null) {
                eventTicket.mSectionLabel = ticket.sectionLabel;
                eventTicket.mRowLabel = ticket.rowLabel;
                // Empty strings are stored as null, and an empty ticket posting id falls back to
                // the posting's own id.
                eventTicket.mOrderId = !TextUtils.isEmpty(ticket.orderId) ? ticket.orderId : null;
                eventTicket.mTicketType = !TextUtils.isEmpty(ticket.ticketType) ? ticket.ticketType : null;
                eventTicket.mPostingId = !TextUtils.isEmpty(ticket.postingId) ? ticket.postingId : postingObject.getPostingId();
                eventTicket.mTicketPrice = ticket.ticketPrice;
                eventTicket.mIsHostTicket = ticket.isHostTicket;
                eventTicket.mEventId = ticket.eventId;
                eventTicket.mTicketId = ticket.ticketId;
                // Several tickets give a range built from the first and last in list order, e.g.
                // "5" and "8" give "5-8". Barcode, render status and transfer status are copied
                // only for a single ticket.
                if (tickets.size() > 1) {
                    TmxPostingDetailsResponseBody.TmxPostingItem.Ticket listBundledLastTicket = tickets.get(tickets.size() - 1);
                    eventTicket.mSeatLabel = ticket.seatLabel + "-" + listBundledLastTicket.seatLabel;
                } else {
                    eventTicket.mSeatLabel = ticket.seatLabel;
                    eventTicket.setBarcode(!TextUtils.isEmpty(ticket.barcode) ? ticket.barcode : null);
                    eventTicket.setBarcodeUrl(!TextUtils.isEmpty(ticket.barcodeUrl) ? ticket.barcodeUrl : null);
                    eventTicket.mRenderStatus = ticket.renderStatus;
                    eventTicket.mTransferStatus = ticket.transferStatus;
                }
                // This "PENDING" can be overwritten by the loop below whenever a ticket has a
                // recognized posting status.
                if (null != postingObject.getStatus() && postingObject.getStatus().equalsIgnoreCase("pending")) {
                    eventTicket.mPostingStatus = "PENDING";
                }
            }
            // POSTED, NOT AVAILABLE and PENDING POSTED add to the listed count, and SOLD adds to
            // the sold count; the status ends as the last recognized one. Example: [POSTED, SOLD,
            // POSTED] gives listed 2, sold 1, status "POSTED".
            for (TmxPostingDetailsResponseBody.TmxPostingItem.Ticket bundledTicket : tickets) {
                if (!TextUtils.isEmpty(bundledTicket.postingStatus)) {
                    if (bundledTicket.postingStatus.equalsIgnoreCase("POSTED") || bundledTicket.postingStatus.equalsIgnoreCase("NOT AVAILABLE")) {
                        eventTicket.mPostingStatus = "POSTED";
                        ++eventTicket.mResaleListedCount;
                    } else if (bundledTicket.postingStatus.equalsIgnoreCase("PENDING POSTED")) {
                        eventTicket.mPostingStatus = "PENDING POSTED";
                        ++eventTicket.mResaleListedCount;
                    } else if (bundledTicket.postingStatus.equalsIgnoreCase("SOLD")) {
                        ++eventTicket.mResaleSoldCount;
                        eventTicket.mPostingStatus = "SOLD";
                    }
                }
            }
        }
        if (postingObject.getTickets() != null && !postingObject.getTickets().isEmpty()
                && !TextUtils.isEmpty(postingObject.getTickets().get(0).seatPostingId)) {
            eventTicket.mSeatPostingId = postingObject.getTickets().get(0).seatPostingId;
        }
        // Seat type comes from any event ticket whose seat posting id matches the first posted
        // ticket's, ignoring case; the last match wins.
        for (EventTicket currentAllTicket : allTicketList) {
            if (null != tickets && !tickets.isEmpty() && !TextUtils.isEmpty(currentAllTicket.mSeatPostingId) && !TextUtils.isEmpty(tickets.get(0).seatPostingId)) {
                if (currentAllTicket.mSeatPostingId.equalsIgnoreCase(tickets.get(0).seatPostingId)) {
                    eventTicket.mSeatType = currentAllTicket.mSeatType;
                }
            }
        }
        return eventTicket;
    }

    /**
     * Utility method, to build voided-order object from its constituent parts. Used to display individual voided-order ticket for presentation.
     *
     * @param voidedOrder contains a list of all voided order-ids
     * @return an object, reflecting the properties of the voided-ticket to be added to the list of all tickets
     */
    EventTicket createFakeTicketForVoidedOrder(List<HostVoidedOrder> voidedOrder) {
        // The order ids are added in the order given, and the event's resale flag is copied,
        // though isValidThirdPartyResale rejects voided orders.
        EventTicket eventTicket = setupFakeTicket();
        eventTicket.isVoidedOrder = true;
        eventTicket.mThirdPartyResale = mEventInfo.mThirdPartyResale;
        eventTicket.voidedOrderIds = new ArrayList<>();
        for (int i = 0; i < voidedOrder.size(); i++) {
            eventTicket.voidedOrderIds.add(voidedOrder.get(i).mOrderId);
        }
        return eventTicket;
    }

    /**
     * Appends to the ticket's existing id list, so voidedOrderIds must already be non-null, e.g.
     * from createFakeTicketForVoidedOrder. Duplicate ids are kept, and the same object is
     * returned.
     */
    EventTicket bundleVoidedOrders(EventTicket eventTicket, List<HostVoidedOrder> voidedOrder) {
        for (int i = 0; i < voidedOrder.size(); i++) {
            eventTicket.voidedOrderIds.add(voidedOrder.get(i).mOrderId);
        }
        return eventTicket;
    }

    public EventTicket createFakeTicketForNonEmptyOrder(List<HostOrder> mHostOrders) {
        // Marks the placeholder as a fake ticket, but host order ids are stored in the same
        // voidedOrderIds field that voided orders use.
        EventTicket eventTicket = setupFakeTicket();
        eventTicket.isFakeTicket = true;
        eventTicket.mThirdPartyResale = mEventInfo.mThirdPartyResale;
        eventTicket.voidedOrderIds = new ArrayList<>();
        for (HostOrder order : mHostOrders) {
            eventTicket.voidedOrderIds.add(order.mOrderId);
        }
        return eventTicket;
    }
}
