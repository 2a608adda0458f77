/*
 * Parses the resale initiation response with Gson into one of two posting shapes, a host posting
 * or an Archtics posting, plus two flags. getPostingResult returns whichever posting arrived
 * through the PostingResult interface. That interface reduces both shapes to a ticket count, a
 * price string, a posting id, and payout and refund methods given as analytics enums. Many fields
 * have initializers, and because Gson builds these classes through their no-argument constructors,
 * those values remain when a key is missing.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.eventanalytic.AnalyticsConstants;

import java.util.ArrayList;
import java.util.List;

public class TmxInitiateResaleResponseBody {
    private final static String TAG = TmxInitiateResaleResponseBody.class.getSimpleName();

    @Nullable
    @SerializedName("hostPosting")
    HostPosting mHostPosting;

    @Nullable
    @SerializedName("archticsPosting")
    ArchticsPosting mArchticsPosting;

    @SerializedName("archticsUpdated")
    boolean mArchticsUpdated;

    @SerializedName("empty")
    boolean mEmpty;

    /**
     * A plain Gson is used, so the Expose annotations below change nothing here and fields map by
     * SerializedName alone; the result can be null.
     */
    @Nullable
    public static final TmxInitiateResaleResponseBody fromJson(@NonNull final String pJson) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(pJson, TmxInitiateResaleResponseBody.class);
    }

    /**
     * Host wins when both postings are present; with neither, this returns null, so callers check
     * before use.
     */
    PostingResult getPostingResult() {
        if(mHostPosting == null)
            return mArchticsPosting;
        else
            return mHostPosting;
    }

    /**
     * Host-side posting. Its PostingResult answers come from the quantity, the price object, the
     * id, and which payout and clawback options are present.
     */
    static class HostPosting implements PostingResult {

        @Nullable
        @SerializedName("id")
        String mId;

        @Nullable
        @SerializedName("posting_status")
        String mPostingStatus;

        @Nullable
        @SerializedName("event_id")
        String mEventId;

        @Nullable
        @SerializedName("order_id")
        String mOrderId;

        @Nullable
        @SerializedName("order_src")
        String mOrerSrc;

        @SerializedName("quantity")
        int mQuantity;

        @Nullable
        @SerializedName("seller_payout")
        Price mSellerPayout;

        @Nullable
        @SerializedName("seller_fee")
        Price mSellerFee;


        @Nullable
        @SerializedName("price")
        Price mPrice;

        @Nullable
        @SerializedName("buyer_cost")
        Price mBuyerCost;


        @Nullable
        @SerializedName("creation_date")
        String mCreationDate;

        @Nullable
        @SerializedName("posting_items")
        List<PostingItem> mPostingItems = new ArrayList<>();

        @Nullable
        @SerializedName("payout_option")
        PayoutOption mPayoutOption;


        /**
         * Quantity is a primitive, so a response without it counts 0 tickets.
         */
        @Override
        public int getTicketCount() {
            return mQuantity;
        }

        /**
         * Returns the price object's amount text, or an empty string when that object is missing;
         * a price without an amount key also yields empty through the Price default.
         */
        @Override
        public String getPrice() {
            return mPrice == null ? "" : mPrice.mAmount;
        }

        @Override
        public String getPostingId() {
            return mId;
        }

        /**
         * Presence alone decides the method: a debit payout option gives DEBIT_CARD even when
         * payout_option is also present, payout_option alone gives ACH, and neither gives null.
         */
        @Override
        public AnalyticsConstants.PostingDetails.PaymentMethod getPayoutMethod() {

            AnalyticsConstants.PostingDetails.PaymentMethod paymentMethod = null;
            if (debitPayoutOption != null) {
                paymentMethod = AnalyticsConstants.PostingDetails.PaymentMethod.DEBIT_CARD;
            } else if (mPayoutOption != null){
                paymentMethod = AnalyticsConstants.PostingDetails.PaymentMethod.ACH;
            }
            return paymentMethod;

        }

        /**
         * A missing clawback option is passed on as an empty type string, and
         * RefundMethod.getEnumByString does the mapping to an enum.
         */
        @Override
        public AnalyticsConstants.PostingDetails.RefundMethod getRefundMethod() {
            final String type = clawbackOption == null ? "" : clawbackOption.mType;
            return AnalyticsConstants.PostingDetails.RefundMethod.getEnumByString(type);
        }

        @SerializedName("debit_payout_option_disabled")
        boolean mDebitPayoutOptionDisabled;

        @SerializedName("debit_payout_option")
        DebitPayoutOption debitPayoutOption;

        /**
         * Debit payout details kept in private fields, reachable from outside only through the
         * getters and setters; getPayoutMethod reads only whether this object is present.
         */
        static final class DebitPayoutOption {

            @SerializedName("id")
            @Expose
            private String id;
            @SerializedName("card_holder_name")
            @Expose
            private String cardHolderName;
            @SerializedName("expiry_month")
            @Expose
            private String expiryMonth;
            @SerializedName("expiry_year")
            @Expose
            private String expiryYear;
            @SerializedName("last_digits")
            @Expose
            private String lastDigits;
            @SerializedName("postal_code")
            @Expose
            private String postalCode;
            @SerializedName("validated")
            @Expose
            private boolean validated;

            public String getCardHolderName() {
                return cardHolderName;
            }

            public void setCardHolderName(String cardHolderName) {
                this.cardHolderName = cardHolderName;
            }

            public String getExpiryMonth() {
                return expiryMonth;
            }

            public void setExpiryMonth(String expiryMonth) {
                this.expiryMonth = expiryMonth;
            }

            public String getExpiryYear() {
                return expiryYear;
            }

            public void setExpiryYear(String expiryYear) {
                this.expiryYear = expiryYear;
            }

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getLastDigits() {
                return lastDigits;
            }

            public void setLastDigits(String lastDigits) {
                this.lastDigits = lastDigits;
            }

            public String getPostalCode() {
                return postalCode;
            }

            public void setPostalCode(String postalCode) {
                this.postalCode = postalCode;
            }

            public boolean isValidated() {
                return validated;
            }

            public void setValidated(boolean validated) {
                this.validated = validated;
            }
        }

        @SerializedName("clawback_option")
        ClawbackOption clawbackOption;

        /**
         * Clawback payment instrument, of which getRefundMethod reads only the type. Expiry month
         * and year are ints, so missing keys leave 0.
         */
        static final class ClawbackOption {
            private final static String TAG = ClawbackOption.class.getSimpleName();

            @Nullable
            @SerializedName("id")
            String mId;

            @Nullable
            @SerializedName("billing_id")
            String mBillingId;

            @Nullable
            @SerializedName("type")
            String mType;

            @Nullable
            @SerializedName("description")
            String mDescription;

            @Nullable
            @SerializedName("last_digits")
            String mLastDigits;

            @SerializedName("expire_month")
            int mMonth;

            @SerializedName("expire_year")
            int mYear;

            @Nullable
            @SerializedName("first_name")
            String mFirstName;

            @Nullable
            @SerializedName("last_name")
            String mLastName;

            @Nullable
            @SerializedName("billing_address")
            BillingAddress mBillingAddress;

            /**
             * Billing address parts; the country reuses the Country class nested in HostPosting,
             * which PayoutOption shares.
             */
            static final class BillingAddress {

                @Nullable
                @SerializedName("postal_code")
                String mPostalCode;

                @Nullable
                @SerializedName("city")
                String mCity;

                @Nullable
                @SerializedName("country")
                Country mCountry;

                @Nullable
                @SerializedName("region")
                Region mRegion;


                @Nullable
                @SerializedName("line1")
                String mLineOne;

                static final class Region {
                    private final static String TAG = Region.class.getSimpleName();

                    /**
                     * Starts empty, so a region without abbrev yields an empty string instead of
                     * null.
                     */
                    @Nullable
                    @SerializedName("abbrev")
                    String mAbbrev = "";
                }


            }

            @Nullable
            @SerializedName("phone")
            Phone mPhone;

            static final class Phone {
                private final static String TAG = Phone.class.getSimpleName();

                @Nullable
                @SerializedName("number")
                String mNumber = "";
            }

            @SerializedName("is_clawback")
            boolean mIsClawback;

            @Nullable
            @SerializedName("issuer")
            String mIssuer;
        }

        /**
         * Shared by billing addresses and payout options; each part defaults to an empty string.
         */
        static final class Country {
            private final static String TAG = Country.class.getSimpleName();

            @Nullable
            @SerializedName("id")
            String mId = "";
            @Nullable
            @SerializedName("abbrev")
            String mAbbrev = "";
            @Nullable
            @SerializedName("standard")
            String mStandard = "";

        }


        /**
         * Payout account details; getPayoutMethod reports ACH when this is present and no debit
         * option is.
         */
        static class PayoutOption {
            private final static String TAG = PayoutOption.class.getSimpleName();

            @Nullable
            @SerializedName("id")
            String mId;

            @Nullable
            @SerializedName("first_name")
            String mFirstName;
            @Nullable
            @SerializedName("last_name")
            String mLastName;

            @Nullable
            @SerializedName("last_digits")
            String mLastDigits;

            @Nullable
            @SerializedName("routing")
            String mRouting;
            @Nullable
            @SerializedName("account_type")
            String mAccountType;

            @Nullable
            @SerializedName("country")
            Country mCountry;


            @Nullable
            @SerializedName("currency")
            String mCurrency;
            @SerializedName("validated")
            boolean mValidated;
        }

        static class PostingItem {
            private final static String TAG = PostingItem.class.getSimpleName();

            @Nullable
            @SerializedName("section")
            String mSection = "";

            @Nullable
            @SerializedName("row")
            String mRow = "";

            @Nullable
            @SerializedName("seat")
            String mSeat = "";

            /**
             * -1 stays when the response has no seat_index, which keeps it apart from a real index
             * 0.
             */
            @SerializedName("seat_index")
            int mSeatIndex = -1;

            @Nullable
            @SerializedName("barcode")
            String mBarcode = "";

            /**
             * Created up front so that an item missing either value still has a Price with empty
             * currency and amount.
             */
            @Nullable
            @SerializedName("original_value")
            Price mOriginalValue = new Price();
            @Nullable
            @SerializedName("last_sold_value")
            Price mLastSoldValue = new Price();
        }

        /**
         * Money as strings; both parts default to empty, which is why getPrice returns empty for a
         * price with no amount key.
         */
        static class Price {
            private final static String TAG = Price.class.getSimpleName();

            @Nullable
            @SerializedName("currency")
            String mCurrency = "";

            @Nullable
            @SerializedName("amount")
            String mAmount = "";
        }

    }

    /**
     * Archtics-side posting. Its ticket count is the size of ticketIds, its price is the dollar
     * text of the payout price, and its refund method is always null.
     */
    static class ArchticsPosting implements PostingResult {
        @Expose
        @SerializedName("payout_method")
        @Nullable
        String payoutMethod;

        @Expose
        @SerializedName("posting_id")
        @Nullable
        public String postingId;
        @Expose
        @SerializedName("pricing_model")
        @Nullable
        public String pricingModel;
        @Expose
        @SerializedName("is_allow_splits")
        public boolean isAllowSplits;
        @Expose
        @SerializedName("expiration_offset")
        public int expirationOffset;
        @Expose
        @SerializedName("payout_price")
        @Nullable
        public PayoutPrice payoutPrice;
        @Expose
        @SerializedName("status")
        @Nullable
        public String status;
        /**
         * Null unless the response sends ticket_ids; getTicketCount turns that into 0.
         */
        @Expose
        @SerializedName("ticket_ids")
        @Nullable
        List<String> ticketIds = null;

        /**
         * value is an int that stays 0 when missing, while getPrice returns the separate
         * valueDollars text.
         */
        static class PayoutPrice {
            @Expose
            @SerializedName("currency")
            @Nullable
            public String currency;
            @Expose
            @SerializedName("value")
            public int value;
            @Expose
            @SerializedName("valueDollars")
            @Nullable
            String valueDollars;
        }

        @Override
        public int getTicketCount() {
            return ticketIds == null ? 0 : ticketIds.size();
        }

        /**
         * Returns valueDollars, not the int value. Without a payout price the result is empty, but
         * a payout price lacking valueDollars returns null, since that field has no default.
         */
        @Override
        public String getPrice() {
            return payoutPrice == null ? "" : payoutPrice.valueDollars;
        }

        @Nullable
        @Override
        public String getPostingId() {
            return postingId;
        }

        @Override
        public AnalyticsConstants.PostingDetails.PaymentMethod getPayoutMethod() {
            return getPayoutMethod(payoutMethod);

        }

        /**
         * Maps the raw payout method text: null gives null, "account_credit" gives SELLER_CREDIT,
         * "check" gives PERSONAL_CHECK, and any other text falls to ACH. Matching is exact and
         * case-sensitive, so "Check" maps to ACH.
         */
        static AnalyticsConstants.PostingDetails.PaymentMethod getPayoutMethod(@Nullable final String pPayoutMethod) {
            AnalyticsConstants.PostingDetails.PaymentMethod paymentMethod = null;
            if (pPayoutMethod == null) {
                return null;
            }
            switch (pPayoutMethod) {
                case "account_credit":
                    paymentMethod = AnalyticsConstants.PostingDetails.PaymentMethod.SELLER_CREDIT;
                    break;
                case "check":
                    paymentMethod = AnalyticsConstants.PostingDetails.PaymentMethod.PERSONAL_CHECK;
                    break;
                default:
                    paymentMethod = AnalyticsConstants.PostingDetails.PaymentMethod.ACH;
                    break;
            }
            return paymentMethod;
        }

        @Override
        public AnalyticsConstants.PostingDetails.RefundMethod getRefundMethod() {
            return null;
        }
    }

    /**
     * Common view of either posting shape, with the methods given as AnalyticsConstants enums.
     * Implementations may return null for the methods and the id, and an empty or null price.
     */
    public interface PostingResult {
        int getTicketCount();

        String getPrice();

        String getPostingId();

        AnalyticsConstants.PostingDetails.PaymentMethod getPayoutMethod();

        AnalyticsConstants.PostingDetails.RefundMethod getRefundMethod();

    }


}
