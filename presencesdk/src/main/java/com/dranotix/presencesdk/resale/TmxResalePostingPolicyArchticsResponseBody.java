/*
 * Parses a resale posting policy response, a JSON array, into ArchticsPostingPolicy objects with
 * Gson, and rejects the whole array when any entry lacks usable minimum or maximum price amounts.
 * Each nested type maps JSON keys through @SerializedName and also implements Parcelable, so a
 * parsed policy can be passed between Android components. Every writeToParcel must write its
 * fields in the same order its Parcel constructor reads them. Parcelable children go through
 * writeParcelable and are read back with their own class loader, while lists go through
 * writeStringList or writeList.
 */
package com.dranotix.presencesdk.resale;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.dranotix.presencesdk.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the static parser; the response has no wrapper object, so the top-level JSON value is
 * parsed straight into a list.
 */
public final class TmxResalePostingPolicyArchticsResponseBody {
    /**
     * Log tag shared by the nested types; PricingFormula.toJSON logs under it.
     */
    private static final String TAG = TmxResalePostingPolicyArchticsResponseBody.class.getSimpleName();

    /**
     * Callers get either a list in which every entry passed the check below, or an Exception.
     * Malformed JSON makes Gson throw its own JsonSyntaxException before the validation runs.
     */
    public static List<ArchticsPostingPolicy> fromJson(String json) throws Exception {
        // The anonymous TypeToken subclass keeps the generic element type at runtime; a raw List
        // type would make Gson build maps instead of ArchticsPostingPolicy entries.
        Type type = new TypeToken<List<ArchticsPostingPolicy>>() {
        }.getType();
        // Gson builds each entry through its no-arg constructor, so a key absent from the JSON
        // keeps that constructor's default object, while an explicit JSON null replaces it with
        // null.
        List<ArchticsPostingPolicy> result =  new Gson().fromJson(json, type);

        // Every entry must carry a posting policy whose minimum and maximum prices both have a
        // non-empty amount. One bad entry rejects the whole list, and the message carries the full
        // response body. An empty array "[]" passes and returns an empty list. An empty or
        // whitespace-only body makes Gson return null, which is rejected the same way.
        if (result == null) {
            throw new Exception("Not valid server response: " + json);
        }
        // Each null test guards the dereference in the next one, and || stops at the first
        // failure, so the checks must stay in this order.
        for (ArchticsPostingPolicy each : result) {
            if (each.mPostingPolicy == null ||
                    each.mPostingPolicy.mMinimumPrice == null ||
                    each.mPostingPolicy.mMaximumPrice == null ||
                    TextUtils.isEmpty(each.mPostingPolicy.mMinimumPrice.mAmount) ||
                    TextUtils.isEmpty(each.mPostingPolicy.mMaximumPrice.mAmount)) {
                throw new Exception("Not valid server response: " + json);
            }
        }

        return result;
    }

    /**
     * One entry of the response. JSON keys, constructor defaults and the Parcel layout must change
     * together: a new field needs a read in the Parcel constructor and a write in writeToParcel at
     * the same position.
     */
    public static final class ArchticsPostingPolicy implements Parcelable {
        /**
         * The Parcel constructor fills this initial list in place rather than assigning a new one,
         * because the field is final.
         */
        @SerializedName("allowed_payout_methods")
        @Nullable
        final List<String> mAllowedPaymentMethods = new ArrayList<>();

        @SerializedName("posting_policy")
        @Nullable
        public final PostingPolicy mPostingPolicy;

        @SerializedName("seat_descriptions")
        @Nullable
        final List<SeatDescription> mSeatDescriptions;

        @SerializedName("deposit_account")
        @Nullable
        final DepositAccount mDepositAccount;

        /**
         * Parceled as an int, 1 for true and 0 for false.
         */
        @SerializedName("is_host")
        boolean mIsHost;

        @SerializedName("is_archtics")
        boolean mIsArcthics;

        @SerializedName("ticket_ids")
        @Nullable
        List<String> mTicketIds;

        /**
         * Stays 0 when the key is absent, because the no-arg constructor does not set it.
         */
        @SerializedName("expiration_cutoff")
        int mExpirationCutoff;

        @SerializedName("market_sell_price")
        @Nullable
        public final ResalePostingPrice mMarketSellPrice;

        /**
         * Used by Gson. It gives the policy, seat list, deposit account and market price non-null
         * defaults, so a missing key does not leave those fields null; mTicketIds gets no default
         * and stays null unless the JSON supplies it.
         */
        public ArchticsPostingPolicy() {
            mPostingPolicy = new PostingPolicy();
            mSeatDescriptions = new ArrayList<>();
            mDepositAccount = new DepositAccount();
            mMarketSellPrice = new ResalePostingPrice();
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; one mismatch would shift
         * every later read. The lists are created before they are filled because readStringList
         * and readList fill an existing list.
         */
        ArchticsPostingPolicy(Parcel in) {
            in.readStringList(mAllowedPaymentMethods);
            mPostingPolicy = in.readParcelable(PostingPolicy.class.getClassLoader());
            mSeatDescriptions = new ArrayList<>();
            in.readList(mSeatDescriptions, SeatDescription.class.getClassLoader());
            mDepositAccount = in.readParcelable(DepositAccount.class.getClassLoader());
            // Only the value 1 reads back as true; any other int gives false.
            mIsHost = in.readInt() == 1;
            mIsArcthics = in.readInt() == 1;
            mTicketIds = new ArrayList<>();
            in.readStringList(mTicketIds);
            mExpirationCutoff = in.readInt();
            mMarketSellPrice = in.readParcelable(ResalePostingPrice.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(mAllowedPaymentMethods);
            dest.writeParcelable(mPostingPolicy, flags);
            // writeList writes each SeatDescription as a Parcelable value tagged with its class,
            // which readList resolves through the class loader given in the Parcel constructor.
            dest.writeList(mSeatDescriptions);
            dest.writeParcelable(mDepositAccount, flags);
            dest.writeInt(mIsHost ? 1 : 0);
            dest.writeInt(mIsArcthics ? 1 : 0);
            dest.writeStringList(mTicketIds);
            dest.writeInt(mExpirationCutoff);
            dest.writeParcelable(mMarketSellPrice, flags);
        }

        /**
         * Android looks up this field by the name CREATOR to rebuild instances from a Parcel.
         */
        public static final Parcelable.Creator<ArchticsPostingPolicy> CREATOR = new Parcelable.Creator<ArchticsPostingPolicy>() {
            @Override
            public ArchticsPostingPolicy createFromParcel(Parcel in) {
                return new ArchticsPostingPolicy(in);
            }

            @Override
            public ArchticsPostingPolicy[] newArray(int size) {
                return new ArchticsPostingPolicy[size];
            }
        };

        /**
         * Price bounds and pricing rules for one entry. fromJson requires mMinimumPrice and
         * mMaximumPrice with non-empty amounts, while the other prices are not checked there.
         */
        public final static class PostingPolicy implements Parcelable {
            @SerializedName("minimum_price")
            @Nullable
            public final ResalePostingPrice mMinimumPrice;

            @SerializedName("maximum_price")
            @Nullable
            public final ResalePostingPrice mMaximumPrice;

            @SerializedName("fixed_listing_price")
            @Nullable
            public ResalePostingPrice mFixedListingPrice;

            @SerializedName("minimum_listing_price")
            @Nullable
            public ResalePostingPrice mMinimumListingPrice;

            @SerializedName("maximum_listing_price")
            @Nullable
            public ResalePostingPrice mMaximumListingPrice;

            @SerializedName("pricing_methods")
            @Nullable
            final List<String> mPricingMethods;

            @SerializedName("price_formula")
            @Nullable
            final PricingFormula mPricingFormula;

            /**
             * Gson defaults: the minimum, maximum and fixed prices, the method list and the
             * formula start as empty objects, but the minimum and maximum listing prices start as
             * null, so readers must check those two.
             */
            PostingPolicy() {
                mPricingFormula = new PricingFormula();
                mMinimumPrice = new ResalePostingPrice();
                mMaximumPrice = new ResalePostingPrice();
                mFixedListingPrice = new ResalePostingPrice();
                mPricingMethods = new ArrayList<>();
            }

            /**
             * Reads the five prices, then the method list, then the formula, in the order
             * writeToParcel writes them.
             */
            PostingPolicy(Parcel in) {
                mMinimumPrice = in.readParcelable(ResalePostingPrice.class.getClassLoader());
                mMaximumPrice = in.readParcelable(ResalePostingPrice.class.getClassLoader());
                mFixedListingPrice = in.readParcelable(ResalePostingPrice.class.getClassLoader());
                mMinimumListingPrice = in.readParcelable(ResalePostingPrice.class.getClassLoader());
                mMaximumListingPrice = in.readParcelable(ResalePostingPrice.class.getClassLoader());
                mPricingMethods = new ArrayList<>();
                in.readStringList(mPricingMethods);
                mPricingFormula = in.readParcelable(PricingFormula.class.getClassLoader());
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Must stay in step with the Parcel constructor: min, max, fixed price, minimum and
             * maximum listing prices, pricing methods, then formula.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeParcelable(mMinimumPrice, flags);
                dest.writeParcelable(mMaximumPrice, flags);
                dest.writeParcelable(mFixedListingPrice, flags);
                dest.writeParcelable(mMinimumListingPrice, flags);
                dest.writeParcelable(mMaximumListingPrice, flags);
                dest.writeStringList(mPricingMethods);
                dest.writeParcelable(mPricingFormula, flags);
            }

            /**
             * Used by the readParcelable call in the ArchticsPostingPolicy Parcel constructor.
             */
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

            /**
             * Formula fields as the server sends them; nothing in this class applies them to a
             * price.
             */
            public final static class PricingFormula implements Parcelable {
                @SerializedName("addend")
                float mAddend;

                @SerializedName("multiplier")
                float mMultiplier;

                @SerializedName("rounding_strategy")
                @Nullable
                String mRoundingStrategy;

                /**
                 * Leaves addend and multiplier at 0 and the rounding strategy null until Gson
                 * fills them.
                 */
                PricingFormula() {
                }

                /**
                 * Reads the two floats and then the string, matching writeToParcel.
                 */
                PricingFormula(Parcel in) {
                    mAddend = in.readFloat();
                    mMultiplier = in.readFloat();
                    mRoundingStrategy = in.readString();
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeFloat(mAddend);
                    dest.writeFloat(mMultiplier);
                    dest.writeString(mRoundingStrategy);
                }

                public static final Creator<PricingFormula> CREATOR = new Creator<PricingFormula>() {
                    @Override
                    public PricingFormula createFromParcel(Parcel in) {
                        return new PricingFormula(in);
                    }

                    @Override
                    public PricingFormula[] newArray(int size) {
                        return new PricingFormula[size];
                    }
                };

                @Nullable
                JSONObject toJSON() {
                    Gson gson = new Gson();
                    String json = gson.toJson(this);
                    try {
                        return new JSONObject(json);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error converting SellerFee to JSONObject");
                    }
                    return null;
                }
            }
        }

        /**
         * One seat description and a flag saying whether it is required. Its only constructor
         * takes a Parcel.
         */
        public final static class SeatDescription implements Parcelable {
            @SerializedName("is_required")
            boolean mIsRequired;

            @SerializedName("description")
            @Nullable
            String mDescription;

            /**
             * Reads the description, then the flag as 1 or 0, matching writeToParcel.
             */
            SeatDescription(Parcel in) {
                mDescription = in.readString();
                mIsRequired = in.readInt() == 1;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(mDescription);
                dest.writeInt(mIsRequired ? 1 : 0);
            }

            public static final Creator<SeatDescription> CREATOR = new Creator<SeatDescription>() {
                @Override
                public SeatDescription createFromParcel(Parcel in) {
                    return new SeatDescription(in);
                }

                @Override
                public SeatDescription[] newArray(int size) {
                    return new SeatDescription[size];
                }
            };
        }

        /**
         * Payout account details and the account holder's name and address for one entry.
         */
        public final static class DepositAccount implements Parcelable {
            @SerializedName("account_type")
            @Nullable
            String mAccountType;

            @SerializedName("account_number")
            @Nullable
            String mAccountNumber;

            @SerializedName("address")
            @Nullable
            final Address mAddress;

            @SerializedName("first_name")
            @Nullable
            public String mFirstName;

            @SerializedName("last_name")
            @Nullable
            public String mLastName;

            /**
             * Starts as a non-null string, unlike the other strings here, and keeps that value
             * when the key is absent from the JSON.
             */
            @SerializedName("last_digits")
            @Nullable
            String mLastDigits = "";

            @SerializedName("routing_number")
            @Nullable
            String mRouting;

            /**
             * Gson default: only the address gets a default object, and every string except
             * mLastDigits stays null.
             */
            DepositAccount() {
                mAddress = new Address();
            }

            /**
             * Reads names, routing, account type, account number, address and last digits in that
             * order, matching writeToParcel.
             */
            DepositAccount(Parcel in) {
                mFirstName = in.readString();
                mLastName = in.readString();
                mRouting = in.readString();
                mAccountType = in.readString();
                mAccountNumber = in.readString();
                // Null is possible here because writeParcelable records a null address and
                // readParcelable returns null for it.
                mAddress = in.readParcelable(Address.class.getClassLoader());
                mLastDigits = in.readString();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(mFirstName);
                dest.writeString(mLastName);
                dest.writeString(mRouting);
                dest.writeString(mAccountType);
                dest.writeString(mAccountNumber);
                dest.writeParcelable(mAddress, flags);
                dest.writeString(mLastDigits);
            }

            public static final Creator<DepositAccount> CREATOR = new Creator<DepositAccount>() {
                @Override
                public DepositAccount createFromParcel(Parcel in) {
                    return new DepositAccount(in);
                }

                @Override
                public DepositAccount[] newArray(int size) {
                    return new DepositAccount[size];
                }
            };

            /**
             * Postal address and phone numbers. "line2" and "line_2" are distinct JSON keys mapped
             * to separate fields, and both are parceled.
             */
            public final static class Address implements Parcelable {
                @SerializedName("line1")
                @Nullable
                String mLine1;

                @SerializedName("line2")
                @Nullable
                String mLine2;

                @SerializedName("city")
                @Nullable
                String mCity;

                @SerializedName("region")
                @Nullable
                final Place mRegion;

                @SerializedName("country")
                @Nullable
                public final Place mCountry;

                @SerializedName("postal_code")
                @Nullable
                String mPostalCode;

                @SerializedName("home_phone")
                @Nullable
                String mHomePhone;

                @SerializedName("mobile_phone")
                @Nullable
                String mMobilePhone;

                @SerializedName("line_2")
                @Nullable
                String mLine_2;

                /**
                 * Region and country start as empty Place objects; all the strings stay null until
                 * Gson fills them.
                 */
                public Address() {
                    mRegion = new Place();
                    mCountry = new Place();
                }

                /**
                 * The two Place objects come first, then the seven strings, in the same order
                 * writeToParcel uses.
                 */
                public Address(Parcel in) {
                    mRegion = in.readParcelable(Place.class.getClassLoader());
                    mCountry = in.readParcelable(Place.class.getClassLoader());
                    mLine1 = in.readString();
                    mLine2 = in.readString();
                    mCity = in.readString();
                    mPostalCode = in.readString();
                    mHomePhone = in.readString();
                    mMobilePhone = in.readString();
                    mLine_2 = in.readString();
                }

                /**
                 * Holds only an abbreviation and serves as the type of both the region and the
                 * country.
                 */
                public static class Place implements Parcelable {
                    @SerializedName("abbrev")
                    @Nullable
                    String mAbbrev;

                    Place() {
                    }

                    /**
                     * Reads back the single string that writeToParcel writes.
                     */
                    Place(Parcel in) {
                        mAbbrev = in.readString();
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {
                        dest.writeString(mAbbrev);
                    }

                    public static final Creator<Place> CREATOR = new Creator<Place>() {
                        @Override
                        public Place createFromParcel(Parcel in) {
                            return new Place(in);
                        }

                        @Override
                        public Place[] newArray(int size) {
                            return new Place[size];
                        }
                    };
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                /**
                 * The two Places are written before the strings so that the Parcel constructor,
                 * which reads them first, lines up.
                 */
                @Override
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

                public static final Creator<Address> CREATOR = new Creator<Address>() {
                    @Override
                    public Address createFromParcel(Parcel in) {
                        return new Address(in);
                    }

                    @Override
                    public Address[] newArray(int size) {
                        return new Address[size];
                    }
                };

            }
        }
    }
}
