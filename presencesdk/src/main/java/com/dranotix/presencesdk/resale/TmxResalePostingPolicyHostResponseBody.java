/*
 * Parses a JSON array of host posting policies into HostPostingPolicy objects and lets each one,
 * with all its nested payment, address and price objects, be written to and rebuilt from an
 * Android Parcel. Gson fills objects through the no-arg constructors, which pre-create most nested
 * objects, then overwrites fields from the JSON keys named in SerializedName. Each Parcel
 * constructor rebuilds an object by reading values in exactly the order its writeToParcel wrote
 * them, with nested objects written by writeParcelable, the card list by writeTypedList, and a
 * card's phone as JSON text. fromJson is the entry point and accepts the response only when every
 * entry has non-empty minimum and maximum price amounts.
 */
package com.dranotix.presencesdk.resale;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder for the parsed host posting-policy response. Parsing goes through the static fromJson,
 * which returns the list directly.
 */
public final class TmxResalePostingPolicyHostResponseBody {

    @Nullable
    private final List<HostPostingPolicy> mHostPostingPolicy = new ArrayList<>();

    /**
     * Package-private and the only constructor, so only code in the resale package can create this
     * holder.
     */
    TmxResalePostingPolicyHostResponseBody() {
    }

    /**
     * One element of the JSON array parsed by fromJson. The same object is also parcelled field by
     * field, so JSON fields and parcel layout must be kept in step separately.
     */
    public static final class HostPostingPolicy implements Parcelable {
        /**
         * Gson leaves a primitive field at its Java default when the key is absent, so a missing
         * is_host reads as false; the same holds for every boolean field in these classes.
         */
        @SerializedName("is_host")
        boolean mIsHost;
        @SerializedName("is_archtics")
        boolean mIsArchtics;
        @SerializedName("event_id")
        @Nullable
        String mEventId;
        @SerializedName("seat_posting_id")
        @Nullable
        String mSeatPostingId;
        /**
         * Public, unlike most fields here, so callers outside the package can read the price
         * limits; fromJson accepts an entry only through this object and its minimum and maximum
         * prices.
         */
        @SerializedName("posting_policy")
        @Nullable
        public final PostingPolicy mPostingPolicy;
        @SerializedName("deposit_account")
        @Nullable
        DepositBankAccount mDepositBankAccount;
        @SerializedName("debit_deposit_account")
        @Nullable
        DepositDebitCardAccount mDepositDebitCardAccount;
        /**
         * Kept apart from the debit account object, which is still parsed and parcelled whether
         * this flag is true or false.
         */
        @SerializedName("debit_deposit_account_disabled")
        boolean mDebitDepositAccountDisabled;
        /**
         * For a List field Gson builds an ArrayList of CreditCard from the JSON array and replaces
         * the empty list made by the constructor; a missing key keeps that empty list.
         */
        @SerializedName("credit_cards")
        @Nullable
        List<CreditCard> mCreditCards;
        /**
         * Uses the same CreditCard shape as the entries of credit_cards, so it parses and parcels
         * with the same thirteen values.
         */
        @SerializedName("refund_account")
        @Nullable
        CreditCard mRefundAccount;
        @SerializedName("clawback_option")
        @Nullable
        ClawbackOption mClawbackOption;

        /**
         * Gson calls this no-arg constructor, so nested objects default to empty instances instead
         * of null when their keys are missing from the JSON. Gson then sets fields reflectively,
         * so final does not stop mPostingPolicy from being replaced.
         */
        HostPostingPolicy() {
            mPostingPolicy = new PostingPolicy();
            mDepositBankAccount = new DepositBankAccount();
            mDepositDebitCardAccount = new DepositDebitCardAccount();
            // An empty list rather than null, so code that loops over the cards of an entry parsed
            // without a credit_cards key sees zero items.
            mCreditCards = new ArrayList<>();
            mRefundAccount = new CreditCard();
            mClawbackOption = new ClawbackOption();
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. The Parcel has no field
         * names, so any reordering, insertion or type change on one side must be mirrored on the
         * other, or every later field is misread.
         */
        HostPostingPolicy(Parcel source) {
            // Booleans travel as ints, 1 for true and 0 for false. Any other value reads as false.
            this.mIsHost = source.readInt() == 1;
            this.mIsArchtics = source.readInt() == 1;
            this.mEventId = source.readString();
            this.mSeatPostingId = source.readString();
            // readParcelable gets the nested class's loader so the class named in the parcel can
            // be resolved. A null written by writeParcelable reads back as null.
            this.mPostingPolicy = source.readParcelable(PostingPolicy.class.getClassLoader());
            this.mDepositBankAccount = source.readParcelable(DepositBankAccount.class.getClassLoader());
            this.mDepositDebitCardAccount = source.readParcelable(DepositDebitCardAccount.class.getClassLoader());
            // Read after the three nested objects and before the card list, the same slot
            // writeToParcel gives this flag.
            this.mDebitDepositAccountDisabled = source.readInt() == 1;
            // createTypedArrayList returns null when writeTypedList was given null, so
            // mCreditCards can come back null after a round trip.
            this.mCreditCards = source.createTypedArrayList(CreditCard.CREATOR);
            this.mRefundAccount = source.readParcelable(CreditCard.class.getClassLoader());
            this.mClawbackOption = source.readParcelable(ClawbackOption.class.getClassLoader());
        }

        /**
         * Holds only a postal code; the debit card deposit account uses it as its address, while
         * credit cards and clawback options use the fuller BillingAddress.
         */
        static class Address implements Parcelable {
            @SerializedName("postal_code")
            @Nullable
            String mPostalCode;

            Address() {}

            Address(Parcel in) {
                // readString returns null when writeString was given null, so an absent postal
                // code comes back as null after a round trip.
                this.mPostalCode = in.readString();
            }

            /**
             * The platform looks up this public static CREATOR field by name to recreate the
             * object from a Parcel. Every Parcelable class here needs one, or unparcelling fails
             * at runtime.
             */
            public static final Creator<Address> CREATOR = new Creator<Address>() {
                @Override
                public Address createFromParcel(Parcel in) {
                    return new Address(in);
                }

                // The platform calls newArray when a Parcel holds an array of these objects; it
                // only sizes the array and leaves every slot null.
                @Override
                public Address[] newArray(int size) {
                    return new Address[size];
                }
            };

            /**
             * Returns 0 because none of these classes holds a file descriptor.
             */
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.mPostalCode);
            }
        }

        /**
         * Billing address shared by CreditCard and ClawbackOption; region and country are nested
         * objects rather than strings, matching the JSON shape.
         */
        static class BillingAddress implements Parcelable {
            @SerializedName("line1")
            @Nullable
            String mLine1;
            @SerializedName("city")
            @Nullable
            String mCity;
            @SerializedName("postal_code")
            @Nullable
            String mPostalCode;
            @SerializedName("region")
            @Nullable
            final Region mRegion;
            @SerializedName("country")
            @Nullable
            final Country mCountry;

            /**
             * Region and Country are pre-filled so that a billing address without them still has
             * non-null objects after Gson parsing. An explicit JSON null still replaces them
             * despite final.
             */
            BillingAddress() {
                this.mRegion = new Region();
                this.mCountry = new Country();
            }

            BillingAddress(Parcel in) {
                this.mLine1 = in.readString();
                this.mCity = in.readString();
                this.mPostalCode = in.readString();
                // Region and Country are read back after the three strings, each through the class
                // loader of its own class, in the same order writeToParcel writes them.
                this.mRegion = in.readParcelable(Region.class.getClassLoader());
                this.mCountry = in.readParcelable(Country.class.getClassLoader());
            }

            public static final Creator<BillingAddress> CREATOR = new Creator<BillingAddress>() {
                @Override
                public BillingAddress createFromParcel(Parcel in) {
                    return new BillingAddress(in);
                }

                @Override
                public BillingAddress[] newArray(int size) {
                    return new BillingAddress[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.mLine1);
                dest.writeString(this.mCity);
                dest.writeString(this.mPostalCode);
                // writeParcelable stores the class name before the object, so the reader must be
                // able to load Region and Country through the class loader it passes.
                dest.writeParcelable(this.mRegion, flags);
                dest.writeParcelable(this.mCountry, flags);
            }
        }

        /**
         * Card-like option with expiry, billing address and two flags; it has no type, last_name
         * or phone keys, so its parcel holds ten values against CreditCard's thirteen.
         */
        static class ClawbackOption implements Parcelable {
            @SerializedName("id")
            @Nullable
            String mId;
            @SerializedName("billing_id")
            @Nullable
            String mBillingId;
            @SerializedName("last_digits")
            @Nullable
            String mLastFour;
            @SerializedName("description")
            @Nullable
            String mDescription;
            @SerializedName("expire_month")
            int mExpireMonth;
            @SerializedName("expire_year")
            int mExpireYear;
            @SerializedName("first_name")
            @Nullable
            String mFirstName;
            @SerializedName("billing_address")
            @Nullable
            final BillingAddress mBillingAddress;
            @SerializedName("is_cvv_validated")
            boolean mIsCvvValidated;
            @SerializedName("is_clawback")
            boolean mIsClawback;

            ClawbackOption() {
                // Pre-filling only the billing address means an option without that key still has
                // a non-null BillingAddress, which in turn carries pre-filled Region and Country
                // objects.
                this.mBillingAddress = new BillingAddress();
            }

            /**
             * Same parcel layout as CreditCard without the type field. Keep the read order
             * identical to writeToParcel below.
             */
            ClawbackOption(Parcel in) {
                this.mId = in.readString();
                this.mBillingId = in.readString();
                this.mLastFour = in.readString();
                this.mDescription = in.readString();
                this.mExpireMonth = in.readInt();
                this.mExpireYear = in.readInt();
                this.mFirstName = in.readString();
                this.mBillingAddress = in.readParcelable(BillingAddress.class.getClassLoader());
                this.mIsCvvValidated = in.readInt() == 1;
                this.mIsClawback = in.readInt() == 1;
            }

            public static final Creator<ClawbackOption> CREATOR = new Creator<ClawbackOption>() {
                @Override
                public ClawbackOption createFromParcel(Parcel in) {
                    return new ClawbackOption(in);
                }

                @Override
                public ClawbackOption[] newArray(int size) {
                    return new ClawbackOption[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.mId);
                dest.writeString(this.mBillingId);
                dest.writeString(this.mLastFour);
                dest.writeString(this.mDescription);
                dest.writeInt(this.mExpireMonth);
                dest.writeInt(this.mExpireYear);
                dest.writeString(this.mFirstName);
                dest.writeParcelable(this.mBillingAddress, flags);
                // true is written as 1 so that the == 1 test in the Parcel constructor restores
                // it; false is written as 0.
                dest.writeInt(this.mIsCvvValidated ? 1 : 0);
                dest.writeInt(this.mIsClawback ? 1 : 0);
            }
        }

        /**
         * Public, and nested both in BillingAddress and in DepositBankAccount, so one parcel
         * layout serves both places.
         */
        public static class Country implements Parcelable {
            /**
             * A missing "id" key leaves 0, which cannot be told apart from an id of 0.
             */
            @SerializedName("id")
            int mId;
            @SerializedName("abbrev")
            @Nullable
            String mAbbrev;
            @SerializedName("standard")
            @Nullable
            String mStandard;

            Country() {}

            Country(Parcel in) {
                this.mId = in.readInt();
                this.mAbbrev = in.readString();
                this.mStandard = in.readString();
            }

            public static final Creator<Country> CREATOR = new Creator<Country>() {
                @Override
                public Country createFromParcel(Parcel in) {
                    return new Country(in);
                }

                @Override
                public Country[] newArray(int size) {
                    return new Country[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.mId);
                dest.writeString(this.mAbbrev);
                dest.writeString(this.mStandard);
            }
        }

        /**
         * Bank deposit details: holder names, routing number, last digits, account type, country
         * and currency, plus a validated flag. Only the country is pre-created, so a missing
         * country key still leaves a non-null Country.
         */
        static class DepositBankAccount implements Parcelable {
            @SerializedName("id")
            @Nullable
            String mId;
            @SerializedName("first_name")
            @Nullable
            String mFirstName;
            @SerializedName("last_name")
            @Nullable
            String mLastName;
            @SerializedName("routing_number")
            @Nullable
            String mRouting;
            @SerializedName("last_digits")
            @Nullable
            String mLastFour;
            @SerializedName("account_type")
            @Nullable
            String mAccountType;
            @SerializedName("country")
            @Nullable
            final Country mCountry;
            @SerializedName("currency")
            @Nullable
            String mCurrency;
            @SerializedName("validated")
            boolean mValidated;

            DepositBankAccount() {
                this.mCountry = new Country();
            }

            DepositBankAccount(Parcel in) {
                this.mId = in.readString();
                this.mFirstName = in.readString();
                this.mLastName = in.readString();
                this.mRouting = in.readString();
                this.mLastFour = in.readString();
                this.mAccountType = in.readString();
                // Country sits between the account type and the currency in the parcel, matching
                // writeToParcel; it is the only nested object in this layout.
                this.mCountry = in.readParcelable(Country.class.getClassLoader());
                this.mCurrency = in.readString();
                this.mValidated = in.readInt() == 1;
            }

            public static final Creator<DepositBankAccount> CREATOR = new Creator<DepositBankAccount>() {
                @Override
                public DepositBankAccount createFromParcel(Parcel in) {
                    return new DepositBankAccount(in);
                }

                @Override
                public DepositBankAccount[] newArray(int size) {
                    return new DepositBankAccount[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.mId);
                dest.writeString(this.mFirstName);
                dest.writeString(this.mLastName);
                dest.writeString(this.mRouting);
                dest.writeString(this.mLastFour);
                dest.writeString(this.mAccountType);
                dest.writeParcelable(this.mCountry, flags);
                dest.writeString(this.mCurrency);
                dest.writeInt(this.mValidated ? 1 : 0);
            }
        }

        /**
         * Debit card deposit details; its expiry month and year are strings, and its address is
         * the postal-code-only Address.
         */
        static class DepositDebitCardAccount implements Parcelable {
            @SerializedName("id")
            @Nullable
            String mId;
            @SerializedName("card_holder_name")
            @Nullable
            String mCardHolderName;
            @SerializedName("last_digits")
            @Nullable
            String mLastFour;
            @SerializedName("description")
            @Nullable
            String mDescription;
            @SerializedName("expiry_month")
            @Nullable
            String mExpiryMonth;
            @SerializedName("expiry_year")
            @Nullable
            String mExpiryYear;
            @SerializedName("validated")
            boolean mValidated;
            @SerializedName("address")
            @Nullable
            final Address mAddress;

            DepositDebitCardAccount() {
                this.mAddress = new Address();
            }

            /**
             * mValidated sits before mAddress in the parcel, mirroring writeToParcel. Moving
             * either on one side only shifts every later read.
             */
            DepositDebitCardAccount(Parcel in) {
                this.mId = in.readString();
                this.mCardHolderName = in.readString();
                this.mLastFour = in.readString();
                this.mDescription = in.readString();
                this.mExpiryMonth = in.readString();
                this.mExpiryYear = in.readString();
                this.mValidated = in.readInt() == 1;
                this.mAddress = in.readParcelable(Address.class.getClassLoader());
            }

            public static final Creator<DepositDebitCardAccount> CREATOR = new Creator<DepositDebitCardAccount>() {
                @Override
                public DepositDebitCardAccount createFromParcel(Parcel in) {
                    return new DepositDebitCardAccount(in);
                }

                @Override
                public DepositDebitCardAccount[] newArray(int size) {
                    return new DepositDebitCardAccount[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.mId);
                dest.writeString(this.mCardHolderName);
                dest.writeString(this.mLastFour);
                dest.writeString(this.mDescription);
                dest.writeString(this.mExpiryMonth);
                dest.writeString(this.mExpiryYear);
                dest.writeInt(this.mValidated ? 1 : 0);
                dest.writeParcelable(this.mAddress, flags);
            }
        }

        /**
         * Currency and amount are both strings, and nothing in this class parses or compares the
         * amount, so fromJson can only test the amount for emptiness.
         */
        public static class Price implements Parcelable {
            @SerializedName("currency")
            @Nullable
            String mCurrency;
            @SerializedName("amount")
            @Nullable
            public String mAmount;

            Price() {}

            Price(Parcel in) {
                this.mCurrency = in.readString();
                this.mAmount = in.readString();
            }

            public static final Creator<Price> CREATOR = new Creator<Price>() {
                @Override
                public Price createFromParcel(Parcel in) {
                    return new Price(in);
                }

                @Override
                public Price[] newArray(int size) {
                    return new Price[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.mCurrency);
                dest.writeString(this.mAmount);
            }

            /**
             * Builds a JSON object with the currency and amount keys. With org.json, putting a
             * null value removes the key, so a Price with a null currency and amount "10" yields
             * only the amount key, and one with both null yields an empty object. The throws
             * clause comes from JSONObject.put.
             */
            JSONObject toJSON() throws JSONException {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("currency", mCurrency);
                jsonObject.put("amount", mAmount);
                return jsonObject;
            }
        }

        /**
         * Price limits for one posting; the public fields let callers outside the package read
         * each limit directly.
         */
        public static class PostingPolicy implements Parcelable {
            @SerializedName("minimum_price")
            @Nullable
            public Price mMinimumPrice;
            @SerializedName("maximum_price")
            @Nullable
            public Price mMaximumPrice;
            @SerializedName("minimum_listing_price")
            @Nullable
            public Price mMinimumListingPrice;
            @SerializedName("maximum_listing_price")
            @Nullable
            public Price mMaximumListingPrice;
            @SerializedName("fixed_listing_price")
            @Nullable
            public Price mFixedListingPrice;
            /**
             * Gson matches this key exactly as written, in camel case, unlike the snake-case keys
             * of the other prices here.
             */
            @SerializedName("sellerFee")
            @Nullable
            Price mSellerFee;

            /**
             * Only the minimum and maximum prices are pre-created; the listing prices and seller
             * fee stay null unless the JSON supplies them. The pre-created prices have null
             * amounts, so on their own they never pass the check in fromJson.
             */
            PostingPolicy() {
                this.mMinimumPrice = new Price();
                this.mMaximumPrice = new Price();
            }

            PostingPolicy(Parcel in) {
                // The six prices are read in declaration order, each after the class name
                // writeParcelable stored, and any of them may come back null.
                this.mMinimumPrice = in.readParcelable(Price.class.getClassLoader());
                this.mMaximumPrice = in.readParcelable(Price.class.getClassLoader());
                this.mMinimumListingPrice = in.readParcelable(Price.class.getClassLoader());
                this.mMaximumListingPrice = in.readParcelable(Price.class.getClassLoader());
                this.mFixedListingPrice = in.readParcelable(Price.class.getClassLoader());
                this.mSellerFee = in.readParcelable(Price.class.getClassLoader());
            }

            public static final Creator<PostingPolicy> CREATOR = new Creator<PostingPolicy>() {
                @Override
                public PostingPolicy createFromParcel(Parcel in) {
                    return new PostingPolicy(in);
                }

                @Override
                public PostingPolicy[] newArray(int size) {
                    return new PostingPolicy[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeParcelable(this.mMinimumPrice, flags);
                dest.writeParcelable(this.mMaximumPrice, flags);
                dest.writeParcelable(this.mMinimumListingPrice, flags);
                dest.writeParcelable(this.mMaximumListingPrice, flags);
                dest.writeParcelable(this.mFixedListingPrice, flags);
                dest.writeParcelable(this.mSellerFee, flags);
            }
        }

        /**
         * A stored card as returned by the server, used both for the entries of credit_cards and
         * for the refund account.
         */
        static class CreditCard implements Parcelable {
            @SerializedName("id")
            @Nullable
            String mId;
            @SerializedName("billing_id")
            @Nullable
            String mBillingId;
            @SerializedName("type")
            @Nullable
            String mType;
            @SerializedName("last_digits")
            @Nullable
            String mLastFour;
            @SerializedName("description")
            @Nullable
            String mDescription;
            /**
             * Expiry is an int here and in ClawbackOption, so a missing key parses as 0.
             * DepositDebitCardAccount keeps its expiry as strings and parcels them with
             * writeString, so the two layouts are not interchangeable.
             */
            @SerializedName("expire_month")
            int mExpireMonth;
            @SerializedName("expire_year")
            int mExpireYear;
            @SerializedName("first_name")
            @Nullable
            String mFirstName;
            @SerializedName("last_name")
            @Nullable
            String mLastName;
            @SerializedName("billing_address")
            @Nullable
            final BillingAddress mBillingAddress;
            /**
             * Typed with the Phone class of TmxCreatePaymentRequestBody; the parcel carries it as
             * Gson JSON text rather than through writeParcelable.
             */
            @SerializedName("phone")
            @Nullable
            TmxCreatePaymentRequestBody.Phone mPhone;
            @SerializedName("is_cvv_validated")
            boolean mIsCvvValidated;
            @SerializedName("is_clawback")
            boolean mIsClawback;

            CreditCard() {
                this.mBillingAddress = new BillingAddress();
            }

            /**
             * mPhone travels in the parcel as its Gson JSON string. All fields follow
             * writeToParcel's order exactly.
             */
            CreditCard(Parcel in) {
                this.mId = in.readString();
                this.mBillingId = in.readString();
                this.mType = in.readString();
                this.mLastFour = in.readString();
                this.mDescription = in.readString();
                this.mExpireMonth = in.readInt();
                this.mExpireYear = in.readInt();
                this.mFirstName = in.readString();
                this.mLastName = in.readString();
                // A null phone is written by Gson as the text null, and Gson parses that text back
                // to null, so a card without a phone still comes back with a null phone. The phone
                // sits between the last name and the billing address.
                this.mPhone = new Gson().fromJson(in.readString(), TmxCreatePaymentRequestBody.Phone.class);
                this.mBillingAddress = in.readParcelable(BillingAddress.class.getClassLoader());
                this.mIsCvvValidated = in.readInt() == 1;
                this.mIsClawback = in.readInt() == 1;
            }

            public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
                @Override
                public CreditCard createFromParcel(Parcel in) {
                    return new CreditCard(in);
                }

                @Override
                public CreditCard[] newArray(int size) {
                    return new CreditCard[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.mId);
                dest.writeString(this.mBillingId);
                dest.writeString(this.mType);
                dest.writeString(this.mLastFour);
                dest.writeString(this.mDescription);
                dest.writeInt(this.mExpireMonth);
                dest.writeInt(this.mExpireYear);
                dest.writeString(this.mFirstName);
                dest.writeString(this.mLastName);
                // A new Gson with default settings serialises the phone, and by default it leaves
                // out any phone fields that are null.
                dest.writeString(new Gson().toJson(this.mPhone));
                dest.writeParcelable(this.mBillingAddress, flags);
                dest.writeInt(this.mIsCvvValidated ? 1 : 0);
                dest.writeInt(this.mIsClawback ? 1 : 0);
            }
        }

        /**
         * Holds only the region abbreviation used inside BillingAddress.
         */
        static class Region implements Parcelable {
            @SerializedName("abbrev")
            @Nullable
            String mAbbrev;

            Region() {}

            Region(Parcel in) {
                this.mAbbrev = in.readString();
            }

            public static final Creator<Region> CREATOR = new Creator<Region>() {
                @Override
                public Region createFromParcel(Parcel in) {
                    return new Region(in);
                }

                @Override
                public Region[] newArray(int size) {
                    return new Region[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.mAbbrev);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order here defines the parcel layout read by HostPostingPolicy(Parcel). Flags
         * are passed down unchanged to each nested writeParcelable.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.mIsHost ? 1 : 0);
            dest.writeInt(this.mIsArchtics ? 1 : 0);
            dest.writeString(this.mEventId);
            dest.writeString(this.mSeatPostingId);
            dest.writeParcelable(this.mPostingPolicy, flags);
            dest.writeParcelable(this.mDepositBankAccount, flags);
            dest.writeParcelable(this.mDepositDebitCardAccount, flags);
            dest.writeInt(this.mDebitDepositAccountDisabled ? 1 : 0);
            // writeTypedList writes each card through CreditCard.writeToParcel without a class
            // name, so the reader must name CreditCard.CREATOR explicitly.
            dest.writeTypedList(this.mCreditCards);
            // The refund account and clawback option follow the card list and end the parcel, so
            // the Parcel constructor reads them last in the same order.
            dest.writeParcelable(this.mRefundAccount, flags);
            dest.writeParcelable(this.mClawbackOption, flags);
        }

        /**
         * Lets a Parcel reader rebuild a whole HostPostingPolicy through the Parcel constructor,
         * which in turn rebuilds every nested object.
         */
        public static final Creator<HostPostingPolicy> CREATOR = new Creator<HostPostingPolicy>() {
            @Override
            public HostPostingPolicy createFromParcel(Parcel in) {
                return new HostPostingPolicy(in);
            }

            @Override
            public HostPostingPolicy[] newArray(int size) {
                return new HostPostingPolicy[size];
            }
        };
    }

    /**
     * Parses a JSON array of host posting policies and rejects the whole response if any entry
     * lacks a minimum or maximum price amount. An empty array passes the check and yields an empty
     * list. A failed check raises a checked Exception whose message carries the raw response text.
     */
    @Nullable
    public static List<HostPostingPolicy> fromJson(final String json) throws Exception {
        // A Gson with default settings: keys are matched through the SerializedName annotations,
        // and JSON keys with no matching field are ignored.
        final Gson gson = new GsonBuilder().create();

        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // HostPostingPolicy objects rather than plain maps.
        final Type type = new TypeToken<List<HostPostingPolicy>>() {}.getType();
        // Gson returns null for a null json argument, and the loop below then throws
        // NullPointerException rather than the Exception with a message. Malformed JSON surfaces
        // as Gson's JsonSyntaxException.
        final List<HostPostingPolicy> hostPostingPolicies = gson.fromJson(json, type);

        // Every policy must carry both a minimum and a maximum price amount.
        for (final HostPostingPolicy hostPostingPolicy : hostPostingPolicies) {
            // The null checks are needed even though the no-arg constructors pre-fill these
            // objects, because an explicit JSON null overwrites the defaults. A missing
            // posting_policy key still fails here, since the default Price has a null amount.
            // TextUtils.isEmpty rejects null and zero-length amounts only. Whitespace or
            // non-numeric text passes, because the amounts are not parsed.
            if (hostPostingPolicy.mPostingPolicy == null ||
                    hostPostingPolicy.mPostingPolicy.mMinimumPrice == null ||
                    hostPostingPolicy.mPostingPolicy.mMaximumPrice == null ||
                    TextUtils.isEmpty(hostPostingPolicy.mPostingPolicy.mMinimumPrice.mAmount) ||
                    TextUtils.isEmpty(hostPostingPolicy.mPostingPolicy.mMaximumPrice.mAmount)) {
                // For example, an array of two entries where the second has a minimum_price amount
                // of "" throws here, even though the first entry is valid.
                throw new Exception("Not valid server response: " + json);
            }
        }

        // Returns the list Gson built, in the order of the JSON array and unchanged by the check.
        return hostPostingPolicies;
    }

}
