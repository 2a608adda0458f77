/*
 * Builds the JSON request body for starting a resale listing: event, payout price, pricing and
 * split options, seat descriptions, and sections that nest rows and then tickets. Callers fill the
 * public fields and lists in place, then pass the object to toJson.
 */
package com.dranotix.presencesdk.resale;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class TmxInitiateResaleArchticsPostBody {
    @SerializedName("payout_method")
    @Nullable
    public String mPayoutMethod;

    @SerializedName("pricing_model")
    @Nullable
    public String mPricingModel;

    @SerializedName("is_allow_splits")
    public boolean mIsAllowSplits;

    @SerializedName("expiration_offset")
    public int mExpirationOffset;

    @SerializedName("payout_price")
    @Nullable
    public PayoutPrice mPayoutPrice;

    @SerializedName("event")
    @Nullable
    public Event mEvent;

    /**
     * The reference is final but the list can still be changed, so callers add Section objects to
     * it rather than replacing it.
     */
    @SerializedName("sections")
    @Nullable
    public final List<Section> mSections;

    @SerializedName("seat_descriptions")
    @Nullable
    public List<SeatDescription> mSeatDescriptions;

    /**
     * Starts as null, so Gson leaves "ticket_ids" out of the output entirely unless a caller
     * assigns a list.
     */
    @SerializedName("ticket_ids")
    @Nullable
    public List<String> mTicketIds = null;

    /**
     * Creates the nested objects ahead of time so callers can set fields such as
     * mPayoutPrice.mAmount or mEvent.mEventId without null checks. Lists that stay empty are
     * written as [] instead of being left out.
     */
    public TmxInitiateResaleArchticsPostBody() {
        mPayoutPrice = new PayoutPrice();
        mEvent = new Event();
        mSeatDescriptions = new ArrayList<>();
        mSections = new ArrayList<>();
    }

    @Nullable
    public static String toJson(TmxInitiateResaleArchticsPostBody tmxInitiateResaleArchticsPostBody) {
        // Gson's default settings leave out null fields. A fresh body therefore serializes with
        // its empty lists, its nested objects and the two primitives, while every unset string is
        // left out.
        return new Gson().toJson(tmxInitiateResaleArchticsPostBody);
    }

    public static final class SeatDescription {
        @SerializedName("description")
        @Nullable
        public String mDescription;

        @SerializedName("is_required")
        public boolean mIsRequired;
    }

    public static final class PayoutPrice {
        @SerializedName("currency")
        @Nullable
        public String mCurrency;

        @SerializedName("amount")
        @Nullable
        public String mAmount;
    }

    public static final class Event {
        @SerializedName("event_id")
        @Nullable
        public String mEventId;
    }

    public static final class Section {
        @SerializedName("section_name")
        @Nullable
        public String mSectionName;

        /**
         * Final and created up front, like mSections, so rows are added to the existing list. Gson
         * can still write to the field during deserialization.
         */
        @SerializedName("rows")
        @Nullable
        public final List<Row> mRows = new ArrayList<>();
    }

    public static final class Row {
        @SerializedName("row_name")
        @Nullable
        public String mRowName;

        @SerializedName("tickets")
        @Nullable
        public List<Ticket> mTickets = new ArrayList<>();
    }

    public static final class Ticket {
        @SerializedName("ticket_id")
        @Nullable
        public String mTicketId;
    }
}
