package com.dranotix.presencesdk.common;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.Reader;
import com.dranotix.presencesdk.event_tickets.EventTicketComparator;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.localization.LocalizationMap;
import com.dranotix.presencesdk.login.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the seat groups for transfer or resale and keeps the user's selection within a single
 * group.
 */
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

    int getTitle(TmxSpecificSeatSelectionView.TicketOperation ticketOperation) {
        return ticketOperation == TmxSpecificSeatSelectionView.TicketOperation.RESELL ? R.string.presence_sdk_select_specific_seats_sell : R.string.presence_sdk_select_specific_seats_transfer;
    }

    /**
     * Changes the passed list in place: tickets that cannot be used are removed, then the rest are
     * sorted.
     */
    SeatsModel createTicketMap(List<TmxEventTicketsResponseBody.EventTicket> eventTickets, TmxSpecificSeatSelectionView.TicketOperation ticketOperation) {
        Map<String, List<TmxEventTicketsResponseBody.EventTicket>> eventTicketMap = new LinkedHashMap<>();

        removeTicketsDifferentToAvailable(eventTickets, ticketOperation);

        // Sorting before grouping fixes the order of tickets within each group. It also fixes the
        // group order, because the LinkedHashMap keeps insertion order.
        Collections.sort(eventTickets, new EventTicketComparator());

        return buildMap(eventTickets, eventTicketMap);
    }

    /**
     * TRANSFER keeps tickets whose transfer status is AVAILABLE, RESELL those whose posting status
     * is, ignoring case. A null status is removed. Other operations remove nothing.
     */
    void removeTicketsDifferentToAvailable(List<TmxEventTicketsResponseBody.EventTicket> eventTickets, TmxSpecificSeatSelectionView.TicketOperation ticketOperation) {
        List<TmxEventTicketsResponseBody.EventTicket> itemsToRemove = new ArrayList<>();

        for (int i = 0; i < eventTickets.size(); i++) {
            TmxEventTicketsResponseBody.EventTicket eventTicket = eventTickets.get(i);
            if (ticketOperation == TmxSpecificSeatSelectionView.TicketOperation.TRANSFER && (eventTicket.mTransferStatus == null || !eventTicket.mTransferStatus.equalsIgnoreCase(AVAILABLE))) {
                itemsToRemove.add(eventTicket);
            } else if (ticketOperation == TmxSpecificSeatSelectionView.TicketOperation.RESELL && (eventTicket.mPostingStatus == null || !eventTicket.mPostingStatus.equalsIgnoreCase(AVAILABLE))) {
                itemsToRemove.add(eventTicket);
            }
        }

        // Removal is done after the scan so that deleting during the indexed loop does not shift
        // and skip tickets.
        for (TmxEventTicketsResponseBody.EventTicket item : itemsToRemove) {
            eventTickets.remove(item);
        }
    }

    private SeatsModel buildMap(List<TmxEventTicketsResponseBody.EventTicket> eventTickets, Map<String, List<TmxEventTicketsResponseBody.EventTicket>> eventTicketMap) {
        String key;
        List<TmxEventTicketsResponseBody.EventTicket> tickets;
        for (int i = 0; i < eventTickets.size(); i++) {
            TmxEventTicketsResponseBody.EventTicket eventTicket = eventTickets.get(i);
            // Host tickets are grouped by order, section and row, others by event, section and
            // row, the parts kept apart so that section "10", row "1C" and section "101", row "C" stay two groups.
            key = eventTicket.mIsHostTicket ? eventTicket.mOrderId + "\u0000" + eventTicket.mSectionLabel + "\u0000" + eventTicket.mRowLabel : eventTicket.mEventId + "\u0000" + eventTicket.mSectionLabel + "\u0000" + eventTicket.mRowLabel;

            if (eventTicketMap.get(key) == null) {
                eventTicketMap.put(key, new ArrayList<>());
            }

            tickets = eventTicketMap.get(key);
            tickets.add(eventTicket);
        }

        // Only a single group holding a single ticket is preselected. Otherwise the key is empty
        // and nothing is selected.
        if (eventTicketMap.size() == 1) {
            key = eventTicketMap.keySet().iterator().next();

            if (eventTicketMap.get(key).size() == 1) {
                // A copy, so changing the selection does not change the group's list in the map.
                return new SeatsModel(eventTicketMap, key, new ArrayList<>(eventTicketMap.get(key)));
            }
        }

        return new SeatsModel(eventTicketMap, "", new ArrayList<>());
    }

    AreSelectedSeats selectSeats(String clickedGroupKey,
                               TmxEventTicketsResponseBody.EventTicket clickedTicket,
                               boolean isCalledByUser,
                               String currentSelectedGroupKey,
                               List<TmxEventTicketsResponseBody.EventTicket> currentSelectedTickets) {
        boolean isTicketSelected = currentSelectedTickets.contains(clickedTicket);
        boolean isSameGroupSelected = clickedGroupKey.equals(currentSelectedGroupKey);

        if (!isSameGroupSelected) {
            // A user click on another group while a selection exists is refused. A call not made
            // by the user replaces the selection with the clicked ticket.
            if (currentSelectedGroupKey != null && !(currentSelectedGroupKey.isEmpty()) && isCalledByUser) {
                return new AreSelectedSeats(false, clickedGroupKey);
            }
            currentSelectedTickets.clear();
            currentSelectedTickets.add(clickedTicket);
        } else if (isTicketSelected) {
            // Removing the last selected ticket clears the group key.
            clickedGroupKey = handleTicketRemoved(currentSelectedTickets, clickedTicket, clickedGroupKey);
        } else {
            currentSelectedTickets.add(clickedTicket);
        }

        // Kept in seat-number order, which areAllSeatsContiguous relies on.
        Collections.sort(currentSelectedTickets, new SeatComparator());

        return new AreSelectedSeats(true, clickedGroupKey);
    }

    String handleTicketRemoved(List<TmxEventTicketsResponseBody.EventTicket> selectedTickets, TmxEventTicketsResponseBody.EventTicket ticket, String groupKey) {
        selectedTickets.remove(ticket);

        if (selectedTickets.size() == 0) {
            return "";
        }

        return groupKey;
    }

    boolean selectedGroupKeyisNotEmpty(String selectedGroupKey) {
        return selectedGroupKey != null && !selectedGroupKey.isEmpty();
    }

    /**
     * Expects the list sorted by seat number. Pairs where either ticket is general admission are
     * not checked. For example, seats 12, 13, 14 pass, while 12, 14 fail.
     */
    boolean areAllSeatsContiguous(@NonNull List<TmxEventTicketsResponseBody.EventTicket> selectedTickets) {

        if (selectedTickets.size() <= 1) {
            return true;
        }

        for (int i = 0; i < selectedTickets.size() - 1; ++i) {
            TmxEventTicketsResponseBody.EventTicket ticket = selectedTickets.get(i);
            TmxEventTicketsResponseBody.EventTicket nextTicket = selectedTickets.get(i + 1);

            if (isNotGeneralAdmission(ticket) && isNotGeneralAdmission(nextTicket)) {
                if ((nextTicket.getTicketSeatNumber() - ticket.getTicketSeatNumber()) != 1) {
                    return false;
                }
            }
        }
        return true;
    }

    boolean isNotGeneralAdmission(TmxEventTicketsResponseBody.EventTicket ticket) {
        // A null ticket or seat type counts as reserved seating.
        if (ticket == null || ticket.mSeatType == null) {
            return true;
        }

        // A case-sensitive substring check, so any seat type containing "GA" counts as general
        // admission.
        return !ticket.mSeatType.contains("GA");
    }

    /**
     * Returns an empty string when the tip is disabled or the operation is neither TRANSFER nor
     * RESELL.
     */
    String getSeatingMessage(TmxSpecificSeatSelectionView.TicketOperation ticketOperation) {
        switch (ticketOperation) {
            case TRANSFER:
                return getTransferSeatingMessage();
            case RESELL:
                return getSellSeatingMessage();
            default:
                return "";
        }
    }

    private String getTransferSeatingMessage() {
        if (!mConfigManager.isTransferTipEnabled()) {
            return "";
        }
        // The resource string is used as the lookup key into the localization map.
        String key = mStringReader.read(R.string.transfer_seating_message);
        return mLocalizationMap.getString(key);
    }

    private String getSellSeatingMessage() {
        if (!mConfigManager.isResaleTipEnabled()) {
            return "";
        }
        String key = mStringReader.read(R.string.resale_seating_message);
        return mLocalizationMap.getString(key);
    }

    static class SeatComparator implements Comparator<TmxEventTicketsResponseBody.EventTicket> {
        @Override
        public int compare(TmxEventTicketsResponseBody.EventTicket o1, TmxEventTicketsResponseBody.EventTicket o2) {
            int seat1 = o1.getTicketSeatNumber();
            int seat2 = o2.getTicketSeatNumber();

            return Integer.compare(seat1, seat2);
        }
    }

    /**
     * selectSeats result. false means the click was refused and the current selection was left
     * unchanged.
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

    static class SeatsModel {
        private final Map<String, List<TmxEventTicketsResponseBody.EventTicket>> mTicketMap;
        private final String mGroupKey;
        private final List<TmxEventTicketsResponseBody.EventTicket> mSelectedTickets;

        SeatsModel(Map<String, List<TmxEventTicketsResponseBody.EventTicket>> ticketMap, String groupKey, List<TmxEventTicketsResponseBody.EventTicket> selectedTickets) {
            mTicketMap = ticketMap;
            mGroupKey = groupKey;
            mSelectedTickets = selectedTickets;
        }

        Map<String, List<TmxEventTicketsResponseBody.EventTicket>> getTicketMap() {
            return mTicketMap;
        }

        String getGroupKey() {
            return mGroupKey;
        }

        List<TmxEventTicketsResponseBody.EventTicket> getSelectedTickets() {
            return mSelectedTickets;
        }
    }
}
