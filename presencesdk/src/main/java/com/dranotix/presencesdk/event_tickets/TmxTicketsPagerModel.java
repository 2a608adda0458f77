/*
 * Holds the state behind a pager of event tickets: the event info, configuration and series flag
 * given at construction, the main ticket list, separately supplied transferable and saleable
 * subsets, a ticket to select, and transfer and resale flags. setEventTicketList installs a copy
 * of the main list, and updateEventTicketsList later refills that same copy and works out which
 * page index to show after a refresh. Most queries guard against null or empty lists.
 * updateEventTicketsList and isF2FTicketOnTheList use the main list without a null check, so
 * setEventTicketList must first have been given a non-null list.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.text.TextUtils;

import com.dranotix.presencesdk.ExperienceConfiguration;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;
import com.dranotix.presencesdk.util.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

class TmxTicketsPagerModel {

    @SuppressWarnings("unused")
    private static final String TAG = TmxTicketsPagerModel.class.getSimpleName();

    private Context mContext;

    private ExperienceConfiguration mExperienceConfiguration;
    private TmxEventListModel.EventInfo mEventInfo;
    private boolean mIsSeriesChild;

    /**
     * Owned by the model; stays null until setEventTicketList receives a non-null list.
     */
    private List<TmxEventTicketsResponseBody.EventTicket> mEventTicketList;
    /**
     * Both subset lists are stored by reference, not copied.
     */
    private List<TmxEventTicketsResponseBody.EventTicket> mTransferableTickets;
    private List<TmxEventTicketsResponseBody.EventTicket> mSaleableTickets;
    private TmxEventTicketsResponseBody.EventTicket mTicketToSelect;
    /**
     * Only callers change these flags; the model never flips them itself.
     */
    private boolean mTransferInProgress = false;
    private boolean mResaleInProgress = false;

    TmxTicketsPagerModel(Context context, ExperienceConfiguration experienceConfiguration,
                         TmxEventListModel.EventInfo eventInfo, boolean isSeriesChild) {
        mContext = context;
        mExperienceConfiguration = experienceConfiguration;
        mEventInfo = eventInfo;
        mIsSeriesChild = isSeriesChild;
    }

    public TmxEventListModel.EventInfo getEventInfo() {
        return mEventInfo;
    }

    ExperienceConfiguration getExperienceConfiguration() {
        return mExperienceConfiguration;
    }

    String getEventName() {
        // The name comes from the first main ticket, then from the first transferable ticket, else
        // an empty string.
        if (mEventTicketList != null && !mEventTicketList.isEmpty()) {
            return mEventTicketList.get(0).mEventName;
        }

        if (mTransferableTickets != null && !mTransferableTickets.isEmpty()) {
            return mTransferableTickets.get(0).mEventName;
        }

        return "";
    }

    boolean isHostEvent() {
        if (mEventInfo != null) {
            return mEventInfo.mIsHostEvent;
        }
        // With no event info the event counts as a host event.
        return true;
    }

    boolean getIsSeriesChild() {
        return mIsSeriesChild;
    }

    boolean isExperienceEnabled() {
        return PresenceSDK.getPresenceSDK(mContext).isExperienceEnabled();
    }

    boolean isAustralia() {
        // equalsIgnoreCase is called on the literal, so a null forced locale gives false and
        // "en-au" matches.
        return "en-AU".equalsIgnoreCase(LocaleHelper.getForcedLocale(mContext));
    }

    void setEventTicketList(List<TmxEventTicketsResponseBody.EventTicket> eventTicketList) {
        // A null argument keeps the previous list. Copying keeps the clear and addAll in
        // updateEventTicketsList from changing the caller's list.
        if (eventTicketList != null) {
            mEventTicketList = new ArrayList<>(eventTicketList);
        }
    }

    /**
     * Returns the page index after a refresh. It returns -1 for no ticket to select or an old
     * position outside the new list, and the exact ticket's index when present. Otherwise it
     * returns the first seat or label match, or the old position unchanged.
     */
    int updateEventTicketsList(List<TmxEventTicketsResponseBody.EventTicket> eventTickets, int currentSelectedPosition, TmxEventTicketsResponseBody.EventTicket ticketToSelect) {
        mEventTicketList.clear();
        mEventTicketList.addAll(eventTickets);

        // The range check uses the new list's size. With old position 2 and two new tickets, the
        // result is -1 even if the ticket is present.
        if (ticketToSelect == null || (currentSelectedPosition < 0 || currentSelectedPosition >= mEventTicketList.size())) {
            return -1;
        }

        if (mEventTicketList.contains(ticketToSelect)) {
            return mEventTicketList.indexOf(ticketToSelect);
        } else {
            for (TmxEventTicketsResponseBody.EventTicket eventTicket : mEventTicketList) {
                // A host ticket whose seat id differs still falls through to the label comparison
                // for the same candidate.
                if (ticketToSelect.mIsHostTicket && hostSeatIdMatches(ticketToSelect, eventTicket)) {
                    // Host tickets are matched by seat id
                    return mEventTicketList.indexOf(eventTicket);
                } else if (hasSectionRowAndSeat(ticketToSelect, eventTicket)) {
                    // Otherwise match by section, row and seat
                    String selectedTicketLabel = String.format("%s-%s-%s", ticketToSelect.mSectionLabel, ticketToSelect.mRowLabel, ticketToSelect.mSeatLabel);
                    // Labels are joined as section-row-seat and compared ignoring case, so
                    // "A-12-5" matches "a-12-5".
                    String eventTicketLabel = String.format("%s-%s-%s", eventTicket.mSectionLabel, eventTicket.mRowLabel, eventTicket.mSeatLabel);
                    if (selectedTicketLabel.equalsIgnoreCase(eventTicketLabel)) {
                        return mEventTicketList.indexOf(eventTicket);
                    }
                }
            }

            // situation that when ticket to be selected is not in the new list
            return currentSelectedPosition;
        }
    }

    private boolean hostSeatIdMatches(TmxEventTicketsResponseBody.EventTicket selectedTicket, TmxEventTicketsResponseBody.EventTicket eventTicket) {
        // Both seat ids must be non-empty, so two missing ids never count as a match.
        return !TextUtils.isEmpty(selectedTicket.getSeatId()) && !TextUtils.isEmpty(eventTicket.getSeatId()) && selectedTicket.getSeatId().equalsIgnoreCase(eventTicket.getSeatId());
    }

    private boolean hasSectionRowAndSeat(TmxEventTicketsResponseBody.EventTicket selectedTicket, TmxEventTicketsResponseBody.EventTicket eventTicket) {
        // All six labels must be non-empty; a ticket missing any of them is never matched by
        // label.
        return !TextUtils.isEmpty(selectedTicket.mSectionLabel) && !TextUtils.isEmpty(selectedTicket.mRowLabel) && !TextUtils.isEmpty(selectedTicket.mSeatLabel)
                && !TextUtils.isEmpty(eventTicket.mSectionLabel) && !TextUtils.isEmpty(eventTicket.mRowLabel) && !TextUtils.isEmpty(eventTicket.mSeatLabel);
    }

    /**
     * Returns null when the main list is unset or empty.
     */
    TmxEventTicketsResponseBody.EventTicket getFirstTicket() {
        List<TmxEventTicketsResponseBody.EventTicket> tickets = this.getAllTickets();

        if(tickets != null && !tickets.isEmpty()) {
            return tickets.get(0);
        }

        return null;
    }

    List<TmxEventTicketsResponseBody.EventTicket> getAllTickets() {
        // Returns the internal list itself, so changes by callers alter the model's state.
        return mEventTicketList;
    }

    void setTransferableTickets(List<TmxEventTicketsResponseBody.EventTicket> transferableTickets) {
        mTransferableTickets = transferableTickets;
    }

    List<TmxEventTicketsResponseBody.EventTicket> getTransferableTickets() {
        return mTransferableTickets;
    }

    boolean hasTransferableTickets() {
        // False for both a null and an empty transferable list.
        return this.getTransferableTickets() != null && !this.getTransferableTickets().isEmpty();
    }

    void setSaleableTickets(List<TmxEventTicketsResponseBody.EventTicket> saleableTickets) { mSaleableTickets = saleableTickets; }

    List<TmxEventTicketsResponseBody.EventTicket> getSaleableTickets() { return mSaleableTickets; }

    boolean hasSaleableTickets() {
        return this.getSaleableTickets() != null && !this.getSaleableTickets().isEmpty();
    }

    boolean isF2FTicketOnTheList() {
        // Scans every ticket in the main list for the fan-to-fan exchange flag.
        for(TmxEventTicketsResponseBody.EventTicket eventTicket : mEventTicketList) {
            if(eventTicket.mIsF2FExchangeEnabled) {
                return true;
            }
        }

        return false;
    }

    boolean hasTicketActions() {
        List<TmxEventTicketsResponseBody.EventTicket> tickets = this.getAllTickets();

        if (tickets != null) {
            for (TmxEventTicketsResponseBody.EventTicket ticket : tickets) {
                // True as soon as any ticket has a non-empty action list; null action lists are
                // skipped.
                if (ticket.mTicketActions != null && !ticket.mTicketActions.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean hasHealthCheck() {
        if (mEventInfo != null) {
            return mEventInfo.mHealthCheck != null;
        }
        return false;
    }

    TmxEventListResponseBody.HealthCheck getHealthCheck() {
        return mEventInfo.mHealthCheck;
    }

    List<TmxEventTicketsResponseBody.TicketAction> getTicketActions(int currentItem) {
        List<TmxEventTicketsResponseBody.EventTicket> tickets = this.getAllTickets();

        // A null result covers an unset list, an out-of-range index and a ticket without actions.
        if (tickets == null || (currentItem < 0 || currentItem >= tickets.size())) {
            return null;
        }

        TmxEventTicketsResponseBody.EventTicket eventTicket = tickets.get(currentItem);

        if (eventTicket.mTicketActions != null) {
            // Returns the ticket's own action list, not a copy.
            return eventTicket.mTicketActions;
        }

        return null;
    }

    void setTicketToSelect(TmxEventTicketsResponseBody.EventTicket ticketToSelect) {
        mTicketToSelect = ticketToSelect;
    }

    TmxEventTicketsResponseBody.EventTicket getTicketToSelect() {
        return mTicketToSelect;
    }

    void setTransferInProgress(boolean transferInProgress) {
        mTransferInProgress = transferInProgress;
    }

    boolean isTransferInProgress() {
        return mTransferInProgress;
    }

    void setResaleInProgress(boolean resaleInProgress) {
        mResaleInProgress = resaleInProgress;
    }

    boolean isResaleInProgress() {
        return mResaleInProgress;
    }

    boolean hasFanToFanTickets() {
        List<TmxEventTicketsResponseBody.EventTicket> saleableTickets = this.getSaleableTickets();
        if (saleableTickets != null && !saleableTickets.isEmpty()) {
            // Only the first saleable ticket's flag decides the result, unlike
            // isF2FTicketOnTheList, which checks every main ticket.
            return saleableTickets.get(0).mIsF2FExchangeEnabled;
        }
        return false;
    }
}
