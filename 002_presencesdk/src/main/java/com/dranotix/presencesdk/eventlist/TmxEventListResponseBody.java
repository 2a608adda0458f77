/*
 * Gson model for an event-list response: fromJson parses the JSON body into this object, whose
 * events list holds TmEvent entries that nest venue, date, image, attraction, link and host-order
 * objects. Field initializers and the no-argument constructors give nested objects and lists
 * non-null defaults, so keys missing from the JSON leave those defaults in place, while an
 * explicit JSON null replaces them with null, hence the Nullable marks. Callers read the data
 * through getters such as getEvents, which copies the list, and TmEvent's getters. TmEvent's count
 * setters change counts on an already parsed event in place.
 */
package com.dranotix.presencesdk.eventlist;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class encapsulates all the event list data retrieved by member information
 * {@link #fromJson(String)} used to parse json response body.
 * <p>
 * Usage:
 *   Gson gson = new GsonBuilder().create();
 *   TmxEventListResponseBody body  = gson.fromJson(json, TmxEventListResponseBody.class);
 */
public final class TmxEventListResponseBody {
    /**
     * Default for each TmEvent's memberIdFilter, kept whenever the JSON has no member_id_filter
     * key.
     */
    static final String MEMBER_ID_FOR_HOST = "*HOST*";

    /**
     * Starts as an empty Link so a response without _links still yields a non-null value.
     */
    @SerializedName("_links")
    @Nullable
    Link mLink = new Link();

    /**
     * Empty by default, so a body without an events key parses to an empty list rather than null.
     */
    @SerializedName("events")
    @Nullable
    List<TmEvent> mEvents = new ArrayList<>();

    TmxEventListResponseBody() {
    }

    /**
     * Builds a default Gson on every call. Gson returns null for a null or empty string, which is
     * why the result is Nullable; malformed JSON throws Gson's JsonSyntaxException instead of
     * returning.
     */
    @Nullable
    static TmxEventListResponseBody fromJson(String response) {
        final Gson gson = new GsonBuilder().create();
        return gson.fromJson(response, TmxEventListResponseBody.class);
    }

    /**
     * Returns a new ArrayList on every call, so adding or removing items in the result leaves
     * mEvents untouched, though the TmEvent objects inside are shared. A null mEvents gives an
     * empty list, so callers never receive null.
     */
    public List<TmEvent> getEvents() {
        List<TmEvent> listResult = null;
        if (null != mEvents) { // mEvents should not be null unless the response json is broken.
            listResult = new ArrayList<>(mEvents);
        } else {
            listResult = new ArrayList<>();
        }
        return listResult;
    }

    /**
     * Attraction block of an event; mTest is primitive, so it reads false when the key is absent.
     */
    static class Attraction implements Serializable {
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
     * Image block of an event; height and width stay 0 when the JSON omits them.
     */
    public static class EventImage implements Serializable {
        static final long serialVersionUID = 483512842904276L;
        @SerializedName("height")
        int mHeight;

        @SerializedName("width")
        int mWidth;

        @SerializedName("image_id")
        @Nullable
        String mImageId;

        @SerializedName("name")
        @Nullable
        String mName;

        @SerializedName("url")
        @Nullable
        String mUrl;

        /**
         * Returns the raw url value, which is null when the JSON had none.
         */
        public String getEventImageUrl() {
            return mUrl;
        }
    }

    /**
     * Venue block; address and geolocation start as empty objects, so getVenueAddress has an
     * mAddress to read even when the JSON has no address key.
     */
    public static class Venue implements Serializable {
        static final long serialVersionUID = 483512842904277L;
        @SerializedName("address")
        @Nullable
        Address mAddress = new Address();

        @SerializedName("geolocation")
        @Nullable
        GeoLocation mGeoLocation = new GeoLocation();

        @SerializedName("name")
        @Nullable
        String mName;

        @SerializedName("timezone")
        @Nullable
        public String mTimeZone;

        @SerializedName("venue_id")
        @Nullable
        String mVenuId;

        Venue() {
        }

        String getVenueName() {
            return mName;
        }

        /**
         * Joins the non-empty parts with single spaces, adding a separator only when something is
         * already written, so no leading or doubled spaces appear. Example: city "A", region
         * empty, country "C" gives "A C"; a region alone gives just the region. A null mAddress,
         * or one with all three parts empty, returns an empty string, never null.
         */
        String getVenueAddress() {
            if (mAddress != null) {
                // keep order for address: city -> state(region) -> country
                StringBuilder sb = new StringBuilder();
                if (!TextUtils.isEmpty(mAddress.mCity)) {
                    sb.append(mAddress.mCity);
                }

                if (!TextUtils.isEmpty(mAddress.mRegion)) {
                    if(sb.length() > 0)  {
                        sb.append(" ");
                    }
                    sb.append(mAddress.mRegion);
                }

                if (!TextUtils.isEmpty(mAddress.mCountry)) {
                    if(sb.length() > 0)  {
                        sb.append(" ");
                    }
                    sb.append(mAddress.mCountry);
                }

                return sb.toString();
            }
            return (new StringBuilder().toString());
        }

        private class Address implements Serializable {
            static final long serialVersionUID = 483512842904278L;
            @SerializedName("city")
            @Nullable
            String mCity;

            @SerializedName("country")
            @Nullable
            String mCountry;

            @SerializedName("region")
            @Nullable
            String mRegion;
        }

        /**
         * Coordinates of the venue; latitude and longitude are floats that read 0 when absent,
         * while altitude is kept as a string.
         */
        private class GeoLocation implements Serializable {
            static final long serialVersionUID = 483512842904279L;
            @SerializedName("altitude")
            String mAltitude;

            @SerializedName("latitude")
            float mLatitude;

            @SerializedName("longitude")
            float mLongitude;
        }
    }

    /**
     * One event entry. Counts, flags and lastUpdate are primitives and read 0 or false when their
     * keys are missing; the string fields stay null.
     */
    public static class TmEvent implements Serializable {
        static final long serialVersionUID = 483512842904272L;
        @SerializedName("archtics_event_code")
        @Nullable
        public String mArchticsEventCode;
        @SerializedName("description")
        @Nullable
        String mDescription;
        @SerializedName("event_code")
        @Nullable
        String mEventCode;
        @SerializedName("event_date")
        @Nullable
        EventDate mEventDate;
        @SerializedName("past_event")
        private boolean mPastEvent;
        @SerializedName("event_image")
        @Nullable
        EventImage mEventImage;
        @SerializedName("host_event")
        boolean mHostEvent;
        /*
        event_id: archtics event id
        unique_id: tap event id
         */
        @SerializedName("event_id")
        @Nullable
        public String mArchticsEventId;

        @SerializedName("unique_id")
        @Nullable
        public String tapEventId;
        @SerializedName("host_event_id")
        @Nullable
        public String mHostEventId;
        @SerializedName("host_orders")
        @Nullable
        public List<HostOrder> mHostOrders;
        @SerializedName("hostOrderModel")
        @Nullable
        String mHostOrderModel;
        @SerializedName("_large")
        @Nullable
        String mLarge;
        @SerializedName("_links")
        @Nullable
        Link mLink;
        @SerializedName("member_id_filter")
        String memberIdFilter = MEMBER_ID_FOR_HOST;
        @SerializedName("name")
        @Nullable
        String mName;
        @SerializedName("venue")
        @Nullable
        Venue mVenue;
        @SerializedName("attraction")
        @Nullable
        Attraction mAttraction;
        @SerializedName("event_status")
        @Nullable
        String mEventStatus;
        @SerializedName("event_type_name")
        @Nullable
        String mEventTypeName;
        @SerializedName("third_party_resale")
        boolean mThirdPartyResale;
        @SerializedName("host_order_ids")
        @Nullable
        List<String> mHostOrderIds;

        @SerializedName("series_master")
        boolean seriesMaster;
        @SerializedName("series_child")
        boolean seriesChild;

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

        /**
         * Long read from last_update, 0 when absent; setLastUpdate overwrites it.
         */
        @SerializedName("last_update")
        long lastUpdate;

        /**
         * Has no SerializedName, so Gson maps it from a JSON key spelled archticsEventId;
         * getArchticsEventId does not read it but returns mArchticsEventId from event_id.
         */
        private String archticsEventId;
        /**
         * Gson calls this no-argument constructor for each event it builds, so these nested
         * objects and lists stay non-null wherever the JSON omits their keys.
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

        /**
         * Returns the live list, not a copy as getEvents does, so changes made through it alter
         * this event.
         */
        public List<HostOrder> getHostOrders() {
            return mHostOrders;
        }

        public boolean isPastEvent() {
            return mPastEvent;
        }

        public String getEventName() {
            return mName;
        }

        public String getEventCode() {
            return this.mEventCode;
        }

        public boolean getIsHostEvent() {
            return mHostEvent;
        }

        public Venue getVenue() {
            return mVenue;
        }

        public EventImage getEventImage() {
            return mEventImage;
        }

        /**
         * Also returns the live list; final only stops subclasses from overriding the getter.
         */
        public final List<String> getEventOrderIds() {
            return this.mHostOrderIds;
        }

        public String getHostEventId() {
            return this.mHostEventId;
        }

        public String getArchticsEventId() {
            return mArchticsEventId;
        }

        public int getTicketCount() {
            return mTicketCount;
        }

        /**
         * Overwrites the parsed count on this object; the other count setters below work the same
         * way.
         */
        public void setTicketCount(int count) {
            this.mTicketCount = count;
        }

        public int getTransferCount() {
            return mTransferCount;
        }

        public void setTransferCount(int count) {
            this.mTransferCount = count;
        }

        public int getResaleSoldCount() {
            return mResaleSoldCount;
        }

        public void setResaleSoldCount(int count) {
            this.mResaleSoldCount = count;
        }

        public int getTransferCompleteCount() {
            return mTransferCompleteCount;
        }

        public void setTransferCompleteCount(int count) {
            this.mTransferCompleteCount = count;
        }

        public int getResaleCount() {
            return mResaleCount;
        }

        public void setResaleCount(int count) {
            this.mResaleCount = count;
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
    }

    /**
     * Wrapper for _links whose self entry holds an href; mSelf starts as an empty Self.
     */
    static class Link implements Serializable {
        static final long serialVersionUID = 483512842904273L;

        @SerializedName("self")
        @Nullable
        Self mSelf = new Self();

        private class Self implements Serializable {
            static final long serialVersionUID = 483512842904274L;

            @SerializedName("href")
            @Nullable
            String mHref;
        }
    }

    /**
     * One host order of an event; status and the three ids are strings that stay null when their
     * keys are missing.
     */
    public class HostOrder implements Serializable {
        static final long serialVersionUID = 4835128422848216433L;

        @SerializedName("order_status")
        @Nullable
        public String mOrderStatus;

        @SerializedName("order_id")
        @Nullable
        public String mOrderId;

        @SerializedName("display_order_id")
        @Nullable
        public String mDisplayOrderId;

        @SerializedName("legacy_order_id")
        @Nullable
        public String mLegacyOrderId;
    }

    /**
     * Static, so it can be created without an enclosing response
     * body.
     */
    public static class EventDate implements Serializable {
        /**
         * Booleans here read false and mDuration reads 0 when their keys are absent; every string
         * stays null.
         */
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
         * Unlike most strings in this class these two carry no Nullable mark, yet they also stay
         * null when the key is missing.
         */
        @SerializedName("date_override_text")
        public String mDateOverrideText;

        @SerializedName("time_override_text")
        public String mTimeOverrideText;
    }
}
