/*
 * Models the account details reply for Gson and also serves as the stored form of each backend's
 * member record. The outer object holds one Archtics section and one Host section. Each inner
 * class is a Room entity keyed on its member id and is also Serializable, so the request listener
 * can write it to a .ser file after adding an hmac id and a doNotSell flag. JSON keys map to
 * fields through the @SerializedName values, not through the field names.
 */
package com.dranotix.presencesdk.login;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to serialize the json response from the account details API.
 *
 * Each field has annotation @SerializedName("field-name"), indicating that the expected json response
 * (beginning with "{") has the field name on the left hand side followed by the key value.
 *
 */
public final class TmxAccountDetailsResponseBody
{
    private static final String TAG = TmxAccountDetailsResponseBody.class.getSimpleName();
    
    /**
     * Gson builds this object with its no-arg constructor, so if the JSON has no "archticsMember"
     * key this empty instance stays, with a null member id. Only an explicit JSON null makes the
     * getter return null.
     */
    @SerializedName("archticsMember")
    @Nullable
    private TmxArchticsMemberInfo mArchticsGetMemberInfo = new TmxArchticsMemberInfo();
    
    @SerializedName("hostMember")
    @Nullable
    private TmxHostMemberInfo mHostGetMemberInfo = new TmxHostMemberInfo();
    
    /**
     * Package-private no-arg constructor that Gson invokes, which is what runs the field
     * initializers above.
     */
    TmxAccountDetailsResponseBody()
    {
    }
    
    void setArchticsGetMemberInfo(@Nullable TmxArchticsMemberInfo archticsGetMemberInfo)
    {
        mArchticsGetMemberInfo = archticsGetMemberInfo;
    }
    
    void setHostGetMemberInfo(@Nullable TmxHostMemberInfo hostGetMemberInfo)
    {
        mHostGetMemberInfo = hostGetMemberInfo;
    }
    
    /**
     * A new default Gson is built on each call. Malformed JSON throws a JsonSyntaxException rather
     * than returning null.
     */
    static TmxAccountDetailsResponseBody fromJson(@NonNull String response)
    {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(response, TmxAccountDetailsResponseBody.class);
    }
    
    /**
     * Default Gson leaves out null fields, so a section set to null through its setter is absent
     * from the output instead of written as null.
     */
    static String toJson(TmxAccountDetailsResponseBody tmxAccountDetailsResponseBody)
    {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(tmxAccountDetailsResponseBody);
    }
    
    @Nullable
    TmxArchticsMemberInfo getArchticsMemberInfo()
    {
        return mArchticsGetMemberInfo;
    }
    
    @Nullable
    TmxHostMemberInfo getHostMemberInfo()
    {
        return mHostGetMemberInfo;
    }
    
    /**
     * Room entity whose primary key is the member id, so the id must be non-null whenever a row is
     * stored.
     */
    @Entity
    public final static class TmxArchticsMemberInfo implements Serializable
    {
        private static final String TAG =
                TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.class.getSimpleName();
        /**
         * A fixed stream version lets stored .ser files be read back across builds while the class
         * stays compatible.
         */
        private static final long serialVersionUID = -642851492884003467L;
        @SerializedName("member_id")
        @NonNull
        @PrimaryKey()
        public String mArchticsMemberId;
        
        @SerializedName("member_type")
        @ColumnInfo()
        @Nullable
        public String mMemberType;
        
        @SerializedName("can_edit")
        @ColumnInfo()
        public boolean mCanEdit;
        
        @SerializedName("can_edit_password")
        @ColumnInfo()
        public boolean mCanEditPassword;
        
        @SerializedName("email")
        @ColumnInfo()
        @Nullable
        public String mEmail;
        
        @SerializedName("first_name")
        @ColumnInfo()
        @Nullable
        public String mFirstName;
        
        @SerializedName("middle_name")
        @ColumnInfo()
        @Nullable
        public String mMiddleName;
        
        @SerializedName("last_name")
        @ColumnInfo()
        @Nullable
        public String mLastName;
        
        @SerializedName("phone")
        @ColumnInfo()
        @Nullable
        public String mPhone;
        
        @SerializedName("company_name")
        @ColumnInfo()
        @Nullable
        public String mCompanyName;
        
        @SerializedName("postal_code")
        @ColumnInfo()
        @Nullable
        public String mPostalCode;
        
        @SerializedName("birth_date")
        @ColumnInfo()
        @Nullable
        public String mBirthDate;
        
        @SerializedName("gender")
        @ColumnInfo()
        @Nullable
        public String mGender;
        
        @SerializedName("title")
        @ColumnInfo()
        @Nullable
        public String mTitle;
        
        @SerializedName("terms_of_use_version")
        @ColumnInfo()
        @Nullable
        public String mTermsOfUseVersion;
        
        @SerializedName("is_terms_of_use_acceptance_required")
        @ColumnInfo()
        public boolean mIsTouAcceptanceRequired;
        
        @SerializedName("can_transfer")
        @ColumnInfo()
        public boolean mCanTransfer;
        
        @SerializedName("can_resale")
        @ColumnInfo()
        public boolean mCanResale;
        
        @SerializedName("can_render")
        @ColumnInfo()
        public boolean mCanRender;
        
        @SerializedName("has_inventory")
        @ColumnInfo()
        public boolean mHasInventory;
        
        @SerializedName("is_using_temporary_password")
        @ColumnInfo()
        public boolean mIsUsingTemporaryPassword;
        
        @SerializedName("can_sit_with_friends_in_venue")
        @ColumnInfo()
        public boolean mCanSitWithFriendsInVenue;
        
        @SerializedName("can_return_ticket_in_venue")
        @ColumnInfo()
        public boolean mCanReturnTicketInVenue;
        
        @SerializedName("can_upgrade_in_venue")
        @ColumnInfo()
        public boolean mCanUpgradeInVenue;

        /**
         * Room stores the country's fields as columns with the prefix "country_" on this entity's
         * row instead of in a separate table.
         */
        @SerializedName("country")
        @Embedded(prefix = "country_")
        @Nullable
        public Country mCountry;

        /**
         * Starts as an empty list, so an absent key leaves it empty; only an explicit JSON null
         * sets it to null.
         */
        @SerializedName("member_related_accounts")
        @Nullable
        public List<MemberRelatedAccount> mMemberRelatedAccounts = new ArrayList<>();

        /**
         * Parsed from the JSON "doNotSell" key, but the request listener overwrites it with
         * TokenManager's value when dual login identity is enabled.
         */
        @SerializedName("doNotSell")
        @ColumnInfo()
        public boolean mDoNotSell;

        @Ignore
        String mArchticsHmacId;

        void setDoNotSell(boolean doNotSell)
        {
            mDoNotSell = doNotSell;
        }

        void setArchticsHmacId(String mHmacId)
        {
            this.mArchticsHmacId = mHmacId;
        }

        /**
         * Embedded value object; an absent "country" key leaves it null because this class sets no
         * default.
         */
        public final static class Country implements Serializable
        {
            private static final String TAG =
                    TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.Country.class.getSimpleName();
            @SerializedName("country_id")
            @Nullable
            public String mCountryId;
            @SerializedName("name")
            @Nullable
            public String mName;

        }

        /**
         * One entry of the related accounts list; the two flags default to false when their keys
         * are missing.
         */
        public final static class MemberRelatedAccount implements Serializable
        {
            private static final String TAG =
                    TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount.class.getSimpleName();
            private static final long serialVersionUID = -534861324884003467L;
            @SerializedName("is_current")
            public boolean mIsCurrent;

            @SerializedName("is_default")
            public boolean mIsDefault;

            @SerializedName("member_id")
            @Nullable
            public String mMemberId;

            @SerializedName("name")
            @Nullable
            public String mName;

        }

        /**
         * Parses a bare Archtics member object, not wrapped in the outer "archticsMember" key.
         */
        static TmxArchticsMemberInfo fromJson(@NonNull String response)
        {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(response, TmxArchticsMemberInfo.class);
        }
    }
    
    @Entity
    public final static class TmxHostMemberInfo implements Serializable
    {
        private static final String TAG =
                TmxAccountDetailsResponseBody.TmxHostMemberInfo.class.getSimpleName();

        /**
         * Set from TokenManager after parsing; Room ignores it, but Java serialization still
         * writes it to the .ser file.
         */
        @Ignore
        String mHmacId;
        @SerializedName("member_id")
        @NonNull
        @PrimaryKey()
        public String mHostMemberId;
        
        @SerializedName("first_name")
        @ColumnInfo()
        @Nullable
        public String mFirstName;
        
        @SerializedName("last_name")
        @ColumnInfo()
        @Nullable
        public String mLastName;
        
        @SerializedName("email")
        @ColumnInfo()
        @Nullable
        public String mEmail;
        
        @SerializedName("postal_code")
        @ColumnInfo()
        @Nullable
        public String mPostalCode;

        /**
         * Defaults to an empty Country, so an absent key gives a non-null country whose fields are
         * empty, unlike the Archtics section.
         */
        @SerializedName("country")
        @Embedded(prefix = "country_")
        @Nullable
        public Country mCountry = new Country();

        @SerializedName("market")
        @Nullable
        @ColumnInfo()
        public String mMarket;
        @SerializedName("preferred_lang")
        @Nullable
        @ColumnInfo()
        public String mPreferredLang;

        @SerializedName("doNotSell")
        @ColumnInfo()
        public boolean mDoNotSell;

        public final static class Country implements Serializable
        {
            private static final long serialVersionUID = -642921492884000607L;
            private static final String TAG =
                    TmxAccountDetailsResponseBody.TmxHostMemberInfo.Country.class.getSimpleName();
            @SerializedName("standard")
            @Nullable
            public String mStandard;
            /**
             * A primitive int, so a missing "id" reads as 0 rather than null.
             */
            @SerializedName("id")
            public int mId;
        }

        /**
         * Called by the request listener before the record is written, so the stored copy carries
         * the current hmac id.
         */
        void setHmacId(String mHmacId) {
            this.mHmacId = mHmacId;
        }

        /**
         * Replaces the parsed JSON value; the caller decides whether to call it based on the dual
         * login setting.
         */
        void setDoNotSell(boolean mDoNotSell) {
            this.mDoNotSell = mDoNotSell;
        }
    }
}
