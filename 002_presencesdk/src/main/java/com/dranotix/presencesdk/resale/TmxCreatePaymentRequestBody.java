/*
 * Gson request body for creating a payment account, covering card fields and bank fields such as
 * routing number and account type. toJson writes each field under its SerializedName key. Gson
 * leaves out null fields by default, so only fields the caller set appear. is_clawback is a
 * primitive, so it is always written and defaults to false.
 */
package com.dranotix.presencesdk.resale;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

class TmxCreatePaymentRequestBody {
    @SerializedName("type")
    @Nullable
    String mCardType;

    @SerializedName("first_name")
    @Nullable
    String mFirstName;

    @SerializedName("middle_name")
    @Nullable
    String mMiddleName;

    @SerializedName("last_name")
    @Nullable
    String mLastName;

    @SerializedName("last_digits")
    @Nullable
    String mLastDigits;

    /**
     * Starts as an Address with no region or country, so unless it is replaced or filled in it is
     * written as an empty billing_address object.
     */
    @SerializedName("billing_address")
    @Nullable
    Address mAddress = new Address(null, null);

    /**
     * Written under the separate "address" key; it is left out unless set.
     */
    @SerializedName("address")
    @Nullable
    Address mAchAddress;

    @SerializedName("phone")
    @Nullable
    Phone mPhoneNumber;

    @SerializedName("encrypted_account_number")
    @Nullable
    String mEncryptedAccountNumber;

    @SerializedName("encrypted_card_number")
    @Nullable
    String mEncryptedCardNumber;

    @SerializedName("account_number")
    @Nullable
    String mAccountNumber;

    @SerializedName("expire_month")
    @Nullable
    String mExpirationMonth;

    @SerializedName("expire_year")
    @Nullable
    String mExpirationYear;

    @SerializedName("encryption_certificate_id")
    @Nullable
    String mEncryptionCertId;

    @SerializedName("account_type")
    @Nullable
    String mAccountType;

    @SerializedName("routing_number")
    @Nullable
    String mRoutingNumber;

    @SerializedName("is_clawback")
    boolean mIsClawback;

    /**
     * Builds a new Gson on each call and writes the whole object, including nested Phone and
     * Address, as one JSON string.
     */
    final String toJson() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    static class Phone {
        @SerializedName("number")
        @Nullable
        String mNumber;

        Phone(String number) {
            mNumber = number;
        }
    }

    static class Address {
        @SerializedName("line1")
        @Nullable
        String mStreetNumber;

        @SerializedName("line2")
        @Nullable
        String mAptSuiteNumber;

        @SerializedName("region")
        @Nullable
        Region mRegion;

        @SerializedName("city")
        @Nullable
        String mCity;

        @SerializedName("country")
        @Nullable
        Country mCountry;

        @SerializedName("postal_code")
        @Nullable
        String mPostalCode;

        Address() {

        }

        Address(Region region, Country country) {
            mRegion = region;
            mCountry = country;
        }

        static class Region {
            @SerializedName("abbrev")
            @Nullable
            String mRegionAbbrev;

            Region() {
                mRegionAbbrev = "";
            }

            Region(String regionAbbrev) {
                mRegionAbbrev = regionAbbrev;
            }
        }

        static class Country {
            @SerializedName("id")
            int mId;
            @SerializedName("abbrev")
            @Nullable
            String mCountryAbbrev;

            Country() {
                mCountryAbbrev = "";
            }

            Country(int id, String abbreviation) {
                mId = id;
                mCountryAbbrev = abbreviation;
            }
        }
    }
}
