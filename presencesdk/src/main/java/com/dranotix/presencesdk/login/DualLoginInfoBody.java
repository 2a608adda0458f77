/*
 * Holds the dual login page's authentication result, which Gson parses from JSON with archticsAuth
 * and hostAuth sections. The accessors pick a section by backend and return an empty string, 0 or
 * false when that section is absent, so a missing section never surfaces as null.
 */
package com.dranotix.presencesdk.login;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * Authentication data returned by the dual login page for the host and archtics backends.
 */
class DualLoginInfoBody {
    /**
     * One backend's token set; the JSON key accessTokenTTL lands in expires.
     */
    class AuthInfoBody {
        @SerializedName("accessToken")
        String accessToken;

        @SerializedName("hmacId")
        String hmacId;

        @SerializedName("accessTokenTTL")
        int expires;

        @SerializedName("refreshToken")
        String refreshToken;

        @SerializedName("doNotSell")
        boolean doNotSell;
    }

    @SerializedName("archticsAuth")
    private AuthInfoBody archticsAuth;

    @SerializedName("hostAuth")
    private AuthInfoBody hostAuth;

    /**
     * Any backend other than HOST or ARCHTICS, including null, gets an empty string; a present
     * section can still return null if its key was absent from the JSON.
     */
    public String getAccessToken(TMLoginApi.BackendName backendName) {
        if (backendName == TMLoginApi.BackendName.HOST) {
            if (hostAuth == null) {
                return "";
            } else {
                return hostAuth.accessToken;
            }
        } else if(backendName == TMLoginApi.BackendName.ARCHTICS) {
            if (archticsAuth == null) {
                return "";
            } else {
                return archticsAuth.accessToken;
            }
        } else {
            return "";
        }
    }

    String getRefereshToken(TMLoginApi.BackendName backendName) {
        if (backendName == TMLoginApi.BackendName.HOST) {
            if (hostAuth == null) {
                return "";
            } else {
                return hostAuth.refreshToken;
            }
        } else if(backendName == TMLoginApi.BackendName.ARCHTICS) {
            if (archticsAuth == null) {
                return "";
            } else {
                return archticsAuth.refreshToken;
            }
        } else {
            return "";
        }
    }

    /**
     * Returns 0 for an absent section, which callers cannot tell apart from a zero lifetime in the
     * JSON.
     */
    int getTokenExpiration(TMLoginApi.BackendName backendName) {
        if (backendName == TMLoginApi.BackendName.HOST) {
            if (hostAuth == null) {
                return 0;
            } else {
                return hostAuth.expires;
            }
        } else if(backendName == TMLoginApi.BackendName.ARCHTICS) {
            if (archticsAuth == null) {
                return 0;
            } else {
                return archticsAuth.expires;
            }
        } else {
            return 0;
        }
    }

    /**
     * Only the host section carries an HMAC id; ARCHTICS always gets an empty string.
     */
    String getHmacId(TMLoginApi.BackendName backendName) {
        if (backendName == TMLoginApi.BackendName.HOST) {
            if (hostAuth == null) {
                return "";
            } else {
                return hostAuth.hmacId;
            }
        } else if(backendName == TMLoginApi.BackendName.ARCHTICS) {
            return "";
        } else {
            return "";
        }
    }

    /**
     * Unlike the other getters, every non-HOST value, including null, reads the ARCHTICS section.
     */
    boolean getDoNotSell(TMLoginApi.BackendName backendName) {
        AuthInfoBody auth = backendName == TMLoginApi.BackendName.HOST ? hostAuth : archticsAuth;
        return auth != null && auth.doNotSell;
    }

    /**
     * Malformed JSON makes Gson throw rather than return an empty body.
     */
    public static DualLoginInfoBody fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, DualLoginInfoBody.class);
    }

}
