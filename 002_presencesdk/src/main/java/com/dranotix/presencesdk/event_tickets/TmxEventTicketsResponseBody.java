/*
 * Holds one parsed ticket-listing response: lists of tickets, polling orders, voided orders and
 * failed lookups, each mapped from a JSON key through @SerializedName on Gson-populated fields.
 * fromJson turns a JSON string into an instance, and the getters hand out the parsed lists
 * directly. getFailed also drops, in place, each failure whose first error asks the customer to
 * link an account. The nested classes mirror nested JSON objects. EventTicket adds helpers that
 * derive seat ids, barcode data, delivery countdowns, seat numbers and VIP colours from the raw
 * fields, and it also carries plain public fields that have no JSON key annotation.
 */
package com.dranotix.presencesdk.event_tickets;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;
import com.dranotix.presencesdk.resale.TmxPostingDetailsResponseBody;
import com.dranotix.presencesdk.transfer.TmxTransferDetailsResponseBody;
import com.dranotix.presencesdk.util.Log;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@SuppressWarnings("WeakerAccess")
public final class TmxEventTicketsResponseBody {
    /**
     * Used as the log tag by both fromJson and the EventTicket helpers, so their messages share
     * one prefix.
     */
    private static final String TAG = TmxEventTicketsResponseBody.class.getSimpleName();

    public enum PassType {Nfc, Barcode}

    /**
     * Starts as an empty list, so a response without a "tickets" key still gives a non-null list,
     * because Gson runs the no-argument constructor before filling fields; an explicit JSON null
     * still replaces it with null.
     */
    @SerializedName("tickets")
    @Nullable
    private List<EventTicket> mEventTickets = new ArrayList<>();

    @SerializedName("host_polling_order_ids")
    @Nullable
    private List<HostPollingOrder> mHostPollingOrderIds = new ArrayList<>();

    @SerializedName("voided_orders")
    @Nullable
    private List<HostVoidedOrder> mHostVoidedOrders = new ArrayList<>();


    /**
     * Unlike the three lists above, this has no default, so it stays null when the response has no
     * "failed" key.
     */
    @SerializedName("failed")
    @Nullable
    private List<FailedTicket> mFailed;

    /**
     * Package-private but still used by Gson through reflection, which is what lets the field
     * initializers above run before parsing.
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
     * Builds a default Gson each call and returns the parsed body, or null when Gson throws a
     * runtime exception such as a syntax error; a null or empty response string also comes back as
     * null from Gson itself, so callers must null-check in every case.
     */
    @Nullable
    public static TmxEventTicketsResponseBody fromJson(String response) {
        Gson gson = new GsonBuilder().create();
        try {
            return gson.fromJson(response, TmxEventTicketsResponseBody.class);
        } catch (RuntimeException e) {
            Log.e(TAG, "Error parsing JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * Only the first entry of each failure's error list is checked, and the text match ignores
     * case. A failure whose first error reads "Customer need to link account" is removed, but one
     * that has that text only as its second error is kept.
     */
    @Nullable
    public List<FailedTicket> getFailed() {
        if (mFailed == null) {
            return null;
        }
        // This is the same list object as the field, not a copy, so the removal below changes what
        // later calls and other holders of the list see.
        List<FailedTicket> failed = mFailed;
        // Matches are gathered first and removed after the loop, because removing from mFailed
        // while the for-each loop iterates it would throw ConcurrentModificationException.
        List<FailedTicket> toRemove = new ArrayList<>();
        for (FailedTicket oneFailed : mFailed) {
            if (oneFailed != null && oneFailed.responseBody != null && oneFailed.responseBody.errors != null && !oneFailed.responseBody.errors.isEmpty()) {
                PrefetchError prefetchError = oneFailed.responseBody.errors.get(0);
                if (prefetchError != null && prefetchError.description != null && prefetchError.description.equalsIgnoreCase("customer need to link account")) {
                    toRemove.add(oneFailed);
                }
            }
        }
        // FailedTicket does not override equals, so removeAll matches by identity and removes
        // exactly the collected instances.
        failed.removeAll(toRemove);
        return failed;
    }

    public static final class HostVoidedOrder implements Serializable {
        private static final long serialVersionUID = 1352682080087740168L;
        @SerializedName("order_id")
        @Nullable
        public String mOrderId;
        @SerializedName("display_order_id")
        @Nullable
        String mDisplayOrderId;
        @SerializedName("param_ref")
        @Nullable
        public String refOrderId;
        @SerializedName("order_status")
        @Nullable
        String orderStatus;


    }

    public static final class HostPollingOrder implements Serializable {
        private static final long serialVersionUID = -8845797085256353972L;
        @SerializedName("order_id")
        @Nullable
        String mOrderId;
        /**
         * A primitive, so a missing "wait" key parses as 0.
         */
        @SerializedName("wait")
        int mWait;
        @SerializedName("polling_url")
        @Nullable
        String mPollingUrl;
    }

    public static final class FailedTicket implements Serializable {
        private static final long serialVersionUID = 954579708525642395L;
        @SerializedName("param_ref")
        public String refId;
        @SerializedName("service")
        public String service;
        @SerializedName("operation")
        public String operation;
        @SerializedName("exception")
        String exception;
        @SerializedName("message")
        String errorMessage;
        @SerializedName("response_body")
        @Nullable
        public ResponseBody responseBody;

    }

    /**
     * Nested under a FailedTicket's "response_body"; its errors list is what getFailed inspects
     * for the link-account message.
     */
    public static final class ResponseBody implements Serializable {
        private static final long serialVersionUID = 954058649675642395L;
        @SerializedName("description")
        @Nullable
        public String description;
        /**
         * A primitive int, so a missing "status_code" key parses as 0 despite the annotation.
         */
        @SerializedName("status_code")
        @Nullable
        public int statusCode;
        @SerializedName("errors")
        @Nullable
        List<PrefetchError> errors;
    }

    public static final class PrefetchError implements Serializable {
        private static final long serialVersionUID = 954058946577234595L;
        @SerializedName("error_code")
        @Nullable
        int errorCode;
        @SerializedName("description")
        @Nullable
        String description;
        @SerializedName("fields")
        @Nullable
        List<String> fields;
    }

    public static final class Delivery implements Serializable {
        private static final long serialVersionUID = -530356504545235651L;

        public enum DeliveryStatus {DISABLED, PENDING, DELAYED, FULFILLED}

        @SerializedName("status")
        @Nullable
        String mThirdPartyStatus;

        @SerializedName("barcode")
        @Nullable
        private String mBarcode;

        @SerializedName("barcode_url")
        @Nullable
        private String mBarcodeUrl;

        @SerializedName("delivery_date")
        @Nullable
        String mDeliveryDate;

        /**
         * The trailing Z is a quoted literal, not a zone pattern, so the zone cannot come from the
         * string; the static block below fixes UTC so that a value such as yyyy-MM-ddTHH:mm:ssZ is
         * read as a UTC instant rather than in the device's zone.
         */
        private static final DateFormat DELIVERY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        static {
            DELIVERY_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @SerializedName("third_party_url")
        @Nullable
        String mThirdPartyUrl;

        @SerializedName("android_wallet_jwt")
        @Nullable
        String androidWalletJwt;

        @SerializedName("segment_type")
        String segmentType;

        @SerializedName("otp_message")
        String otpMessage;

    }

    public final static class Price implements Serializable {
        private static final long serialVersionUID = 5600796456422503742L;
        @SerializedName("currency")
        @Nullable
        String currency;

        /**
         * Kept as text ready for display, separate from the numeric amountInCents below.
         */
        @SerializedName("amount")
        String amount;    //This is formatted string

        /**
         * A primitive, so it is 0 when the key is absent or when the two-argument constructor is
         * used.
         */
        @SerializedName("amountInCents")
        int amountInCents;

        public Price(@Nullable String currency, String amount) {
            this.currency = currency;
            this.amount = amount;
        }

        //Do not delete this empty constructor - gson magic
        public Price() {
        }
    }

    public final static class BreakdownPrice implements Serializable {
        private static final long serialVersionUID = 2660466059486646343L;
        @SerializedName("currency")
        String currency;

        @SerializedName("amount")
        double amount;

        @SerializedName("description")
        String description;

        /**
         * Leaves currency null; only amount and description are set.
         */
        public BreakdownPrice(double amount, String description) {
            this.amount = amount;
            this.description = description;
        }

        //Do not delete this empty constructor - gson magic
        public BreakdownPrice() {
        }
    }

    public final static class Posting implements Serializable {
        private static final long serialVersionUID = 982891803468089499L;
        @SerializedName("posting_id")
        @Nullable
        String postingId;

        @SerializedName("ticket_price")
        @Nullable
        Price ticketPrice;

        @SerializedName("fee_price")
        @Nullable
        Price feePrice;

        @SerializedName("payout_price")
        @Nullable
        Price payoutPrice;

        @SerializedName("buyer_price")
        @Nullable
        Price buyerPrice;

        @SerializedName("add_datetime")
        @Nullable
        String addDatetime;

        @SerializedName("payout_method")
        @Nullable
        String payoutMethod;

        @SerializedName("is_archtics")
        boolean isArchtics;

        @SerializedName("is_host")
        boolean isHost;

        @Nullable
        public String getPostingId() {
            return postingId;
        }

        /**
         * This is an overload taking a Posting, not an override of Object.equals. It returns true
         * only when the other posting's id is non-null and equal to this one's, so two postings
         * that both lack an id never compare equal.
         */
        public boolean equals(Posting postingItem) {
            return (postingItem.postingId != null && postingItem.postingId.equals(postingId));
        }
    }


    public static final class HostBranding implements Serializable {
        private static final long serialVersionUID = -7317713682288914976L;
        @SerializedName("header_image")
        @Nullable
        String headerImage;
        @SerializedName("sponsor_image")
        @Nullable
        String sponsorImage;
        @SerializedName("label_color")
        @Nullable
        LabelColor labelColor;
        @SerializedName("terms_title")
        @Nullable
        String termsTitle;

        /**
         * Holds the label colour as separate integer red, green and blue components taken from the
         * "label_color" object.
         */
        final static class LabelColor implements Serializable {
            int r;
            int g;
            int b;
        }

    }


    public static final class EventTicket implements Serializable {
        static final long serialVersionUID = 48351284523426845L;
        @SerializedName("event_id")
        @Nullable
        public String mEventId;
        @SerializedName("ticket_id")
        @Nullable
        public String mTicketId;
        @SerializedName("seat_label")
        @Nullable
        public String mSeatLabel;
        @SerializedName("seat_id")
        @Nullable
        String mSeatId;
        @SerializedName("seat_type")
        @Nullable
        public String mSeatType;

        @SerializedName("section_label")
        @Nullable
        public String mSectionLabel;

        @SerializedName("row_label")
        @Nullable
        public String mRowLabel;

        @SerializedName("entry_gate")
        @Nullable
        String mEntryGate;

        @Nullable
        @SerializedName("delivery")
        Delivery mDelivery;
        @SerializedName("ticket_type")
        @Nullable
        public String mTicketType;

        /**
         * A float with no default, so a ticket without "ticket_price" reports 0 from
         * getTicketPrice and compares on 0 in equals.
         */
        @SerializedName("ticket_price")
        float mTicketPrice;

        @SerializedName("ticket_price_breakdown")
        List<BreakdownPrice> mTicketPriceBreakdown;

        @SerializedName("order_status")
        @Nullable
        public String mOrderStatus;
        @SerializedName("transfer_status")
        @Nullable
        public String mTransferStatus;

        @SerializedName("posting_status")
        @Nullable
        public String mPostingStatus;

        @SerializedName("render_status")
        @Nullable
        String mRenderStatus;

        @SerializedName("event_code")
        @Nullable
        String mEventCode;

        @SerializedName("event_name")
        @Nullable
        public String mEventName;

        @SerializedName("ticket_description")
        @Nullable
        String mTicketDescription;

        @SerializedName("ticket_text_lines")
        @Nullable
        List<String> mTicketLines;

        @SerializedName("seat_transfer_id")
        @Nullable
        public String mSeatTransferId;

        @SerializedName("seat_posting_id")
        @Nullable
        public String mSeatPostingId;

        @SerializedName("posting_id")
        @Nullable
        public String mPostingId;

        @SerializedName("is_host_ticket")
        public boolean mIsHostTicket;

        @SerializedName("order_id")
        @Nullable
        public String mOrderId;

        @SerializedName("param_ref")
        @Nullable
        public String mRefOrderId;

        @SerializedName("terms_and_conditions")
        @Nullable
        public String mTerms;

        @SerializedName("host_branding")
        @Nullable
        public HostBranding mHostBranding;

        @SerializedName("delivery_service_type")
        @Nullable
        public String mDeliveryServiceType;

        @SerializedName("seat_from")
        @Nullable
        String mThirdPartySeatFrom;

        @SerializedName("seat_thru")
        @Nullable
        String mThirdPartySeatThru;

        @SerializedName("seat_qty")
        int mThirdPartySeatQty;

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

        public boolean mIsPastEvent;

        @Nullable
        public String mEventImageLink;

        @Nullable
        public String mEventDescription;

        @Nullable
        public String mArtistId;

        @Nullable
        public String mArtistName;

        @Nullable
        public String mTransferId;
        public int mTransferSentCount;
        public int mTransferClaimedCount;
        @Nullable
        public String mTransferDate;

        public int mResaleListedCount;
        public int mResaleSoldCount;

        public int mMaxPrice, mMinPrice;
        /**
         * Starts empty so code can append bundled seat labels without first checking for null.
         */
        public List<String> mBundledSeatLabelList = new ArrayList<>();

        @Nullable
        public String mCurrency;
        /**
         * Private and annotation-free, reachable only through setRecipient and getRecipient below.
         */
        @Nullable
        private TmxTransferDetailsResponseBody.TmxTransferDetailItem.Recipient mRecipient;
        @SerializedName("vip_color")
        @Nullable
        String vipColor;

        @SerializedName("vip_text")
        @Nullable
        String vipText;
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
        public String mVenueDetails;
        @SerializedName("member_id_filter")
        @Nullable
        public String memberIdFilter;

        void setRecipient(TmxTransferDetailsResponseBody.TmxTransferDetailItem.Recipient recipient) {
            mRecipient = recipient;
        }

        TmxTransferDetailsResponseBody.TmxTransferDetailItem.Recipient getRecipient() {
            return mRecipient;
        }

        /**
         * Host tickets return the server's mSeatTransferId as is; others build section-row-seat,
         * so section 101, row A, seat 5 gives "101-A-5", and a null label is written as the text
         * "null" by String.format.
         */
        String getTransferSeatId() {
            if (mIsHostTicket) {
                return mSeatTransferId;
            } else {
                return String.format("%s-%s-%s", mSectionLabel, mRowLabel, mSeatLabel);
            }
        }

        /**
         * Same construction as getTransferSeatId, but host tickets use mSeatPostingId instead.
         */
        String getSeatId() {
            if (mIsHostTicket) {
                return mSeatPostingId;
            } else {
                return String.format("%s-%s-%s", mSectionLabel, mRowLabel, mSeatLabel);
            }
        }

        public float getTicketPrice() {
            return mTicketPrice;
        }

        @Nullable
        public String getBarcode() {
            // Returns null both when there is no Delivery object and when the Delivery has no
            // barcode.
            return (mDelivery != null) ? mDelivery.mBarcode : null;
        }

        public void setBarcode(String barcode) {
            // Creates a Delivery on demand so a barcode can be stored on a ticket whose response
            // had no "delivery" object; the new Delivery has every other field null.
            if (mDelivery == null) {
                mDelivery = new Delivery();
            }
            mDelivery.mBarcode = barcode;
        }

        public String getBarcodeUrl() {
            return (mDelivery != null) ? mDelivery.mBarcodeUrl : null;
        }

        public void setBarcodeUrl(String barcodeUrl) {
            // Same lazy creation as setBarcode, so either setter can run first and both write into
            // one Delivery.
            if (mDelivery == null) {
                mDelivery = new Delivery();
            }
            mDelivery.mBarcodeUrl = barcodeUrl;
        }

        /**
         * Returns the time difference between the delivery date and the current time in milliseconds.
         * -1 if there is no delivery date or it cannot be parsed.
         * Negative value indicates the time has already passed.
         */
        public long getDurationToDeliveryDate() {
            long duration = -1;
            if (mDelivery != null && !TextUtils.isEmpty(mDelivery.mDeliveryDate)) {
                try {
                    long presentTime = System.currentTimeMillis();
                    // Reads the string with the shared UTC format, so a delivery time one hour
                    // ahead gives about 3,600,000 and one already passed gives a negative number.
                    long passTime = Delivery.DELIVERY_DATE_FORMAT.parse(mDelivery.mDeliveryDate).getTime();
                    duration = passTime - presentTime;
                } catch (ParseException pe) {
                    // A parse failure leaves duration at -1 rather than throwing, matching the
                    // no-date case.
                    Log.e(TAG, "getDurationToDeliveryDate: Error parsing time", pe);
                }
            }
            return duration;
        }


        /**
         * Only a fully numeric label is used: "12" gives 12, while "12A", an empty label or a null
         * label all give 0.
         */
        public int getTicketSeatNumber() {
            int seatNo = 0;

            if (!TextUtils.isEmpty(mSeatLabel))
                try {
                    seatNo = Integer.parseInt(mSeatLabel);
                } catch (NumberFormatException e) {
                    // non-numeric seat labels count as seat 0
                }

            return seatNo;
        }


        /**
         * Compares a fixed set of identity, seat, type, price and status fields; delivery,
         * branding, posting and every annotation-free field are ignored. A field that is null on
         * this ticket is skipped, so it matches any value on the other, which means a.equals(b)
         * can be true while b.equals(a) is false.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            else if (!(obj instanceof EventTicket))
                return false;

            EventTicket in = (EventTicket) obj;
            if (mEventId != null && !mEventId.equals(in.mEventId))
                return false;
            if (mTicketId != null && !mTicketId.equals(in.mTicketId))
                return false;
            if (mSeatLabel != null && !mSeatLabel.equals(in.mSeatLabel))
                return false;
            if (mSeatId != null && !mSeatId.equals(in.mSeatId))
                return false;
            if (mSeatType != null && !mSeatType.equals(in.mSeatType))
                return false;
            if (mSectionLabel != null && !mSectionLabel.equals(in.mSectionLabel))
                return false;
            if (mRowLabel != null && !mRowLabel.equals(in.mRowLabel))
                return false;
            if (mTicketType != null && !mTicketType.equals(in.mTicketType))
                return false;
            // The float price is compared exactly and has no null case, so it is the only listed
            // field that always takes part.
            if (mTicketPrice != in.mTicketPrice)
                return false;
            if (mOrderStatus != null && !mOrderStatus.equals(in.mOrderStatus))
                return false;
            if (mTransferStatus != null && !mTransferStatus.equals(in.mTransferStatus))
                return false;
            if (mPostingStatus != null && !mPostingStatus.equals(in.mPostingStatus))
                return false;
            if (mEventCode != null && !mEventCode.equals(in.mEventCode))
                return false;
            if (mSeatTransferId != null && !mSeatTransferId.equals(in.mSeatTransferId))
                return false;
            if (mSeatPostingId != null && !mSeatPostingId.equals(in.mSeatPostingId))
                return false;
            if (mPostingId != null && !mPostingId.equals(in.mPostingId))
                return false;
            if (mOrderId != null && !mOrderId.equals(in.mOrderId))
                return false;

            return true;

        }

        /**
         * The return value is an ARGB integer, so -1 is 0xFFFFFFFF, which is opaque white.
         */
        @ColorInt
        public int getVipColor() {
            if (TextUtils.isEmpty(vipColor)) {
                // white color returned
                return -1;
            }
            // Adds the hash Color.parseColor requires and saves it back to the field, so "FF0000"
            // becomes "#FF0000" for this and every later call.
            if (!vipColor.startsWith("#")) {
                vipColor = "#".concat(vipColor);
            }
            // Color.parseColor throws on text it cannot read, for example "zzz" after it becomes
            // "#zzz", and that case falls through to the red return.
            try {
                int color = Color.parseColor(vipColor);
                return color;
            } catch (Exception e) {
                Log.e(TAG, "Error parsing VIP color from server");
            }
            // red color return to mark the color error
            return Color.RED;
        }

        @Nullable
        public String getVipText() {
            return vipText;
        }

        /**
         * True only when all of these hold: the render status is "AVAILABLE" in any case, a
         * Delivery exists, its segment type matches the ROTATING_SYMBOLOGY constant's name
         * ignoring case, and its OTP message is non-empty. A ticket built only through setBarcode
         * has no segment type, so it is never treated as rotating.
         */
        public boolean isRotatingBarcode() {
            return "AVAILABLE".equalsIgnoreCase(mRenderStatus) && mDelivery != null
                    && mDelivery.segmentType != null && mDelivery.segmentType.equalsIgnoreCase(TmxTicketBarcodeModel.SegmentType.ROTATING_SYMBOLOGY.name())
                    && !TextUtils.isEmpty(mDelivery.otpMessage);
        }

    }

}
