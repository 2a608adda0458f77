/*
 * Parses a JSON array of resale posting policies with Gson into ArchticsPostingPolicy objects, and
 * rejects the whole response if any policy lacks usable minimum and maximum price amounts. The
 * nested types mirror the JSON through their SerializedName keys. Each is also Parcelable, so a
 * parsed policy, with its posting policy, seat descriptions, deposit account and market price, can
 * be passed between Android components. Each no-arg constructor fills nested objects with empty
 * instances, which Gson keeps as defaults for keys missing from the JSON. Every writeToParcel must
 * write its fields in exactly the order its Parcel constructor reads them back.
 */
package com.dranotix.presencesdk.resale;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the static parser; the nested classes model one element of the server's array and its
 * sub-objects.
 */
public final class TmxResalePostingPolicyArchticsResponseBody {

    @Nullable
    private final List<ArchticsPostingPolicy> mArchticsPostingPolicy = new ArrayList<>();

    @Nullable
    public static List<ArchticsPostingPolicy> fromJson(String json) throws Exception {
        // The anonymous TypeToken subclass keeps the generic element type that erasure would
        // otherwise lose; without it Gson would not know to build ArchticsPostingPolicy elements.
        Type policyListType = new TypeToken<List<ArchticsPostingPolicy>>() {
        }.getType();
        List<ArchticsPostingPolicy> archticsPostingPolicies = new Gson().fromJson(json, policyListType);
        // Gson gives null when the document is a JSON null rather than an array, and that case is
        // treated as an invalid response.
        if (archticsPostingPolicies == null) {
            throw new Exception("Not valid server response: " + json);
        }
        // every policy needs both a minimum and a maximum price amount
        for (ArchticsPostingPolicy policy : archticsPostingPolicies) {
            // Only presence is checked; amounts are neither parsed nor compared. A policy JSON
            // without "posting_policy" keeps the constructor's default PostingPolicy whose Prices
            // have a null mAmount, so isEmpty is true and the parse fails. By contrast
            // {"posting_policy":{"minimum_price":{"amount":"10"},"maximum_price":{"amount":"50"}}}
            // passes.
            if (policy.mPostingPolicy != null &&
                    policy.mPostingPolicy.mMinimumPrice != null &&
                    policy.mPostingPolicy.mMaximumPrice != null &&
                    !TextUtils.isEmpty(policy.mPostingPolicy.mMinimumPrice.mAmount) &&
                    !TextUtils.isEmpty(policy.mPostingPolicy.mMaximumPrice.mAmount)) {
                //do nothing
            } else {
                // A single incomplete element rejects the entire list; no partial result is
                // returned.
                throw new Exception("Not valid server response: " + json);
            }
        }
        return archticsPostingPolicies;
    }

    /**
     * One element of the response array, built by Gson through the no-arg constructor, or rebuilt
     * from a Parcel through CREATOR.
     */
    public static final class ArchticsPostingPolicy implements android.os.Parcelable {
        /**
         * Initialized at declaration so both constructors start with a non-null list; Gson
         * replaces it with its own list when the key is present.
         */
        @SerializedName("allowed_payout_methods")
        @Nullable
        public final List<String> mAllowedPaymentMethods = new ArrayList<>();
        @SerializedName("posting_policy")
        @Nullable
        public final PostingPolicy mPostingPolicy;
        @SerializedName("seat_descriptions")
        @Nullable
        public final List<SeatDescription> mSeatDescriptions;
        @SerializedName("deposit_account")
        @Nullable
        public final DepositAccount mDepositAccount;
        /**
         * Primitive fields default to false or 0 when their key is absent from the JSON.
         */
        @SerializedName("is_host")
        public boolean mIsHost;
        @SerializedName("is_archtics")
        public boolean mIsArcthics;
        @SerializedName("ticket_ids")
        @Nullable
        public List<String> mTicketIds;
        @SerializedName("expiration_cutoff")
        public int mExpirationCutoff;
        @SerializedName("market_sell_price")
        @Nullable
        public final PostingPolicy.Price mMarketSellPrice;

        /**
         * Gives every nested object a non-null empty default, so a missing key leaves an empty
         * object rather than null. fromJson relies on this to reach the amount check instead of
         * stopping at the null checks.
         */
        public ArchticsPostingPolicy() {
            this.mPostingPolicy = new PostingPolicy();
            this.mSeatDescriptions = new ArrayList<>();
            this.mDepositAccount = new DepositAccount();
            this.mMarketSellPrice = new PostingPolicy.Price();
        }

        public static final class PostingPolicy implements android.os.Parcelable {
            @SerializedName("price_formula")
            @Nullable
            public final PricingFormula mPricingFormula;
            @SerializedName("minimum_price")
            @Nullable
            public final Price mMinimumPrice;
            @SerializedName("maximum_price")
            @Nullable
            public final Price mMaximumPrice;
            @SerializedName("pricing_methods")
            @Nullable
            public final List<String> mPricingMethods;

            public PostingPolicy() {
                this.mPricingFormula = new PricingFormula();
                this.mMinimumPrice = new Price();
                this.mMaximumPrice = new Price();
                this.mPricingMethods = new ArrayList<>();
            }


            /**
             * Amount is kept as the string the server sent, and currency is kept alongside it; no
             * numeric conversion happens in this class.
             */
            public static final class Price implements android.os.Parcelable {
                @SerializedName("currency")
                @Nullable
                public String mCurrency;
                @SerializedName("amount")
                @Nullable
                public String mAmount;

                public Price() {
                }

                public int describeContents() {
                    return 0;
                }

                /**
                 * Currency first, then amount; the Parcel constructor below reads in the same
                 * order.
                 */
                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeString(mCurrency);
                    dest.writeString(mAmount);
                }

                public Price(Parcel in) {
                    this.mCurrency = in.readString();
                    this.mAmount = in.readString();

                }

                public static Parcelable.Creator<Price> CREATOR
                        = new Parcelable.Creator<Price>() {
                    public Price createFromParcel(Parcel in) {
                        return new Price(in);
                    }

                    public Price[] newArray(int size) {
                        return new Price[size];
                    }
                };
            }

            /**
             * Stores the formula parameters as floats and the rounding strategy as a string;
             * nothing in this class applies them to a price.
             */
            public static final class PricingFormula implements android.os.Parcelable {

                @SerializedName("addend")
                public float mAddend;
                @SerializedName("multiplier")
                public float mMultiplier;
                @SerializedName("rounding_strategy")
                @Nullable
                public String mRoundingStrategy;

                public PricingFormula() {
                }

                public int describeContents() {
                    return 0;
                }

                /**
                 * Two floats then a string, matching the read order in the Parcel constructor.
                 */
                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeFloat(mAddend);
                    dest.writeFloat(mMultiplier);
                    dest.writeString(mRoundingStrategy);
                }

                public PricingFormula(Parcel in) {
                    this.mAddend = in.readFloat();
                    this.mMultiplier = in.readFloat();
                    this.mRoundingStrategy = in.readString();
                }

                public static Parcelable.Creator<PricingFormula> CREATOR
                        = new Parcelable.Creator<PricingFormula>() {
                    public PricingFormula createFromParcel(Parcel in) {
                        return new PricingFormula(in);
                    }

                    public PricingFormula[] newArray(int size) {
                        return new PricingFormula[size];
                    }
                };
            }

            public int describeContents() {
                return 0;
            }

            /**
             * The write order (minimum, maximum, pricing methods, formula) differs from
             * declaration order, and the Parcel constructor must mirror it exactly or fields would
             * be read into the wrong slots.
             */
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeParcelable(mMinimumPrice, flags);
                dest.writeParcelable(mMaximumPrice, flags);
                dest.writeStringList(mPricingMethods);
                dest.writeParcelable(mPricingFormula, flags);
            }

            public PostingPolicy(Parcel in) {

                // readParcelable returns null when a null Price was written, so these fields can
                // be null after unparceling even though the no-arg constructor never leaves them
                // null.
                this.mMinimumPrice = in.readParcelable(Price.class.getClassLoader());
                this.mMaximumPrice = in.readParcelable(Price.class.getClassLoader());
                // readStringList fills an existing list instead of returning one, so a fresh list
                // must be created first.
                this.mPricingMethods = new ArrayList<>();
                in.readStringList(this.mPricingMethods);
                this.mPricingFormula = in.readParcelable(PricingFormula.class.getClassLoader());
            }

            public static Parcelable.Creator<PostingPolicy> CREATOR
                    = new Parcelable.Creator<PostingPolicy>() {
                public PostingPolicy createFromParcel(Parcel in) {
                    return new PostingPolicy(in);
                }

                public PostingPolicy[] newArray(int size) {
                    return new PostingPolicy[size];
                }
            };
        }

        /**
         * One seat description entry with a flag telling whether it is required.
         */
        public static final class SeatDescription implements android.os.Parcelable {
            @SerializedName("description")
            @Nullable
            public String mDescription;

            @SerializedName("is_required")
            public boolean mIsRequired;

            public SeatDescription() {
            }

            public int describeContents() {
                return 0;
            }

            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(mDescription);
                // The boolean travels as an int, 1 for true and 0 for false; the reader treats
                // only 1 as true.
                dest.writeInt(mIsRequired ? 1 : 0);
            }

            public SeatDescription(Parcel in) {
                this.mDescription = in.readString();
                this.mIsRequired = in.readInt() == 1;
            }

            public static Parcelable.Creator<SeatDescription> CREATOR
                    = new Parcelable.Creator<SeatDescription>() {
                public SeatDescription createFromParcel(Parcel in) {
                    return new SeatDescription(in);
                }

                public SeatDescription[] newArray(int size) {
                    return new SeatDescription[size];
                }
            };
        }

        /**
         * Payout account details with a nested address; all values are kept as strings.
         */
        public static final class DepositAccount implements android.os.Parcelable {
            @SerializedName("last_digits")
            @Nullable
            public String mLastDigits;
            @SerializedName("first_name")
            @Nullable
            public String mFirstName;
            @SerializedName("last_name")
            @Nullable
            public String mLastName;
            @SerializedName("routing_number")
            @Nullable
            public String mRouting;
            @SerializedName("account_type")
            @Nullable
            public String mAccountType;
            @SerializedName("account_number")
            @Nullable
            public String mAccountNumber;
            @SerializedName("address")
            @Nullable
            public final Address mAddress;

            public DepositAccount() {
                this.mAddress = new Address();
            }

            public int describeContents() {
                return 0;
            }

            /**
             * mLastDigits is written last, after the address, although it is declared first; the
             * Parcel constructor below follows this write order.
             */
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(mFirstName);
                dest.writeString(mLastName);
                dest.writeString(mRouting);
                dest.writeString(mAccountType);
                dest.writeString(mAccountNumber);
                dest.writeParcelable(mAddress, flags);
                dest.writeString(mLastDigits);
            }

            public DepositAccount(Parcel in) {
                this.mFirstName = in.readString();
                this.mLastName = in.readString();
                this.mRouting = in.readString();
                this.mAccountType = in.readString();
                this.mAccountNumber = in.readString();
                this.mAddress = in.readParcelable(Address.class.getClassLoader());
                this.mLastDigits = in.readString();
            }

            /**
             * Postal address with region and country as nested Place objects that default to empty
             * instances.
             */
            public static final class Address implements android.os.Parcelable {
                @SerializedName("region")
                @Nullable
                public final Place mRegion;
                @SerializedName("country")
                @Nullable
                public final Place mCountry;

                @SerializedName("line1")
                @Nullable
                public String mLine1;
                @SerializedName("line2")
                @Nullable
                public String mLine2;
                /**
                 * "line2" and "line_2" map to separate fields, so whichever key the server sends
                 * ends up in its own field and the other stays null.
                 */
                @SerializedName("line_2")
                @Nullable
                public String mLine_2;
                @SerializedName("city")
                @Nullable
                public String mCity;
                @SerializedName("postal_code")
                @Nullable
                public String mPostalCode;
                @SerializedName("home_phone")
                @Nullable
                public String mHomePhone;
                @SerializedName("mobile_phone")
                @Nullable
                public String mMobilePhone;

                public Address() {
                    this.mRegion = new Place();
                    this.mCountry = new Place();
                }


                public int describeContents() {
                    return 0;
                }

                /**
                 * Two Places, then seven strings ending with mLine_2; the Parcel constructor reads
                 * them in this sequence.
                 */
                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeParcelable(mRegion, flags);
                    dest.writeParcelable(mCountry, flags);
                    dest.writeString(mLine1);
                    dest.writeString(mLine2);
                    dest.writeString(mCity);
                    dest.writeString(mPostalCode);
                    dest.writeString(mHomePhone);
                    dest.writeString(mMobilePhone);
                    dest.writeString(mLine_2);

                }

                public Address(Parcel in) {
                    this.mRegion = in.readParcelable(Place.class.getClassLoader());
                    this.mCountry = in.readParcelable(Place.class.getClassLoader());
                    this.mLine1 = in.readString();
                    this.mLine2 = in.readString();
                    this.mCity = in.readString();
                    this.mPostalCode = in.readString();
                    this.mHomePhone = in.readString();
                    this.mMobilePhone = in.readString();
                    this.mLine_2 = in.readString();

                }

                public static Parcelable.Creator<Address> CREATOR
                        = new Parcelable.Creator<Address>() {
                    public Address createFromParcel(Parcel in) {
                        return new Address(in);
                    }

                    public Address[] newArray(int size) {
                        return new Address[size];
                    }
                };

                /**
                 * Holds only an abbreviation, and serves as both the region and the country of an
                 * Address.
                 */
                public static class Place implements android.os.Parcelable {
                    @SerializedName("abbrev")
                    @Nullable
                    public String mAbbrev;

                    public Place() {
                    }

                    public int describeContents() {
                        return 0;
                    }

                    public void writeToParcel(Parcel dest, int flags) {
                        dest.writeString(mAbbrev);
                    }

                    public Place(Parcel in) {
                        this.mAbbrev = in.readString();
                    }

                    public static Parcelable.Creator<Place> CREATOR
                            = new Parcelable.Creator<Place>() {
                        public Place createFromParcel(Parcel in) {
                            return new Place(in);
                        }

                        public Place[] newArray(int size) {
                            return new Place[size];
                        }
                    };
                }
            }

            public static Parcelable.Creator<DepositAccount> CREATOR
                    = new Parcelable.Creator<DepositAccount>() {
                public DepositAccount createFromParcel(Parcel in) {
                    return new DepositAccount(in);
                }

                public DepositAccount[] newArray(int size) {
                    return new DepositAccount[size];
                }
            };
        }

        /**
         * Zero because none of these objects parcels a file descriptor; the nested classes return
         * zero for the same reason.
         */
        public int describeContents() {
            return 0;
        }

        /**
         * Writes nine values in a fixed sequence, and the Parcel constructor below must read them
         * in the same sequence.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(mAllowedPaymentMethods);
            dest.writeParcelable(mPostingPolicy, flags);
            // writeList writes each SeatDescription through Parcel's generic value path with a
            // class tag, which is why the reader passes the SeatDescription class loader to
            // readList.
            dest.writeList(mSeatDescriptions);
            dest.writeParcelable(mDepositAccount, flags);
            dest.writeInt(mIsHost ? 1 : 0);
            dest.writeInt(mIsArcthics ? 1 : 0);
            // A null mTicketIds is written as a length of -1. Reading that into the fresh list
            // below leaves it empty, so null comes back as an empty list.
            dest.writeStringList(mTicketIds);
            dest.writeInt(mExpirationCutoff);
            dest.writeParcelable(mMarketSellPrice, flags);
        }

        public ArchticsPostingPolicy(Parcel in) {
            // The field initializer has already run before this body, so the declared list exists
            // and is filled in place.
            in.readStringList(this.mAllowedPaymentMethods);
            this.mPostingPolicy = in.readParcelable(PostingPolicy.class.getClassLoader());
            this.mSeatDescriptions = new ArrayList<>();
            in.readList(this.mSeatDescriptions, SeatDescription.class.getClassLoader());
            this.mDepositAccount = in.readParcelable(DepositAccount.class.getClassLoader());
            this.mIsHost = in.readInt() == 1;
            this.mIsArcthics = in.readInt() == 1;
            this.mTicketIds = new ArrayList<>();
            in.readStringList(this.mTicketIds);
            this.mExpirationCutoff = in.readInt();
            // The market price reuses PostingPolicy.Price, so its class loader is used here.
            this.mMarketSellPrice = in.readParcelable(PostingPolicy.Price.class.getClassLoader());
        }

        /**
         * Rebuilds a policy from a Parcel through the Parcel constructor; readParcelable calls in
         * the constructors of other classes depend on the same mechanism.
         */
        public static Parcelable.Creator<ArchticsPostingPolicy> CREATOR
                = new Parcelable.Creator<ArchticsPostingPolicy>() {
            public ArchticsPostingPolicy createFromParcel(Parcel in) {
                return new ArchticsPostingPolicy(in);
            }

            public ArchticsPostingPolicy[] newArray(int size) {
                return new ArchticsPostingPolicy[size];
            }
        };
    }
}
