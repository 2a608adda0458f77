/*
 * Prepares event tickets for picking specific seats to transfer or resell, and tracks the picks.
 * createTicketMap drops tickets whose status for the operation isn't AVAILABLE and sorts the rest
 * with EventTicketComparator. It then groups them by section and row in an insertion-ordered map,
 * preselecting the ticket when exactly one remains. selectSeats updates a caller-owned selection
 * list in place, keeping picks within one group, and areAllSeatsContiguous checks those sorted
 * picks. The title and tip message depend on the operation, the config flags and the localization
 * map.
 */
package com.dranotix.presencesdk.common;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.Reader;
import com.dranotix.presencesdk.event_tickets.EventTicketComparator;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.localization.LocalizationMap;
import com.dranotix.presencesdk.login.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TmxSeatSelectionModel {

    private static final String AVAILABLE = "AVAILABLE";
    private LocalizationMap mLocalizationMap;
    private ConfigManager mConfigManager;
    private Reader<String, Integer> mStringReader;

    TmxSeatSelectionModel(LocalizationMap localizationMap,
            ConfigManager configManager,
            Reader<String, Integer> stringReader) {
        mLocalizationMap = localizationMap;
        mConfigManager = configManager;
        mStringReader = stringReader;
    }

    /**
     * Only RESELL gets the sell title; TRANSFER, and a null operation, get the transfer title.
     */
    int getTitle(TmxSpecificSeatSelectionView.TicketOperation operation) {
        return TmxSpecificSeatSelectionView.TicketOperation.RESELL.equals(operation)
                ? R.string.presence_sdk_select_specific_seats_sell : R.string.presence_sdk_select_specific_seats_transfer;
    }

    SeatsModel createTicketMap(List<EventTicket> eventTicketList,
            TmxSpecificSeatSelectionView.TicketOperation operation) {
        Map<String, List<EventTicket>> ticketMap = new LinkedHashMap<>();
        // Filters and sorts the caller's list in place, so the caller sees the shortened, sorted
        // list afterwards.
        removeTicketsDifferentToAvailable(eventTicketList, operation);
        Collections.sort(eventTicketList, new EventTicketComparator());
        return buildMap(eventTicketList, ticketMap);
    }

    /**
     * TRANSFER checks mTransferStatus and RESELL checks mPostingStatus, ignoring case; a null or
     * different status drops the ticket, and other operations keep every ticket. Removal happens
     * after the scan so the indexed loop never skips an element.
     */
    void removeTicketsDifferentToAvailable(List<EventTicket> eventTicketList,
            TmxSpecificSeatSelectionView.TicketOperation operation) {
        List<EventTicket> toBeRemoved = new ArrayList<>();
        for (int i = 0; i < eventTicketList.size(); i++) {
            EventTicket eventTicket = eventTicketList.get(i);
            if (operation == TmxSpecificSeatSelectionView.TicketOperation.TRANSFER
                    && (eventTicket.mTransferStatus == null
                    || !eventTicket.mTransferStatus.equalsIgnoreCase(AVAILABLE))) {
                toBeRemoved.add(eventTicket);
            } else if (operation == TmxSpecificSeatSelectionView.TicketOperation.RESELL
                    && (eventTicket.mPostingStatus == null
                    || !eventTicket.mPostingStatus.equalsIgnoreCase(AVAILABLE))) {
                toBeRemoved.add(eventTicket);
            }
        }
        for (EventTicket eventTicket : toBeRemoved) {
            eventTicketList.remove(eventTicket);
        }
    }

    private SeatsModel buildMap(List<EventTicket> eventTicketList,
            Map<String, List<EventTicket>> ticketMap) {
        for (int i = 0; i < eventTicketList.size(); i++) {
            EventTicket eventTicket = eventTicketList.get(i);
            String idKey;
            if (eventTicket.mIsHostTicket) {
                // Host tickets group by order id, others by event id, each joined directly with
                // section and row: event "E1", section "101", row "A" gives "E1101A". Because the
                // list was sorted first, each group keeps that order.
                idKey = eventTicket.mOrderId + eventTicket.mSectionLabel + eventTicket.mRowLabel;
            } else {
                idKey = eventTicket.mEventId + eventTicket.mSectionLabel + eventTicket.mRowLabel;
            }
            if (ticketMap.get(idKey) == null) {
                ticketMap.put(idKey, new ArrayList<>());
            }
            List<EventTicket> event = ticketMap.get(idKey);
            event.add(eventTicket);
        }
        // Exactly one group holding exactly one ticket is preselected, and the selection is that
        // group's own list from the map, not a copy.
        if (ticketMap.size() == 1) {
            String groupKey = ticketMap.keySet().iterator().next();
            if (ticketMap.get(groupKey).size() == 1) {
                return new SeatsModel(ticketMap, groupKey, ticketMap.get(groupKey));
            }
        }
        // Any other shape starts with no group ("") and an empty selection.
        return new SeatsModel(ticketMap, "", new ArrayList<>());
    }

    /**
     * Tapping a seat outside the current group replaces the selection with it when no group is
     * selected yet or the call isn't user-triggered. A user tap there while another group is
     * selected leaves the selection untouched and returns false with the tapped group's key.
     * Within the group the tap toggles the seat. groupKey must be non-null, since equals is called
     * on it.
     */
    AreSelectedSeats selectSeats(String groupKey, EventTicket eventTicket,
            boolean isTriggeredByHuman,
            String selectedGroupKey, List<EventTicket> selectedTickets) {
        boolean ticketIsSelected = selectedTickets.contains(eventTicket);
        boolean selectedSeatMatchesGroup = groupKey.equals(selectedGroupKey);
        if (!selectedSeatMatchesGroup) {
            if (selectedGroupKey == null || selectedGroupKey.isEmpty() || !isTriggeredByHuman) {
                selectedTickets.clear();
                selectedTickets.add(eventTicket);
            } else {
                return new AreSelectedSeats(false, groupKey);
            }
        } else if (ticketIsSelected) {
            // Removing the last selected seat clears the group key to "", so the next tap in any
            // group is accepted.
            groupKey = handleTicketRemoved(selectedTickets, eventTicket, groupKey);
        } else {
            selectedTickets.add(eventTicket);
        }
        // Sorting by seat number lets areAllSeatsContiguous compare neighbours only: picks 6, 4, 5
        // become 4, 5, 6.
        Collections.sort(selectedTickets, new SeatComparator());
        return new AreSelectedSeats(true, groupKey);
    }

    String handleTicketRemoved(List<EventTicket> selectedTickets, EventTicket eventTicket,
            String selectedGroupKey) {
        selectedTickets.remove(eventTicket);
        if (selectedTickets.size() == 0) {
            return "";
        } else {
            return selectedGroupKey;
        }
    }

    boolean selectedGroupKeyisNotEmpty(String selectedGroupKey) {
        return selectedGroupKey != null && !selectedGroupKey.isEmpty();
    }

    /**
     * Expects the list sorted by seat number. Seats 4, 5, 6 pass; 4, 6 fail because the gap is 2.
     * A pair is skipped when either seat's type contains "GA", and an empty or one-seat list
     * passes.
     */
    boolean areAllSeatsContiguous(@NonNull List<EventTicket> selectedTickets) {
        if (selectedTickets.size() <= 1) {
            return true;
        }
        for (int i = 0; i < selectedTickets.size() - 1; i++) {
            EventTicket currentTicket = selectedTickets.get(i);
            EventTicket nextTicket = selectedTickets.get(i + 1);
            if (isNotGeneralAdmission(currentTicket) && isNotGeneralAdmission(nextTicket)
                    && (nextTicket.getTicketSeatNumber() - currentTicket.getTicketSeatNumber() != 1)) {
                return false;
            }
        }
        return true;
    }

    boolean isNotGeneralAdmission(EventTicket currentTicket) {
        // A ticket with no seat type counts as a numbered seat, so its seat number is compared.
        if (currentTicket == null || currentTicket.mSeatType == null) {
            return true;
        } else {
            return !currentTicket.mSeatType.contains("GA");
        }
    }

    String getSeatingMessage(TmxSpecificSeatSelectionView.TicketOperation operation) {
        // The operation must be non-null, since a switch on null throws.
        switch (operation) {
            case TRANSFER:
                return getTransferSeatingMessage();
            case RESELL:
                return getSellSeatingMessage();
            default:
                return "";
        }
    }

    private String getTransferSeatingMessage() {
        // A disabled tip yields ""; otherwise the resource string is used as a key into the
        // localization map.
        if (!mConfigManager.isTransferTipEnabled()) {
            return "";
        }

        String transferTipMessageKey =
                mStringReader.read(R.string.transfer_seating_message);
        return mLocalizationMap.getString(transferTipMessageKey);
    }

    private String getSellSeatingMessage() {
        if (!mConfigManager.isResaleTipEnabled()) {
            return "";
        }

        String resellTipMessageKey =
                mStringReader.read(R.string.resale_seating_message);
        return mLocalizationMap.getString(resellTipMessageKey);
    }

    static class SeatComparator implements Comparator<EventTicket> {

        @Override
        public int compare(EventTicket o1, EventTicket o2) {
            // Ascending by seat number; equal numbers compare as 0, so sorting keeps their order.
            int result = Integer.compare(o1.getTicketSeatNumber(), o2.getTicketSeatNumber());
            return result;
        }
    }

    /**
     * Holds the grouped tickets, the preselected group key ("" when none) and the selected
     * tickets.
     */
    static class SeatsModel {
        private final Map<String, List<EventTicket>> mTicketMap;
        private final String mGroupKey;
        private final List<EventTicket> mSelectedTickets;

        SeatsModel(Map<String, List<EventTicket>> ticketMap, String groupKey,
                List<EventTicket> selectedTickets) {
            mTicketMap = ticketMap;
            mGroupKey = groupKey;
            mSelectedTickets = selectedTickets;
        }

        Map<String, List<EventTicket>> getTicketMap() {
            return mTicketMap;
        }

        String getGroupKey() {
            return mGroupKey;
        }

        List<EventTicket> getSelectedTickets() {
            return mSelectedTickets;
        }
    }

    /**
     * false means the selection was left unchanged because the tap crossed groups; the key is the
     * group to carry forward.
     */
    static class AreSelectedSeats {
        private final boolean mSelectSeats;
        private final String mGroupKey;

        AreSelectedSeats(boolean selectSeats, String groupKey) {
            mSelectSeats = selectSeats;
            mGroupKey = groupKey;
        }

        boolean showSelectedSeats() {
            return mSelectSeats;
        }

        String getGroupKey() {
            return mGroupKey;
        }
    }
}
