/*
 * Request body for creating a payment account, holding card and bank fields under the JSON keys
 * given in the SerializedName annotations. toJson writes the whole object with a default Gson,
 * which leaves out null fields, so only the fields that were set appear in the JSON.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class TmxCreatePaymentRequestBody {
    @SerializedName("type")
    @Nullable
    String mCardType;

    @SerializedName("account_type")
    @Nullable
    String mAccountType;

    @SerializedName("phone")
    @Nullable
    Phone mPhoneNumber;

    @SerializedName("first_name")
    @Nullable
    String mFirstName;

    @SerializedName("middle_name")
    @Nullable
    String mMiddleName;

    @SerializedName("last_name")
    @Nullable
    String mLastName;

    /**
     * Starts as an address with null region and country, so billing_address is written as an empty
     * object even when nothing else in it is set.
     */
    @SerializedName("billing_address")
    @Nullable
    Address mAddress = new Address(null, null);

    @SerializedName("last_digits")
    @Nullable
    String mLastDigits;

    @SerializedName("expire_month")
    @Nullable
    String mExpirationMonth;

    @SerializedName("expire_year")
    @Nullable
    String mExpirationYear;

    /**
     * A primitive, so is_clawback is always written, as false when never set.
     */
    @SerializedName("is_clawback")
    boolean mIsClawback;

    @SerializedName("routing_number")
    @Nullable
    String mRoutingNumber;

    @SerializedName("account_number")
    @Nullable
    String mAccountNumber;

    @SerializedName("encrypted_card_number")
    @Nullable
    String mEncryptedCardNumber;

    @SerializedName("encrypted_account_number")
    @Nullable
    String mEncryptedAccountNumber;

    @SerializedName("encryption_certificate_id")
    @Nullable
    String mEncryptionCertId;

    @SerializedName("address")
    @Nullable
    Address mAchAddress;

    final String toJson() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    TmxCreatePaymentRequestBody() {
    }

    /**
     * Serialised as an object with a single number key rather than a bare string.
     */
    static class Phone {
        @SerializedName("number")
        @Nullable
        String mNumber;

        Phone(@Nullable String number) {
            mNumber = number;
        }
    }

    public static class Address {
        @SerializedName("line1")
        @Nullable
        String mStreetNumber;

        @SerializedName("line2")
        @Nullable
        String mAptSuiteNumber;

        @SerializedName("city")
        @Nullable
        String mCity;

        @SerializedName("postal_code")
        @Nullable
        String mPostalCode;

        @SerializedName("region")
        @Nullable
        Region mRegion;

        @SerializedName("country")
        @Nullable
        Country mCountry;

        Address() {
        }

        /**
         * Sets only region and country; the street, city and postal code fields stay null and are
         * left out of the JSON until set.
         */
        Address(@Nullable Region region, @Nullable Country country) {
            mRegion = region;
            mCountry = country;
        }

        public static class Region {
            @SerializedName("abbrev")
            @Nullable
            String mRegionAbbrev;

            Region(@Nullable String abbrev) {
                mRegionAbbrev = abbrev;
            }
        }

        public static class Country {
            @SerializedName("id")
            public int mId;

            @SerializedName("abbrev")
            @Nullable
            public String mCountryAbbrev;

            @SerializedName("mCC")
            public int mCC;

            /**
             * Both int fields stay 0 here and are still written, since Gson always writes
             * primitives.
             */
            public Country() {
                mCountryAbbrev = "";
            }

            public Country(int id, @NonNull String abbrev) {
                mId = id;
                mCountryAbbrev = abbrev;
            }
        }
    }
}
