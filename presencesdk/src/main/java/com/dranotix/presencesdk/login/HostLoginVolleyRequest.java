/*
 * Builds the Volley request that refreshes identity tokens, together with the listeners that
 * handle its outcome. newInstance sends a GET to the identity refresh path with the refresh token
 * in a header. The response listener stores the new tokens, reports TOKEN_REFRESHED and requests
 * user info. The error listener reports REFRESH_TOKEN_FAILED and then either leaves the case to a
 * relogin or reports a login failure. Both listeners call TokenManager.tokensRefreshFinished for
 * their backend before anything else, on every path.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the identity refresh-token request and its listeners.
 */
class HostLoginVolleyRequest {
    private static final String TAG = HostLoginVolleyRequest.class.getSimpleName();
    private static final String HEADER_SORTC = "SORTC";
    private static final String HEADER_ACCEPT_VALUE = "application/json";
    private static final String SOCIAL_LOGIN_REFRESH_TOKEN_URL_PATH = "v1/me/refresh";

    /**
     * The refresh token is captured by the anonymous subclass and sent in the SORTC header; the
     * request has no body.
     */
    static StringRequest newInstance(final String refreshToken,
                                     Response.Listener<String> listener,
                                     Response.ErrorListener errorListener) {
        // The refresh URL is the identity login URL without its parameters, followed directly by
        // v1/me/refresh.
        String identityLoginUrl = CommonUtils.getUrlWithoutParameters(TmxGlobalConstants.IDENTITY_LOGIN_URL);
        String socialLoginRefreshUrl = identityLoginUrl + SOCIAL_LOGIN_REFRESH_TOKEN_URL_PATH;
        return new StringRequest(Request.Method.GET, socialLoginRefreshUrl, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", HEADER_ACCEPT_VALUE);
                headers.put(HEADER_SORTC, refreshToken);
                return headers;
            }
        };
    }

    /**
     * Bound to one context and backend so the result is stored and reported for that backend.
     */
    static class TmxLoginVolleyResponseListener implements Response.Listener<String> {
        private TMLoginApi.BackendName mBackendName;
        private Context mContext;
        private static final String TAG = TmxLoginVolleyResponseListener.class.getSimpleName();

        TmxLoginVolleyResponseListener(Context context,
                                               TMLoginApi.BackendName backendName) {
            this.mContext = context;
            this.mBackendName = backendName;
        }

        @Override
        public void onResponse(String response) {
            TokenManager.getInstance(mContext).tokensRefreshFinished(mBackendName);

            // An empty body is reported as a failed refresh, and no tokens are written.
            if (TextUtils.isEmpty(response)) {
                Log.e(TAG, "oAuth server response is empty");
                TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.REFRESH_TOKEN_FAILED, mBackendName);
            } else {
                IdentityLoginRefreshResponseBody oAuthToken = IdentityLoginRefreshResponseBody.fromJson(response);

                // A null result from fromJson is reported the same way as an empty body.
                if (null == oAuthToken) {
                    Log.d(TAG, "oAuth tokens response is null.");
                    TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.REFRESH_TOKEN_FAILED, mBackendName);
                } else {
                    ConfigManager configManager = ConfigManager.getInstance(mContext);

                    // The expiry is stored at half the reported lifetime: 7200 seconds gives now
                    // plus 3,600,000 ms. The backend's client id from ConfigManager is stored with
                    // the tokens.
                    TokenManager.getInstance(mContext).writeAuthorizationTokens(mBackendName
                            , oAuthToken.getAccessToken()
                            , oAuthToken.getRefreshToken()
                            , System.currentTimeMillis() + oAuthToken.getExpiresIn()*DateUtils.SECOND_IN_MILLIS/2L
                            , configManager.getClientId(mBackendName));

                    // Listeners get the new access token before user info is requested.
                    TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.TOKEN_REFRESHED, mBackendName, oAuthToken.getAccessToken());

                    UserInfoManager.getInstance(mContext).requestUserInfo(mBackendName);
                }
            }
        }
    }

    static class TmxLoginVolleyErrorListener implements Response.ErrorListener {
        private TMLoginApi.BackendName mBackendName;
        private Context mContext;

        TmxLoginVolleyErrorListener(Context context,
                                            TMLoginApi.BackendName backendName) {
            mContext = context;
            mBackendName = backendName;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            TokenManager tokenManager = TokenManager.getInstance(mContext);
            tokenManager.tokensRefreshFinished(mBackendName);
            // REFRESH_TOKEN_FAILED is sent for every error, before the relogin check.
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.REFRESH_TOKEN_FAILED, mBackendName);

            // A null error gets only that notification.
            if (null == error) {
                return;
            }

            TMLoginApi api = TMLoginApi.getInstance(mContext);

            // When checkForRelogin returns true, the login-failed notification is skipped.
            if (api.checkForRelogin(mBackendName, error, mContext)) {
                // fire relogin
                return;
            }

            // The network response passed on can be null for errors that never got an HTTP reply.
            TmxLoginNotifier.getInstance().notifyLoginFailed(mContext, mBackendName, error.networkResponse);
        }
    }

    /* Sample UNAUTHORIZED response
    {
        "statusCode":401,
            "type":"TOKEN_EXPIRATION",
            "errorId":"UA8461699053240.0236",
            "serviceName":"uas-daas-identity",
            "message":"Unauthorized"
    }
    */
    static class TmxRefreshTokenExpirationResponseBody {
        static final String UNAUTHORIZED_MESSAGE_SIMPLE = "Unauthorized";
        static final String REFRESH_EXPIRATION_ERROR_MESSAGE_SIMPLE = "invalid_grant";

        /**
         * Gson fills these fields by the JSON keys in the annotations, as in the sample above;
         * absent keys leave 0 or null.
         */
        @SerializedName("statusCode")  int statusCode;
        @SerializedName("type") String type;
        @SerializedName("errorId") String errorId;
        @SerializedName("serviceName") String serviceName;
        @SerializedName("message") String message;

        /**
         * Gson returns null for empty input and throws on malformed JSON.
         */
        static TmxRefreshTokenExpirationResponseBody fromJson(@NonNull String response) {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(response, TmxRefreshTokenExpirationResponseBody.class);
        }
    }
}
