/*
 * A Gson-mapped model of an event list response. fromJson builds the root object, whose events
 * list holds TmEvent entries. Each TmEvent nests attraction, link, date, image, venue, host order,
 * branding and health-check objects. The no-arg constructors and field initializers give nested
 * objects and lists starting values: keys missing from the JSON keep them, while an explicit JSON
 * null replaces them. The nested classes implement Serializable so a TmEvent can be stored or
 * passed as a whole.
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

    /**
     * Default value of TmEvent.memberIdFilter, kept when the JSON has no member_id_filter key.
     */
    static final String MEMBER_ID_FOR_HOST = "*HOST*";
    private static final String KEY_NAME = "name";
    /**
     * Starts as an empty Link so a response without _links still has a non-null value, unless the
     * JSON sends an explicit null.
     */
    @SerializedName("_links") /*package-local*/@Nullable Link mLink = new Link();
    /**
     * Read only through getEvents, which copies it and turns a null into an empty list.
     */
    @SerializedName("events")
    @Nullable
    /*package-local*/
    List<TmEvent> mEvents = new ArrayList<>();
    @SerializedName("alert_messages")
    @Nullable
    List<TmxAlertMessageResponseObject> alertMessages;

    /**
     * Gson calls this no-arg constructor, so the field initializers above run before JSON values
     * are applied.
     */
    TmxEventListResponseBody() {}

    @Nullable
    List<TmxAlertMessageResponseObject> getAlertMessages() {
        return alertMessages;
    }

    /**
     * @param responseBody json representing response body
     * @return event list response data from json payload
     */
    @Nullable
    /*package-local*/
    static TmxEventListResponseBody fromJson(String responseBody) {

        // Uses a default Gson with no custom adapters, so mapping comes only from the
        // @SerializedName annotations and field names.
        final Gson gson = new GsonBuilder().create();

        // Gson returns null for a null or empty input and throws JsonSyntaxException for malformed
        // JSON, so callers must handle both outcomes.
        return gson.fromJson(responseBody, TmxEventListResponseBody.class);
    }

    /**
     * @return a list of event data objects or empty list (null-safe)
     */
    public List<TmEvent> getEvents() {

        // Builds a shallow copy: callers can add or remove entries without touching mEvents, but
        // the TmEvent objects are shared.
        final List<TmEvent> eventDataList;

        if (mEvents != null) {
            eventDataList = new ArrayList<>(mEvents);
        } else {
            eventDataList = new ArrayList<>();
        }

        return eventDataList;
    }

    /**
     * One event from the list. Booleans default to false and the counts to 0 when their keys are
     * absent; canBeTransfered and canBeSold arrive as strings and are interpreted by their
     * accessor methods.
     */
    public static class TmEvent implements Serializable {
        /**
         * The explicit serialVersionUID stops Java serialization from deriving one from the class
         * shape.
         */
        static final long serialVersionUID = 483512842904272L;
        @SerializedName("attraction")
        @Nullable
        Attraction mAttraction;

        @SerializedName("_links")
        @Nullable
        Link mLink;
        @SerializedName("event_id")
        @Nullable
        public String mArchticsEventId;
        @SerializedName("host_event_id")
        @Nullable
        public String mHostEventId;
        @SerializedName("unique_id")
        @Nullable
        public String tapEventId;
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
        @SerializedName("event_image")
        @Nullable
        EventImage mEventImage;
        @SerializedName("event_status")
        @Nullable
        String mEventStatus;

        @SerializedName("event_type_name")
        @Nullable
        String mEventTypeName;
        /**
         * A missing key leaves false; it is read through isHostEvent.
         */
        @SerializedName("host_event")
        boolean mHostEvent;
        @SerializedName("host_order_ids")
        @Nullable
        List<String> mHostOrderIds;
        @SerializedName("host_orders")
        @Nullable
        public List<HostOrder> mHostOrders;
        @SerializedName("name")
        @Nullable
        String mName;
        @SerializedName("_large")
        @Nullable
        String mLarge;
        @SerializedName("past_event")
        private boolean mPastEvent;
        @SerializedName("third_party_resale")
        boolean mThirdPartyResale;
        @SerializedName("f2f_exchange_enabled")
        boolean mF2FExchangeEnabled;
        @SerializedName("series_master")
        boolean seriesMaster;
        @SerializedName("series_child")
        boolean seriesChild;
        @SerializedName("venue")
        @Nullable
        Venue mVenue;
        /**
         * Gson overwrites the host marker only when member_id_filter is present in the JSON.
         */
        @SerializedName("member_id_filter")
        public String memberIdFilter = MEMBER_ID_FOR_HOST;
        /**
         * These counters are mapped from JSON, and their public setters let callers overwrite them
         * after parsing.
         */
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
         * Only a setter is provided here; nothing in this class reads the value back.
         */
        @SerializedName("last_update")
        long lastUpdate;
        /**
         * Kept as a raw string; canBeTransfered() converts it, treating a missing value as
         * allowed.
         */
        @SerializedName("canBeTransfered")
        String canBeTransfered;
        @SerializedName("canBeSold")
        String canBeSold;
        @SerializedName("streaming_event")
        boolean streamingEvent;
        @SerializedName("promoter_branding")
        PromoterBranding mPromoterBranding;
        @SerializedName("health_check")
        HealthCheck mHealthCheck;
        @SerializedName("use_tmtt")
        boolean useTmtt;
        @SerializedName("hostOrderModel")
        @Nullable
        String mHostOrderModel;

        private String archticsEventId;

        /**
         * Carries no annotation, so Gson maps it from a key of the same name; otherwise it stays
         * false and callers set it directly.
         */
        public boolean hasAddToPhoneBannerShown;

        /**
         * Gson calls this constructor, so the lists start as empty ArrayLists and the nested
         * objects as fresh instances instead of null.
         */
        @SuppressWarnings("unused")
        TmEvent() {
            this.mHostOrderIds = new ArrayList<>();
            this.mHostOrders = new ArrayList<>();
            this.mLink = new Link();
            this.mEventDate = new EventDate();
            this.mEventImage = new EventImage();
            this.mVenue = new Venue();
            this.mAttraction = new Attraction();
        }

        /**
         * Returns the live list rather than a copy, unlike getEvents, so changes made by callers
         * alter this event.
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
            return mEventCode;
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

        /**
         * Returns the live host order id list; it is null only when the JSON sent an explicit
         * null.
         */
        public final List<String> getEventOrderIds() {
            return mHostOrderIds;
        }

        public String getHostEventId() {
            return mHostEventId;
        }

        public String getArchticsEventId() {
            return mArchticsEventId;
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

        public void setTransferCompleteCount(int transferCompleteCount) {
            this.mTransferCompleteCount = transferCompleteCount;
        }

        public int getResaleCount() {
            return mResaleCount;
        }

        public void setResaleCount(int resaleCount) {
            this.mResaleCount = resaleCount;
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
         * A null or empty string means true; otherwise Boolean.valueOf matches "true" without
         * regard to case. For example, null gives true, "TRUE" gives true and "yes" gives false.
         */
        boolean canBeTransfered() {
            return TextUtils.isEmpty(canBeTransfered) || Boolean.valueOf(canBeTransfered);
        }

        /**
         * Follows the same rule as canBeTransfered(): null or "" gives true, "True" gives true and
         * "0" gives false.
         */
        boolean canBeSold() {
            return TextUtils.isEmpty(canBeSold) || Boolean.valueOf(canBeSold);
        }

        public boolean isF2FExchangeEnabled() {
            return this.mF2FExchangeEnabled;
        }

        public boolean isStreamingEvent() {
            return this.streamingEvent;
        }
    }

    /**
     * One order of a host event. It is an inner class, so each instance is tied to an enclosing
     * TmxEventListResponseBody instance.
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
        @SerializedName("encoded_order_id")
        @Nullable
        public String mEncodedOrderId;
        @SerializedName("order_status")
        @Nullable
        public String mOrderStatus;
    }

    /**
     * Attraction details with package-visible fields only; no accessors are provided for them.
     */
    static class Attraction implements Serializable {
        static final long serialVersionUID = 483512842903216433L;
        @SerializedName("id")
        @Nullable
        String mId;
        @SerializedName("locale")
        @Nullable
        String mLocale;
        @SerializedName("name")
        @Nullable
        String mName;
        @SerializedName("test")
        boolean mTest;
        @SerializedName("type")
        @Nullable
        String mType;
        @SerializedName("url")
        @Nullable
        String mUrl;
    }

    /**
     * The _links object. Its self href is held in the private Self class, which starts non-null.
     */
    static class Link implements Serializable {
        static final long serialVersionUID = 483512842904273L;
        @SerializedName("self") @Nullable Self mSelf = new Self();

        private class Self implements Serializable{
            static final long serialVersionUID = 483512842904274L;
            @SerializedName("href")
            @Nullable
            String mHref;
        }
    }

    /**
     * Date and time values are kept exactly as the JSON strings, with no parsing or time zone
     * conversion here.
     */
    public static class EventDate implements Serializable {
        static final long serialVersionUID = 483512842904275L;
        @SerializedName("date") @Nullable public String mDate;
        @SerializedName("time") @Nullable public String mTime;
        @SerializedName("endDate") @Nullable public String mEndDate;
        @SerializedName("endTime") @Nullable public String mEndTime;
        @SerializedName("endDatetime") @Nullable public String mEndDateTime;
        @SerializedName("datetime") @Nullable public String mDateTime;
        @SerializedName("timezone") @Nullable public String mTimeZone;
        @SerializedName("status") @Nullable public String mStatus;
        @SerializedName("datetime_utc") @Nullable public String mDateTimeUtc;
        @SerializedName("endDatetime_utc") @Nullable public String mEndDatetimeUtc;
        @SerializedName("datetime_offset") @Nullable public String mDateTimeOffset;
        @SerializedName("endDatetime_offset") @Nullable public String mEndDateTimeOffset;
        /**
         * These override flags pair with the matching *_override_text fields that follow them.
         */
        @SerializedName("has_date_override") public boolean mHasDateOverride;
        @SerializedName("date_override_text") public String mDateOverrideText;
        @SerializedName("has_time_override") public boolean mHasTimeOverride;
        @SerializedName("time_override_text") public String mTimeOverrideText;
        @SerializedName("multi_day") public boolean mIsMultiDayEvent;
        /**
         * Defaults to an empty string rather than null when display_datetime is absent.
         */
        @SerializedName("display_datetime") public String mDisplayDateTime = "";
        @SerializedName("duration") public long mDuration;
        @SerializedName("endApproximate") public boolean endApproximate;

    }

    /**
     * Image metadata; only the URL is exposed publicly.
     */
    public static class EventImage implements Serializable {
        static final long serialVersionUID = 483512842904276L;
        @SerializedName("name") @Nullable String mName;
        @SerializedName("width") int mWidth;
        @SerializedName("height") int mHeight;
        @SerializedName("image_id") @Nullable String mImageId;
        @SerializedName("url") @Nullable String mUrl;


        public  String getEventImageUrl(){
            return mUrl;
        }
    }

    /**
     * Address and geolocation start as empty objects, so they are non-null unless the JSON sends
     * an explicit null.
     */
    public static class Venue implements Serializable {
        static final long serialVersionUID = 483512842904277L;
        @SerializedName("venue_id")
        @Nullable
        String mVenuId;
        @SerializedName("address")
        @Nullable
        Address mAddress = new Address();
        @SerializedName("name")
        @Nullable
        String mName;
        @SerializedName("geolocation")
        @Nullable
        GeoLocation mGeoLocation = new GeoLocation();
        @SerializedName("timezone")
        @Nullable
        public String mTimeZone;

        /**
         * Gson calls this constructor, which runs the field initializers for address and
         * geolocation.
         */
        Venue() {}

        /**
         * Can return null when the JSON carried "address": null.
         */
        @Nullable
        public Address getAddress() {
            return mAddress;
        }

        String getVenueName() {
            return mName;
        }

        /**
         * Joins city, region and country with single spaces, skipping null or empty parts. A
         * separator is added only after existing text, so there is never a leading or double
         * space. For example, city "Leeds", region "" and country "UK" give "Leeds UK". A null
         * address gives "".
         */
        String getVenueAddress() {
            if (mAddress == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(mAddress.mCity)) {
                sb.append(mAddress.mCity);
            }
            if (!TextUtils.isEmpty(mAddress.mRegion)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(mAddress.mRegion);
            }
            if (!TextUtils.isEmpty(mAddress.mCountry)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(mAddress.mCountry);
            }
            return sb.toString();
        }

        /**
         * City, region and country; only the country has a public getter.
         */
        public static class Address implements Serializable {
            static final long serialVersionUID = 483512842904278L;
            @SerializedName("city") @Nullable String mCity;
            @SerializedName("region") @Nullable String mRegion;
            @SerializedName("country") @Nullable String mCountry;

            @Nullable
            public String getCountry() {
                return mCountry;
            }
        }

        /**
         * Longitude and latitude are floats that default to 0 when absent, while altitude is kept
         * as a string.
         */
        private class GeoLocation implements Serializable {
            static final long serialVersionUID = 483512842904279L;
            @SerializedName("longitude")
            float mLongitude;
            @SerializedName("latitude")
            float mLatitude;
            @SerializedName("altitude")
            String mAltitude;
        }
    }

    /**
     * Brand color and up to three logo URLs, all public and null when their keys are absent.
     */
    public static class PromoterBranding implements Serializable {
        static final long serialVersionUID = 483512842904280L;
        @SerializedName("color")
        public String color;
        @SerializedName("branded_logo_url_1")
        public String brandedUrl1;
        @SerializedName("branded_logo_url_2")
        public String brandedUrl2;
        @SerializedName("branded_logo_url_3")
        public String brandedUrl3;
    }

    /**
     * Health-check display data: the provider, two icons, text and a learn-more link, all public
     * strings.
     */
    public static class HealthCheck implements Serializable {
        static final long serialVersionUID = 483512842904281L;
        @SerializedName("provider")
        public String mProvider;
        @SerializedName("small_icon")
        public String mSmallIcon;
        @SerializedName("large_icon")
        public String mLargeIcon;
        @SerializedName("summary")
        public String mSummary;
        @SerializedName("description")
        public String mDescription;
        @SerializedName("learn_more_url")
        public String mLearnMoreUrl;
    }
}
