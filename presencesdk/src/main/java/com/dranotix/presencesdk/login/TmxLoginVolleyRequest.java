/*
 * Builds the OAuth token POST request for Volley and handles its reply. newInstance returns a
 * StringRequest whose form parameters carry the client credentials plus either an authorization
 * code or a refresh token, chosen by GrantType. The two nested listeners are each bound to a
 * context and a backend, and both first tell TokenManager that the refresh has finished. On
 * success, the response listener stores the tokens, notifies TmxLoginNotifier and then requests
 * user info. On failure, the error listener reports REFRESH_TOKEN_FAILED and may hand the error to
 * the relogin check.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.util.Log;

import java.util.HashMap;
import java.util.Map;

class TmxLoginVolleyRequest {

    /**
     * Selects both the grant_type value and the name of the parameter that carries the code:
     * AUTHORIZATION_CODE sends it as code, and REFRESH_TOKEN sends it as refresh_token.
     */
    enum GrantType {
        AUTHORIZATION_CODE,
        REFRESH_TOKEN;
    }

    private static final String TAG = TmxLoginVolleyRequest.class.getSimpleName();

    /**
     * The URL is the configuration's token URL for the configuration's own backend name; the
     * listeners go straight to the StringRequest, which Volley calls on completion.
     */
    static StringRequest newInstance(final GrantType grantType, final String grantTypeCode,
            final TMLoginConfiguration loginConfiguration,
            Response.Listener<String> successListener, Response.ErrorListener failListener) {
        return new StringRequest(Request.Method.POST,
                loginConfiguration.getCompleteOAuthTokenUrl(loginConfiguration.getBackendName()),
                successListener, failListener) {
            // Volley calls getParams to form-encode the POST body, so the map is rebuilt from the
            // configuration on each call; a refresh with token abc sends client_id, client_secret,
            // grant_type=refresh_token and refresh_token=abc.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("client_id", loginConfiguration.getConsumerKey());
                params.put("client_secret", loginConfiguration.getConsumerSecret());

                String authCodeOrRefreshToken = "";
                if (GrantType.AUTHORIZATION_CODE == grantType) {
                    params.put("grant_type", "authorization_code");
                    authCodeOrRefreshToken = "code";
                } else if (GrantType.REFRESH_TOKEN == grantType) {
                    params.put("grant_type", "refresh_token");
                    authCodeOrRefreshToken = "refresh_token";
                }

                params.put(authCodeOrRefreshToken, grantTypeCode);

                Log.d(TAG, "Params : ");
                // Only keys are logged, so the client secret and the code or token values stay out
                // of the log.
                for (Map.Entry<String, String> param : params.entrySet()) {
                    Log.d(TAG, "key: " + param.getKey());
                }

                return params;
            }
        };
    }

    static class TmxLoginVolleyResponseListener implements Response.Listener<String> {
        private Context mContext;
        private TMLoginApi.BackendName mBackendName;
        private static final String TAG = TmxLoginVolleyResponseListener.class.getSimpleName();

        TmxLoginVolleyResponseListener(Context context, TMLoginApi.BackendName backendName) {
            this.mContext = context;
            this.mBackendName = backendName;
        }

        @Override
        public void onResponse(String response) {
            // The refresh is marked finished before the body is checked, so every outcome below,
            // success or failure, ends it.
            TokenManager.getInstance(mContext).tokensRefreshFinished(mBackendName);
            if (TextUtils.isEmpty(response)) {
                Log.e(TAG, "oAuth server response is empty");
                TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.REFRESH_TOKEN_FAILED,
                        mBackendName);
                return;
            }

            // A non-empty response without "access_token" is reported as REFRESH_TOKEN_FAILED.
            if (response.contains("access_token")) {
                TmxLoginResponseBody responseBody = TmxLoginResponseBody.fromJson(response);
                // The substring check only screens the text, so a null result from parsing is
                // still handled as a failed refresh.
                if (responseBody == null) {
                    Log.d(TAG, "oAuth tokens response is null.");
                    TmxLoginNotifier.getInstance()
                            .notifyLoginListeners(PresenceLoginListener.Method.REFRESH_TOKEN_FAILED, mBackendName);
                    return;
                }

                // The stored expiry is half the server lifetime from now: getExpiresIn of 3600
                // gives now + 3600 * 1000 / 2 = now + 1,800,000 ms, or 30 minutes; a null member
                // id is stored as an empty string.
                TokenManager.getInstance(mContext)
                        .writeAuthorizationTokens(mBackendName, responseBody.getAccessToken(),
                                responseBody.getRefershToken(),
                                System.currentTimeMillis() + responseBody.getExpiresIn() * DateUtils.SECOND_IN_MILLIS
                                        / 2,
                                responseBody.getMemberId() == null ? ""
                                        : responseBody.getMemberId());
                // Listeners hear TOKEN_REFRESHED only after the tokens are written, and user info
                // is requested last, once the new token is stored.
                TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.TOKEN_REFRESHED,
                        mBackendName,
                        responseBody.getAccessToken());
                UserInfoManager.getInstance(mContext).requestUserInfo(mBackendName);
            } else {
                Log.e(TAG, "oAuth server response has no access token");
                TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.REFRESH_TOKEN_FAILED,
                        mBackendName);
            }
        }
    }

    static class TmxLoginVolleyErrorListener implements Response.ErrorListener {
        private Context mContext;
        private TMLoginApi.BackendName mBackendName;

        TmxLoginVolleyErrorListener(Context context, TMLoginApi.BackendName backendName) {
            this.mContext = context;
            this.mBackendName = backendName;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Every error first ends the refresh and reports REFRESH_TOKEN_FAILED; only then is
            // the error examined, so a null error stops after that report.
            TokenManager.getInstance(mContext).tokensRefreshFinished(mBackendName);
            TmxLoginNotifier.getInstance()
                    .notifyLoginListeners(PresenceLoginListener.Method.REFRESH_TOKEN_FAILED, mBackendName);

            if (null == error) {
                return;
            }

            // When checkForRelogin returns true, handling ends here without notifyLoginFailed;
            // otherwise the network response, which Volley leaves null when no HTTP reply arrived,
            // goes to notifyLoginFailed.
            if (TMLoginApi.getInstance(mContext).checkForRelogin(mBackendName, error, mContext)) {
                return;
            }

            TmxLoginNotifier.getInstance()
                    .notifyLoginFailed(mContext, mBackendName, error.networkResponse);
        }
    }
}
