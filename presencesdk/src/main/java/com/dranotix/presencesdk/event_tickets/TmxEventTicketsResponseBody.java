/*
 * Models a JSON response of event tickets, which fromJson and toJson read and write with a default
 * Gson that maps each SerializedName key to its field. The top-level body holds the tickets,
 * failed lookups, orders still being polled, voided orders and alert messages. Nested classes
 * cover delivery, pricing, postings, branding and per-ticket data. EventTicket derives display
 * values on demand from its nested Delivery and price breakdown: entry gate text, time to
 * delivery, VIP color, face value and seat ids. getFailed edits the stored failure list in place
 * each time it runs.
 */
package com.dranotix.presencesdk.event_tickets;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.dranotix.presencesdk.common.TmxAlertMessageResponseObject;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;
import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody;
import com.dranotix.presencesdk.transfer.TmxTransferDetailsResponseBody;
import com.dranotix.presencesdk.util.Log;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public final class TmxEventTicketsResponseBody {

    /**
     * Log tag shared by the outer class and by the nested Price and EventTicket error logging.
     */
    private static final String TAG = TmxEventTicketsResponseBody.class.getSimpleName();

    /**
     * Starts empty because Gson builds the object through the no-argument constructor and only
     * overwrites keys present in the JSON. A missing "tickets" key therefore gives an empty list,
     * but an explicit JSON null still sets the field to null.
     */
    @SerializedName("tickets")
    @Nullable
    private List<EventTicket> mEventTickets = new ArrayList<>();

    /**
     * No initializer, so this stays null when the response has no "failed" key; getFailed returns
     * null in that case.
     */
    @SerializedName("failed")
    @Nullable
    private List<FailedTicket> mFailed;

    /**
     * Orders whose results are not final yet; each one carries the URL to poll and a wait value.
     */
    @Nullable
    @SerializedName("host_polling_order_ids")
    private List<HostPollingOrder> mHostPollingOrderIds = new ArrayList<>();

    @Nullable
    @SerializedName("voided_orders")
    private List<HostVoidedOrder> mHostVoidedOrders = new ArrayList<>();

    /**
     * Null when the response carries no "alert_messages" key, since the field has no initializer.
     */
    public @Nullable List<TmxAlertMessageResponseObject> getAlertMessages() {
        return alertMessages;
    }

    @Nullable
    @SerializedName("alert_messages")
    private List<TmxAlertMessageResponseObject> alertMessages;

    /**
     * Returns null instead of throwing when parsing fails, because Gson's runtime exceptions are
     * logged and swallowed. Gson also returns null for a null or empty input, so callers must
     * null-check either way.
     */
    @Nullable
    public static TmxEventTicketsResponseBody fromJson(String rawEventTicketJson) {
        // A fresh default Gson has no custom adapters, so JSON keys come only from the
        // SerializedName annotations and field names.
        Gson gson = new GsonBuilder()
                .create();
        TmxEventTicketsResponseBody response = null;
        try {
            response = gson.fromJson(rawEventTicketJson, TmxEventTicketsResponseBody.class);
        } catch (RuntimeException e) {
            Log.e(TAG, "Error parsing JSON: " + e.getMessage());
        }
        return response;
    }

    /**
     * Returns null if Gson throws while writing. A default Gson leaves out null fields, so absent
     * optional data produces no key at all rather than a null value.
     */
    @Nullable
    public String toJson() {
        Gson gson = new GsonBuilder()
                .create();
        String result = null;
        try {
            Type type = new TypeToken<TmxEventTicketsResponseBody>() {
            }.getType();
            result = gson.toJson(this, type);
        } catch (RuntimeException e) {
            Log.e(TAG, "Error parsing JSON: " + e.getMessage());
        }
        return result;
    }

    /**
     * Scans the tickets in order and stops at the first whose delivery has a non-empty secure
     * token. A null or empty ticket list yields false.
     */
    public boolean hasRotatingEntryTicket() {
        if (getTickets() == null) {
            return false;
        }
        for (EventTicket next : getTickets()) {
            if (next.hasSecureToken()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Package-private, so code outside this package obtains instances only through fromJson; Gson
     * calls this constructor, which lets the list initializers run.
     */
    TmxEventTicketsResponseBody() {
    }

    @Nullable
    public List<EventTicket> getTickets() {
        return mEventTickets;
    }

    @Nullable
    public List<HostPollingOrder> getPollingOrders() {
        return mHostPollingOrderIds;
    }

    @Nullable
    public List<HostVoidedOrder> getVoidedOrders() {
        return mHostVoidedOrders;
    }

    /**
     * Drops every failure whose first error description matches the account-link text, ignoring
     * case, and returns what remains. Because failed is the same list object as mFailed, removeAll
     * edits the stored list, and later calls see the already filtered list. Example: with three
     * failures where only the second has that text as errors[0], the call returns two and mFailed
     * now holds those two.
     */
    @Nullable
    public List<FailedTicket> getFailed() {
        if (mFailed == null)
            return null;

        List<FailedTicket> failed = mFailed;
        // Matches are collected first and removed after the loop, because removing from mFailed
        // while the for-each iterates it would throw ConcurrentModificationException.
        List<FailedTicket> toRemove = new ArrayList<>();

        for (FailedTicket oneFailed : mFailed) {
            if (oneFailed != null && oneFailed.responseBody != null
                    && oneFailed.responseBody.errors != null
                    && !oneFailed.responseBody.errors.isEmpty()) {
                // Only the first error of each failure is checked; the same text in a later error
                // keeps the failure in the list.
                PrefetchError prefetchError = oneFailed.responseBody.errors.get(0);
                if (prefetchError != null && prefetchError.description != null && prefetchError.description.equalsIgnoreCase("customer need to link account"))
                    toRemove.add(oneFailed);
            }
        }

        // FailedTicket does not override equals, so removeAll removes these exact instances by
        // identity.
        failed.removeAll(toRemove);

        return failed;
    }

    public enum PassType {
        Nfc, Barcode
    }

    /**
     * One backend operation that failed for a ticket request, with its service, reference id,
     * message and optional structured error body.
     */
    public final static class FailedTicket implements Serializable {
        private static final long serialVersionUID = 954579708525642395L;

        @SerializedName("operation")
        public String operation;

        @SerializedName("service")
        public String service;

        @SerializedName("param_ref")
        public String refId;

        @SerializedName("response_body")
        @Nullable
        public ResponseBody responseBody;

        @SerializedName("message")
        String errorMessage;

        @SerializedName("exception")
        String exception;
    }

    /**
     * An order still being prepared, identified by order id, with the URL to poll for its result;
     * mWait is 0 when the key is absent.
     */
    public final static class HostPollingOrder implements Serializable {
        private static final long serialVersionUID = -8845797085256353972L;
        @Nullable
        @SerializedName("order_id")
        String mOrderId;
        @Nullable
        @SerializedName("polling_url")
        String mPollingUrl;
        @SerializedName("wait")
        int mWait;
    }

    /**
     * An order reported as voided, with its internal and display ids, its status and the request
     * reference it belongs to.
     */
    public final static class HostVoidedOrder implements Serializable {
        private static final long serialVersionUID = 1352682080087740168L;

        @Nullable
        @SerializedName("order_id")
        public String mOrderId;

        @Nullable
        @SerializedName("display_order_id")
        String mDisplayOrderId;

        @Nullable
        @SerializedName("order_status")
        String orderStatus;

        @Nullable
        @SerializedName("param_ref")
        public String refOrderId;
    }

    /**
     * Structured error body of a failed call; statusCode is a primitive, so it reads 0 when the
     * JSON omits it.
     */
    public static final class ResponseBody implements Serializable {

        private static final long serialVersionUID = 954058649675642395L;

        @Nullable
        @SerializedName("status_code")
        public int statusCode;

        @Nullable
        @SerializedName("description")
        public String description;

        @Nullable
        @SerializedName("errors")
        List<PrefetchError> errors;
    }

    /**
     * One error entry inside a ResponseBody. getFailed compares only the description of the first
     * entry.
     */
    public final static class PrefetchError implements Serializable {
        private static final long serialVersionUID = 954058946577234595L;
        @Nullable
        @SerializedName("fields")
        List<String> fields;
        @Nullable
        @SerializedName("error_code")
        int errorCode;
        @Nullable
        @SerializedName("description")
        String description;
    }

    /**
     * Delivery details of one ticket: barcode data, the scheduled delivery date, rotating-barcode
     * fields, wallet pass data and display lines.
     */
    public static final class Delivery implements Serializable {
        private static final long serialVersionUID = -530356504545235651L;
        /**
         * A single static formatter parses delivery_date in the form with a literal trailing Z;
         * getDurationToDeliveryDate uses it.
         */
        private final static DateFormat DELIVERY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        static {
            // The pattern treats Z as plain text, so without forcing UTC the date would be read in
            // the device's zone and the instant would shift by the local offset.
            DELIVERY_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        /**
         * Represents the deliver status of a ticket
         */
        public enum DeliveryStatus {
            DISABLED,
            PENDING,
            DELAYED,
            FULFILLED
        }

        @Nullable
        @SerializedName("barcode")
        private String mBarcode;

        /**
         * Raw date string; it is parsed only when getDurationToDeliveryDate runs, so a malformed
         * value surfaces there as -1.
         */
        @Nullable
        @SerializedName("delivery_date")
        String mDeliveryDate;

        @Nullable
        @SerializedName("status")
        String mThirdPartyStatus;

        @Nullable
        @SerializedName("barcode_url")
        private String mBarcodeUrl;

        @Nullable
        @SerializedName("type")
        String mType;

        @Nullable
        public String getDeliveryDate() {
            return mDeliveryDate;
        }

        /**
         * Wallet pass data; the Android platform part carries the JWT that getAndroidWalletJwt
         * returns.
         */
        @Nullable
        @SerializedName("pass_data")
        PassData mPassData;

        static final class PassData implements Serializable {
            private static final long serialVersionUID = -9022550452895435611L;

            @SuppressWarnings("unused")
            @SerializedName("android")
            Platform mPlatform;

            @SerializedName("presenceEnabled")
            boolean mPresenceEnabled;

            static final class Platform implements Serializable {
                private static final long serialVersionUID = -530356503961235651L;
                @SuppressWarnings("unused")
                @Nullable
                @SerializedName("jwt")
                String androidWalletJwt;

                @SerializedName("addedToWallet")
                boolean addedToWallet;

                @Nullable
                String getAndroidWalletJwt() {
                    return androidWalletJwt;
                }
            }
        }

        /**
         * EventTicket.hasSecureToken checks this for non-empty content, and hasRotatingEntryTicket
         * relies on that check.
         */
        @SerializedName("secure_token")
        String secureToken;

        /**
         * Walks PassData and then Platform, returning null if either level is missing rather than
         * throwing.
         */
        @Nullable
        String getAndroidWalletJwt() {
            return mPassData != null && mPassData.mPlatform != null ? mPassData.mPlatform.getAndroidWalletJwt() : null;
        }

        /**
         * The three description lines are joined onto the entry gate text by
         * EventTicket.getEntryGate.
         */
        @SerializedName("description_line1")
        String descriptionLine1;

        @SerializedName("description_line2")
        String descriptionLine2;

        @SerializedName("description_line3")
        String descriptionLine3;

        /**
         * isRotatingBarcode requires this to be non-empty, together with a rotating segment type.
         */
        @SerializedName("otp_message")
        String otpMessage;

        @SerializedName("segment_type")
        String segmentType;

        @SerializedName("display_message")
        String displayMessage;

        @SerializedName("third_party_url")
        @Nullable
        String mThirdPartyUrl;

        /**
         * Defaults to an empty string when a Delivery is created in code, as setBarcode and
         * setBarcodeUrl do. Gson's JSON null would still replace it.
         */
        @SerializedName("stream_url")
        String mStreamUrl = "";

        @Nullable
        @SerializedName("tracking_number")
        String mUPSTrackingNumber;
    }

    // The fan a ticket is issued to.
    public static final class FanInfo implements Serializable {
        @SerializedName("id")
        String id;

        @SerializedName("title")
        String title;

        @SerializedName("first_name")
        String firstName;

        @SerializedName("last_name")
        String lastName;
    }

    // A restriction printed with the seat, such as an age limit.
    public static final class SeatAttributes implements Serializable {
        @SerializedName("label")
        String label;

        @SerializedName("value")
        String value;
    }

    /**
     * A button offered for a ticket, made of its label, an action type and an optional URL.
     */
    public final static class TicketAction implements Serializable {
        private static final long serialVersionUID = -5096201854976989216L;

        @SerializedName("button_label")
        String buttonLabel;

        @Nullable
        @SerializedName("type")
        String type;

        @Nullable
        @SerializedName("url")
        String url;
    }

    /**
     * A resale posting: its prices, payout method and creation time, keyed by postingId for
     * equality.
     */
    public final static class Posting implements Serializable {
        private static final long serialVersionUID = 982891803468089499L;

        @SerializedName("is_host")
        boolean isHost;

        @SerializedName("is_archtics")
        boolean isArchtics;

        @Nullable
        @SerializedName("payout_price")
        Price payoutPrice;

        @Nullable
        @SerializedName("fee_price")
        Price feePrice;

        @Nullable
        @SerializedName("ticket_price")
        Price ticketPrice;

        @Nullable
        @SerializedName("buyer_price")
        Price buyerPrice;

        @Nullable
        @SerializedName("posting_id")
        String postingId;

        @Nullable
        @SerializedName("payout_method")
        String payoutMethod;

        @Nullable
        @SerializedName("add_datetime")
        String addDatetime;

        @Nullable
        public String getPostingId() {
            return postingId;
        }

        /**
         * Equality rests only on postingId, and it is true only when the other posting's id is
         * non-null and equal to this one's. A posting whose id is null is therefore never equal to
         * any posting. hashCode hashes the same id, so equal postings share a hash.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj instanceof Posting) {
                Posting postingItem = (Posting) obj;
                return postingItem.postingId != null && postingItem.postingId.equals(postingId);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(postingId);
        }
    }

    /**
     * A money value. amount keeps the display string and amountInCents holds the integer cents.
     * The two-argument constructor leaves amountInCents at 0.
     */
    public static final class Price implements Serializable {
        private static final long serialVersionUID = 5600796456422503742L;

        @Nullable
        @SerializedName("currency")
        public String currency;

        @SerializedName("amount")
        public String amount;

        @SerializedName("amountInCents")
        public int amountInCents;

        public Price(@Nullable String currency, String amount) {
            this.currency = currency;
            this.amount = amount;
        }

        public Price() {
        }

        /**
         * JSONObject.put with a null value leaves the key out, so a missing currency or amount
         * produces no key. The catch only logs, so the object is returned even if a put fails.
         */
        public JSONObject toJSON() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("amount", amount);
                obj.put("currency", currency);
                obj.put("amountInCents", amountInCents);
            } catch (JSONException e) {
                Log.e(TAG, "JSON Error exporting Price to JSON " + e.getMessage());
            }

            return obj;
        }
    }

    /**
     * One component of a ticket's price breakdown, tagged by type; getOriginalFaceValue looks for
     * the FACE_VALUE entry.
     */
    public static final class BreakdownPrice implements Serializable {
        private static final long serialVersionUID = 2660466059486646343L;

        @SerializedName("currency")
        String currency;

        @SerializedName("amount")
        double amount;

        @SerializedName("type")
        String type;

        @SerializedName("description")
        String description;

        public void setDescription(String desc) {
            description = desc;
        }

        /**
         * The constructor leaves currency and type null, so an entry built this way is never
         * picked as the face value.
         */
        public BreakdownPrice(double amount, String description) {
            this.amount = amount;
            this.description = description;
        }

        public String getCurrency() {
            return currency;
        }

        public double getAmount() {
            return amount;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Rounds to the nearest cent rather than truncating. For example, 19.99 times 100 is
         * 1998.9999999999998 in double arithmetic, which rounds to 1999 where a plain cast would
         * give 1998. amount becomes the double's string form, so 20 is written as "20.0".
         * Math.round returns a long, and the int cast keeps only the low 32 bits for amounts above
         * 21474836.47.
         */
        public Price toPrice() {
            Price price = new Price();
            price.currency = currency;
            price.amount = String.valueOf(amount);
            price.amountInCents = (int) Math.round(amount * 100.0);

            return price;
        }
    }

    /**
     * Optional branding for host tickets: the header and sponsor image references, the label color
     * and the terms title.
     */
    public static final class HostBranding implements Serializable {
        private static final long serialVersionUID = -7317713682288914976L;
        @Nullable
        @SerializedName("header_image")
        String headerImage;
        @Nullable
        @SerializedName("label_color")
        LabelColor labelColor;
        @Nullable
        @SerializedName("sponsor_image")
        String sponsorImage;
        @Nullable
        @SerializedName("terms_title")
        String termsTitle;

        /**
         * Color channels without annotations, so Gson reads them from keys named r, b and g;
         * missing channels stay 0.
         */
        static final class LabelColor implements Serializable {
            int r;
            int b;
            int g;
        }
    }

    /**
     * One ticket. Most fields come from JSON keys. Fields without SerializedName, such as
     * mIsPastEvent or the transfer and resale counts, still pass through the same Gson under their
     * Java field names. These fields are also written into toJson output.
     */
    @SuppressWarnings("unused")
    public static final class EventTicket implements Serializable {

        static final long serialVersionUID = 48351284523426845L;

        @Nullable
        @SerializedName("event_id")
        public String mEventId;

        @Nullable
        @SerializedName("disco_event_id")
        public String mDiscoEventId;

        @Nullable
        @SerializedName("ticket_id")
        public String mTicketId;

        @Nullable
        @SerializedName("seat_label")
        public String mSeatLabel;

        @Nullable
        @SerializedName("more_actions")
        public List<TicketAction> mTicketActions;

        @SerializedName("added_values")
        public List<AddedValue> addedValues;

        @Nullable
        @SerializedName("seat_id")
        String mSeatId;

        /**
         * An extra item attached to a ticket, with a type, a label and an optional barcode of its
         * own.
         */
        public static final class AddedValue implements Serializable {
            private static final long serialVersionUID = -6265672225543930209L;

            @Nullable
            @SerializedName("type")
            public String type;

            @SerializedName("label")
            public String label;

            @Nullable
            @SerializedName("barcode")
            public String barcode;
        }

        @Nullable
        @SerializedName("seat_type")
        public String mSeatType;

        @Nullable
        @SerializedName("section_label")
        public String mSectionLabel;

        @Nullable
        @SerializedName("row_label")
        public String mRowLabel;

        @SerializedName("price_codes")
        @Nullable
        List<String> mPriceCodes;

        @Nullable
        @SerializedName("entry_gate")
        String mEntryGate;

        @Nullable
        @SerializedName("delivery")
        Delivery mDelivery;

        @Nullable
        @SerializedName("ticket_type")
        public String mTicketType;

        /**
         * A primitive float, so it reads 0 when absent. equals compares it with != on every call.
         */
        @SerializedName("ticket_price")
        float mTicketPrice;

        @SerializedName("ticket_price_breakdown")
        List<BreakdownPrice> mTicketPriceBreakdown;

        @Nullable
        @SerializedName("order_status")
        public String mOrderStatus;

        @Nullable
        @SerializedName("transfer_status")
        public String mTransferStatus;

        @SerializedName("purchase_date")
        public String mPurchaseDate;

        @Nullable
        @SerializedName("posting_status")
        public String mPostingStatus;

        @Nullable
        @SerializedName("render_status")
        String mRenderStatus;

        @Nullable
        @SerializedName("event_code")
        String mEventCode;

        @Nullable
        @SerializedName("event_name")
        public String mEventName;

        @Nullable
        @SerializedName("ticket_description")
        String mTicketDescription;

        @Nullable
        @SerializedName("ticket_text_lines")
        List<String> mTicketLines;

        @Nullable
        @SerializedName("seat_transfer_id")
        public String mSeatTransferId;

        @Nullable
        @SerializedName("seat_posting_id")
        public String mSeatPostingId;

        @Nullable
        @SerializedName("posting_id")
        public String mPostingId;

        @SerializedName("is_host_ticket")
        public boolean mIsHostTicket;

        @Nullable
        @SerializedName("order_id")
        public String mOrderId;

        @Nullable
        @SerializedName("param_ref")
        public String mRefOrderId;

        public boolean isHostTicket() {
            return mIsHostTicket;
        }

        @Nullable
        @SerializedName("terms_and_conditions")
        public String mTerms;

        public List<String> mBundledSeatLabelList = new ArrayList<>();

        @Nullable
        @SerializedName("host_branding")
        public HostBranding mHostBranding;

        @Nullable
        @SerializedName("delivery_service_type")
        public String mDeliveryServiceType;

        @SerializedName("seat_from")
        @Nullable
        public String mThirdPartySeatFrom;

        @SerializedName("seat_thru")
        @Nullable
        public String mThirdPartySeatThru;

        /**
         * A primitive int, so a missing seat_qty reads as 0.
         */
        @SerializedName("seat_qty")
        public int mThirdPartySeatQty;

        @SerializedName("third_party_resale")
        public boolean mThirdPartyResale;

        @SerializedName("orders_api")
        boolean mOrdersApi;

        @Nullable
        @SerializedName("posting")
        public TmxPostingDetailsResponseBody.TmxPostingItem mPosting;

        @Nullable
        @SerializedName("transfer")
        public TmxTransferDetailsResponseBody.TmxTransferDetailItem mTransfer;

        @SerializedName("vip_color")
        @Nullable
        String vipColor;

        @SerializedName("vip_text")
        @Nullable
        String vipText;

        @Nullable
        @SerializedName("fan_info")
        FanInfo mFanInfo;

        @Nullable
        @SerializedName("seat_attributes")
        List<SeatAttributes> mSeatAttributes;

        public boolean mIsPastEvent;

        @Nullable
        public String mCurrency;
        @Nullable
        public String mEventImageLink;
        @Nullable
        public String mEventDescription;
        @Nullable
        public String mArtistId;
        @Nullable
        public String mArtistName;

        @Nullable
        @SerializedName("transfer_id")
        public String mTransferId;
        public int mTransferSentCount;
        public int mTransferClaimedCount;
        @Nullable
        public String mTransferDate;

        public int mResaleListedCount;
        public int mResaleSoldCount;

        public int mMaxPrice;
        public int mMinPrice;

        @Nullable
        @SerializedName("recipient")
        public TmxTransferDetailsResponseBody.TmxTransferDetailItem.Recipient mRecipient;

        /**
         * These flags default to false and are not filled from any JSON key named here; Gson would
         * only set them from keys matching the field names.
         */
        public boolean isPresenceEnabledTicket = false;
        public boolean isVoidedOrder = false;
        public boolean isFakeTicket = false;
        public List<String> voidedOrderIds = new ArrayList<>();

        @Nullable
        public TmxEventListResponseBody.EventDate mEventDate;
        public String refEventId;

        @Nullable
        public String mVenue;

        @Nullable
        public String getEventId() {
            return mEventId;
        }

        @Nullable
        public String getDiscoEventId() {
            return mDiscoEventId;
        }

        @Nullable
        public String mVenueDetails;

        @Nullable
        @SerializedName("member_id_filter")
        public String memberIdFilter;

        public boolean mIsF2FExchangeEnabled;

        public boolean mStreamingEvent = false;

        public TmxEventListResponseBody.PromoterBranding mPromoterBranding;

        public boolean mUseTmtt = false;

        public EventTicket() {
        }

        @NonNull
        public String getEntryGate() {
            StringBuilder entryGateDesc = new StringBuilder(mEntryGate != null ? mEntryGate : "");
            Delivery delivery = getDelivery();

            // When all three lines are empty, the result is just the gate text, or an empty
            // string.
            if (delivery != null && (!TextUtils.isEmpty(delivery.descriptionLine1) || !TextUtils.isEmpty(delivery.descriptionLine2) || !TextUtils.isEmpty(delivery.descriptionLine3))) {
                if (!TextUtils.isEmpty(delivery.descriptionLine1) && delivery.descriptionLine1 != null) {
                    entryGateDesc.append(delivery.descriptionLine1);
                }
                if (!TextUtils.isEmpty(delivery.descriptionLine2) && delivery.descriptionLine2 != null) {
                    if (!TextUtils.isEmpty(entryGateDesc)) {
                        entryGateDesc.append(System.lineSeparator());
                    }
                    entryGateDesc.append(delivery.descriptionLine2);
                }
                if (!TextUtils.isEmpty(delivery.descriptionLine3) && delivery.descriptionLine3 != null) {
                    if (!TextUtils.isEmpty(entryGateDesc)) {
                        entryGateDesc.append(System.lineSeparator());
                    }
                    entryGateDesc.append(delivery.descriptionLine3);
                }
            }

            return entryGateDesc.toString();
        }

        @Nullable
        public Delivery getDelivery() {
            return mDelivery;
        }

        public List<BreakdownPrice> getTicketPriceBreakdown() {
            return mTicketPriceBreakdown;
        }

        @Nullable
        public String getTicketDescription() {
            return mTicketDescription;
        }

        @Nullable
        public List<String> getTicketLines() {
            return mTicketLines;
        }

        /**
         * Not annotated, so it round-trips under its field name. getPostingPolicyTickets replaces
         * a null here with a fresh list, so callers always receive a list.
         */
        private List<PostingPolicyBody> mPostingPolicyTickets = new ArrayList<>();

        /**
         * Immutable snapshot of the seat data needed to post one ticket for resale, built by
         * toPostingPolicyBody.
         */
        public static final class PostingPolicyBody implements Serializable {

            private final String mSeatPostingId;
            private final String mSectionLabel;
            private final String mRowLabel;
            private final String mSeatLabel;
            private final String mBarcode;
            private final boolean mIsGeneralAdmision;
            private final Price mPrice;

            public PostingPolicyBody(String seatPostingId, String sectionLabel, String rowLabel, String seatLabel, String barcode, boolean isGeneralAdmision, Price price) {
                mSeatPostingId = seatPostingId;
                mSectionLabel = sectionLabel;
                mRowLabel = rowLabel;
                mSeatLabel = seatLabel;
                mBarcode = barcode;
                mIsGeneralAdmision = isGeneralAdmision;
                mPrice = price;
            }

            @Nullable
            public String getSeatPostingId() {
                return mSeatPostingId;
            }

            @Nullable
            public String getSectionLabel() {
                return mSectionLabel;
            }

            @Nullable
            public String getRowLabel() {
                return mRowLabel;
            }

            @Nullable
            public String getSeatLabel() {
                return mSeatLabel;
            }

            @Nullable
            public String getBarcode() {
                return mBarcode;
            }

            public boolean isGeneralAdmision() {
                return mIsGeneralAdmision;
            }

            @Nullable
            public Price getOriginalFaceValue() {
                return mPrice;
            }
        }

        TmxTransferDetailsResponseBody.TmxTransferDetailItem.Recipient getRecipient() {
            return mRecipient;
        }

        void setRecipient(TmxTransferDetailsResponseBody.TmxTransferDetailItem.Recipient recipient) {
            mRecipient = recipient;
        }

        /**
         * Host tickets use the server's seat transfer id. Others build a section-row-seat key, for
         * example "101-F-12". String.format writes a null label as "null", so missing labels still
         * give a non-null key.
         */
        String getTransferSeatId() {
            if (mIsHostTicket) {
                return mSeatTransferId;
            }
            return String.format("%s-%s-%s", mSectionLabel, mRowLabel, mSeatLabel);
        }

        /**
         * Same rule as getTransferSeatId, but host tickets return the seat posting id instead.
         */
        String getSeatId() {
            if (mIsHostTicket) {
                return mSeatPostingId;
            }

            return String.format("%s-%s-%s", mSectionLabel, mRowLabel, mSeatLabel);
        }

        public float getTicketPrice() {
            return mTicketPrice;
        }

        @Nullable
        public String getBarcode() {
            return (mDelivery != null) ? mDelivery.mBarcode : null;
        }

        /**
         * Creates an empty Delivery on demand, so a barcode can be set on a ticket that arrived
         * without delivery data; the other Delivery fields stay null.
         */
        public void setBarcode(String barcode) {
            if (mDelivery == null) {
                mDelivery = new Delivery();
            }
            mDelivery.mBarcode = barcode;
        }

        public String getBarcodeUrl() {
            return (mDelivery != null) ? mDelivery.mBarcodeUrl : null;
        }

        public void setBarcodeUrl(String barcodeUrl) {
            if (mDelivery == null) {
                mDelivery = new Delivery();
            }
            mDelivery.mBarcodeUrl = barcodeUrl;
        }

        /**
         * Returns the milliseconds from now until the delivery date, negative once that date has
         * passed. It returns -1 when there is no delivery, the date is empty, or parsing fails.
         * Example: a date 90 seconds ahead gives about 90000. The result depends on the current
         * clock, so repeated calls decrease.
         */
        public long getDurationToDeliveryDate() {
            long duration = -1;
            if (mDelivery != null && !TextUtils.isEmpty(mDelivery.mDeliveryDate)) {
                try {
                    long currentTimeMillis = System.currentTimeMillis();
                    if (mDelivery.mDeliveryDate != null) {
                        Date deliverTime = Delivery.DELIVERY_DATE_FORMAT.parse(mDelivery.mDeliveryDate);
                        long deliveryTimeMillis = deliverTime.getTime();
                        duration = deliveryTimeMillis - currentTimeMillis;
                    }
                } catch (ParseException pe) {
                    Log.e(TAG, "getDurationToDeliveryDate: Error parsing time", pe);
                }
            }

            return duration;
        }

        /**
         * Only purely numeric labels count. "12" gives 12, while "12A", empty or null give 0, so 0
         * also means no numeric seat.
         */
        public int getTicketSeatNumber() {
            if (!TextUtils.isEmpty(mSeatLabel)) {
                try {
                    return Integer.parseInt(mSeatLabel);
                } catch (NumberFormatException nfe) {
                    return 0;
                }
            }
            return 0;
        }

        /**
         * Each identifier is checked only when this ticket's own value is non-null, so a null on
         * this side matches anything. For example, if a has a null seat label and b has "12",
         * a.equals(b) passes that check but b.equals(a) fails it. The price is always compared.
         * Delivery, render status and the unannotated fields take no part.
         */
        @Override
        public boolean equals(Object to) {
            if (to == null) {
                return false;
            }
            if (!(to instanceof EventTicket)) {
                return false;
            }
            EventTicket in = (EventTicket) to;
            if (mEventId != null && !mEventId.equals(in.mEventId)) {
                return false;
            }
            if (mTicketId != null && !mTicketId.equals(in.mTicketId)) {
                return false;
            }
            if (mSeatLabel != null && !mSeatLabel.equals(in.mSeatLabel)) {
                return false;
            }
            if (mSeatId != null && !mSeatId.equals(in.mSeatId)) {
                return false;
            }
            if (mSeatType != null && !mSeatType.equals(in.mSeatType)) {
                return false;
            }
            if (mSectionLabel != null && !mSectionLabel.equals(in.mSectionLabel)) {
                return false;
            }
            if (mRowLabel != null && !mRowLabel.equals(in.mRowLabel)) {
                return false;
            }
            if (mTicketType != null && !mTicketType.equals(in.mTicketType)) {
                return false;
            }
            if (mTicketPrice != in.mTicketPrice) {
                return false;
            }
            if (mOrderStatus != null && !mOrderStatus.equals(in.mOrderStatus)) {
                return false;
            }
            if (mTransferStatus != null && !mTransferStatus.equals(in.mTransferStatus)) {
                return false;
            }
            if (mPostingStatus != null && !mPostingStatus.equals(in.mPostingStatus)) {
                return false;
            }
            if (mEventCode != null && !mEventCode.equals(in.mEventCode)) {
                return false;
            }
            if (mSeatTransferId != null && !mSeatTransferId.equals(in.mSeatTransferId)) {
                return false;
            }
            if (mSeatPostingId != null && !mSeatPostingId.equals(in.mSeatPostingId)) {
                return false;
            }
            if (mPostingId != null && !mPostingId.equals(in.mPostingId)) {
                return false;
            }
            return mOrderId == null || mOrderId.equals(in.mOrderId);
        }


        @Override
        public int hashCode() {
            // The price is the only field equals always compares; 0.0 and -0.0 compare equal there.
            return Objects.hash(mTicketPrice == 0f ? 0f : mTicketPrice);
        }

        /**
         * Returns white when no color is set. A value without a leading "#" gets one, and the
         * prefixed text is stored back into vipColor. Example: "FF0000" becomes "#FF0000" and
         * parses to red. Text that Color.parseColor rejects, such as "zz", is logged and falls
         * back to Color.RED.
         */
        @ColorInt
        public int getVipColor() {
            if (TextUtils.isEmpty(vipColor)) {
                return Color.WHITE;
            }
            if (!vipColor.startsWith("#")) {
                vipColor = "#" + vipColor;
            }
            try {
                return Color.parseColor(vipColor);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing VIP color from server");
                return Color.RED;
            }
        }

        @Nullable
        public String getVipText() {
            return vipText;
        }

        /**
         * Never returns null: a null field is replaced with a new empty list that is kept for
         * later calls.
         */
        @NonNull
        public List<PostingPolicyBody> getPostingPolicyTickets() {
            if (mPostingPolicyTickets != null) {
                return mPostingPolicyTickets;
            }

            mPostingPolicyTickets = new ArrayList<>();
            return mPostingPolicyTickets;
        }

        /**
         * Requires all four conditions: render status AVAILABLE in any case, a delivery, a segment
         * type equal to the ROTATING_SYMBOLOGY constant name ignoring case, and a non-empty OTP
         * message.
         */
        public boolean isRotatingBarcode() {
            return "AVAILABLE".equalsIgnoreCase(mRenderStatus)
                    && mDelivery != null
                    && mDelivery.segmentType != null
                    && mDelivery.segmentType.equalsIgnoreCase(TmxTicketBarcodeModel.SegmentType.ROTATING_SYMBOLOGY.name())
                    && !TextUtils.isEmpty(mDelivery.otpMessage);
        }

        /**
         * True only for a non-null, non-empty token; hasRotatingEntryTicket on the outer body
         * aggregates this over all tickets.
         */
        boolean hasSecureToken() {
            return mDelivery != null && mDelivery.secureToken != null && !mDelivery.secureToken.isEmpty();
        }

        /**
         * Takes the first breakdown entry whose type is exactly "FACE_VALUE", case-sensitive, and
         * converts it with toPrice. It returns null when there is no breakdown or no such entry.
         */
        @Nullable
        public Price getOriginalFaceValue() {
            if (mTicketPriceBreakdown == null)
                return null;

            for (BreakdownPrice onePrice : mTicketPriceBreakdown) {
                if ("FACE_VALUE".equals(onePrice.type))
                    return onePrice.toPrice();
            }

            return null;
        }

        /**
         * Exact, case-sensitive match on "GA", so "ga" or a null seat type counts as reserved
         * seating.
         */
        public boolean isGeneralAdmission() {
            return mSeatType != null && mSeatType.equals("GA");
        }

        /**
         * True only when the delivery type is exactly "WILLCALL"; a ticket without delivery data
         * yields false.
         */
        boolean isSuperbowl() {
            return mDelivery != null && "WILLCALL".equals(mDelivery.mType);
        }

        /**
         * Copies the current seat fields; barcode and face value may be null when delivery data or
         * the FACE_VALUE breakdown entry is missing.
         */
        public PostingPolicyBody toPostingPolicyBody() {
            return new PostingPolicyBody(mSeatPostingId, mSectionLabel, mRowLabel, mSeatLabel, getBarcode(), isGeneralAdmission(), getOriginalFaceValue());
        }

        @Nullable
        public List<String> getPriceCodes() {
            return mPriceCodes;
        }

        public void setPriceCodes(@Nullable List<String> priceCodes) {
            mPriceCodes = priceCodes;
        }

        /**
         * Returns a new list, never null, and empty for a null or empty event id or ticket list.
         * Event ids match ignoring case, order follows the input, and a matching ticket with a
         * null ticket id adds a null entry.
         */
        public static List<String> getTicketIdsWithSameEventId(@Nullable String eventId, @Nullable List<EventTicket> tickets) {
            List<String> ticketIds = new ArrayList<>();
            if (eventId == null || eventId.isEmpty() || tickets == null || tickets.size() == 0) {
                return ticketIds;
            }
            for (EventTicket ticket : tickets) {
                String currentEventId = ticket.getEventId();
                if (currentEventId != null && currentEventId.equalsIgnoreCase(eventId)) {
                    ticketIds.add(ticket.mTicketId);
                }
            }
            return ticketIds;
        }
    }
}
