/*
 * Gson model of the event-list response: a top-level body with links, events and alert messages,
 * and nested types for dates, images, venues, branding, health checks, ticket management, host
 * orders and attractions, each mapped by @SerializedName. fromJson builds a new Gson per call, and
 * getEvents hands out a copy of the list. The nested types implement Serializable, and TmEvent
 * lists are read back from a local file by the presenter, so renaming fields or changing a
 * serialVersionUID affects whether stored lists can still be read. Constructors set up empty
 * nested objects, so keys absent from the JSON leave non-null defaults.
 */
package com.dranotix.presencesdk.eventlist;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.common.TmxAlertMessageResponseObject;
import com.dranotix.presencesdk.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class TmxEventListResponseBody {

    // The default value of TmEvent.memberIdFilter, used when the JSON has no member_id_filter.
    public static final String MEMBER_ID_FOR_HOST = "*HOST*";
    private static final String KEY_NAME = "name";
    @SerializedName("_links")
    @Nullable
    Link mLink;
    @SerializedName("events")
    @Nullable
    List<TmEvent> mEvents;
    @SerializedName("alert_messages")
    @Nullable
    List<TmxAlertMessageResponseObject> alertMessages;

    // Empty defaults, so a body whose JSON lacks _links or events still has non-null values unless
    // the JSON sets them to null.
    public TmxEventListResponseBody() {
        mLink = new Link();
        mEvents = new ArrayList<>();
    }

    @Nullable
    public List<TmxAlertMessageResponseObject> getAlertMessages() {
        return alertMessages;
    }

    @Nullable
    public static TmxEventListResponseBody fromJson(String json) {
        // Gson returns null for empty input and throws JsonSyntaxException on malformed text,
        // which reaches the caller.
        return new GsonBuilder().create().fromJson(json, TmxEventListResponseBody.class);
    }

    public List<TmEvent> getEvents() {
        // Returns a new list every time, empty when mEvents is null; changing it does not touch
        // mEvents, though the TmEvent objects are shared.
        return mEvents != null ? new ArrayList<>(mEvents) : new ArrayList<>();
    }

    // Maps the "_links" object, used both at the top level and per event.
    static class Link implements Serializable {
        static final long serialVersionUID = 483512842904273L;
        @SerializedName("self")
        @Nullable
        Self mSelf;

        Link() {
            mSelf = new Self();
        }

        /**
         * Holds only the "self" link's href.
         */
        private class Self implements Serializable {
            static final long serialVersionUID = 483512842904274L;

            @SerializedName("href")
            @Nullable
            String mHref;
        }
    }

    // Dates and times are kept as the raw strings the server sends; nothing here parses or
    // converts them.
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

        @SerializedName("date_override_text")
        public String mDateOverrideText;

        @SerializedName("time_override_text")
        public String mTimeOverrideText;

        @SerializedName("display_datetime")
        public String mDisplayDateTime = "";
    }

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
        public String mUrl;

        /**
         * Returns the url exactly as parsed, which may be null.
         */
        public String getEventImageUrl() {
            return mUrl;
        }
    }

    public static class Venue implements Serializable {
        static final long serialVersionUID = 483512842904277L;

        @SerializedName("venue_id")
        @Nullable
        String mVenueId;

        @SerializedName("name")
        @Nullable
        public String mName;

        @SerializedName("timezone")
        @Nullable
        public String mTimeZone;

        @SerializedName("address")
        @Nullable
        Address mAddress;

        @SerializedName("geolocation")
        @Nullable
        GeoLocation mGeoLocation;

        public Venue() {
            mAddress = new Address();
            mGeoLocation = new GeoLocation();
        }

        @Nullable
        public Address getAddress() {
            return mAddress;
        }

        public String getVenueName() {
            return mName;
        }

        public String getVenueId() {
            return mVenueId;
        }

        /**
         * Joins city, region and country with single spaces, skipping empty parts. Example:
         * "Austin", "TX", "US" gives "Austin TX US"; with an empty city it gives "TX US". Returns
         * "" when mAddress is null or all three are empty.
         */
        String getVenueAddress() {
            if (mAddress == null) {
                return "";
            }
            StringBuilder venue = new StringBuilder();
            if (!TextUtils.isEmpty(mAddress.mCity)) {
                venue.append(mAddress.mCity);
            }
            if (!TextUtils.isEmpty(mAddress.mRegion)) {
                if (venue.length() > 0) {
                    venue.append(' ');
                }
                venue.append(mAddress.mRegion);
            }

            if (!TextUtils.isEmpty(mAddress.mCountry)) {
                if (venue.length() > 0) {
                    venue.append(' ');
                }
                venue.append(mAddress.mCountry);
            }
            return venue.toString();
        }

        /**
         * Nested "address" object of a venue; its fields are read directly by getVenueAddress.
         */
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
         * Coordinates as floats; altitude is kept as a string.
         */
        private class GeoLocation implements Serializable {
            static final long serialVersionUID = 483512842904279L;

            @SerializedName("latitude")
            float mLatitude;

            @SerializedName("longitude")
            float mLongitude;

            @SerializedName("altitude")
            String mAltitude;
        }
    }

    public static class PromoterBranding implements Serializable {
        static final long serialVersionUID = 483512842904280L;

        @SerializedName("branded_logo_url_1")
        public String brandedUrl1;

        @SerializedName("branded_logo_url_2")
        public String brandedUrl2;

        @SerializedName("branded_logo_url_3")
        public String brandedUrl3;

        @SerializedName("color")
        public String color;

        /**
         * The colour as Color.parseColor reads it ("#RRGGBB", "#AARRGGBB" or a known colour
         * name). A missing colour, or one it rejects, gives fallback.
         */
        @ColorInt
        public int getColor(@ColorInt int fallback) {
            if (color == null) {
                return fallback;
            }
            try {
                // Only the "#RRGGBB", "#AARRGGBB" and colour-name forms are accepted; a short form
                // such as "#F00" throws and gives the fallback.
                return Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                Log.e("PromoterBranding", "Invalid promoter branding color: " + color);
                return fallback;
            }
        }
    }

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

    // Has no explicit serialVersionUID, so Java derives one from the class shape, and changing its
    // members changes that value.
    public static class TicketManagement implements Serializable {

        @SerializedName("url")
        public String manageUrl = "";

        @SerializedName("enabled")
        public boolean manageEnabled;
    }

    // Order identifiers for a host event, all kept as nullable strings.
    public class HostOrder implements Serializable {
        static final long serialVersionUID = 4835128422848216433L;

        @Nullable
        @SerializedName("order_id")
        public String mOrderId;

        @Nullable
        @SerializedName("display_order_id")
        public String mDisplayOrderId;

        @Nullable
        @SerializedName("legacy_order_id")
        public String mLegacyOrderId;

        @Nullable
        @SerializedName("encoded_order_id")
        public String mEncodedOrderId;

        @Nullable
        @SerializedName("order_status")
        public String mOrderStatus;
    }

    // One event as listed and as stored in the local list file; the presenter rebuilds the model's
    // list from these.
    public static class TmEvent implements Serializable {
        static final long serialVersionUID = 483512842904272L;

        @SerializedName("name")
        @Nullable
        public String mName;

        @SerializedName("unique_id")
        @Nullable
        public String tapEventId;

        @SerializedName("host_orders")
        @Nullable
        public List<HostOrder> mHostOrders;

        @SerializedName("host_event")
        boolean mHostEvent;

        @SerializedName("attraction")
        @Nullable
        Attraction mAttraction;

        @SerializedName("venue")
        @Nullable
        public Venue mVenue;

        @SerializedName("event_date")
        @Nullable
        public EventDate mEventDate;

        @SerializedName("event_image")
        @Nullable
        public EventImage mEventImage;

        @SerializedName("host_order_ids")
        @Nullable
        List<String> mHostOrderIds;

        @SerializedName("_links")
        @Nullable
        Link mLink;

        @SerializedName("_large")
        @Nullable
        String mLarge;

        @SerializedName("event_id")
        @Nullable
        public String mArchticsEventId;

        @SerializedName("host_event_id")
        @Nullable
        public String mHostEventId;

        @SerializedName("hostOrderModel")
        @Nullable
        String mHostOrderModel;

        /**
         * Keeps MEMBER_ID_FOR_HOST unless the JSON supplies member_id_filter.
         */
        @SerializedName("member_id_filter")
        public String memberIdFilter = MEMBER_ID_FOR_HOST;

        /**
         * Both this field and mTicketCountForInAppTransfer hold ticket counts, read from the
         * different keys "count_ticket" and "ticket_count".
         */
        @SerializedName("count_ticket")
        public int mTicketCount;

        @SerializedName("ticket_count")
        int mTicketCountForInAppTransfer;

        @SerializedName("count_transfer")
        public int mTransferCount;

        @SerializedName("event_status")
        @Nullable
        String mEventStatus;

        @SerializedName("count_resale_sold")
        public int mResaleSoldCount;

        /**
         * The JSON key contains a hyphen, so it can only be matched through this annotation.
         */
        @SerializedName("count_transfer-complete")
        public int mTransferCompleteCount;

        @SerializedName("count_resale")
        public int mResaleCount;

        @SerializedName("past_event")
        private boolean mPastEvent;

        @SerializedName("last_update")
        long lastUpdate;

        @SerializedName("canBeTransfered")
        String canBeTransfered;

        @SerializedName("canBeSold")
        String canBeSold;

        @SerializedName("third_party_resale")
        boolean mThirdPartyResale;

        @SerializedName("f2f_exchange_enabled")
        boolean mF2FExchangeEnabled;

        @SerializedName("event_type_name")
        @Nullable
        String mEventTypeName;

        @SerializedName("description")
        @Nullable
        String mDescription;

        @SerializedName("promoter_branding")
        PromoterBranding mPromoterBranding;

        @SerializedName("series_master")
        boolean seriesMaster;

        @SerializedName("series_child")
        boolean seriesChild;

        @SerializedName("health_check")
        HealthCheck mHealthCheck;

        @SerializedName("event_code")
        @Nullable
        String mEventCode;

        @SerializedName("streaming_event")
        public boolean streamingEvent;

        @SerializedName("use_tmtt")
        boolean useTmtt;

        @SerializedName("archtics_event_code")
        @Nullable
        public String mArchticsEventCode;

        @SerializedName("ticket_management")
        TicketManagement ticketManagement;

        public boolean hasAddToPhoneBannerShown;

        /**
         * Not the field getArchticsEventId returns; that getter reads mArchticsEventId, mapped
         * from "event_id".
         */
        private String archticsEventId;

        /**
         * Nested objects start empty so getters return non-null values when the JSON omits them.
         */
        public TmEvent() {
            mHostOrderIds = new ArrayList<>();
            mHostOrders = new ArrayList<>();
            mLink = new Link();
            mEventDate = new EventDate();
            mEventImage = new EventImage();
            mVenue = new Venue();
            mAttraction = new Attraction();
        }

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

        public EventDate getEventDate() {
            return mEventDate;
        }

        public EventImage getEventImage() {
            return mEventImage;
        }

        /**
         * Returns the live list rather than a copy, unlike getEvents.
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

        public int getTicketCountForInAppTransfer() {
            return mTicketCountForInAppTransfer;
        }

        public void setTicketCount(int mTicketCount) {
            this.mTicketCount = mTicketCount;
        }

        public int getTransferCount() {
            return mTransferCount;
        }

        public String getEventStatus() {
            return mEventStatus;
        }

        public void setTransferCount(int mTransferCount) {
            this.mTransferCount = mTransferCount;
        }

        public int getResaleSoldCount() {
            return mResaleSoldCount;
        }

        public void setResaleSoldCount(int mResaleSoldCount) {
            this.mResaleSoldCount = mResaleSoldCount;
        }

        public int getTransferCompleteCount() {
            return mTransferCompleteCount;
        }

        public void setTransferCompleteCount(int mTransferCompleteCount) {
            this.mTransferCompleteCount = mTransferCompleteCount;
        }

        public int getResaleCount() {
            return mResaleCount;
        }

        public void setResaleCount(int mResaleCount) {
            this.mResaleCount = mResaleCount;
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

        boolean canBeTransfered() {
            // Null or empty text means allowed; otherwise only "true", in any letter case, counts
            // as true, so "TRUE" gives true and "no" gives false.
            return TextUtils.isEmpty(canBeTransfered) || Boolean.valueOf(canBeTransfered);
        }

        boolean canBeSold() {
            // Same rule as canBeTransfered: a missing value allows sale.
            return TextUtils.isEmpty(canBeSold) || Boolean.valueOf(canBeSold);
        }

        public boolean isF2FExchangeEnabled() {
            return mF2FExchangeEnabled;
        }

        public boolean isStreamingEvent() {
            return streamingEvent;
        }
    }

    // The "attraction" object of an event: name, type, id, test flag, url and locale.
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
}
