/*
 * Holds the state behind a ticket view: the full ticket list, a filtered list of available
 * tickets, a voucher list, an image URL, a VIP color and the selected position. The constructor
 * and swapTickets rebuild the available list and then the vouchers from the full list. Positions
 * move between the full and available lists by looking up the same ticket object with indexOf.
 * Alert messages come from a fixed local file through the shared data storage.
 */
package com.dranotix.presencesdk.event_tickets;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.common.TmxAlertMessageResponseObject;
import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody.EventDate;

import java.util.ArrayList;
import java.util.List;

class TmxTicketAccessModel {
    private static final String TAG = TmxTicketAccessModel.class.getSimpleName();

    private String imageUrl;
    private int vipColor;
    private int ticketPosition;
    /**
     * The full list as given; availableTickets and vouchers hold references into it, which the
     * position conversions rely on.
     */
    private List<EventTicket> tickets;
    /**
     * Stays null until createVouchers runs with a non-null ticket list.
     */
    private List<EventTicket> vouchers;
    private List<EventTicket> availableTickets = new ArrayList<>();
    private boolean filterForSuperbowlOnly;
    private String[] tabTitles;
    private TmxObjectDataStorage<TmxAlertMessageResponseObject> dataStorage;

    TmxTicketAccessModel(TmxObjectDataStorage<TmxAlertMessageResponseObject> dataStorage, String[] tabTitles, List<EventTicket> tickets, int ticketPosition, boolean filterForSuperbowlOnly) {
        this.dataStorage = dataStorage;
        this.tabTitles = tabTitles;
        this.tickets = tickets;
        this.filterForSuperbowlOnly = filterForSuperbowlOnly;
        
        // The available list must be built before the position is converted below, because the
        // conversion looks tickets up in it.
        filterTickets(tickets);
        createVouchers();

        this.ticketPosition = convertAllToAvailableTicketsPosition(ticketPosition);
    }

    /**
     * Returns true only when a non-empty URL differs from the stored one, so callers can skip
     * redundant reloads.
     */
    boolean updateImageUrl(String imageUrl) {
        if(imageUrl == null)
            return false;

        if(!imageUrl.isEmpty() && !imageUrl.equals(this.imageUrl)) {
            this.imageUrl = imageUrl;
            return true;
        }

        return false;
    }

    String getImageUrl() {
        return this.imageUrl;
    }

    boolean updateVipColor(int vipColor) {
        // Values 0 and -1 are rejected along with an unchanged color, so such values never replace
        // a color already set.
        if(vipColor != 0 && vipColor != -1 && vipColor != this.vipColor) {
            this.vipColor = vipColor;
            return true;
        }

        return false;
    }

    int getVipColor() {
        return this.vipColor;
    }

    void swapTickets(List<EventTicket> tickets) {
        this.tickets = tickets;
        filterTickets(this.tickets);
        createVouchers();
    }

    private void filterTickets(List<EventTicket> tickets) {
        // On a null or empty list this returns before the clear, so availableTickets keeps
        // whatever it held before.
        if (tickets == null || tickets.isEmpty())
            return;

        availableTickets.clear();

        for (EventTicket eventTicket : tickets) {
            // With the flag set, only completed Superbowl tickets are kept. Without it, a ticket
            // is kept if it passes isTicketAvailable or is a completed Superbowl ticket, so a
            // completed Superbowl ticket that is already transferred still appears.
            if (filterForSuperbowlOnly && isCompletedSuperbowlTicket(eventTicket)) {
                availableTickets.add(eventTicket);
            } else if (!filterForSuperbowlOnly && isTicketAvailable(eventTicket)) {
                    availableTickets.add(eventTicket);
            } else if (isCompletedSuperbowlTicket(eventTicket)) {
                availableTickets.add(eventTicket);
            }
        }
    }

    private boolean isCompletedSuperbowlTicket(EventTicket ticket) {
        return ticket.isSuperbowl() && "COMPLETED".equalsIgnoreCase(ticket.mOrderStatus);
    }

    private boolean isTicketAvailable(EventTicket eventTicket) {

        // A ticket is unavailable once a transfer is pending or complete, ignoring case.
        if (eventTicket.mTransferStatus != null && eventTicket.mTransferStatus.length() != 0) {
            if ("TRANSFER PENDING".equalsIgnoreCase(eventTicket.mTransferStatus) || "TRANSFER COMPLETE".equalsIgnoreCase(eventTicket.mTransferStatus)) {
                return false;
            }
        }

        if (eventTicket.mPostingStatus != null && eventTicket.mPostingStatus.length() != 0) {
            if ("POSTED".equalsIgnoreCase(eventTicket.mPostingStatus) || "PENDING POSTED".equalsIgnoreCase(eventTicket
                    .mPostingStatus) || "SOLD".equalsIgnoreCase(eventTicket.mPostingStatus)) {
                return false;
            }
        }

        // Without a usable barcode, the ticket is only available through a delivery service
        if ((eventTicket.getBarcode() == null || eventTicket.getBarcode().length() == 0)
                || (eventTicket.getDurationToDeliveryDate() > 0 && isDelayed(eventTicket))) {
            if (eventTicket.mDeliveryServiceType == null || eventTicket.mDeliveryServiceType.length() == 0) {
                return false;
            }
        }

        return true;
    }

    private boolean isDelayed(EventTicket ticketInfo) {
        // Compares the third-party status case-sensitively with the DELAYED constant's name.
        return (ticketInfo.mDelivery != null && ticketInfo.mDelivery.mThirdPartyStatus != null &&
                ticketInfo.mDelivery.mThirdPartyStatus.equals(TmxEventTicketsResponseBody.Delivery.DeliveryStatus.DELAYED.name()));
    }

    /**
     * Index into availableTickets, not into the full list.
     */
    int getTicketPosition() {
        return this.ticketPosition;
    }

    void updateTicketPosition(int currentItem) {
        this.ticketPosition = currentItem;
    }

    String getEventName() {
        EventTicket eventTicket = getFirstAvailableTicket();
        return eventTicket != null ? eventTicket.mEventName : "";
    }

    @Nullable
    EventDate getEventDate() {
        EventTicket eventTicket = getFirstAvailableTicket();
        return eventTicket != null ? eventTicket.mEventDate : null;
    }

    String getEventVenue() {
        EventTicket eventTicket = getFirstAvailableTicket();
        return eventTicket != null ? eventTicket.mVenue : "";
    }

    int getAvailableTicketCount() {
        if (availableTickets == null || availableTickets.isEmpty())
            return 0;

        return availableTickets.size();
    }

    int getVouchersCount() {
        if (this.vouchers == null || this.vouchers.isEmpty())
            return 0;

        return this.vouchers.size();
    }

    EventTicket getFirstAvailableTicket() {
        return !availableTickets.isEmpty() ? availableTickets.get(0) : null;
    }

    List<EventTicket> getAvailableTickets() {
        return this.availableTickets;
    }

    List<EventTicket> getVouchers() {
        return this.vouchers;
    }

    private void createVouchers() {
        if(this.tickets == null)
            return;

        if(this.vouchers == null)
            this.vouchers = new ArrayList<>();
        else
            this.vouchers.clear();

        for(EventTicket ticket : tickets) {
            // Unlike hasAddedValue, this counts only tickets that also pass isTicketAvailable, so
            // getVouchersCount can be lower than the number of tickets with added values.
            if(ticket.addedValues != null && ticket.addedValues.size() > 0 && isTicketAvailable(ticket))
                this.vouchers.add(ticket);
        }
    }

    String[] getTabTitles() {
        return this.tabTitles;
    }

    boolean hasAddedValue() {
        if(this.tickets != null) {
            for(EventTicket ticket : tickets) {
                if(ticket.addedValues != null && ticket.addedValues.size() > 0)
                    return true;
            }
        }
        return false;
    }

    int convertAvailableToAllTicketsPosition(int availableTicketPosition) {
        // Out-of-range input gives 0. Otherwise the result is the first index in the full list
        // equal to that ticket.
        if (availableTickets == null || tickets == null || availableTicketPosition < 0 || availableTickets.size() <= availableTicketPosition)
            return 0;

        return this.tickets.indexOf(this.availableTickets.get(availableTicketPosition));
    }

    private int convertAllToAvailableTicketsPosition(int allTicketsPosition) {
        if (availableTickets == null || tickets == null)
            return 0;

        // Example: with 5 tickets and 2 available, position 3 is greater than 2 and gives 1, the
        // last available index. Position 2 passes and gives -1 if ticket 2 was filtered out. An
        // empty available list with an out-of-range position gives -1. A negative position reaches
        // tickets.get, so callers pass a non-negative one.
        if (allTicketsPosition > availableTickets.size() || allTicketsPosition >= tickets.size())
            return availableTickets.size() - 1;

        return this.availableTickets.indexOf(this.tickets.get(allTicketsPosition));
    }

    @Nullable
    TmxAlertMessageResponseObject getAlertMessages() {
        // Returns the latest data the storage holds for this file name, which may be null.
        return dataStorage.getLatestKnownDataFromLocalFile("alert_message_barcode_view.dat");
    }
}
