/*
 * Builds the token-refresh GET request and handles its outcome. newInstance creates the request.
 * The response listener stores the new tokens, notifies TMLoginApi and requests user info. The
 * error listener reports the failure, then chooses between a relogin dialog and a login-failed
 * notice. Both listeners call TokenManager.tokensRefreshFinished first, so the refresh is marked
 * finished on every path.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.MainView;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import java.util.HashMap;
import java.util.Map;

class HostLoginVolleyRequest {

    private static final String HEADER_ACCEPT_VALUE = "application/json";
    private static final String TAG = HostLoginVolleyRequest.class.getSimpleName();
    private static final String HEADER_SORTC = "SORTC";
    private static final String SOCIAL_LOGIN_REFRESH_TOKEN_URL_PATH = "v1/me/refresh";

    /**
     * Strips any query parameters from the base URL before appending the refresh path; the refresh
     * token travels only in the SORTC header, with no request body.
     */
    static StringRequest newInstance(final String refreshToken,Response.Listener<String> successListener, Response.ErrorListener failListener) {
        String url = CommonUtils.getUrlWithoutParameters("https://identity.sdk-host.example/");
        String fullUrl=url+SOCIAL_LOGIN_REFRESH_TOKEN_URL_PATH;
        return new StringRequest(Request.Method.GET, fullUrl, successListener, failListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("Accept", HEADER_ACCEPT_VALUE);
                headers.put(HEADER_SORTC, refreshToken);
                return headers;
            }
        };
    }



    static class TmxLoginVolleyResponseListener implements Response.Listener<String> {

        Context mContext;
        TMLoginApi.BackendName backendName;
        RequestQueue mRequestQueue;
        private static final String TAG = TmxLoginVolleyResponseListener.class.getSimpleName();

        TmxLoginVolleyResponseListener(Context context, TMLoginApi.BackendName backendName) {
            this.mContext = context;
            this.backendName = backendName;
            this.mRequestQueue = TmxNetworkUtil.initializeRequestQueue(mContext);
        }

        /**
         * An empty body, or one the refresh-body parser returns as null, counts as a failed
         * refresh.
         */
        public void onResponse(String response) {
            TokenManager.getInstance(mContext).tokensRefreshFinished(backendName);

            TMLoginApi loginApi = TMLoginApi.getInstance(mContext);
            if (TextUtils.isEmpty(response)) {
                Log.e(TAG, "oAuth server response is empty");
                loginApi.notifyRefreshTokenFailed(backendName);
                return;
            }
            IdentityLoginRefreshResponseBody body = IdentityLoginRefreshResponseBody.fromJson(response);
            if (body != null) {
                ConfigManager configManager = ConfigManager.getInstance(mContext);
                String accessToken = body.getAccessToken();
                String refreshToken = body.getRefreshToken();
                // The expiry is set at half the lifetime: an expires-in of 7200 gives now plus
                // 3,600,000 ms. The long literals keep the arithmetic in long, and the backend's
                // client id is stored alongside the tokens.
                TokenManager.getInstance(mContext).writeAuthorizationTokens(backendName, accessToken, refreshToken, System.currentTimeMillis() + body.getExpiresIn() * 1000L / 2L, configManager.getClientId(backendName));
                // Listeners receive the new access token before user info is requested.
                loginApi.notifyTokenRefreshed(backendName, accessToken);
                UserInfoManager.getInstance(mContext).requestUserInfo(backendName);
            } else {
                Log.d(TAG, "oAuth tokens response is null.");
                loginApi.notifyRefreshTokenFailed(backendName);
            }
        }
    }


    static class TmxLoginVolleyErrorListener implements Response.ErrorListener {

        Context mContext;
        TMLoginApi.BackendName mBackendName;
        private static final String TAG = TmxLoginVolleyErrorListener.class.getSimpleName();

        TmxLoginVolleyErrorListener(Context context, TMLoginApi.BackendName backendName) {
            this.mContext = context;
            this.mBackendName = backendName;
        }

        /**
         * The refresh failure is reported before the null check, so callers are notified even for
         * a null error.
         */
        public void onErrorResponse(VolleyError error) {
            TokenManager.getInstance(mContext).tokensRefreshFinished(mBackendName);
            TMLoginApi loginApi = TMLoginApi.getInstance(mContext);
            loginApi.notifyRefreshTokenFailed(mBackendName);

            if (null == error) {
                return;
            }

            // The response body is attached as the cause so later handlers can read it.
            if (error.networkResponse != null && error.networkResponse.data != null) {
                VolleyError err = new VolleyError(new String(error.networkResponse.data));
                error.initCause(err);
                Log.d(TAG, "oAuth server error: " + new String(error.networkResponse.data));
            }

            String errorMessage = error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : null;
            // With no body there is nothing to classify, so neither the relogin dialog nor
            // notifyLoginFailed is reached.
            if (TextUtils.isEmpty(errorMessage)) {
                Log.e(TAG, "Received an empty error message");
                return;
            }

            TmxRefreshTokenExpirationResponseBody tmxRefreshTokenExpirationResponseBody = null;
            // A body that Gson cannot parse into this model is logged and leaves the object null,
            // which leads to notifyLoginFailed below.
            try {
                tmxRefreshTokenExpirationResponseBody = TmxRefreshTokenExpirationResponseBody.fromJson(errorMessage);
            } catch(Exception e) {
                Log.e(TAG, "Error parsing JSON error from Social login response body:" + errorMessage);
            }
            Log.e(FederatedLoginAPI.TAG,"HOST token refresh FAILS, check for relogin! "+errorMessage);
            // Only a parsed statusCode of 400 plus "invalid_grant" anywhere in the raw body counts
            // as an expired refresh token, e.g. {"statusCode":400,"message":"invalid_grant"}; the
            // dialog is skipped when there is no main view.
            if (tmxRefreshTokenExpirationResponseBody != null
                    && 400 == tmxRefreshTokenExpirationResponseBody.statusCode
                    && errorMessage.contains(TmxRefreshTokenExpirationResponseBody.REFRESH_EXPIRATION_ERROR_MESSAGE_SIMPLE)) {
                MainView view = PresenceSDK.getPresenceSDK(mContext).getMainView();
                if (view != null) {
                    view.showReloginDialog(mBackendName);
                }
            } else {
                TMLoginApi loginApi1 = TMLoginApi.getInstance(mContext);
                loginApi1.notifyLoginFailed(mBackendName, error.networkResponse);
            }
        }

    }

    /**
     * Gson model of the refresh error body; a missing statusCode stays 0, which never matches the
     * 400 check.
     */
    static class TmxRefreshTokenExpirationResponseBody {
        static final String REFRESH_EXPIRATION_ERROR_MESSAGE_SIMPLE = "invalid_grant";

        @SerializedName("message")
        String message;
        @SerializedName("statusCode")
        int statusCode;
        @SerializedName("errorId")
        String errorId;
        @SerializedName("type")
        String type;
        @SerializedName("serviceName")
        String serviceName;

        static TmxRefreshTokenExpirationResponseBody fromJson(@NonNull String response) {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(response, TmxRefreshTokenExpirationResponseBody.class);
        }

    }
}
