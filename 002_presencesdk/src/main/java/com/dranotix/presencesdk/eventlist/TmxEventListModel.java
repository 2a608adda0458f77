/*
 * Loads the signed-in user's event list from a serialized local cache and from the events
 * endpoint. It hands filtered EventInfo items to a presenter or, in refresh mode, passes the raw
 * response text to a weakly held listener. Construction reads access tokens and the venue and
 * attraction ids, then builds the GET request. startLoadingList shows cached events first and then
 * queues that request, whose onResponse and onError callbacks return here through
 * TmxNetworkRequestListener. onResponse tags each event with a member id, keeps nonzero cached
 * counts, appends cached events missing from the response and rewrites the cache file, which
 * updateTicketCountInEventListCache and removeCacheEvents also rewrite.
 */
package com.dranotix.presencesdk.eventlist;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranotix.lib.sanetime.Clock;
import com.dranotix.lib.sanetime.NTPHost;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.customui.ErrorBannerHelper;
import com.dranotix.presencesdk.customui.ErrorBannerHelper.ErrorType;
import com.dranotix.presencesdk.datastore.TmxListDataStorage;
import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.entry.PresenceEntry;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody.EventDate;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody.HostOrder;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody.TmEvent;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TMLoginConfiguration;
import com.dranotix.presencesdk.login.TmxMemberHelper;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.DateUtil;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PsdkFlavorHelper;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TmxEventListModel implements TmxNetworkRequestListener {

    private static final String TAG = TmxEventListModel.class.getName();
    private static final String EVENT_IDS_DEBUG_TAG = "EventIDS:";
    private static final String TMX_EVENTS_PERSISTENT_DATA_FILE_NAME = "TmxEventList.ser";
    /**
     * Base address for the event list GET; constructCompleteUrl appends the venueId and
     * attractionId query parameters when they are configured.
     */
    private static final String TMX_EVENTS_REQUEST_URL = "https://uapi.vendor.example/tmx/v1/events.json";
    private static final String TMX_MEMBERS_REQUEST_URL = "https://uapi.vendor.example/tmx/v1/member/createSecretKey";
    /**
     * Value written into memberIdFilter for every host event in onResponse, so host events carry a
     * marker no Archtics member id shares.
     */
    private static final String HOST_MEMBER = "*HOST*";
    private static final String UPDATED_EVENT_LIST = "events_last_updated";
    private static final String HOST_TICKET_TRANSFER_CACHED_FILE_NAME = "host_transferdetails";
    private static final String TMX_FILE_EXTENSION = ".ser";
    /**
     * Static, so every instance shares it; checkIfGameDayOnList sets it and onError reads it right
     * after populateEventInfoList has refreshed it.
     */
    private static boolean isEventsGameDay;

    private Context mContext;
    private String mHostAccessToken;
    private String mArchticsAccessToken;
    private String mArchticsVenueId = "";
    private String mArchticsAttractionId = "";
    /**
     * Chooses where results go: when true, responses and errors go to the update listener and the
     * flag is reset to false; when false, the presenter gets them.
     */
    boolean mRefreshEventList = false;
    /**
     * Held weakly so the model does not keep the listener alive; get() can return null, and each
     * use checks for that.
     */
    private WeakReference<EventListUpdateListener> mEventListUpdateListener;
    private TmxNetworkRequestQueue mRequestQueue;
    private TmxNetworkRequest mEventListRequest;
    private TmxEventListPresenter mPresenter;
    /**
     * Set to false each time a request is built and to true on an error callback or when
     * startLoadingList finds no connection.
     */
    AtomicBoolean receiveErrorResponse = new AtomicBoolean(false);
    /**
     * Member id captured when the request is built; onResponse stamps Archtics events with it, so
     * results stay tied to the member selected at send time even if the selection changes before
     * the reply arrives.
     */
    private String requestedMemberId;

    /**
     * Flattened, Parcelable view of one TmEvent that the list UI and the ticket-count cache update
     * work from.
     */
    public static class EventInfo implements Parcelable {

        @Nullable public String mEventId;
        @Nullable public List<String> mHostOrderIds;
        @Nullable public String mEventName;
        @Nullable public EventDate mEventDate;
        @Nullable public String mEventVenue;
        @Nullable public String mEventVenueDetails;
        @Nullable public String mEventImageLink;
        public int mTicketCount;
        public int mTransferCount;
        public int mResaleSoldCount;
        public int mTransferCompleteCount;
        public int mResaleCount;
        @Nullable String mEventCode;
        public boolean mIsHostEvent;
        @Nullable public String mHostEventId;
        @Nullable public String mEventTimeZone;
        public boolean mIsPastEvent;
        @Nullable public String mArtistName;
        @Nullable public String mArtistId;
        @Nullable public List<HostOrder> mHostOrders;
        @Nullable String eventStatus;
        private boolean seriesChild;
        public boolean mThirdPartyResale;
        public long lastUpdate = 0;
        @Nullable public String tapEventId;

        /**
         * .Aware of the MemberId in which the event was reported by EventList response.
         * .Host events equal to: "*HOST*"
         * .Archtics events equal to: {"first previous loggedIn memberId available in database"}
         * .EventList could contain:  "archtics events" from multiple members
         */
        @NonNull
        public String memberIdFilter;

        /**
         * Copies the fields from a parsed TmEvent. mEventId is the host event id for host events
         * and the Archtics event id otherwise, and updateTicketCountInEventListCache matches on
         * the same choice.
         */
        public EventInfo(TmEvent tmEvent) {
            mEventId = tmEvent.mHostEvent ? tmEvent.mHostEventId : tmEvent.mArchticsEventId;
            mHostOrderIds = tmEvent.mHostOrderIds;
            mEventName = tmEvent.getEventName();
            mEventDate = tmEvent.mEventDate;
            memberIdFilter = tmEvent.memberIdFilter;

            // Without a venue, the name becomes an empty string so the list can still show a
            // label.
            if (tmEvent.getVenue() != null) {
                mEventVenue = tmEvent.getVenue().getVenueName();
                mEventVenueDetails = tmEvent.getVenue().getVenueAddress();
            } else {
                mEventVenue = "";
            }

            // Events without an image get a fixed placeholder link instead of null.
            if (tmEvent.getEventImage() != null) {
                mEventImageLink = tmEvent.getEventImage().getEventImageUrl();
            } else {
                mEventImageLink = BROKEN_IMAGE_URL;
            }

            mEventCode = tmEvent.mEventCode;
            mIsHostEvent = tmEvent.mHostEvent;
            mHostEventId = tmEvent.mHostEventId;

            // An empty time zone stands for a missing venue.
            mEventTimeZone = tmEvent.getVenue() == null ? "" : (tmEvent.getVenue().mTimeZone);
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
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; adding or moving a field
         * means changing both methods in step.
         */
        private EventInfo(Parcel source) {
            mEventId = source.readString();

            mHostOrderIds = new ArrayList<>();
            source.readStringList(mHostOrderIds);

            mEventName = source.readString();
            // EventDate travels as a Serializable, so the cast must match the type written in
            // writeToParcel.
            mEventDate = (EventDate) source.readSerializable();
            mEventVenue = source.readString();
            mEventVenueDetails = source.readString();
            mEventImageLink = source.readString();

            mTicketCount = source.readInt();
            mTransferCount = source.readInt();
            mResaleSoldCount = source.readInt();
            mTransferCompleteCount = source.readInt();
            mResaleCount = source.readInt();
            mEventCode = source.readString();
            mIsHostEvent = (source.readByte() != 0);
            mHostEventId = source.readString();
            mEventTimeZone = source.readString();
            mIsPastEvent = source.readByte() != 0;
            mArtistId = source.readString();
            mArtistName = source.readString();

            mHostOrders = new ArrayList<>();
            // Host orders travel as one Serializable value, so this read replaces the list created
            // just above.
            mHostOrders = (List<HostOrder>) source.readSerializable();

            eventStatus = source.readString();
            mThirdPartyResale = source.readByte() != 0;
            lastUpdate = source.readLong();
            tapEventId = source.readString();
            seriesChild = source.readByte() != 0;
            // Read last because writeToParcel writes it last.
            memberIdFilter = source.readString();
        }

        @Override
        public String toString() {
            // Joins the name and the venue with a space, for example "Finals Arena"; a missing
            // venue name shows as "null".
            return String.format("%s %s", mEventName, mEventVenue);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // The write order here defines the parcel layout that the private Parcel constructor
            // reads back.
            parcel.writeString(mEventId);
            parcel.writeStringList(mHostOrderIds);
            parcel.writeString(mEventName);
            parcel.writeSerializable(mEventDate);
            parcel.writeString(mEventVenue);
            parcel.writeString(mEventVenueDetails);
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
            // The cast requires the host order list object to implement Serializable.
            parcel.writeSerializable((Serializable) mHostOrders);
            parcel.writeString(eventStatus);
            parcel.writeByte((byte) (mThirdPartyResale ? 1 : 0));
            parcel.writeLong(lastUpdate);
            parcel.writeString(tapEventId);
            parcel.writeByte((byte) (seriesChild ? 1 : 0));
            parcel.writeString(memberIdFilter);
        }

        /**
         * Standard Parcelable factory that Android uses to rebuild EventInfo items from a Parcel.
         */
        public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
            @Override
            public EventInfo createFromParcel(Parcel parcel) {
                return new EventInfo(parcel);
            }

            @Override
            public EventInfo[] newArray(int size) {
                return new EventInfo[size];
            }
        };

        public boolean isSeriesChild() {
            return seriesChild;
        }

    }

    /**
     * Current filtered list: startLoadingList replaces it, onResponse clears it,
     * populateEventInfoList reassigns it, and onError passes it to onLoadFinished.
     */
    List<EventInfo> mEventInfoList = new ArrayList<>();
    /**
     * Placeholder image link given to events that have no image.
     */
    private static final String BROKEN_IMAGE_URL = "http://abc.com/favorite_image.png";

    private static final String TMX_ARCTICS_VENUE_ID_PARAM_KEY = "venueId";
    private static final String TMX_ARCTICS_ATTRACTION_ID_PARAM_KEY = "attractionId";

    /**
     * Listener-based constructor with no presenter. Pass refreshEventList as true so that
     * getEventListFromServer sends the request and results reach the listener.
     */
    public TmxEventListModel(
        final Context context,
        boolean refreshEventList,
        EventListUpdateListener eventListUpdateListener) {

        if (eventListUpdateListener != null) {
            mEventListUpdateListener = new WeakReference<>(eventListUpdateListener);
        }
        mRefreshEventList = refreshEventList;
        initTmxEventListModel(context);
    }

    /**
     * Presenter-based constructor. mRefreshEventList stays false, so responses fill the
     * presenter's list.
     */
    TmxEventListModel(final Context context, TmxEventListPresenter eventListPresenter) {
        mPresenter = eventListPresenter;
        initTmxEventListModel(context);
    }

    /**
     * Reads both tokens once and builds the event request at once, so getEventListFromServer can
     * queue it with no further setup.
     */
    private void initTmxEventListModel(Context context) {
        mContext = context;
        ConfigManager configManager = ConfigManager.getInstance(mContext);
        TMLoginConfiguration tmLoginConfiguration = configManager.getLoginConfiguration(TMLoginApi.BackendName.ARCHTICS);
        mHostAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
        mArchticsAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);

        // With no Archtics configuration, the venue and attraction ids stay empty and the request
        // URL has no query string.
        if (tmLoginConfiguration != null) {
            mArchticsVenueId = tmLoginConfiguration.getVenueId();
            mArchticsAttractionId = tmLoginConfiguration.getAttractionId();
        }

        mEventInfoList = new ArrayList<>();
        mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);

        mEventListRequest = createEventListInfoRequest();

    }

    /**
     * Has effect only in refresh mode. It queues the request built at construction, and when
     * offline it shows a banner only if a presenter exists.
     */
    public void getEventListFromServer() {
        if (mRefreshEventList) {
            if (TmxNetworkUtil.isDeviceConnected(mContext)) {
                mRequestQueue.addNewRequest(mEventListRequest);
            } else if (mPresenter != null) {
                mPresenter.displayErrorBanner(ErrorType.ERROR_BANNER_NO_CONNECTION);
            }
        }
    }

    /**
     * Queues a fresh member secret POST; its result goes to PresenceEntry, not to the event list.
     */
    void getMemberSecretFromServer() {
        mRequestQueue.addNewRequest(createMemberSecretRequest());
    }

    /**
     * Rebuilding the request here resets receiveErrorResponse and captures the current member id
     * before any network call. The cache is shown first so the user sees known events while the
     * request is pending.
     */
    void startLoadingList() {
        mEventInfoList = new ArrayList<>();
        mEventListRequest = createEventListInfoRequest();

        // load cached event list
        TmxListDataStorage<TmEvent> eventListDataStore = new TmxListDataStorage<>(mContext, TmEvent.class);
        List<TmEvent> eventList = eventListDataStore.getLatestKnownDataFromLocalFile(TMX_EVENTS_PERSISTENT_DATA_FILE_NAME);
        List<EventInfo> eventInfoList = filterEvents(eventList);
        // filterEvents returns an empty list for a missing cache, but the presenter is only given
        // a swap when a cache file was actually read.
        if (eventList != null && mPresenter != null) {
            mPresenter.swapList(eventInfoList);
        }
        // Offline, the cached list is final: the banner is shown and onLoadFinished receives the
        // cached, filtered events.
        if (!TmxNetworkUtil.isDeviceConnected(mContext)) {
            receiveErrorResponse.set(true);
            if (mPresenter != null) {
                mPresenter.displayErrorBanner(ErrorType.ERROR_BANNER_NO_CONNECTION);
                mPresenter.onLoadFinished(eventInfoList);
            }
        } else {
            //load event list from the server
            mRequestQueue.addNewRequest(mEventListRequest);
        }
    }

    /**
     * Builds the query from whichever ids are non-empty. For example, venue "12" and attraction
     * "7" give "?venueId=12&attractionId=7", and venue "12" with an empty attraction gives
     * "?venueId=12".
     */
    private String constructCompleteUrl() {
        String requestedUrl = TMX_EVENTS_REQUEST_URL;
        if (!TextUtils.isEmpty(mArchticsVenueId) && !TextUtils.isEmpty(mArchticsAttractionId)) {
            requestedUrl = String.format(
                "%s?%s=%s&%s=%s", TMX_EVENTS_REQUEST_URL, TMX_ARCTICS_VENUE_ID_PARAM_KEY,
                mArchticsVenueId, TMX_ARCTICS_ATTRACTION_ID_PARAM_KEY, mArchticsAttractionId);
        } else if (!TextUtils.isEmpty(mArchticsVenueId)) {
            requestedUrl = String.format(
                "%s?%s=%s", TMX_EVENTS_REQUEST_URL, TMX_ARCTICS_VENUE_ID_PARAM_KEY, mArchticsVenueId);
        } else if (!TextUtils.isEmpty(mArchticsAttractionId)) {
            requestedUrl = String.format(
                "%s?%s=%s", TMX_EVENTS_REQUEST_URL, TMX_ARCTICS_ATTRACTION_ID_PARAM_KEY,
                mArchticsAttractionId);
        }
        return requestedUrl;
    }

    /**
     * Besides building the request, this resets receiveErrorResponse and stores requestedMemberId,
     * so calling it matters even before the request is sent.
     */
    private TmxNetworkRequest createEventListInfoRequest() {
        receiveErrorResponse.set(false);
        requestedMemberId = UserInfoManager.getInstance(mContext).getMemberId();

        TmxNetworkRequest tmxNetworkRequest =
            new TmxNetworkRequest(mContext, Request.Method.GET, constructCompleteUrl(), "",
                new TmxNetworkResponseListener(this),
                new TmxNetworkResponseErrorListener(this)) {
                // Volley calls this when the request is sent, so tokens are re-read from
                // TokenManager each time and a token refreshed after construction is still used.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = super.getHeaders();

                    if (null == headers) {
                        headers = new HashMap<>();
                    }
                    // Reload the access tokens each time the headers are built
                    if (mContext != null) {
                        mHostAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
                        mArchticsAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);
                    }

                    if (!TextUtils.isEmpty(mHostAccessToken)) {
                        // The mock flavor omits the Bearer Authorization header but still sends
                        // Access-Token-Host.
                        if (!PsdkFlavorHelper.isMockFlavor()) {
                            String authorizationValue = String.format("Bearer %s"
                                , TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST));
                            headers.put("Authorization", authorizationValue);
                        }
                        headers.put("Access-Token-Host", mHostAccessToken);
                        Log.d(TAG, "Request EventList HEADERS host:Access-Token-Host set");
                    }
                    // The branding color header is only added with an Archtics token.
                    if (!TextUtils.isEmpty(mArchticsAccessToken)) {
                        headers.put("Access-Token-Archtics", mArchticsAccessToken);
                        headers.put("x-tmx-branding-color", PresenceSdkBrandingColor.getHexBrandingColor(mContext));
                        Log.d(TAG, "Request EventList HEADERS arth:Access-Token-Archtics set");
                    }
                    return headers;
                }
            };

        // These flags use the tokens present at build time, while the headers use the tokens
        // present at send time.
        tmxNetworkRequest.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        tmxNetworkRequest.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));
        tmxNetworkRequest.setTag(RequestTag.GET_ALL_EVENTS);
        return tmxNetworkRequest;
    }

    /**
     * Posts the member body from TmxMemberHelper. Its headers use the tokens read at construction,
     * because unlike the event request it does not reload them.
     */
    private TmxNetworkRequest createMemberSecretRequest() {
        final String finalStringRequest = TmxMemberHelper.getMembersPostBody(mContext);

        TmxNetworkRequest tmxNetworkRequest =
            new TmxNetworkRequest(mContext, Request.Method.POST, TMX_MEMBERS_REQUEST_URL, finalStringRequest,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        TmxMemberSecretResponseBody memberSecretResponseBody = TmxMemberSecretResponseBody.fromJson(response);

                        // Stores the returned key when none is stored or when it differs ignoring
                        // case; an identical key leaves storage untouched.
                        if (PresenceEntry.shared.getSecretKey(mContext) == null ||
                            (!memberSecretResponseBody.mSecretKey.equalsIgnoreCase(PresenceEntry.shared.getSecretKey(mContext)))) {
                            Log.d(TAG, "New Secret storing");
                            PresenceEntry.shared.storeSecretKey(mContext, memberSecretResponseBody.mSecretKey);
                        }
                    }
                }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Member secret request failed: " + error);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = super.getHeaders();

                    if (null == headers) {
                        headers = new HashMap<>();
                    }
                    if (!TextUtils.isEmpty(mHostAccessToken)) {
                        headers.put("Access-Token-Host", mHostAccessToken);
                        if (!PsdkFlavorHelper.isMockFlavor()) {
                            String authorizationValue = String.format("Bearer %s", mHostAccessToken);
                            headers.put("Authorization", authorizationValue);
                        }
                    }
                    if (!TextUtils.isEmpty(mArchticsAccessToken)) {
                        headers.put("Access-Token-Archtics", mArchticsAccessToken);
                    }
                    return headers;
                }
            };

        tmxNetworkRequest.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        tmxNetworkRequest.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));
        tmxNetworkRequest.setTag(RequestTag.MEMBER_SECRET);
        return tmxNetworkRequest;
    }

    /**
     * Presenter-path helper: filters, swaps the list, hides progress, then refreshes
     * isEventsGameDay from the new list. It needs a non-null mPresenter.
     */
    private void populateEventInfoList(List<TmEvent> events) {
        mEventInfoList = filterEvents(events);
        mPresenter.swapList(mEventInfoList);
        mPresenter.hideProgress();
        checkIfGameDayOnList(mEventInfoList);
    }

    /**
     * Host events are kept only for the default account. Archtics events are kept when their
     * memberIdFilter equals the selected member id, or kept regardless when no member is selected.
     * Example: with member "A" selected and no default account, events tagged "A", "B" and the
     * host marker give only the "A" event.
     */
    private List<EventInfo> filterEvents(List<TmEvent> events) {
        List<EventInfo> eventsFiltered = new ArrayList<>();

        if (events == null) {
            return eventsFiltered;
        }

        String selectedMemberId = UserInfoManager.getInstance(mContext).getMemberId();
        boolean isDefaultAccount = UserInfoManager.getInstance(mContext).isDefaultAccount();

        for (TmEvent tmEvent: events) {
            if (tmEvent.mHostEvent) {
                if (isDefaultAccount) {
                    eventsFiltered.add(new EventInfo(tmEvent));
                }
            } else {
                if (selectedMemberId == null || selectedMemberId.equals(tmEvent.memberIdFilter)) {
                    eventsFiltered.add(new EventInfo(tmEvent));
                }
            }
        }
        return eventsFiltered;
    }

    /**
     * Check if there's any game day event(other than host event) on the list
     */
    private void checkIfGameDayOnList(List<EventInfo> sortedList) {
        // Reset first, so a list without a game day clears a value left by an earlier list.
        isEventsGameDay = false;
        for (EventInfo event : sortedList) {
            // The assignment inside the condition records each non-host result; the loop stops at
            // the first game day, leaving the flag true.
            if (!event.mIsHostEvent && (isEventsGameDay = DateUtil.isGameDay(event.mEventDate, false))) {
                break;
            }
        }
    }

    /**
     * Success callback: sync the clock if needed, stop the swipe spinner, parse, tag, merge with
     * the cache, persist, and then deliver to either the listener or the presenter.
     */
    @Override
    public void onResponse(String response) {
        Log.d(TAG, "Model::EventList response Comes:" + response);

        syncTimeWithNTPServer();

        if(mPresenter != null){
            mPresenter.updateSwipeRefreshLayoutStatus(false);
        }

        TmxEventListResponseBody eventListResponseBody =
            TmxEventListResponseBody.fromJson(response);

        // An unparsable body ends here with the cache and list untouched; receiveErrorResponse is
        // not set.
        if(eventListResponseBody == null){
            return;
        }

        // The old list is cleared before any result is ready, so the presenter path must refill it
        // through populateEventInfoList.
        mEventInfoList.clear();

        List<TmEvent> tmEvents = eventListResponseBody.getEvents();

        Log.d(TAG, "Events comes:" + tmEvents.size());

        for (TmEvent tmEvent : tmEvents) {
            Log.d(EVENT_IDS_DEBUG_TAG, "======= EventName:" + tmEvent.mName);
            Log.d(EVENT_IDS_DEBUG_TAG, "hostLegacyOrderId=" +
                ((tmEvent.getHostOrders() != null && tmEvent.getHostOrders().size() > 0) ? tmEvent.getHostOrders().get(0).mLegacyOrderId : "No orders"));
            Log.d(EVENT_IDS_DEBUG_TAG, "hostOrderId=" + ((tmEvent.getHostOrders() != null && tmEvent.getHostOrders().size() > 0) ? tmEvent.getHostOrders().get(0).mOrderId : "No orders"));
            Log.d(EVENT_IDS_DEBUG_TAG, "hostLegacyEventId=" + tmEvent.mHostEventId);
            Log.d(EVENT_IDS_DEBUG_TAG, "archticsDsnEventId=" + tmEvent.tapEventId);

            // Tagging must happen before the cache comparison below, because matches require equal
            // memberIdFilter values.
            if (!tmEvent.mHostEvent) {
                tmEvent.memberIdFilter = this.requestedMemberId;
            } else {
                tmEvent.memberIdFilter = HOST_MEMBER;
            }
        }

        TmxListDataStorage<TmEvent> eventListDataStore = new TmxListDataStorage<>(mContext, TmEvent.class);
        List<TmEvent> eventListStored = eventListDataStore.getLatestKnownDataFromLocalFile(TMX_EVENTS_PERSISTENT_DATA_FILE_NAME);

        // For Archtics events matched by event id and member, a nonzero cached count replaces the
        // server's count. For example, cached tickets 4 and server 0 give 4, while cached 0 keeps
        // the server value.
        if(eventListStored != null){
            for (TmEvent tmEvent : tmEvents) {
                for (TmEvent tmEventStored : eventListStored) {
                    if (tmEventStored.getArchticsEventId() != null && tmEventStored.getArchticsEventId().equals(tmEvent.getArchticsEventId())
                        && tmEvent.memberIdFilter != null && tmEvent.memberIdFilter.equals(tmEventStored.memberIdFilter) ) {
                        //We will keep original ticket count and resale count stored previously

                        if (tmEventStored.mTicketCount != 0) {
                            tmEvent.mTicketCount = tmEventStored.mTicketCount;
                        }

                        if (tmEventStored.mTransferCount != 0) {
                            tmEvent.mTransferCount = tmEventStored.mTransferCount;
                        }

                        if (tmEventStored.mResaleSoldCount != 0) {
                            tmEvent.mResaleSoldCount = tmEventStored.mResaleSoldCount;
                        }

                        if (tmEventStored.mTransferCompleteCount != 0) {
                            tmEvent.mTransferCompleteCount = tmEventStored.mTransferCompleteCount;
                        }

                        if (tmEventStored.mResaleCount != 0) {
                            tmEvent.mResaleCount = tmEventStored.mResaleCount;
                        }
                    }
                }
            }

            // Runs after count preservation so that cached events the response lacks are appended
            // to the same list that gets stored.
            mergeEvents(tmEvents, eventListStored);
        }

        // Persists the merged list, so the cache keeps events from earlier responses; a failed
        // write is only logged.
        if (!eventListDataStore.storeLatestDataToLocalFile(tmEvents, TMX_EVENTS_PERSISTENT_DATA_FILE_NAME)) {
            Log.e(TAG, "Failed to persist the latest event list to a local file.");
        }

        // The listener receives the raw response text, not the merged list, and the flag is
        // cleared so later responses take the presenter path.
        if (mRefreshEventList) {
            if (mEventListUpdateListener != null) {
                if (response != null) {
                    EventListUpdateListener eventListUpdateListener = mEventListUpdateListener.get();
                    if (eventListUpdateListener != null) {
                        eventListUpdateListener.onResponse(response);
                    }
                }
            }
            mRefreshEventList = false;
        } else {
            // The presenter path shows the merged list, including cached events absent from this
            // response, and records the update time.
            populateEventInfoList(tmEvents);
            ErrorBannerHelper.logLastUpdate(UPDATED_EVENT_LIST);
            mPresenter.onLoadFinished(mEventInfoList);

            //Prefetch Payload for each event if prefetching is not disabled
            if (!PresenceSDK.getPresenceSDK(mContext).isPrefetchDisabled()) {
                for (TmEvent tmEvent : tmEvents) {
                    TmxObjectDataStorage<Object> tmxStorage = new TmxObjectDataStorage<>(mContext);
                    if (tmEvent.mHostEvent) {
                        String transferDetailsCachedFileName =
                            String.format("%s_%s%s", tmEvent.mHostEventId, HOST_TICKET_TRANSFER_CACHED_FILE_NAME, TMX_FILE_EXTENSION);
                        if (mContext != null) {
                            String path = mContext.getFilesDir().getAbsolutePath();
                            tmxStorage.deleteFile(path, transferDetailsCachedFileName);
                        }
                    }
                }

                // Prefetching covers the merged list, cached-only events included.
                if (!tmEvents.isEmpty()) {
                    TmxTicketsPrefetcher.getInstance(mContext).prefetchTickets(tmEvents);
                }
            }

        }
    }

    /**
     * Syncs only when barcode V2 is enabled and the clock has no time yet; any exception is logged
     * and swallowed so the event list handling continues.
     */
    private void syncTimeWithNTPServer() {
        if (mContext != null && PresenceSDK.getPresenceSDK(mContext).isBarcodeV2Enabled()) {
            try {
                if (Clock.getInstance(mContext).now() == null) {
                    Clock.getInstance(mContext).sync(NTPHost.GOOGLE, new Clock.Callback() {
                        @Override
                        public void onComplete(long l, Date date) {
                            Log.d(TAG, "onComplete() called with: offset = [" + l + "], now = [" +
                                date + "]");
                        }
                    });
                }
            } catch (Exception ex) {
                Log.d(TAG, "Message: " + ex.getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * For each stored event, searches the current list for one with the same non-null Archtics
     * event id and memberIdFilter; a stored event with no such match is appended to events, which
     * grows in place.
     */
    private void mergeEvents(List<TmEvent> events, List<TmEvent> storedEvents){
        for (TmEvent tmEventStored : storedEvents) {
            boolean isFound = false;
            for (TmEvent tmEvent: events) {
                if (tmEventStored.getArchticsEventId() != null && tmEventStored.getArchticsEventId().equals(tmEvent.getArchticsEventId())
                    && tmEventStored.memberIdFilter != null && tmEventStored.memberIdFilter.equals(tmEvent.memberIdFilter) ) {
                    isFound = true;
                }
            }
            if(!isFound){
                events.add(tmEventStored);
            }
        }
    }

    /**
     * Error callback: sync the clock, mark the error, then notify the listener, or fall back to
     * the cache for the presenter.
     */
    @Override
    public void onError(int statusCode, String errorDetails) {
        Log.d(TAG, "EventList reports Error. Status code: " + statusCode + " error: " + errorDetails);

        syncTimeWithNTPServer();

        // Set before the early returns, so even a silent error is recorded.
        receiveErrorResponse.set(true);

        // Status -1 with no details is treated as an empty network error: nothing is shown and
        // onLoadFinished is not called.
        if(statusCode == -1 && TextUtils.isEmpty(errorDetails)){
            Log.d(TAG, "Volley reports an empty error");
            return;
        }

        if (null == mContext) {
            Log.e(TAG, "Context is null.");
            return;
        }
        // Decided from the status code before any cache lookup; used only on the presenter path.
        boolean showGameDay = GameDayHelper.shouldLaunchGameDay(statusCode);

        // Check if network connection available and the banner view is accessible
        if (TmxNetworkUtil.isDeviceConnected(mContext) && null != PresenceSDK.getPresenceSDK(mContext).getMainView()
            && mPresenter != null) {
            mPresenter.displayErrorBanner(ErrorType.ERROR_BANNER_GET_EVENTS_FAILED);
        }

        if (mRefreshEventList) {
            if(mEventListUpdateListener != null){
                EventListUpdateListener eventListUpdateListener = mEventListUpdateListener.get();
                if (eventListUpdateListener != null) {
                    eventListUpdateListener.onError(statusCode, errorDetails);
                }
            }
            mRefreshEventList = false;
        } else {
            // Read before the cache lookup because both branches gate the game day dialog on an
            // Archtics login.
            boolean isArchticsLoggedIn = TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.ARCHTICS);

            /*
             * When the refresh fails, try to load from cache, and check for their game day status.
             * If Non game day, do not launch game day dialog
             */
            TmxListDataStorage<TmEvent> tmxEventListDataStorage = new TmxListDataStorage<>(mContext, TmEvent.class);
            List<TmEvent> eventList = tmxEventListDataStorage.getLatestKnownDataFromLocalFile(TMX_EVENTS_PERSISTENT_DATA_FILE_NAME);

            if (eventList != null) {
                // Must run before isEventsGameDay is read below, since it recomputes that flag
                // from the cached list.
                populateEventInfoList(eventList);
                //show error: the request to fetch event has been failed.
                mPresenter.displayErrorBanner(ErrorType.ERROR_BANNER_GET_EVENTS_FAILED);

                // With a cache, the dialog opens only when no cached non-host event is on a game
                // day.
                if (showGameDay && !isEventsGameDay && isArchticsLoggedIn) {
                    mPresenter.launchGameDayDialog();
                }
            } else {
                // With no cache, a game day status code and an Archtics login are enough to open
                // the dialog.
                if (showGameDay && isArchticsLoggedIn) {
                    mPresenter.launchGameDayDialog();
                }
            }

            // Gets the cached, filtered list when a cache exists; otherwise it gets the list this
            // model already held.
            mPresenter.onLoadFinished(mEventInfoList);
        }
    }

    /**
     * Writes the in-memory counts back to the cache. A stored event matches when its host or
     * Archtics id, chosen as EventInfo does, equals mEventId and its memberIdFilter matches too.
     */
    void updateTicketCountInEventListCache() {
        if (null == mEventInfoList) {
            return;
        }
        TmxListDataStorage<TmEvent> eventListDataStore = new TmxListDataStorage<>(mContext, TmEvent.class);
        List<TmEvent> eventListStored = eventListDataStore.getLatestKnownDataFromLocalFile(TMX_EVENTS_PERSISTENT_DATA_FILE_NAME);
        // With no cache file, nothing is written; this method never creates the file.
        if (null == eventListStored) {
            return;
        }

        for (EventInfo eventInfo : mEventInfoList) {
            for (TmEvent tmEventStored : eventListStored) {
                String eventId = eventInfo.mEventId;
                String storedEventId = tmEventStored.getIsHostEvent() ? tmEventStored.mHostEventId : tmEventStored.getArchticsEventId();
                if (!TextUtils.isEmpty(eventId) && !TextUtils.isEmpty(storedEventId) && eventId.equals(storedEventId) &&
                    tmEventStored.memberIdFilter != null && tmEventStored.memberIdFilter.equals(eventInfo.memberIdFilter)) {
                    tmEventStored.setTicketCount(eventInfo.mTicketCount);
                    tmEventStored.setResaleCount(eventInfo.mResaleCount);
                    tmEventStored.setResaleSoldCount(eventInfo.mResaleSoldCount);
                    tmEventStored.setTransferCompleteCount(eventInfo.mTransferCompleteCount);
                    tmEventStored.setTransferCount(eventInfo.mTransferCount);
                }
            }
        }
        // Rewrites the whole stored list, including events that matched nothing.
        if (!eventListDataStore.storeLatestDataToLocalFile(eventListStored, TMX_EVENTS_PERSISTENT_DATA_FILE_NAME)) {
            Log.e(TAG, "Failed to update ticket count in a local file.");
        }
    }

    /**
     * Receives refresh-mode results: the raw response body on success, or the status code and
     * details on error.
     */
    public interface EventListUpdateListener {
        void onResponse(String response);

        void onError(int statusCode, String errorDetails);
    }

    /**
     * Static, so it works without a model instance. For example, HOST keeps only non-host events,
     * and any other backend keeps only host events.
     */
    public static void removeCacheEvents(final Context context, TMLoginApi.BackendName entryType){
        TmxListDataStorage<TmEvent> eventListDataStorage = new TmxListDataStorage<>(context, TmEvent.class);
        List<TmEvent> eventListStored = eventListDataStorage.getLatestKnownDataFromLocalFile(TMX_EVENTS_PERSISTENT_DATA_FILE_NAME);
        if(eventListStored == null){
            return;
        }

        ArrayList<TmEvent> newEventList = new ArrayList<>();
        //Keep only the cached events that don't belong to the given backend:
        //Host events are dropped for Host, Archtics events for Archtics
        for (TmEvent tmEvent : eventListStored) {
            if(tmEvent.getIsHostEvent() != (entryType == TMLoginApi.BackendName.HOST)){
                newEventList.add(tmEvent);
            }
        }

        // Replaces the cache file with the remaining events, which may be an empty list; a write
        // failure is only logged.
        if (!eventListDataStorage.storeLatestDataToLocalFile(newEventList, TMX_EVENTS_PERSISTENT_DATA_FILE_NAME)) {
            Log.e(TAG, "Failed to update ticket count in a local file.");
        }
    }
}
