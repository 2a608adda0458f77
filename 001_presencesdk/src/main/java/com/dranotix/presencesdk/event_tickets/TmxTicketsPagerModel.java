/*
 * Holds the state behind a ticket pager for one event: the full ticket list, its transferable and
 * saleable subsets, a ticket to reselect, and experience product data. The full list is copied in
 * by setEventTicketList and later refilled in place by updateEventTicketsList, so that call needs
 * a non-null list set first. getFirstTicket, getTicketSystem, hasTicketActions and
 * getTicketActions all read that same list. canUpgrade, canSitWithFriends and canNotGoing read the
 * data given to setExperienceData and return false until it is set.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.text.TextUtils;

import com.experience.android.model.TicketSystem;
import com.experience.android.model.UserInfo;
import com.experience.android.model.api.EventInfoResponse;
import com.experience.android.model.api.ProductInfoResponse;
import com.experience.android.model.api.ProductInfosResponse;
import com.dranotix.presencesdk.ExperienceConfiguration;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.TicketAction;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.util.LocaleHelper;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class TmxTicketsPagerModel {

    private static final String TAG = TmxTicketsPagerModel.class.getSimpleName();

    /**
     * Owned copy of the tickets, null until setEventTicketList receives a non-null list;
     * updateEventTicketsList and isF2FTicketOnTheList use it without a null check, so it must be
     * set before they run.
     */
    private List<EventTicket> mEventTicketList;

    /**
     * Kept by reference rather than copied, so later changes the caller makes to this list show up
     * here.
     */
    private List<EventTicket> mTransferableTickets;

    /**
     * Kept by reference like mTransferableTickets; hasFanToFanTickets reads only its first entry.
     */
    private List<EventTicket> mSaleableTickets;

    private Context mContext;

    private ExperienceConfiguration mExperienceConfiguration;

    private boolean mIsSeriesChild;

    private TmxEventListModel.EventInfo mEventInfo;

    /**
     * Stored only for callers to read back; updateEventTicketsList takes its target as a parameter
     * instead of using this field.
     */
    private EventTicket mTicketToSelect;

    private EventInfoResponse mExperienceData;

    /**
     * Plain flag set and read by callers; nothing in this class changes it on its own.
     */
    private boolean mTransferInProgress;

    private boolean mResaleInProgress;

    TmxTicketsPagerModel(
            final Context context,
            final ExperienceConfiguration experienceConfiguration,
            final TmxEventListModel.EventInfo eventInfo,
            final boolean isSeriesChild) {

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

    /**
     * Falls back to the first transferable ticket when the main list is null or empty, then to an
     * empty string when both are.
     */
    String getEventName() {
        if (mEventTicketList != null && !mEventTicketList.isEmpty()) {
            return mEventTicketList.get(0).mEventName;
        } else if (mTransferableTickets != null && !mTransferableTickets.isEmpty()) {
            return mTransferableTickets.get(0).mEventName;
        } else {
            return "";
        }
    }

    /**
     * With no event info the event counts as a host event.
     */
    boolean isHostEvent() {
        if (mEventInfo != null) {
            return mEventInfo.mIsHostEvent;
        } else {
            return true;
        }
    }

    boolean getIsSeriesChild() {
        return mIsSeriesChild;
    }

    boolean isExperienceEnabled() {
        return PresenceSDK.getPresenceSDK(mContext).isExperienceEnabled();
    }

    boolean isAustralia() {
        // The literal is the receiver, so a null forced locale gives false instead of throwing,
        // and the match ignores case, so "EN-au" also counts.
        return "en-AU".equalsIgnoreCase(LocaleHelper.getForcedLocale(mContext));
    }

    /**
     * A null list is ignored and the previous list is kept; otherwise the entries are copied into
     * a new ArrayList, so later changes to the caller's list do not reach the model.
     */
    void setEventTicketList(final List<EventTicket> eventTicketList) {
        if (eventTicketList != null) {
            mEventTicketList = new ArrayList<>(eventTicketList);
        }
    }

    // Replaces the ticket list and returns the position the given ticket should be shown at,
    // or -1 when there is nothing to select.
    int updateEventTicketsList(
            final List<EventTicket> eventTickets,
            final int currentSelectedPosition,
            final EventTicket ticketToSelect) {

        // Refills the existing list in place, so references returned earlier by getAllTickets see
        // the new contents.
        mEventTicketList.clear();
        mEventTicketList.addAll(eventTickets);
        if  (ticketToSelect != null) {
            // The current position only gates the search: if it is out of range, the result is -1
            // even when the ticket is in the new list. For example, with 3 tickets and a current
            // position of 3, the method returns -1.
            if (currentSelectedPosition >= 0 && currentSelectedPosition < mEventTicketList.size()) {
                // Both contains and indexOf rely on EventTicket equality, so an equal ticket is
                // found at its first position.
                if (mEventTicketList.contains(ticketToSelect)) {
                    return mEventTicketList.indexOf(ticketToSelect);
                } else {
                    // Fallback search in list order, where the first hit wins. For a host ticket,
                    // a seat id match is checked first, then any ticket is tried by its section,
                    // row and seat labels.
                    for (final EventTicket eventTicket : mEventTicketList) {
                        if (ticketToSelect.mIsHostTicket) {
                            if (hostSeatIdMatches(ticketToSelect, eventTicket)) {
                                return mEventTicketList.indexOf(eventTicket);
                            }
                        }
                        if (hasSectionRowAndSeat(ticketToSelect, eventTicket)) {
                            // Joins the labels with hyphens, so section "101", row "B" and seat
                            // "7" give "101-B-7", which equalsIgnoreCase also matches against
                            // "101-b-7".
                            final String selectedTicketLabel = String.format(
                                    "%s-%s-%s",
                                    ticketToSelect.mSectionLabel,
                                    ticketToSelect.mRowLabel,
                                    ticketToSelect.mSeatLabel);

                            final String eventTicketLabel = String.format(
                                    "%s-%s-%s",
                                    eventTicket.mSectionLabel,
                                    eventTicket.mRowLabel,
                                    eventTicket.mSeatLabel);

                            if (selectedTicketLabel.equalsIgnoreCase(eventTicketLabel)) {
                                return mEventTicketList.indexOf(eventTicket);
                            }
                        }
                    }
                    // With no match, it keeps the current position, which the range check above
                    // has already shown to be valid.
                    return currentSelectedPosition;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Both seat ids must be non-empty, so two tickets that both lack a seat id never count as the
     * same seat.
     */
    private boolean hostSeatIdMatches(final EventTicket selectedTicket, final EventTicket eventTicket) {
        return !TextUtils.isEmpty(selectedTicket.getSeatId())
                && !TextUtils.isEmpty(eventTicket.getSeatId())
                && selectedTicket.getSeatId().equalsIgnoreCase(eventTicket.getSeatId());
    }

    /**
     * Requires all three labels on both tickets; if any one is empty, label matching is skipped
     * for that pair.
     */
    private boolean hasSectionRowAndSeat(final EventTicket selectedTicket, final EventTicket eventTicket) {
        return !TextUtils.isEmpty(selectedTicket.mSectionLabel)
                && !TextUtils.isEmpty(selectedTicket.mRowLabel)
                && !TextUtils.isEmpty(selectedTicket.mSeatLabel)
                && !TextUtils.isEmpty(eventTicket.mSectionLabel)
                && !TextUtils.isEmpty(eventTicket.mRowLabel)
                && !TextUtils.isEmpty(eventTicket.mSeatLabel);
    }

    /**
     * Returns null for a null or empty list.
     */
    EventTicket getFirstTicket() {
        final List<EventTicket> tickets = getAllTickets();
        if (tickets != null && !tickets.isEmpty()) {
            return tickets.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the live list rather than a copy, so callers that change it change the model.
     */
    List<EventTicket> getAllTickets() {
        return mEventTicketList;
    }

    void setTransferableTickets(final List<EventTicket> transferableTickets) {
        mTransferableTickets = transferableTickets;
    }

    List<EventTicket> getTransferableTickets() {
        return mTransferableTickets;
    }

    boolean hasTransferableTickets() {
        return getTransferableTickets() != null && !getTransferableTickets().isEmpty();
    }

    void setSaleableTickets(final List<EventTicket> saleableTickets) {
        mSaleableTickets = saleableTickets;
    }

    List<EventTicket> getSaleableTickets() {
        return  mSaleableTickets;
    }

    boolean hasSaleableTickets() {
        return getSaleableTickets() != null && !getSaleableTickets().isEmpty();
    }

    /**
     * True as soon as any ticket in the full list has fan-to-fan exchange enabled.
     */
    boolean isF2FTicketOnTheList() {
        for (final EventTicket eventTicket : mEventTicketList) {
            if (eventTicket.mIsF2FExchangeEnabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when at least one ticket has a non-empty action list; a null list of tickets gives
     * false.
     */
    boolean hasTicketActions() {
        final List<EventTicket> tickets = getAllTickets();
        if (tickets != null) {
            for (final EventTicket ticket : tickets) {
                if (ticket.mTicketActions != null && !ticket.mTicketActions.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null for an out-of-range index or a ticket whose actions are null; a ticket with an
     * empty action list returns that empty list rather than null.
     */
    List<TicketAction> getTicketActions(final int currentItem) {
        final List<EventTicket> tickets = getAllTickets();
        if (tickets != null && currentItem >= 0 && currentItem < tickets.size()) {
            final EventTicket eventTicket = tickets.get(currentItem);
            if (eventTicket.mTicketActions != null) {
                return eventTicket.mTicketActions;
            }
        }
        return null;
    }

    /**
     * Builds the user from stored member info for the ARCHTICS backend. Missing member info gives
     * empty email and account id, while a null context leaves both fields unset.
     */
    UserInfo getExperienceUserInfo() {
        UserInfo userInfo = new UserInfo();
        if (mContext != null) {
            UserInfoManager.MemberInfo memberInfo = UserInfoManager.getInstance(mContext).getMemberInfoFromStorage(TMLoginApi.BackendName.ARCHTICS);
            String email = memberInfo == null ? "" : memberInfo.getEmail();
            String memberId = memberInfo == null ? "" : UserInfoManager.getArchticsAccountId(memberInfo.getMemberId());
            userInfo.setEmail(email);
            userInfo.setUserAccountId(memberId);
        }
        return userInfo;
    }

    /**
     * Reports the tap system only when the first ticket is a host ticket; an empty or unset list
     * falls back to the standard system.
     */
    TicketSystem getTicketSystem() {
        final EventTicket firstTicket = getFirstTicket();
        if (firstTicket == null) {
            return TicketSystem.TICKETMASTER;
        } else {
            return firstTicket.mIsHostTicket ? TicketSystem.TICKETMASTER_TAP : TicketSystem.TICKETMASTER;
        }
    }

    void setTicketToSelect(final EventTicket ticketToSelect) {
        mTicketToSelect = ticketToSelect;
    }

    EventTicket getTicketToSelect() {
        return mTicketToSelect;
    }

    void setExperienceData(final EventInfoResponse experienceData) {
        mExperienceData = experienceData;
    }

    /**
     * Unlike the other two checks, this one depends only on whether upgrade data exists; its open
     * and close dates are logged but never compared with the current time.
     */
    boolean canUpgrade() {
        if (mExperienceData == null) {
            return false;
        }
        ProductInfosResponse prodData = mExperienceData.getProductInfosResponse();
        ProductInfoResponse upgradeData = prodData.getUpgrades();
        final Date now = new Date();
        final boolean canUpgrade = (null != upgradeData);
        Log.d(TAG,"now:" + now.toString());
        if (upgradeData != null) {
            Log.d(TAG,"UpgradeTickets:" + (upgradeData.getOpenDate() == null ? "NULL" : upgradeData.getOpenDate().toString()) + " - " + (upgradeData.getCloseDate() == null ? "NULL" : upgradeData.getCloseDate()).toString() + " available:" + canUpgrade);
        }
        return canUpgrade;
    }

    boolean canSitWithFriends() {
        if (mExperienceData == null) {
            return false;
        }
        ProductInfosResponse prodData = mExperienceData.getProductInfosResponse();
        ProductInfoResponse sitwithfriendsData = prodData.getSitWithFriends();
        final Date now = new Date();
        // Both ends of the window are exclusive: with open at 10:00 and close at 12:00, 11:00
        // passes, but exactly 10:00 or 12:00 does not. A missing date on either end also gives
        // false.
        final boolean canSitWithFriends = (null != sitwithfriendsData)
                && null != sitwithfriendsData.getOpenDate()
                && null != sitwithfriendsData.getCloseDate()
                && now.after(sitwithfriendsData.getOpenDate())
                && now.before(sitwithfriendsData.getCloseDate());
        Log.d(TAG,"now:" + now.toString());
        if (sitwithfriendsData != null) {
            Log.d(TAG,"SitWithFriends:" + (sitwithfriendsData.getOpenDate() == null ? "NULL" : sitwithfriendsData.getOpenDate().toString()) +  " - " + (sitwithfriendsData.getCloseDate() == null ? "NULL" : sitwithfriendsData.getCloseDate()).toString() + " available:" + canSitWithFriends);
        }
        return canSitWithFriends;
    }

    boolean canNotGoing() {
        if (mExperienceData == null) {
            return false;
        }
        ProductInfosResponse prodData = mExperienceData.getProductInfosResponse();
        ProductInfoResponse notgoingData = prodData.getNotGoing();
        final Date now = new Date();
        // Uses the same exclusive open-to-close window as canSitWithFriends, applied to the
        // not-going product data.
        final boolean canNotGoing = (null != notgoingData)
                && null != notgoingData.getOpenDate()
                && null != notgoingData.getCloseDate()
                && now.after(notgoingData.getOpenDate())
                && now.before(notgoingData.getCloseDate());
        Log.d(TAG,"now:" + now.toString());
        if (notgoingData != null) {
            Log.d(TAG,"NotGoingTickets:" + (notgoingData.getOpenDate() == null ? "NULL" : notgoingData.getOpenDate().toString()) + " - " + (notgoingData.getCloseDate() == null ? "NULL" : notgoingData.getCloseDate().toString()) + " available:" + canNotGoing);
        }
        return canNotGoing;
    }

    void setTransferInProgress(final boolean transferInProgress) {
        mTransferInProgress = transferInProgress;
    }

    boolean isTransferInProgress() {
        return mTransferInProgress;
    }

    void setResaleInProgress(final boolean resaleInProgress) {
        mResaleInProgress = resaleInProgress;
    }

    boolean isResaleInProgress() {
        return mResaleInProgress;
    }

    /**
     * Looks only at the first saleable ticket, so fan-to-fan tickets later in the list do not
     * change the result.
     */
    boolean hasFanToFanTickets() {
        List<EventTicket> saleableTickets = getSaleableTickets();
        if (saleableTickets != null && !saleableTickets.isEmpty()) {
            return saleableTickets.get(0).mIsF2FExchangeEnabled;
        }
        return false;
    }
}
