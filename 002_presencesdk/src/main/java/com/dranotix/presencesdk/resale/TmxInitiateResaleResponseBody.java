/*
 * Parses the response to a resale-initiation request. Depending on the path used, it holds either
 * a hostPosting or an archticsPosting object. Both posting types implement PostingResult, which
 * gives the ticket count, price, posting id, and payout and refund methods in one shape.
 * getPostingResult picks between them so callers don't need to know which path produced the
 * response. The nested types are plain Gson targets, and field initializers act as defaults when a
 * key is missing from the JSON.
 */
package com.dranotix.presencesdk.resale;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.eventanalytic.AnalyticsConstants;

import java.util.ArrayList;
import java.util.List;

public class TmxInitiateResaleResponseBody {
    private static final String TAG = TmxInitiateResaleResponseBody.class.getSimpleName();
    @SerializedName("hostPosting")
    @Nullable
    HostPosting mHostPosting;

    @SerializedName("archticsPosting")
    @Nullable
    ArchticsPosting mArchticsPosting;

    @SerializedName("archticsUpdated")
    boolean mArchticsUpdated;

    @SerializedName("empty")
    boolean mEmpty;

    /**
     * Parses a JSON response into a TmxInitiateResaleResponseBody.
     *
     * @return TmxInitiateResaleResponseBody
     */
    @Nullable
    public static final TmxInitiateResaleResponseBody fromJson(String jsonString) {
        Gson gson = new GsonBuilder().create();
        // Returns null for a null or empty string and throws Gson's syntax exception on malformed
        // JSON. A missing "hostPosting" or "archticsPosting" key leaves that field null.
        return gson.fromJson(jsonString, TmxInitiateResaleResponseBody.class);
    }


    /**
     * The host posting wins whenever it is present. The archtics posting is returned only when
     * hostPosting is null, and the result is null if the JSON had neither. Callers must null-check
     * before using it.
     */
    public PostingResult getPostingResult() {
        return (mHostPosting == null) ? mArchticsPosting : mHostPosting;
    }

    /**
     * Common view over both posting types. Every getter except getTicketCount can return null, and
     * getRefundMethod always does for archtics postings.
     */
    public interface PostingResult {
        int getTicketCount();

        String getPrice();

        String getPostingId();

        AnalyticsConstants.PostingDetails.PaymentMethod getPayoutMethod();

        AnalyticsConstants.PostingDetails.RefundMethod getRefundMethod();
    }

    /**
     * Posting created through the host path. Its quantity, price and payout and clawback options
     * feed the PostingResult getters.
     */
    static class HostPosting implements TmxInitiateResaleResponseBody.PostingResult {
        private static final String TAG = HostPosting.class.getSimpleName();

        @SerializedName("id")
        @Nullable
        String mId;

        @SerializedName("posting_status")
        @Nullable
        String mPostingStatus;

        @SerializedName("event_id")
        @Nullable
        String mEventId;

        @SerializedName("order_id")
        @Nullable
        String mOrderId;

        @SerializedName("order_src")
        @Nullable
        String mOrerSrc;

        /**
         * Defaults to 0 when the key is missing, and getTicketCount returns it unchanged.
         */
        @SerializedName("quantity")
        int mQuantity;

        /**
         * Price is shared by the payout, fee, price and buyer-cost fields. Only mPrice feeds
         * getPrice.
         */
        @SerializedName("seller_payout")
        @Nullable
        Price mSellerPayout;

        @SerializedName("seller_fee")
        @Nullable
        Price mSellerFee;

        @SerializedName("price")
        @Nullable
        Price mPrice;

        @SerializedName("buyer_cost")
        @Nullable
        Price mBuyerCost;

        @SerializedName("creation_date")
        @Nullable
        String mCreationDate;

        /**
         * Starts as an empty list, so a response without "posting_items" still yields an iterable
         * list.
         */
        @SerializedName("posting_items")
        @Nullable
        List<PostingItem> mPostingItems = new ArrayList<>();

        @SerializedName("payout_option")
        @Nullable
        PayoutOption mPayoutOption;

        /**
         * getPayoutMethod does not read this flag. It looks only at whether debitPayoutOption and
         * mPayoutOption are present.
         */
        @SerializedName("debit_payout_option_disabled")
        boolean mDebitPayoutOptionDisabled;

        @SerializedName("debit_payout_option")
        DebitPayoutOption debitPayoutOption;

        @SerializedName("clawback_option")
        ClawbackOption clawbackOption;

        @Override
        public int getTicketCount() {
            return mQuantity;
        }

        @Override
        public String getPrice() {
            // Gives the raw amount string, not a number. A missing "price" object gives "". A
            // price object without "amount" keeps the Price default "".
            return (mPrice == null) ? "" : mPrice.mAmount;
        }

        @Override
        public String getPostingId() {
            return mId;
        }

        @Override
        public AnalyticsConstants.PostingDetails.PaymentMethod getPayoutMethod() {

            AnalyticsConstants.PostingDetails.PaymentMethod paymentMethod = null;

            // Debit takes priority. If both options are present the result is DEBIT_CARD. With
            // only a payout option it is ACH, and with neither it stays null.
            if (debitPayoutOption != null) {
                paymentMethod = AnalyticsConstants.PostingDetails.PaymentMethod.DEBIT_CARD;
            } else if (mPayoutOption != null) {
                paymentMethod = AnalyticsConstants.PostingDetails.PaymentMethod.ACH;
            }


            return paymentMethod;
        }

        @Override
        public AnalyticsConstants.PostingDetails.RefundMethod getRefundMethod() {
            // A missing clawback option is mapped as the empty string. An option that exists but
            // has no "type" key passes null to getEnumByString.
            final String type = clawbackOption == null ? "" : clawbackOption.mType;
            return AnalyticsConstants.PostingDetails.RefundMethod.getEnumByString(type);
        }

        /**
         * Only whether this object exists matters to getPayoutMethod. Its card fields are exposed
         * through the accessors below.
         */
        static final class DebitPayoutOption {
            @SerializedName("card_holder_name")
            @Expose
            private String cardHolderName;
            @SerializedName("expiry_month")
            @Expose
            private String expiryMonth;
            @SerializedName("expiry_year")
            @Expose
            private String expiryYear;
            @SerializedName("id")
            @Expose
            private String id;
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

        /**
         * Describes the clawback (refund) instrument. Only mType is read by getRefundMethod.
         */
        static final class ClawbackOption {

            private static final String TAG = ClawbackOption.class.getSimpleName();

            @SerializedName("id")
            @Nullable
            String mId;

            @SerializedName("billing_id")
            @Nullable
            String mBillingId;

            @SerializedName("type")
            @Nullable
            String mType;

            @SerializedName("description")
            @Nullable
            String mDescription;

            @SerializedName("last_digits")
            @Nullable
            String mLastDigits;

            /**
             * The month and year are ints, so a missing key reads as 0 rather than null.
             */
            @SerializedName("expire_month")
            int mMonth;

            @SerializedName("expire_year")
            int mYear;

            @SerializedName("first_name")
            @Nullable
            String mFirstName;

            @SerializedName("last_name")
            @Nullable
            String mLastName;

            @SerializedName("billing_address")
            @Nullable
            BillingAddress mBillingAddress;

            @SerializedName("phone")
            @Nullable
            Phone mPhone;

            @SerializedName("is_clawback")
            boolean mIsClawback;

            @SerializedName("issuer")
            @Nullable
            String mIssuer;

            static final class Phone {
                private static final String TAG = Phone.class.getSimpleName();
                @SerializedName("number")
                @Nullable
                String mNumber = "";
            }

            static final class BillingAddress {
                private static final String TAG = BillingAddress.class.getSimpleName();

                @SerializedName("line1")
                @Nullable
                String mLineOne;

                @SerializedName("city")
                @Nullable
                String mCity;

                @SerializedName("region")
                @Nullable
                Region mRegion;

                @SerializedName("postal_code")
                @Nullable
                String mPostalCode;

                @SerializedName("country")
                @Nullable
                Country mCountry;

                static final class Region {
                    private static final String TAG = Region.class.getSimpleName();

                    @SerializedName("abbrev")
                    @Nullable
                    String mAbbrev = "";
                }
            }
        }

        /**
         * Declared at the HostPosting level so that both BillingAddress and PayoutOption can share
         * it as their "country" type.
         */
        static final class Country {
            private static final String TAG = Country.class.getSimpleName();

            @SerializedName("id")
            @Nullable
            String mId = "";

            @SerializedName("abbrev")
            @Nullable
            String mAbbrev = "";

            @SerializedName("standard")
            @Nullable
            String mStandard = "";
        }

        static class PayoutOption {
            private static final String TAG = PayoutOption.class.getSimpleName();

            @SerializedName("id")
            @Nullable
            String mId;

            @SerializedName("first_name")
            @Nullable
            String mFirstName;

            @SerializedName("last_name")
            @Nullable
            String mLastName;

            @SerializedName("last_digits")
            @Nullable
            String mLastDigits;

            @SerializedName("routing")
            @Nullable
            String mRouting;

            @SerializedName("account_type")
            @Nullable
            String mAccountType;

            @SerializedName("country")
            @Nullable
            Country mCountry;

            @SerializedName("currency")
            @Nullable
            String mCurrency;

            @SerializedName("validated")
            boolean mValidated;
        }

        /**
         * One seat in the posting. String fields default to "" and both prices start as empty
         * Price objects, so a sparse item still has non-null fields unless the JSON sends explicit
         * nulls.
         */
        static class PostingItem {
            private static final String TAG = PostingItem.class.getSimpleName();

            @SerializedName("section")
            @Nullable
            String mSection = "";

            @SerializedName("row")
            @Nullable
            String mRow = "";

            @SerializedName("seat")
            @Nullable
            String mSeat = "";

            /**
             * -1 marks that the response gave no seat index.
             */
            @SerializedName("seat_index")
            int mSeatIndex = -1;

            @SerializedName("barcode")
            @Nullable
            String mBarcode = "";

            @SerializedName("original_value")
            @Nullable
            Price mOriginalValue = new Price();

            @SerializedName("last_sold_value")
            @Nullable
            Price mLastSoldValue = new Price();

        }

        static class Price {
            private static final String TAG = Price.class.getSimpleName();

            @SerializedName("currency")
            @Nullable
            String mCurrency = "";

            @SerializedName("amount")
            @Nullable
            String mAmount = "";
        }
    }

    /**
     * Posting created through the archtics path. Its ticket list, payout price and payout-method
     * string feed the PostingResult getters.
     */
    static class ArchticsPosting implements TmxInitiateResaleResponseBody.PostingResult {

        @SerializedName("payout_method")
        @Expose
        @Nullable
        public String payoutMethod;

        @SerializedName("expiration_offset")
        @Expose
        @Nullable
        public int expirationOffset;

        @SerializedName("is_allow_splits")
        @Expose
        @Nullable
        public boolean isAllowSplits;

        @SerializedName("pricing_model")
        @Expose
        @Nullable
        public String pricingModel;

        @SerializedName("posting_id")
        @Expose
        @Nullable
        public String postingId;

        @SerializedName("status")
        @Expose
        @Nullable
        public String status;

        @SerializedName("payout_price")
        @Expose
        @Nullable
        public PayoutPrice payoutPrice;

        /**
         * Stays null when the key is missing, which getTicketCount treats as zero tickets.
         */
        @SerializedName("ticket_ids")
        @Expose
        @Nullable
        public List<String> ticketIds = null;

        @Override
        public int getTicketCount() {
            // For example, ["a","b","c"] gives 3, and a missing key gives 0.
            return ticketIds == null ? 0 : ticketIds.size();
        }

        @Override
        public String getPrice() {
            // Uses the string valueDollars rather than the int value field. A missing
            // "payout_price" gives "".
            return (payoutPrice == null) ? "" : payoutPrice.valueDollars;
        }

        @Override
        public String getPostingId() {
            return postingId;
        }

        @Override
        public AnalyticsConstants.PostingDetails.PaymentMethod getPayoutMethod() {
            return getPayoutMethod(payoutMethod);
        }

        @Override
        public AnalyticsConstants.PostingDetails.RefundMethod getRefundMethod() {
            // Archtics postings carry no clawback data, so the refund method is always null.
            return null;
        }

        /**
         * Static so the mapping from payout-method string to PaymentMethod can be used on its own
         * as well as by the instance getter.
         */
        static AnalyticsConstants.PostingDetails.PaymentMethod getPayoutMethod(String payoutMethod) {

            if (payoutMethod == null) {
                return null;
            }

            final AnalyticsConstants.PostingDetails.PaymentMethod paymentMethod;
            // The string switch is exact and case-sensitive. "check" gives PERSONAL_CHECK and
            // "account_credit" gives SELLER_CREDIT. Any other non-null value, such as "Check" or
            // "bank", falls through to ACH.
            switch (payoutMethod) {
                case "check":
                    paymentMethod = AnalyticsConstants.PostingDetails.PaymentMethod.PERSONAL_CHECK;
                    break;
                case "account_credit":
                    paymentMethod = AnalyticsConstants.PostingDetails.PaymentMethod.SELLER_CREDIT;
                    break;
                default:
                    paymentMethod = AnalyticsConstants.PostingDetails.PaymentMethod.ACH;
            }
            return paymentMethod;
        }

        static class PayoutPrice {

            @SerializedName("currency")
            @Expose
            @Nullable
            public String currency;

            @SerializedName("valueDollars")
            @Expose
            @Nullable
            public String valueDollars;

            /**
             * The int is kept alongside valueDollars, but getPrice reads only the string.
             */
            @SerializedName("value")
            @Expose
            @Nullable
            public int value;
        }
    }
}
