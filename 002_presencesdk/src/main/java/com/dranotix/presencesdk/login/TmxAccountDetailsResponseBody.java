/*
 * Gson model of the account-details JSON, with one member block per backend under the keys
 * archticsMember and hostMember. fromJson and toJson each build a default Gson, so field mapping
 * comes only from the @SerializedName annotations, and Gson skips the static TAG fields. The
 * response listener in TmxAccountDetailsVolleyRequest parses a body with fromJson and picks the
 * block that matches its backend. It then writes that block to a local file through Java
 * serialization, which is why both member classes implement Serializable.
 */
package com.dranotix.presencesdk.login;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class TmxAccountDetailsResponseBody {
    private static final String TAG = TmxAccountDetailsResponseBody.class.getSimpleName();
    /**
     * Starts as an empty object, so a parsed body with no archticsMember key still gives a
     * non-null getArchticsMemberInfo. An explicit JSON null, or setArchticsGetMemberInfo(null),
     * leaves it null, and the response listener reports that as a failure.
     */
    @SerializedName("archticsMember")
    @Nullable
    private TmxArchticsMemberInfo mArchticsGetMemberInfo = new TmxArchticsMemberInfo();
    /**
     * Same default as the Archtics block: it is kept when hostMember is absent, and only an
     * explicit JSON null or the setter makes it null.
     */
    @SerializedName("hostMember")
    @Nullable
    private TmxHostMemberInfo mHostGetMemberInfo = new TmxHostMemberInfo();

    /**
     * Gson calls this no-argument constructor, so the field initializers above run before any
     * parsed values are assigned.
     */
    TmxAccountDetailsResponseBody() {
    }

    void setArchticsGetMemberInfo(@Nullable TmxArchticsMemberInfo archticsGetMemberInfo) {
        mArchticsGetMemberInfo = archticsGetMemberInfo;
    }

    void setHostGetMemberInfo(@Nullable TmxHostMemberInfo hostGetMemberInfo) {
        mHostGetMemberInfo = hostGetMemberInfo;
    }

    /**
     * Gson returns null for empty input and throws its syntax exception for malformed JSON. The
     * caller rejects empty strings first and treats a null result as a deserialization failure.
     */
    static TmxAccountDetailsResponseBody fromJson(@NonNull String jsonString) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(jsonString, TmxAccountDetailsResponseBody.class);
    }

    /**
     * Writes through the same annotations, so the output keys match what fromJson reads.
     */
    static String toJson(TmxAccountDetailsResponseBody tmxAccountDetailsResponseBody) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(tmxAccountDetailsResponseBody);
    }

    @Nullable
    TmxArchticsMemberInfo getArchticsMemberInfo() {
        return mArchticsGetMemberInfo;
    }

    @Nullable
    TmxHostMemberInfo getHostMemberInfo() {
        return mHostGetMemberInfo;
    }

    /**
     * Archtics member profile. The boolean flags are primitives, so an absent key leaves them
     * false, while absent string fields stay null.
     */
    public static final class TmxArchticsMemberInfo implements Serializable {
        private static final String TAG = TmxArchticsMemberInfo.class.getSimpleName();
        /**
         * Fixed value, so files written by storeLatestDataToLocalFile can still be read back as
         * long as the field layout stays compatible under Java serialization.
         */
        private static final long serialVersionUID = -642851492884003467L;
        @SerializedName("member_id")
        @Nullable
        String mArchticsMemberId;
        @SerializedName("member_type")
        @Nullable
        String mMemberType;
        @SerializedName("can_edit")
        boolean mCanEdit;
        @SerializedName("can_edit_password")
        boolean mCanEditPassword;
        @SerializedName("email")
        @Nullable
        String mEmail;
        @SerializedName("first_name")
        @Nullable
        String mFirstName;
        @SerializedName("middle_name")
        @Nullable
        String mMiddleName;
        @SerializedName("last_name")
        @Nullable
        String mLastName;
        @SerializedName("phone")
        @Nullable
        String mPhone;
        @SerializedName("company_name")
        @Nullable
        String mCompanyName;
        @SerializedName("postal_code")
        @Nullable
        String mPostalCode;
        @SerializedName("birth_date")
        @Nullable
        String mBirthDate;
        @SerializedName("gender")
        @Nullable
        String mGender;
        @SerializedName("title")
        @Nullable
        String mTitle;
        @SerializedName("terms_of_use_version")
        @Nullable
        String mTermsOfUseVersion;
        @SerializedName("is_terms_of_use_acceptance_required")
        boolean mIsTouAcceptanceRequired;
        @SerializedName("can_transfer")
        boolean mCanTransfer;
        @SerializedName("can_resale")
        boolean mCanResale;
        @SerializedName("can_render")
        boolean mCanRender;
        @SerializedName("has_inventory")
        boolean mHasInventory;
        @SerializedName("is_using_temporary_password")
        boolean mIsUsingTemporaryPassword;
        @SerializedName("can_sit_with_friends_in_venue")
        boolean mCanSitWithFriendsInVenue;
        @SerializedName("can_return_ticket_in_venue")
        boolean mCanReturnTicketInVenue;
        @SerializedName("can_upgrade_in_venue")
        boolean mCanUpgradeInVenue;
        @SerializedName("country")
        @Nullable
        Country mCountry;
        /**
         * Starts empty, so an absent member_related_accounts key gives an empty list rather than
         * null; an explicit JSON null still replaces it.
         */
        @SerializedName("member_related_accounts")
        @Nullable
        List<MemberRelatedAccount> mMemberRelatedAccounts = new ArrayList<>();

        TmxArchticsMemberInfo() {
        }

        static final class Country implements Serializable {
            private static final String TAG = Country.class.getSimpleName();
            @SerializedName("country_id")
            @Nullable
            String mCountryId;
            @SerializedName("name")
            @Nullable
            String mName;
        }

        /**
         * Its fields are public, so code outside this package can read each related account
         * directly.
         */
        public static final class MemberRelatedAccount implements Serializable {
            private static final String TAG = MemberRelatedAccount.class.getSimpleName();
            private static final long serialVersionUID = -534861324884003467L;
            @SerializedName("member_id")
            @Nullable
            public String mMemberId;
            @SerializedName("name")
            @Nullable
            public String mName;
            @SerializedName("is_current")
            public boolean mIsCurrent;
            @SerializedName("is_default")
            public boolean mIsDefault;
        }

        /**
         * Parses a bare Archtics member object, not the wrapper that holds it under
         * archticsMember.
         */
        static TmxArchticsMemberInfo fromJson(@NonNull String jsonString) {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(jsonString, TmxArchticsMemberInfo.class);
        }
    }

    /**
     * Host member profile. Country id is a primitive int, so it reads as 0 when absent.
     */
    final static class TmxHostMemberInfo implements Serializable {
        private static final String TAG = TmxHostMemberInfo.class.getSimpleName();
        @SerializedName("member_id")
        @Nullable
        String mHostMemberId;
        @SerializedName("postal_code")
        @Nullable
        String mPostalCode;
        @SerializedName("first_name")
        @Nullable
        String mFirstName;
        @SerializedName("last_name")
        @Nullable
        String mLastName;
        @SerializedName("preferred_lang")
        @Nullable
        String mPreferredLang;
        @SerializedName("market")
        @Nullable
        String mMarket;
        @SerializedName("email")
        @Nullable
        String mEmail;
        @SerializedName("country")
        @Nullable
        Country mCountry = new Country();
        String mHmacId;

        void setHmacId(String hmacId) {
            this.mHmacId = hmacId;
        }

        final static class Country implements Serializable {
            private static final String TAG = Country.class.getSimpleName();
            @SerializedName("id")
            int mId;
            @SerializedName("standard")
            @Nullable
            String mStandard;
        }
    }
}
