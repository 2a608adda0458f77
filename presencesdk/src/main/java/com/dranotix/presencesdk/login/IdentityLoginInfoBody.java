/*
 * Gson model of an identity login reply: tokens, expiry, status and nested social user details.
 * fromJson builds it from a JSON string. The getters expose tmToken as the access token, tmRToken
 * as the refresh token and expires as the lifetime. Fields absent from the JSON stay null or 0.
 */
package com.dranotix.presencesdk.login;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

class IdentityLoginInfoBody {

        @SerializedName("cipher")
        String cipher;
        @SerializedName("tmUserId")
        String tmUserId;
        @SerializedName("status")
        String status;
        @SerializedName("tmToken")
        String tmToken;
        @SerializedName("tmRToken")
        String tmRToken;
        @SerializedName("expires")
        int expires;
        @SerializedName("userInfo")
        SocialUserInfo userInfo;

        public String getAccessToken() {
            return tmToken;
        }

        String getRefereshToken() {
            return tmRToken;
        }

        int getTokenExpiration() {
            return expires;
        }

        /**
         * These nested classes mirror the JSON path userInfo.user._links.self.href.
         */
        class SocialInfoUserLinksEntry {
            String href;
        }

        class SocialInfoUser {
            SocialInfoUserLinks _links;
            String id;
            String hmacId;
            String postalCode;
            String firstName;
            String lastName;
            String email;
            String pictureUrl;
            String displayName;
            String marketId;
        }

        class SocialInfoUserLinks {
            SocialInfoUserLinksEntry self;
        }

        class SocialUserInfo {
            SocialInfoUser user;
        }

        public static IdentityLoginInfoBody fromJson(String response) {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(response, IdentityLoginInfoBody.class);
        }

}
