/*
 * Gson model of the events reply: links, a list of events and alert messages, each event with
 * nested date, image, venue, attraction and host order data. fromJson builds it from a JSON
 * string, and getEvents hands out a copy of the event list. TmEvent and its nested types implement
 * Serializable, so whole event lists can be written to and read back from local storage (the
 * presenter reads one from TmxEventList.ser when loading fails). Several readers supply defaults
 * for missing data: canBeTransfered and canBeSold treat an empty flag as true, and getVenueAddress
 * joins only the address parts that are present.
 */
package com.dranotix.presencesdk.eventlist;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.common.TmxAlertMessageResponseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class TmxEventListResponseBody {
    private static final String KEY_NAME = "name";
    /**
     * Default for TmEvent.memberIdFilter, applied when the field is not otherwise set.
     */
    static final String MEMBER_ID_FOR_HOST = "*HOST*";

    @SerializedName("_links")
    @Nullable
    Link mLink;
    @SerializedName("events")
    @Nullable
    List<TmEvent> mEvents;

    @SerializedName("alert_messages")
    @Nullable
    List<TmxAlertMessageResponseObject> alertMessages;

    @Nullable
    List<TmxAlertMessageResponseObject> getAlertMessages() {
        return alertMessages;
    }

    /**
     * Gson can use this no-arg constructor for the top-level class, so a reply lacking _links or
     * events keeps these empty values instead of null.
     */
    TmxEventListResponseBody() {
        mLink = new Link();
        mEvents = new ArrayList<>();
    }

    @Nullable
    static TmxEventListResponseBody fromJson(String json) {
        Gson gson = new GsonBuilder()
                .create();
        TmxEventListResponseBody eventListResponseBody = gson.fromJson(json,
                TmxEventListResponseBody.class);
        return eventListResponseBody;
    }

    /**
     * Returns a new list each time, so callers can reorder or remove items without changing this
     * body; a null events field gives an empty list.
     */
    public List<TmEvent> getEvents() {
        if (mEvents != null) {
            return new ArrayList<>(mEvents);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * One event as sent by the server and as stored locally. Every nested type it holds is also
     * Serializable, as Java serialization of the object graph requires.
     */
    public class TmEvent implements Serializable {
        /**
         * A fixed serialVersionUID keeps files written earlier readable while the class changes
         * compatibly; changing it makes old stored lists unreadable.
         */
        static final long serialVersionUID = 483512842904272L;
        @SerializedName("host_order_ids")
        @Nullable
        List<String> mHostOrderIds;

        @SerializedName("host_orders")
        @Nullable
        public List<HostOrder> mHostOrders;

        public List<HostOrder> getHostOrders() {
            return mHostOrders;
        }

        public boolean isPastEvent() {
            return mPastEvent;
        }

        @SerializedName("past_event")
        private boolean mPastEvent;
        @SerializedName("name")
        @Nullable
        String mName;
        @SerializedName("description")
        @Nullable
        String mDescription;
        @SerializedName("event_code")
        @Nullable
        String mEventCode;
        @SerializedName("hostOrderModel")
        @Nullable
        String mHostOrderModel;
        @SerializedName("host_event")
        boolean mHostEvent;
        @SerializedName("host_event_id")
        @Nullable
        public String mHostEventId;
        @SerializedName("event_id")
        @Nullable
        public String mArchticsEventId;
        @SerializedName("unique_id")
        @Nullable
        public String tapEventId;
        @SerializedName("archtics_event_code")
        @Nullable
        public String mArchticsEventCode;
        @SerializedName("_large")
        @Nullable
        String mLarge;
        @SerializedName("_links")
        @Nullable
        Link mLink;
        @SerializedName("event_date")
        @Nullable
        EventDate mEventDate;
        @SerializedName("event_image")
        @Nullable
        EventImage mEventImage;
        @SerializedName("event_type_name")
        @Nullable
        String mEventTypeName;
        @SerializedName("venue")
        @Nullable
        Venue mVenue;
        @SerializedName("attraction")
        @Nullable
        Attraction mAttraction;

        @SerializedName("event_status")
        @Nullable
        String mEventStatus;
        @SerializedName("third_party_resale")
        boolean mThirdPartyResale;
        @SerializedName("f2f_exchange_enabled")
        boolean mF2FExchangeEnabled;
        @SerializedName("series_master")
        boolean seriesMaster;
        @SerializedName("series_child")
        boolean seriesChild;
        /**
         * Carries the MEMBER_ID_FOR_HOST value unless set otherwise.
         */
        @SerializedName("member_id_filter")
        public String memberIdFilter = MEMBER_ID_FOR_HOST;

        @SerializedName("count_ticket")
        int mTicketCount;
        @SerializedName("count_transfer")
        int mTransferCount;
        @SerializedName("count_resale_sold")
        int mResaleSoldCount;
        @SerializedName("count_transfer-complete")
        int mTransferCompleteCount;
        @SerializedName("count_resale")
        int mResaleCount;
        @SerializedName("last_update")
        long lastUpdate;
        /**
         * The server sends these two flags as strings, not booleans; the methods below interpret
         * them.
         */
        @SerializedName("canBeTransfered")
        String canBeTransfered;
        @SerializedName("canBeSold")
        String canBeSold;

        @SerializedName("streaming_event")
        boolean streamingEvent;

        private String archticsEventId;

        /**
         * Not sent under any annotated key. It is not transient either, so its value is kept when
         * the event is serialized to storage.
         */
        public boolean hasAddToPhoneBannerShown;

        /**
         * Starts with empty lists and empty nested objects instead of nulls for events built
         * through this constructor.
         */
        TmEvent() {
            mHostOrderIds = new ArrayList<>();
            mHostOrders = new ArrayList<>();
            mLink = new Link();
            mEventDate = new EventDate();
            mEventImage = new EventImage();
            mVenue = new Venue();
            mAttraction = new Attraction();
        }

        public String getEventName() {
            return this.mName;
        }

        public String getEventCode() {
            return this.mEventCode;
        }

        public boolean isHostEvent() {
            return mHostEvent;
        }

        public Venue getVenue() {
            return mVenue;
        }

        public EventImage getEventImage() {
            return mEventImage;
        }

        public final List<String> getEventOrderIds() {
            return mHostOrderIds;
        }

        public String getHostEventId() {
            return mHostEventId;
        }

        public String getArchticsEventId() {
            return this.mArchticsEventId;
        }

        public int getTicketCount() {
            return mTicketCount;
        }

        public void setTicketCount(int ticketCount) {
            this.mTicketCount = ticketCount;
        }

        public int getTransferCount() {
            return mTransferCount;
        }

        public void setTransferCount(int transferCount) {
            this.mTransferCount = transferCount;
        }

        public int getResaleSoldCount() {
            return mResaleSoldCount;
        }

        public void setResaleSoldCount(int resaleSoldCount) {
            this.mResaleSoldCount = resaleSoldCount;
        }

        public int getTransferCompleteCount() {
            return mTransferCompleteCount;
        }

        public void setTransferCompleteCount(int TransferCompleteCount) {
            this.mTransferCompleteCount = TransferCompleteCount;
        }

        public int getResaleCount() {
            return mResaleCount;
        }

        public void setResaleCount(int ResaleCount) {
            this.mResaleCount = ResaleCount;
        }

        public void setLastUpdate(long lastUpdate) {
            this.lastUpdate = lastUpdate;
        }

        public String getTapEventId() {
            return tapEventId;
        }

        public boolean isSeriesChild() {
            return seriesChild;
        }

        /**
         * A null or empty value means transferable. Otherwise Boolean.valueOf accepts only "true"
         * in any letter case: "TRUE" gives true, while "yes" or "1" gives false.
         */
        boolean canBeTransfered() {
            if (TextUtils.isEmpty(canBeTransfered)) {
                // Default to Transferrable if this field is empty.
                return true;
            } else {
                return Boolean.valueOf(canBeTransfered);
            }
        }

        /**
         * Same rule as canBeTransfered: empty means sellable, otherwise only a case-insensitive
         * "true" is true.
         */
        boolean canBeSold() {
            if (TextUtils.isEmpty(canBeSold)) {
                //Default to Exchangeable if this field is empty.
                return true;
            } else {
                return Boolean.valueOf(canBeSold);
            }
        }

        public boolean isF2FExchangeEnabled() {
            return mF2FExchangeEnabled;
        }

        public boolean isStreamingEvent() {
            return streamingEvent;
        }

    }

    /**
     * One host order attached to an event. All fields are public and nullable, read straight from
     * host_orders.
     */
    public class HostOrder implements Serializable {
        static final long serialVersionUID = 4835128422848216433L;

        @SerializedName("order_id")
        @Nullable
        public String mOrderId;
        @SerializedName("display_order_id")
        @Nullable
        public String mDisplayOrderId;
        @SerializedName("legacy_order_id")
        @Nullable
        public String mLegacyOrderId;
        @SerializedName("order_status")
        @Nullable
        public String mOrderStatus;
    }

    /**
     * Holds the self link of the reply or of an event. The constructor pre-fills an empty Self, so
     * mSelf is non-null for objects built that way.
     */
    class Link implements Serializable {
        static final long serialVersionUID = 483512842904273L;

        private class Self implements Serializable {
            static final long serialVersionUID = 483512842904274L;

            @SerializedName("href")
            @Nullable
            String mHref;
        }

        @SerializedName("self")
        @Nullable
        Self mSelf;

        Link() {
            mSelf = new Self();
        }
    }

    public class EventImage implements Serializable {
        static final long serialVersionUID = 483512842904276L;

        @SerializedName("image_id")
        @Nullable
        String mImageId;
        @SerializedName("name")
        @Nullable
        String mName;
        @SerializedName("url")
        @Nullable
        String mUrl;
        @SerializedName("width")
        int mWidth;
        @SerializedName("height")
        int mHeight;

        public String getEventImageUrl() {
            return mUrl;
        }
    }

    class Attraction implements Serializable {
        static final long serialVersionUID = 483512842903216433L;

        @SerializedName("name")
        @Nullable
        String mName;
        @SerializedName("type")
        @Nullable
        String mType;
        @SerializedName("id")
        @Nullable
        String mId;
        @SerializedName("test")
        boolean mTest;
        @SerializedName("url")
        @Nullable
        String mUrl;
        @SerializedName("locale")
        @Nullable
        String mLocale;
    }

    /**
     * Static nested class, so Gson and Java serialization can create it without an outer response
     * instance.
     */
    public static class Venue implements Serializable {
        static final long serialVersionUID = 483512842904277L;

        public static class Address implements Serializable {
            static final long serialVersionUID = 483512842904278L;

            @SerializedName("city")
            @Nullable
            String mCity;
            @SerializedName("region")
            @Nullable
            String mRegion;
            @SerializedName("country")
            @Nullable
            String mCountry;

            @Nullable
            public String getCountry() {
                return mCountry;
            }
        }

        /**
         * Altitude is kept as text while longitude and latitude are floats, matching how the reply
         * carries them.
         */
        private class GeoLocation implements Serializable {
            static final long serialVersionUID = 483512842904279L;

            @SerializedName("altitude")
            String mAltitude;
            @SerializedName("longitude")
            float mLongitude;
            @SerializedName("latitude")
            float mLatitude;
        }

        @SerializedName("name")
        @Nullable
        String mName;
        @SerializedName("timezone")
        @Nullable
        public String mTimeZone;
        @SerializedName("venue_id")
        @Nullable
        String mVenuId;
        @SerializedName("address")
        @Nullable
        Address mAddress;
        @SerializedName("geolocation")
        @Nullable
        GeoLocation mGeoLocation;

        /**
         * Pre-fills address and geolocation so code working on a Venue built this way does not
         * start from null parts.
         */
        Venue() {
            mAddress = new Address();
            mGeoLocation = new GeoLocation();
        }

        @Nullable
        public Address getAddress() {
            return mAddress;
        }

        String getVenueName() {
            return mName;
        }

        /**
         * Joins city, region and country with single spaces, skipping empty parts so there are no
         * stray spaces. For example, city "Leeds", empty region and country "UK" give "Leeds UK";
         * a null address gives "".
         */
        String getVenueAddress() {
            if (mAddress == null) {
                return "";
            }
            StringBuilder address = new StringBuilder();
            if (!TextUtils.isEmpty(mAddress.mCity)) {
                address.append(mAddress.mCity);
            }
            if (!TextUtils.isEmpty(mAddress.mRegion)) {
                // The space is added only if something is already in the builder, so a missing
                // city does not leave a leading space.
                if (address.length() > 0) {
                    address.append(' ');
                }
                address.append(mAddress.mRegion);
            }
            if (!TextUtils.isEmpty(mAddress.mCountry)) {
                if (address.length() > 0) {
                    address.append(' ');
                }
                address.append(mAddress.mCountry);
            }
            return address.toString();
        }
    }

    /**
     * Date data for an event. The server gives local, UTC and offset forms of the start and end,
     * plus override texts and flags.
     */
    public static class EventDate implements Serializable {
        static final long serialVersionUID = 483512842904275L;

        @SerializedName("multi_day")
        public boolean mIsMultiDayEvent;
        @SerializedName("datetime")
        @Nullable
        public String mDateTime;
        @SerializedName("endDatetime")
        @Nullable
        public String mEndDateTime;
        @SerializedName("date")
        @Nullable
        public String mDate;
        @SerializedName("endDate")
        @Nullable
        public String mEndDate;
        @SerializedName("time")
        @Nullable
        public String mTime;
        @SerializedName("endTime")
        @Nullable
        public String mEndTime;
        @SerializedName("has_date_override")
        public boolean mHasDateOverride;
        @SerializedName("has_time_override")
        public boolean mHasTimeOverride;
        @SerializedName("duration")
        public long mDuration;
        @SerializedName("timezone")
        @Nullable
        public String mTimeZone;
        @SerializedName("status")
        @Nullable
        public String mStatus;
        @SerializedName("datetime_utc")
        @Nullable
        public String mDateTimeUtc;
        @SerializedName("endDatetime_utc")
        @Nullable
        public String mEndDatetimeUtc;
        @SerializedName("datetime_offset")
        @Nullable
        public String mDateTimeOffset;
        @SerializedName("endDatetime_offset")
        @Nullable
        public String mEndDateTimeOffset;
        @SerializedName("endApproximate")
        public boolean endApproximate;
        /**
         * Gson can build this static class through its implicit no-arg constructor, so when
         * display_datetime is absent this stays "" rather than null.
         */
        @SerializedName("display_datetime")
        public String mDisplayDateTime = "";
        @SerializedName("date_override_text")
        public String mDateOverrideText;
        @SerializedName("time_override_text")
        public String mTimeOverrideText;
    }
}
