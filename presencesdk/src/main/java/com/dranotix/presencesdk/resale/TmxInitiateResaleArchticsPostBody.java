/*
 * Request body for starting an Archtics resale, written as JSON by Gson under the SerializedName
 * keys. The constructor creates the payout price, the event, and empty seat description and
 * section lists, so a caller can fill them in place. Sections nest rows, and rows nest tickets.
 * toJson uses a default Gson, which leaves null fields out of the output.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class TmxInitiateResaleArchticsPostBody {
    @SerializedName("payout_price")
    @Nullable
    PayoutPrice mPayoutPrice;

    /**
     * Primitives are always written, so an unset offset goes out as 0 and splits as false.
     */
    @SerializedName("expiration_offset")
    int mExpirationOffset;
    @SerializedName("is_allow_splits")
    boolean mIsAllowSplits;

    @SerializedName("pricing_model")
    @Nullable
    String mPricingModel;
    //maps to the user selected payout method
    @SerializedName("payout_method")
    @Nullable
    String mPayoutMethod;
    //maps to selected tickets
    @SerializedName("event")
    @Nullable
    Event mEvent;
    @SerializedName("seat_descriptions")
    @Nullable
    List<SeatDescription> mSeatDescriptions;

    /**
     * Final, so sections are added to this list rather than replaced.
     */
    @SerializedName("sections")
    @Nullable
    final List<Section> mSections;

    /**
     * Null by default, so with default Gson the ticket_ids key is absent unless a caller assigns a
     * list.
     */
    @SerializedName("ticket_ids")
    @Nullable
    List<String> mTicketIds = null;

    TmxInitiateResaleArchticsPostBody() {
        mPayoutPrice = new PayoutPrice();
        mEvent = new Event();
        mSeatDescriptions = new ArrayList<>();
        mSections = new ArrayList<>();
    }

    public static final class Event {
        @SerializedName("event_id")
        @Nullable
        public String mEventId;
    }

    static final class SeatDescription {
        @SerializedName("description")
        @Nullable
        String mDescription;
        @SerializedName("is_required")
        boolean mIsRequired;
    }

    public static final class PayoutPrice {
        @SerializedName("currency")
        @Nullable
        public String mCurrency;
        @SerializedName("amount")
        @Nullable
        public String mAmount;
    }

    public static final class Ticket {
        @SerializedName("ticket_id")
        @Nullable
        String mTicketId;
    }

    public static final class Section {
        @SerializedName("section_name")
        @Nullable
        String mSectionName;
        @SerializedName("rows")
        @Nullable
        final List<Row> mRows = new ArrayList<>();
    }

    public static final class Row {
        @SerializedName("row_name")
        @Nullable
        String mRowName;
        @SerializedName("tickets")
        @Nullable
        List<Ticket> mTickets = new ArrayList<>();
    }


    @Nullable
    public static String toJson(@NonNull final TmxInitiateResaleArchticsPostBody pTmxInitiateResaleArcthicsPostBody) {
        Gson gson = new Gson();
        return gson.toJson(pTmxInitiateResaleArcthicsPostBody);
    }
}
