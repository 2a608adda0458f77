/*
 * Filters a list of event tickets down to the ones that can be shown as barcode pages, and maps
 * positions between the full list and that filtered list. The constructor filters first and only
 * then converts the caller's full-list position, because the conversion looks tickets up in the
 * filtered list. Title and image come from the first available ticket. Lookups by position return
 * null instead of throwing.
 */
package com.dranotix.presencesdk.event_tickets;

import android.support.annotation.Nullable;

import com.google.android.gms.common.util.CollectionUtils;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.List;

class TmxTicketBarcodePagerModel {
    private final static String TAG = TmxTicketBarcodePagerModel.class.getSimpleName();

    /**
     * Holds the subset of mAllTickets in the same order. It is created here, so it is never null,
     * and an empty or null input just leaves it empty.
     */
    private List<EventTicket> mAvailableTickets = new ArrayList<>();
    private List<TmxEventTicketsResponseBody.EventTicket> mAllTickets;
    private int mStartPosition;

    TmxTicketBarcodePagerModel(List<EventTicket> eventTicketsInfos, int position) {
        mAllTickets = eventTicketsInfos;
        filterTickets(mAllTickets);

        mStartPosition = convertAllToAvailableTicketsPosition(position);
    }

    String getStartColor() {
        return "#3ac7ff";
    }

    String getEndColor() {
        return "#026cdf";
    }

    private void filterTickets(List<TmxEventTicketsResponseBody.EventTicket> allTickets) {
        if (CollectionUtils.isEmpty(allTickets)) {
            return;
        }

        for (TmxEventTicketsResponseBody.EventTicket eventTicket : allTickets) {
            if (isTicketAvailable(eventTicket)) {
                mAvailableTickets.add(eventTicket);
            }
        }
    }

    /**
     * A ticket is hidden if its transfer status is pending or complete, or if its posting status
     * is posted, pending posted or sold. Past those checks it is shown if it has a barcode whose
     * delivery time has been reached (duration at most zero), or else if it has any non-empty
     * delivery service type. Example: a ticket with a barcode, a positive duration and no service
     * type is dropped.
     */
    private boolean isTicketAvailable(final TmxEventTicketsResponseBody.EventTicket eventTicket) {
        if (eventTicket.mTransferStatus != null
                && eventTicket.mTransferStatus.length() != 0
                && ("TRANSFER PENDING".equalsIgnoreCase(eventTicket.mTransferStatus)
                || "TRANSFER COMPLETE".equalsIgnoreCase(eventTicket.mTransferStatus))) {
            return false;
        }

        if (eventTicket.mPostingStatus != null
                && eventTicket.mPostingStatus.length() != 0
                && ("POSTED".equalsIgnoreCase(eventTicket.mPostingStatus)
                || "PENDING POSTED".equalsIgnoreCase(eventTicket.mPostingStatus)
                || "SOLD".equalsIgnoreCase(eventTicket.mPostingStatus))) {
            return false;
        }

        final String barcode = eventTicket.getBarcode();
        if (barcode != null
                && barcode.length() != 0
                && eventTicket.getDurationToDeliveryDate() <= 0L) {
            return true;
        }

        final String deliveryServiceType = eventTicket.mDeliveryServiceType;
        if (deliveryServiceType != null && deliveryServiceType.length() != 0) {
            return true;
        }

        return false;
    }

    int getStartPosition() {
        return mStartPosition;
    }

    int getAvailableTicketCount() {
        return CollectionUtils.isEmpty(mAvailableTickets) ? 0 : mAvailableTickets.size();
    }

    @Nullable
    TmxEventTicketsResponseBody.EventTicket getAvailableTicket(int position) {
        // An out-of-range or negative position ends here as null, and the exception message is
        // logged.
        try {
            return mAvailableTickets.get(position);
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    @Nullable
    TmxEventTicketsResponseBody.EventTicket getTicketFromAllTicketsList(int position) {
        try {
            return mAllTickets.get(position);
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    String getImageUrl() {
        return (getFirstAvailableTicket() != null && getFirstAvailableTicket().mEventImageLink != null) ? getFirstAvailableTicket().mEventImageLink : "";
    }

    String getEventName() {
        return getFirstAvailableTicket() != null ? getFirstAvailableTicket().mEventName : "";
    }

    int getCurrentTicketPosition(int position) {
        return convertAvailableToAllTicketsPosition(position);
    }

    /**
     * Finds the available ticket's index in the full list, or returns 0 when the position is past
     * the end. Example: all [A, B, C] with B transferred gives available [A, C], so available 1
     * maps to all 2.
     */
    private int convertAvailableToAllTicketsPosition(int position) {
        if(mAvailableTickets != null && mAllTickets != null && mAvailableTickets.size() > position) {
            return mAllTickets.indexOf(mAvailableTickets.get(position));
        }
        return 0;
    }

    /**
     * Works the other way with indexOf, so a full-list position whose ticket was filtered out
     * yields -1, and a position past the end yields 0. In the same example, all 2 maps to
     * available 1.
     */
    private int convertAllToAvailableTicketsPosition(int position) {
        if(mAvailableTickets != null && mAllTickets != null && mAllTickets.size() > position) {
            return mAvailableTickets.indexOf(mAllTickets.get(position));
        }
        return 0;
    }

    private EventTicket getFirstAvailableTicket() {
        return CollectionUtils.isEmpty(mAvailableTickets) ? null : mAvailableTickets.get(0);
    }
}
