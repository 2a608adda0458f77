package com.dranotix.presencesdk.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.EventTicketComparator;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Presenter for choosing specific seats to resell or transfer. Seats are grouped by section and
 * row, and the selection may come from only one group at a time.
 */
class TmxSeatSelectionPresenter {

    private static final String SELECTED_GROUP_KEY = "selected_group_key";

    @Nullable
    private TmxSpecificSeatSelectionView mView;
    @Nullable
    private Map<String, List<TmxEventTicketsResponseBody.EventTicket>> mTicketsMap;
    @Nullable
    private List<TmxEventTicketsResponseBody.EventTicket> mEventTickets;
    private ArrayList<TmxEventTicketsResponseBody.EventTicket> mSelectedTickets =
            new ArrayList<>();
    private String selectedGroupKey = "";
    private TmxSpecificSeatSelectionView.TicketOperation mTicketOperation;

    TmxSeatSelectionPresenter(Bundle args) {
        if (args != null) {
            // The list is sorted in place by createTicketMap, so the saved state stores it in
            // sorted order.
            mEventTickets =
                    (List<TmxEventTicketsResponseBody.EventTicket>) args.getSerializable("event_tickets");
            // Selection is restored only when both keys are present, so tickets and their group
            // key always come back as a pair.
            if (args.containsKey("selected_tickets") && args.containsKey(SELECTED_GROUP_KEY)) {
                mSelectedTickets.addAll((List<TmxEventTicketsResponseBody.EventTicket>) args
                        .getSerializable("selected_tickets"));
                selectedGroupKey = args.getString(SELECTED_GROUP_KEY);
            }
            mTicketOperation =
                    (TmxSpecificSeatSelectionView.TicketOperation) args.getSerializable("ticket_operation");

            // mTicketOperation must be read before this call, because createTicketMap filters
            // tickets by operation.
            if (mEventTickets != null) {
                mTicketsMap = createTicketMap(mEventTickets);
            }
        }
    }

    void onTakeView(TmxSpecificSeatSelectionView view) {
        mView = view;
        refreshView();
    }

    void saveInstanceState(Bundle outState) {
        outState.putSerializable("event_tickets", (Serializable) mEventTickets);
        outState.putSerializable("selected_tickets", mSelectedTickets);
        outState.putString("selected_group_key", selectedGroupKey);
        outState.putSerializable("ticket_operation", mTicketOperation);
    }

    private void refreshView() {
        if (mView != null) {
            mView.setupView(mTicketsMap);

            if (!TextUtils.isEmpty(selectedGroupKey) && mSelectedTickets != null
                    && !mSelectedTickets.isEmpty()) {
                mView.setGroupTicketSelected(selectedGroupKey, mSelectedTickets);
            }

            // Any operation other than RESELL, including null, gets the transfer title.
            mView.setTitle(mTicketOperation == TmxSpecificSeatSelectionView.TicketOperation.RESELL
                    ? R.string.presence_sdk_select_specific_seats_sell
                    : R.string.presence_sdk_select_specific_seats_transfer);
        }
    }

    @Nullable
    Map<String, List<TmxEventTicketsResponseBody.EventTicket>> getTicketsMap() {
        return mTicketsMap;
    }

    @Nullable
    List<TmxEventTicketsResponseBody.EventTicket> getTickets(int position) {
        if (mTicketsMap == null) {
            return null;
        }
        // Position indexes the map's insertion order, which is the order the groups appear in the
        // list. An out-of-range position throws ArrayIndexOutOfBoundsException.
        String[] arr = new String[mTicketsMap.keySet().size()];
        String[] eventIds = mTicketsMap.keySet().toArray(arr);
        return mTicketsMap.get(eventIds[position]);
    }

    /**
     * Builds an ordered map from group key to the tickets available for the current operation.
     * Empty groups are dropped, and each group is sorted by seat number.
     */
    private Map<String, List<TmxEventTicketsResponseBody.EventTicket>> createTicketMap(
            List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        Map<String, List<TmxEventTicketsResponseBody.EventTicket>> eventTicketMap =
                new LinkedHashMap<>();
        // Sorting first means the first ticket of each group decides where that group appears in
        // the LinkedHashMap.
        Collections.sort(eventTickets, new EventTicketComparator());
        for (int i = 0; i < eventTickets.size(); i++) {
            TmxEventTicketsResponseBody.EventTicket eventTicket = eventTickets.get(i);
            String key;

            if (eventTicket.mIsHostTicket) {
                // Host tickets are grouped by order, and other tickets by event, each together
                // with section and row.
                key = eventTicket.mOrderId + "\u0000" + eventTicket.mSectionLabel + "\u0000"
                        + eventTicket.mRowLabel;
                if (eventTicketMap.get(key) == null) {
                    eventTicketMap.put(key, new ArrayList<>());
                }
                List<TmxEventTicketsResponseBody.EventTicket> tickets = eventTicketMap.get(key);
                if (mTicketOperation == TmxSpecificSeatSelectionView.TicketOperation.TRANSFER) {
                    if (eventTicket.mTransferStatus != null
                            && eventTicket.mTransferStatus.equalsIgnoreCase("AVAILABLE")) {
                        tickets.add(eventTicket);
                    }
                } else {
                    if (!TextUtils.isEmpty(eventTicket.mPostingStatus)
                            && eventTicket.mPostingStatus.equalsIgnoreCase("AVAILABLE")) {
                        tickets.add(eventTicket);
                    }
                }
            } else {
                key = eventTicket.mEventId + "\u0000" + eventTicket.mSectionLabel + "\u0000"
                        + eventTicket.mRowLabel;
                if (eventTicketMap.get(key) == null) {
                    eventTicketMap.put(key, new ArrayList<>());
                }
                List<TmxEventTicketsResponseBody.EventTicket> tickets = eventTicketMap.get(key);
                if (mTicketOperation == TmxSpecificSeatSelectionView.TicketOperation.TRANSFER) {
                    if (eventTicket.mTransferStatus != null
                            && eventTicket.mTransferStatus.equalsIgnoreCase("AVAILABLE")) {
                        tickets.add(eventTicket);
                    }
                } else {
                    if (eventTicket.mPostingStatus != null
                            && eventTicket.mPostingStatus.equalsIgnoreCase("AVAILABLE")) {
                        tickets.add(eventTicket);
                    }
                }
            }
        }
        // The keys are copied into an array first, because removing from the map while iterating
        // keySet would throw ConcurrentModificationException.
        String[] arr = new String[eventTicketMap.keySet().size()];
        String[] eventIds = eventTicketMap.keySet().toArray(arr);
        for (String eventId : eventIds) {
            List<TmxEventTicketsResponseBody.EventTicket> ticketList = eventTicketMap.get(eventId);
            if (ticketList.size() < 1) {
                eventTicketMap.remove(eventId);
            } else {
                Collections.sort(ticketList, seatsComparator);
            }
        }
        // When nothing was restored and exactly one group holds exactly one ticket, that ticket is
        // preselected.
        if (TextUtils.isEmpty(selectedGroupKey) && mSelectedTickets != null &&
                mSelectedTickets.isEmpty() && eventTicketMap.size() == 1) {
            String key = eventTicketMap.keySet().toArray(new String[eventTicketMap.size()])[0];
            if (eventTicketMap.get(key).size() == 1) {
                selectedGroupKey = key;
                mSelectedTickets.add(eventTicketMap.get(key).get(0));
            }
        }
        return eventTicketMap;
    }

    void onSeatGroupSelected(String groupKey, TmxEventTicketsResponseBody.EventTicket ticket,
                             boolean isCalledByUser) {
        if (mView == null || groupKey == null) {
            return;
        }

        // Membership relies on EventTicket equality.
        boolean isTicketSelected = mSelectedTickets.contains(ticket);
        boolean isSameGroupSelected = groupKey.equals(selectedGroupKey);
        // If user selected different seat group with his current selection.
        if (!isSameGroupSelected) {
            // isCalledByUser == false skips the warning and replaces the selection with the new
            // group.
            if (!TextUtils.isEmpty(selectedGroupKey) && isCalledByUser) {
                // Show warning informing only tickets from same group can be selected at a time.
                mView.showDialogDifferentGroupsWarning(groupKey, ticket);
                return;
            } else {
                selectedGroupKey = groupKey;
                // Allow new group selection
                mSelectedTickets.clear();
                mSelectedTickets.add(ticket);
            }
        } else {
            if (isTicketSelected) {
                handleTicketRemoved(ticket);
            } else {
                handleTicketAdded(ticket);
            }
        }
        // Keeps mSelectedTickets ordered by seat number, which areAllSeatsContiguous depends on.
        Collections.sort(mSelectedTickets, seatsComparator);
        mView.setGroupTicketSelected(selectedGroupKey, mSelectedTickets);
    }

    private void handleTicketRemoved(TmxEventTicketsResponseBody.EventTicket ticket) {
        mSelectedTickets.remove(ticket);
        if (mSelectedTickets.size() == 0) {
            selectedGroupKey = "";
        }
    }

    private void handleTicketAdded(TmxEventTicketsResponseBody.EventTicket ticket) {
        mSelectedTickets.add(ticket);
    }

    /**
     * Each neighbouring pair must differ by exactly 1. For example, seats 4,5,6 give true and
     * seats 4,6 give false. An empty list or a single ticket counts as contiguous.
     */
    boolean areAllSeatsContiguous() {
        if (mSelectedTickets.size() <= 1) {
            return true;
        }
        //Note: mSelectedTickets is sorted when adding and removing tickets.
        for (int i = 0; i < mSelectedTickets.size() - 1; i++) {
            TmxEventTicketsResponseBody.EventTicket ticket = mSelectedTickets.get(i);
            TmxEventTicketsResponseBody.EventTicket nextTicket = mSelectedTickets.get(i + 1);
            if (nextTicket.getTicketSeatNumber() - ticket.getTicketSeatNumber() != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the internal list, not a copy, so changes made by the caller change the selection.
     */
    List<TmxEventTicketsResponseBody.EventTicket> getSelectedTickets() {
        return mSelectedTickets;
    }


    /**
     * Orders tickets by seat number, comparing instead of subtracting so the result cannot
     * overflow. Equal seats return 0, so the stable Collections.sort keeps their existing order.
     */
    private static Comparator<TmxEventTicketsResponseBody.EventTicket> seatsComparator =
            new Comparator<TmxEventTicketsResponseBody.EventTicket>() {
                @Override
                public int compare(TmxEventTicketsResponseBody.EventTicket o1,
                                   TmxEventTicketsResponseBody.EventTicket o2) {
                    int seat1 = o1.getTicketSeatNumber();
                    int seat2 = o2.getTicketSeatNumber();
                    return (seat1 < seat2) ? -1 : ((seat1 == seat2) ? 0 : 1);
                }
            };
}
