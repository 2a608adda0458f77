/*
 * Keeps the signed-in member's event list: it parses a server response, tags each event with the
 * member it was fetched for, merges it with the copy cached in "TmxEventList.ser", and exposes the
 * result as EventInfo items filtered for the current account. Control runs startLoadingList, then
 * the listener, then handleResponse, which calls updateEventsCache (and mergeEvents), then
 * populateEventInfoList (filterEvents), then optional prefetching. Later, updateEvent and
 * updateAllEvents change ticket counts in the in-memory list and write them back to the same cache
 * file. The in-memory list, the cache file and the refresh/banner/retry flags are state shared
 * across these calls.
 */
package com.dranotix.presencesdk.eventlist;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dranotix.presencesdk.common.TmxAlertMessageResponseObject;
import com.dranotix.presencesdk.datastore.TmxListDataStorage;
import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.DateUtil;
import com.dranotix.presencesdk.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class TmxEventListModel {

    private static final String TAG = TmxEventListModel.class.getSimpleName();

    private static final String BROKEN_IMAGE_URL = "http://abc.com/favorite_image.png";


    /**
     * Replaced wholesale by populateEventInfoList and edited in place by updateEvent and
     * updateAllEvents; getEventInfoList returns this same list object, so callers see those edits.
     */
    private List<EventInfo> mEventInfoList = new ArrayList<>();
    /**
     * Read once at construction and used by filterEvents to decide which member's events are
     * visible.
     */
    private String mSelectedMemberId;
    /**
     * Captured when a load starts so that handleResponse tags events with the member the request
     * was made for, even if the selection changes while the request is in flight.
     */
    private String mRequestedMemberId;
    private boolean mIsDefaultAccount;
    private TmxEventListRepo mTmxEventListRepo;
    private TmxListDataStorage<TmxEventListResponseBody.TmEvent> mDataStore;
    private Context mContext;
    private boolean mPrefetchEnabled;

    /**
     * The refresh count and the two flags below are only stored and reported here; their rules
     * live with the callers.
     */
    private int mRefreshCount;
    private boolean mRefreshQuotaErrorBannerShown;
    private boolean mAlreadyRetried;

    /**
     * Reads the member id and default-account flag once from UserInfoManager, so a later account
     * switch is not seen by filterEvents until a new model is built.
     */
    TmxEventListModel(Context context, TmxEventListRepo tmxEventListRepo, boolean prefetchEnabled,
                      TmxListDataStorage<TmxEventListResponseBody.TmEvent> dataStore) {
        mContext = context;
        mSelectedMemberId = UserInfoManager.getInstance(mContext).getMemberId();
        mIsDefaultAccount = UserInfoManager.getInstance(mContext).isDefaultAccount();
        mTmxEventListRepo = tmxEventListRepo;
        mPrefetchEnabled = prefetchEnabled;
        mDataStore = dataStore;
    }

    void incrementRefreshCount() {
        mRefreshCount++;
    }

    int getRefreshCount() {
        return mRefreshCount;
    }

    void resetRefreshCount() {
        mRefreshCount = 0;
    }

    boolean isErrorBannerShown() {
        return mRefreshQuotaErrorBannerShown;
    }

    void setErrorBannerShown(boolean errorBannerShown) {
        mRefreshQuotaErrorBannerShown = errorBannerShown;
    }

    void setAlreadyRetried(boolean alreadyRetried) {
        mAlreadyRetried = alreadyRetried;
    }

    boolean getAlreadyRetried() {
        return mAlreadyRetried;
    }

    /**
     * Must run before handleResponse, since the member id recorded here becomes the memberIdFilter
     * of every non-host event in the response; without it the tags would be null.
     */
    void startLoadingList(TmxNetworkRequestListener tmxNetworkRequestListener) {
        mRequestedMemberId = UserInfoManager.getInstance(mContext).getMemberId();
        mTmxEventListRepo.getEventList(tmxNetworkRequestListener);
    }

    /**
     * Reads the cached raw events and applies the same member filter as a live response, but
     * returns a new list without touching mEventInfoList; a missing cache yields an empty list.
     */
    List<EventInfo> loadDataFromCache() {
        List<TmxEventListResponseBody.TmEvent> eventList = mDataStore.
                getLatestKnownDataFromLocalFile("TmxEventList.ser");
        return filterEvents(eventList);
    }

    /**
     * Replaces the in-memory list with the filtered view of the given events.
     */
    void populateEventInfoList(List<TmxEventListResponseBody.TmEvent> events) {
        Log.d(TAG, "populateEventInfoList() called with: events = [" + events + "]");
        mEventInfoList = filterEvents(events);
        checkIfGameDayOnList(mEventInfoList);
    }

    /**
     * Keeps host events whenever the account is the default one; any other event is kept if no
     * member is selected or its memberIdFilter equals the selected id. Host events are tagged
     * "*HOST*" in handleResponse, so on a non-default account they pass only if no member is
     * selected or the selected id equals that tag. A null input gives an empty list.
     */
    List<EventInfo> filterEvents(List<TmxEventListResponseBody.TmEvent> events) {
        Log.d(TAG, "filterEvents() called with: events = [" + events + "]");
        List<EventInfo> resultList = new ArrayList<>();
        if (events == null) {
            return resultList;
        }

        for (TmxEventListResponseBody.TmEvent event : events) {
            if (event.mHostEvent && mIsDefaultAccount) {
                resultList.add(new EventInfo(event));
            } else if (mSelectedMemberId == null || mSelectedMemberId.equals(event.memberIdFilter)) {
                resultList.add(new EventInfo(event));
            }
        }
        return resultList;
    }

    private void checkIfGameDayOnList(List<TmxEventListModel.EventInfo> events) {
        Log.d(TAG, "checkIfGameDayOnList() called with: events = [" + events + "]");
        for (EventInfo event : events) {
            if (!event.mIsHostEvent) {
                boolean isGameDay = DateUtil.isGameDay(event.mEventDate, false);
                if (isGameDay) {
                    return;
                }
            }
        }
    }

    /**
     * Returns without changing anything if the body cannot be parsed, so the previous list stays
     * on screen.
     */
    void handleResponse(String response) {
        TmxEventListResponseBody eventListResponse = TmxEventListResponseBody.fromJson(response);
        if (eventListResponse == null) {
            return;
        }

        mEventInfoList.clear();

        List<TmxEventListResponseBody.TmEvent> events = eventListResponse.getEvents();

        // Tagging has to happen before updateEventsCache, because cache matching compares
        // memberIdFilter; host events share one tag across accounts, while other events carry the
        // requesting member's id.
        for (TmxEventListResponseBody.TmEvent event : events) {
            if (!event.mHostEvent) {
                event.memberIdFilter = mRequestedMemberId;
            } else {
                event.memberIdFilter = "*HOST*";
            }
        }

        // After this call the events list also contains cached events that were absent from the
        // response, so those older entries flow into the displayed list as well.
        updateEventsCache(events);


        List<TmxAlertMessageResponseObject> alertMessages = eventListResponse.getAlertMessages();
        CommonUtils.processTmxAlertMessages(mContext, alertMessages, "");

        populateEventInfoList(events);


        // Without prefetch enabled, the stale-file cleanup and ticket prefetch below are skipped
        // entirely.
        if (!mPrefetchEnabled) {
            return;
        }

        // Delete the cached transfer details of host events.
        for (TmxEventListResponseBody.TmEvent currentEvent : events) {
            TmxObjectDataStorage<Object> dataStorage = new TmxObjectDataStorage<>(mContext);
            if (currentEvent.mHostEvent) {
                // Builds names such as "H1_host_transferdetails.ser" for a host event id of H1,
                // which is the file removed from the app's files directory.
                String transferDetailsCachedFileName = String.format("%s_%s%s", currentEvent.mHostEventId,
                        "host_transferdetails",
                        ".ser");
                if (mContext != null) {
                    String path = mContext.getFilesDir().getAbsolutePath();
                    dataStorage.deleteFile(path, transferDetailsCachedFileName);
                }
            }
        }

        // Prefetching gets the merged list, including events restored from the cache.
        if (!events.isEmpty()) {
            if (mContext != null) {
                TmxTicketsPrefetcher.getInstance(mContext).prefetchTickets(events);
            }
        }
    }

    /**
     * Carries per-event state from the previous cache into the fresh response, then overwrites the
     * cache file with the combined list. Matching uses the Archtics event id plus memberIdFilter,
     * so a stored entry with a null Archtics id never matches.
     */
    private void updateEventsCache(List<TmxEventListResponseBody.TmEvent> events) {

        //get stored events from cache
        List<TmxEventListResponseBody.TmEvent> storedEvents = mDataStore.
                getLatestKnownDataFromLocalFile("TmxEventList.ser");

        //check for ticket count field and assign it to the returned response
        if (storedEvents != null) {
            for (TmxEventListResponseBody.TmEvent event : events) {
                for (TmxEventListResponseBody.TmEvent storedEvent : storedEvents) {

                    //match event id and user account
                    if (storedEvent.getArchticsEventId() != null && storedEvent.getArchticsEventId().equals(event.getArchticsEventId()) &&
                            event.memberIdFilter != null && event.memberIdFilter.equals(storedEvent.memberIdFilter)) {

                        //keep the stored counts when they are non-zero.
                        if (storedEvent.mTicketCount != 0) {
                            event.mTicketCount = storedEvent.mTicketCount;
                        }
                        if (storedEvent.mTransferCount != 0) {
                            event.mTransferCount = storedEvent.mTransferCount;
                        }
                        if (storedEvent.mResaleSoldCount != 0) {
                            event.mResaleSoldCount = storedEvent.mResaleSoldCount;
                        }
                        if (storedEvent.mTransferCompleteCount != 0) {
                            event.mTransferCompleteCount = storedEvent.mTransferCompleteCount;
                        }
                        if (storedEvent.mResaleCount != 0) {
                            event.mResaleCount = storedEvent.mResaleCount;
                        }
                        event.hasAddToPhoneBannerShown = storedEvent.hasAddToPhoneBannerShown;
                    }
                }
            }
            // Runs after the count copy, so the stored events appended here are the ones with no
            // match in the response.
            mergeEvents(events, storedEvents);
        }

        // store latest data to a cache (i.e. local file).
        if (!mDataStore.storeLatestDataToLocalFile(events,
                "TmxEventList.ser")) {
            Log.e(TAG, "Failed to persist the latest event list to a local file.");
        }
    }

    /**
     * Appends to events every stored event whose Archtics id and memberIdFilter match nothing in
     * the response, so cached entries persist across refreshes until a match replaces them. For a
     * stored event that does match, its banner-shown flag is copied onto the response event. The
     * events list is modified in place.
     */
    private void mergeEvents(List<TmxEventListResponseBody.TmEvent> events, List<TmxEventListResponseBody.TmEvent> storedEvents) {
        Log.d(TAG, "mergeEvents() called with: events = [" + events + "], storedEvents = [" + storedEvents + "]");
        for (TmxEventListResponseBody.TmEvent storedEvent : storedEvents) {
            boolean found = false;
            for (TmxEventListResponseBody.TmEvent event : events) {
                //match event id and user account
                if (storedEvent.getArchticsEventId() != null && storedEvent.getArchticsEventId().equals(event.getArchticsEventId()) &&
                        storedEvent.memberIdFilter != null && storedEvent.memberIdFilter.equals(event.memberIdFilter)) {
                    found = true;
                    event.hasAddToPhoneBannerShown = storedEvent.hasAddToPhoneBannerShown;
                }
            }
            if (!found) {
                events.add(storedEvent);
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    List<EventInfo> getEventInfoList() {
        return mEventInfoList;
    }

    /**
     * Writes the counts held in mEventInfoList back into the cached raw events. Unlike
     * updateEventsCache, these setters overwrite unconditionally, so a count of zero computed here
     * does replace a stored non-zero count.
     */
    private void updateTicketCountInEventListCache() {
        Log.d(TAG, "updateTicketCountInEventListCache() called");
        // If the event info list is not available, no need to proceed further.
        if (mEventInfoList == null) {
            return;
        }

        // Get the events list from a cache (i.e. local file).
        List<TmxEventListResponseBody.TmEvent> storedEventList =
                mDataStore.getLatestKnownDataFromLocalFile("TmxEventList.ser");
        // If the events list is not available, no need to proceed further.
        if (storedEventList == null) {
            return;
        }

        // Update the ticket count (stored with the event) in cache.
        for (EventInfo eventInfo : mEventInfoList) {
            for (TmxEventListResponseBody.TmEvent storedEvent : storedEventList) {
                String eventId = eventInfo.mEventId;
                // Chooses the id the same way the EventInfo constructor fills mEventId (host event
                // id for host events, Archtics id otherwise), so both sides compare like with
                // like.
                String storedEventId = storedEvent.isHostEvent() ? storedEvent.mHostEventId : storedEvent.getArchticsEventId();

                // If both ids are valid, match and belong to the same account.
                if (!TextUtils.isEmpty(eventId) && !TextUtils.isEmpty(storedEventId) && eventId.equals(storedEventId)
                        && storedEvent.memberIdFilter != null && storedEvent.memberIdFilter.equals(eventInfo.memberIdFilter)) {
                    // Now, update the ticket count with the new value.
                    storedEvent.setTicketCount(eventInfo.mTicketCount);
                    storedEvent.setResaleCount(eventInfo.mResaleCount);
                    storedEvent.setResaleSoldCount(eventInfo.mResaleSoldCount);
                    storedEvent.setTransferCompleteCount(eventInfo.mTransferCompleteCount);
                    storedEvent.setTransferCount(eventInfo.mTransferCount);
                }
            }
        }

        // Now, update the cached (i.e. local file) with the latest event list.
        if (!mDataStore.storeLatestDataToLocalFile(storedEventList,
                "TmxEventList.ser")) {
            Log.e(TAG, "Failed to update ticket count in a local file.");
        }
    }

    /**
     * Replaces every in-memory entry whose id matches ignoring case and whose memberIdFilter
     * matches ignoring case, or is empty on both sides, then persists the counts. An entry with an
     * empty id is never replaced.
     */
    void updateEvent(EventInfo eventInfo) {

        for (int i = 0; i < mEventInfoList.size(); i++) {
            EventInfo eventInfoIWant = mEventInfoList.get(i);
            if (!TextUtils.isEmpty(eventInfoIWant.mEventId) && eventInfoIWant.mEventId.equalsIgnoreCase(eventInfo.mEventId)) {
                // Now, check that it belongs to the right account.
                if ((TextUtils.isEmpty(eventInfoIWant.memberIdFilter) &&
                        TextUtils.isEmpty(eventInfo.memberIdFilter)) ||
                        (!TextUtils.isEmpty(eventInfoIWant.memberIdFilter) &&
                                eventInfoIWant.memberIdFilter.equalsIgnoreCase(eventInfo.memberIdFilter))) {
                    // Replace the item at this index with the latest event info.
                    mEventInfoList.set(i, eventInfo);
                }
            }
        }
        updateTicketCountInEventListCache();
    }

    /**
     * Recomputes the counts of each entry with a non-empty id from one shared ticket list, then
     * persists them; each entry counts only tickets whose refEventId equals its own id.
     */
    void updateAllEvents(String currentMemberId, List<? extends TmxEventTicketsResponseBody.EventTicket> ticketsList) {
        EventInfo tempEventInfo;
        for (int i = 0; i < mEventInfoList.size(); i++) {
            tempEventInfo = mEventInfoList.get(i);
            if (!TextUtils.isEmpty(tempEventInfo.mEventId)) {
                computeTicketCounts(tempEventInfo, ticketsList);
                // computeTicketCounts already edits the same object, so this set stores the
                // element it read back into its own slot.
                mEventInfoList.set(i, tempEventInfo);
            }
        }
        updateTicketCountInEventListCache();
    }

    /**
     * Resets all five counts, then tallies each ticket for this event. Transfer status is checked
     * before posting status, so a ticket counts in at most one of the transfer or resale groups.
     * For tickets with TRANSFER COMPLETE, POSTED and SOLD the result is ticket 3, transfer 1,
     * transfer-complete 1, resale 2, resale-sold 1.
     */
    private void computeTicketCounts(EventInfo eventInfo, List<? extends TmxEventTicketsResponseBody.EventTicket> ticketsList) {

        eventInfo.mTransferCount = 0;
        eventInfo.mResaleCount = 0;
        eventInfo.mTicketCount = 0;
        eventInfo.mResaleSoldCount = 0;
        eventInfo.mTransferCompleteCount = 0;
        for (TmxEventTicketsResponseBody.EventTicket eventTicket : ticketsList) {

            // Tickets without a reference id are skipped with a log line instead of failing the
            // whole tally.
            if (TextUtils.isEmpty(eventTicket.refEventId)) {
                Log.e(TAG, "Event ticket ref event id is null.");
                continue;
            }
            if (!eventTicket.refEventId.equals(eventInfo.mEventId)) {
                continue;
            }

            eventInfo.mTicketCount++;
            // The string literal is the receiver, so a null status simply fails the test rather
            // than throwing.
            if ("TRANSFER COMPLETE".equalsIgnoreCase(eventTicket.mTransferStatus)) {
                eventInfo.mTransferCompleteCount++;
                eventInfo.mTransferCount++;
            } else if ("TRANSFER PENDING".equalsIgnoreCase(eventTicket.mTransferStatus)) {
                eventInfo.mTransferCount++;
            } else if ("SOLD".equalsIgnoreCase(eventTicket.mPostingStatus)) {
                eventInfo.mResaleSoldCount++;
                eventInfo.mResaleCount++;
            } else if ("POSTED".equalsIgnoreCase(eventTicket.mPostingStatus)) {
                eventInfo.mResaleCount++;
            }
        }
    }

    /**
     * A flattened, view-ready copy of one event; it is Parcelable so it can travel in Android
     * Intents and Bundles.
     */
    public static class EventInfo implements Parcelable {
        // Host event id for host events, otherwise the Archtics event id.
        @Nullable
        public String mEventId;
        @Nullable
        public List<String> mHostOrderIds;
        @Nullable
        public String mEventName;
        @Nullable
        public TmxEventListResponseBody.EventDate mEventDate;
        @Nullable
        public String mEventVenue;
        @Nullable
        public String mEventVenueDetails;
        @Nullable
        public String mVenueId;
        @Nullable
        public String mCountry;
        @Nullable
        public String mEventImageLink;
        public int mTicketCount;
        public int mTransferCount;
        public int mResaleSoldCount;
        public int mTransferCompleteCount;
        public int mResaleCount;
        @Nullable
        String mEventCode;
        public boolean mIsHostEvent;
        @Nullable
        public String mHostEventId;
        @Nullable
        public String mEventTimeZone;
        /**
         * Copied from the event once at construction; it does not change as time passes.
         */
        public boolean mIsPastEvent;
        @Nullable
        public String mArtistName;
        @Nullable
        public String mArtistId;
        @Nullable
        public List<TmxEventListResponseBody.HostOrder> mHostOrders;
        @Nullable
        String eventStatus;
        private boolean seriesChild;
        public long lastUpdate = 0;
        public boolean mThirdPartyResale;
        public boolean mF2FExchangeEnabled;
        public boolean mStreamingEvent;
        public String mDisplayDateTime = "";

        @Nullable
        public String tapEventId;

        /**
         * Carries the account tag set in handleResponse and is used with mEventId to tell apart
         * the same event seen by different members.
         */
        @NonNull
        public String memberIdFilter;

        public boolean hasAddToPhoneBannerShown;

        public boolean canBeTransfered;
        public boolean canBeSold;

        public TmxEventListResponseBody.PromoterBranding mPromoterBranding;
        public TmxEventListResponseBody.HealthCheck mHealthCheck;
        public boolean mUseTmtt;

        public boolean isSeriesChild() {
            return seriesChild;
        }

        /**
         * Converts one raw event, with fallbacks so that views get non-null strings where the
         * event lacks data.
         */
        public EventInfo(TmxEventListResponseBody.TmEvent tmEvent) {
            mEventId = tmEvent.mHostEvent ? tmEvent.mHostEventId : tmEvent.mArchticsEventId;
            mHostOrderIds = tmEvent.mHostOrderIds;
            mEventName = tmEvent.getEventName();
            mEventDate = tmEvent.mEventDate;
            memberIdFilter = tmEvent.memberIdFilter;
            hasAddToPhoneBannerShown = tmEvent.hasAddToPhoneBannerShown;

            // Without a venue, the venue name and time zone become empty strings, while venue
            // details, venue id and country stay null.
            if (tmEvent.getVenue() != null) {
                mEventVenue = tmEvent.getVenue().getVenueName();
                mEventVenueDetails = tmEvent.getVenue().getVenueAddress();
                mVenueId = tmEvent.getVenue().getVenueId();

                TmxEventListResponseBody.Venue.Address address = tmEvent.getVenue().getAddress();
                if (address != null) {
                    mCountry = address.getCountry();
                }

            } else {
                mEventVenue = "";
            }
            // A missing image gets a fixed placeholder link instead of null.
            if (tmEvent.getEventImage() != null) {
                mEventImageLink = tmEvent.getEventImage().getEventImageUrl();
            } else {
                // Set to default image.
                mEventImageLink = BROKEN_IMAGE_URL;
            }
            mEventCode = tmEvent.mEventCode;
            mIsHostEvent = tmEvent.mHostEvent;
            mHostEventId = tmEvent.mHostEventId;
            mEventTimeZone = tmEvent.getVenue() == null ? "" : tmEvent.getVenue().mTimeZone;
            mIsPastEvent = tmEvent.isPastEvent();
            eventStatus = tmEvent.mEventStatus;
            if (tmEvent.mAttraction != null) {
                mArtistId = tmEvent.mAttraction.mId;
                mArtistName = tmEvent.mAttraction.mName;
            }
            mHostOrders = tmEvent.getHostOrders();
            mThirdPartyResale = tmEvent.mThirdPartyResale;
            mTicketCount = tmEvent.getTicketCount();
            mTransferCompleteCount = tmEvent.getTransferCompleteCount();
            mTransferCount = tmEvent.getTransferCount();
            mResaleSoldCount = tmEvent.getResaleSoldCount();
            mResaleCount = tmEvent.getResaleCount();
            tapEventId = tmEvent.getTapEventId();
            seriesChild = tmEvent.isSeriesChild();
            canBeTransfered = tmEvent.canBeTransfered();
            canBeSold = tmEvent.canBeSold();
            mF2FExchangeEnabled = tmEvent.isF2FExchangeEnabled();
            mStreamingEvent = tmEvent.isStreamingEvent();

            // mDisplayDateTime keeps its empty-string default unless both the date and its display
            // text are present.
            if (tmEvent.mEventDate != null && tmEvent.mEventDate.mDisplayDateTime != null) {
                mDisplayDateTime = tmEvent.mEventDate.mDisplayDateTime;
            }

            mPromoterBranding = tmEvent.mPromoterBranding;
            mHealthCheck = tmEvent.mHealthCheck;
            mUseTmtt = tmEvent.useTmtt;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; adding, removing or
         * reordering a field on one side without the other shifts every following value.
         */
        private EventInfo(Parcel source) {
            mEventId = source.readString();
            mHostOrderIds = new ArrayList<String>();
            source.readStringList(mHostOrderIds);
            mEventName = source.readString();
            mEventDate = (TmxEventListResponseBody.EventDate) source.readSerializable();
            mEventVenue = source.readString();
            mEventVenueDetails = source.readString();
            mVenueId = source.readString();
            mEventImageLink = source.readString();
            mTicketCount = source.readInt();
            mTransferCount = source.readInt();
            mResaleSoldCount = source.readInt();
            mTransferCompleteCount = source.readInt();
            mResaleCount = source.readInt();
            mEventCode = source.readString();
            mIsHostEvent = source.readByte() != 0;
            mHostEventId = source.readString();
            mEventTimeZone = source.readString();
            mIsPastEvent = source.readByte() != 0;
            mArtistId = source.readString();
            mArtistName = source.readString();
            // The empty list is replaced right away by the deserialized value on the next line.
            mHostOrders = new ArrayList<TmxEventListResponseBody.HostOrder>();
            mHostOrders= (List<TmxEventListResponseBody.HostOrder>) source.readSerializable();
            eventStatus = source.readString();
            mThirdPartyResale = source.readByte() != 0;
            lastUpdate = source.readLong();
            tapEventId = source.readString();
            seriesChild = source.readByte() != 0;
            memberIdFilter = source.readString();
            hasAddToPhoneBannerShown = source.readByte() != 0;
            canBeTransfered = source.readByte() != 0;
            canBeSold = source.readByte() != 0;
            mF2FExchangeEnabled = source.readByte() != 0;
            mStreamingEvent = source.readByte() != 0;
            mDisplayDateTime = source.readString();
            mCountry = source.readString();
            mPromoterBranding = (TmxEventListResponseBody.PromoterBranding) source.readSerializable();
            mHealthCheck = (TmxEventListResponseBody.HealthCheck) source.readSerializable();
            mUseTmtt = source.readByte() != 0;
        }

        @Override
        public String toString() {
            return String.format("%s %s", mEventName, mEventVenue);
        }

        /**
         * Zero because no file descriptors are written into the parcel.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Booleans go out as single bytes, 1 or 0, and are read back as "byte != 0"; the date,
         * host orders, branding and health check use Java serialization.
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(mEventId);
            parcel.writeStringList(mHostOrderIds);
            parcel.writeString(mEventName);
            parcel.writeSerializable(mEventDate);
            parcel.writeString(mEventVenue);
            parcel.writeString(mEventVenueDetails);
            parcel.writeString(mVenueId);
            parcel.writeString(mEventImageLink);
            parcel.writeInt(mTicketCount);
            parcel.writeInt(mTransferCount);
            parcel.writeInt(mResaleSoldCount);
            parcel.writeInt(mTransferCompleteCount);
            parcel.writeInt(mResaleCount);
            parcel.writeString(mEventCode);
            parcel.writeByte((byte) (mIsHostEvent ? 1 : 0));
            parcel.writeString(mHostEventId);
            parcel.writeString(mEventTimeZone);
            parcel.writeByte((byte) (mIsPastEvent ? 1 : 0));
            parcel.writeString(mArtistId);
            parcel.writeString(mArtistName);
            parcel.writeSerializable((Serializable) mHostOrders);
            parcel.writeString(eventStatus);
            parcel.writeByte((byte) (mThirdPartyResale ? 1 : 0));
            parcel.writeLong(lastUpdate);
            parcel.writeString(tapEventId);
            parcel.writeByte((byte) (seriesChild ? 1 : 0));
            parcel.writeString(memberIdFilter);
            parcel.writeByte((byte) (hasAddToPhoneBannerShown ? 1 : 0));
            parcel.writeByte((byte) (canBeTransfered ? 1 : 0));
            parcel.writeByte((byte) (canBeSold ? 1 : 0));
            parcel.writeByte((byte) (mF2FExchangeEnabled ? 1 : 0));
            parcel.writeByte((byte) (mStreamingEvent ? 1 : 0));
            parcel.writeString(mDisplayDateTime);
            parcel.writeString(mCountry);
            parcel.writeSerializable(mPromoterBranding);
            parcel.writeSerializable(mHealthCheck);
            parcel.writeByte((byte) (mUseTmtt ? 1 : 0));

        }
        /**
         * Android uses this factory to rebuild EventInfo objects and arrays from a Parcel through
         * the private Parcel constructor.
         */
        public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
            @Override
            public EventInfo createFromParcel(Parcel in) {
                return new EventInfo(in);
            }

            @Override
            public EventInfo[] newArray(int size) {
                return new EventInfo[size];
            }
        };
    }
}
