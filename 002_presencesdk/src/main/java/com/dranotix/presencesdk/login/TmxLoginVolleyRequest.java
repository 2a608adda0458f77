/*
 * Builds the POST request that exchanges an authorization code or a refresh token for OAuth
 * tokens, and supplies the listeners that handle its outcome. The static factory sends client
 * credentials, the grant type and the matching code field, plus an `X-SSL-CERT-UID` header taken
 * from ConfigManager. The two listeners are both bound to one context and backend name. Each one
 * first tells TokenManager the refresh has finished. The success listener then stores the new
 * tokens, notifies TMLoginApi and requests user info. The error listener either asks the main view
 * for a relogin dialog or reports a login failure.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dranotix.presencesdk.MainView;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.util.Log;

import java.util.HashMap;
import java.util.Map;

class TmxLoginVolleyRequest {

    private static final String TAG = TmxLoginVolleyRequest.class.getSimpleName();

    enum GrantType {
        AUTHORIZATION_CODE,
        REFRESH_TOKEN
    }

    /**
     * Reads the token URL for the configured backend when the request is built, but only reads the
     * form fields and header when Volley asks for them. The caller still has to add the returned
     * request to a Volley queue.
     */
    static StringRequest newInstance(final GrantType grantType,
                                     final String grantTypeCode,
                                     final TMLoginConfiguration loginConfiguration,
                                     final Response.Listener<String> successListener,
                                     final Response.ErrorListener failListener,
                                     final Context context
    ) {
        return new StringRequest(Request.Method.POST, loginConfiguration.getCompleteOAuthTokenUrl(loginConfiguration.getBackendName()),
                successListener, failListener){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("client_id", loginConfiguration.getConsumerKey());
                params.put("client_secret", loginConfiguration.getConsumerSecret());

                String authorizationCodeOrRefreshToken = "";
                // The grant type picks both the `grant_type` value and the key under which
                // `grantTypeCode` is sent: `code` for AUTHORIZATION_CODE, `refresh_token` for
                // REFRESH_TOKEN.
                if (GrantType.AUTHORIZATION_CODE == grantType) {
                    params.put("grant_type", "authorization_code");
                    authorizationCodeOrRefreshToken = "code";
                } else if (GrantType.REFRESH_TOKEN == grantType) {
                    params.put("grant_type", "refresh_token");
                    authorizationCodeOrRefreshToken = "refresh_token";
                }

                params.put(authorizationCodeOrRefreshToken, grantTypeCode);
                Log.d(TAG, "Params : ");
                // Only keys are logged here; values such as the client secret and the code stay
                // out of the log.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    Log.d(TAG, "key: "+ entry.getKey());
                }

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Header value is read each time Volley builds headers, so the key ConfigManager
                // holds at send time is used.
                params.put("X-SSL-CERT-UID", ConfigManager.getInstance(context).getUwdApiKey());
                return params;
            }
        };
    }

    static class TmxLoginVolleyResponseListener implements Response.Listener<String> {

        Context mContext;
        TMLoginApi.BackendName mBackendName;
        private static final String TAG = TmxLoginVolleyResponseListener.class.getSimpleName();

        TmxLoginVolleyResponseListener(final Context context,
                                       final TMLoginApi.BackendName backendName) {
            mContext = context;
            mBackendName = backendName;
        }

        @Override
        public void onResponse(String json) {
            // Runs before any of the early returns below, so every response path marks the
            // backend's refresh as finished.
            TokenManager.getInstance(mContext).tokensRefreshFinished(mBackendName);
            TMLoginApi loginApi = TMLoginApi.getInstance(mContext);

            if (TextUtils.isEmpty(json)) {
                Log.e(TAG, "oAuth server response is empty");
                loginApi.notifyRefreshTokenFailed(mBackendName);
                return;
            }
            // A non-empty response without "access_token" leaves tokens unchanged and is reported
            // as a failed refresh.
            if (json.contains("access_token")) {
                TmxLoginResponseBody loginResponseBody = TmxLoginResponseBody.fromJson(json);
                if (loginResponseBody == null) {
                    Log.d(TAG, "oAuth tokens response is null.");
                    loginApi.notifyRefreshTokenFailed(mBackendName);
                    return;
                }

                // Store access/refresh tokens
                TokenManager tokenManager = TokenManager.getInstance(mContext);
                // The stored expiry is half the lifetime the server returned, so a refresh comes
                // due early. For example, expires_in 3600 gives now + 3600*1000/2 = now +
                // 1,800,000 ms, which is 30 minutes. A null member id is stored as an empty
                // string.
                tokenManager.writeAuthorizationTokens(mBackendName,
                        loginResponseBody.getAccessToken(),
                        loginResponseBody.getRefershToken(),
                        System.currentTimeMillis() + ((loginResponseBody.getExpiresIn() * 1000L) / 2L),
                        loginResponseBody.getMemberId() == null ? "" : loginResponseBody.getMemberId());

                // Notify listeners about it
                loginApi.notifyTokenRefreshed(mBackendName, loginResponseBody.getAccessToken());

                // Request fresh user info
                UserInfoManager userInfoManager = UserInfoManager.getInstance(mContext);
                // Fetched only after the tokens are written, so the user info request can use the
                // new access token.
                userInfoManager.requestUserInfo(mBackendName);
            } else {
                Log.e(TAG, "oAuth server response has no access token");
                loginApi.notifyRefreshTokenFailed(mBackendName);
            }
        }
    }

    static class TmxLoginVolleyErrorListener implements Response.ErrorListener {

        Context mContext;
        TMLoginApi.BackendName mBackendName;
        private static final String TAG = TmxLoginVolleyErrorListener.class.getSimpleName();

        TmxLoginVolleyErrorListener(final Context context,
                                    final TMLoginApi.BackendName backendName) {
            mContext = context;
            mBackendName = backendName;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // As on success, the refresh is marked finished and a refresh failure is reported
            // before the error is examined, so a null error still produces both calls.
            TokenManager tokenManager = TokenManager.getInstance(mContext);
            tokenManager.tokensRefreshFinished(mBackendName);

            TMLoginApi loginApi = TMLoginApi.getInstance(mContext);
            loginApi.notifyRefreshTokenFailed(mBackendName);

            if (null == error) {
                return;
            }
            String responseText = "";
            // The body is decoded with the platform default charset. It is kept in `responseText`
            // so the 400 check below can search it.
            if (error.networkResponse != null && error.networkResponse.data != null) {
                responseText = new String(error.networkResponse.data);
                error.initCause(new VolleyError(responseText)); // For diagnostics: attach the response body as the cause
                Log.d("FederatedLoginAPI", "oAuth server error: " + (error.networkResponse.data == null ? "NULL" : new String(error.networkResponse.data)));
            }

            boolean showRelogin = false;
            // `&&` binds tighter than `||`, so relogin is chosen in three cases: an HTTP 401, any
            // AuthFailureError, or an HTTP 400 whose body contains "Unauthorized".
            if (error.networkResponse != null &&
                    (error.networkResponse.statusCode == 401) ||
                    error instanceof AuthFailureError ||
                    (error.networkResponse != null && error.networkResponse.statusCode == 400
                            && responseText.contains("Unauthorized"))) {
                showRelogin = true;
            }
            if (showRelogin) {
                PresenceSDK presenceSDK = PresenceSDK.getPresenceSDK(mContext);
                MainView mainView = presenceSDK.getMainView();
                // No dialog is shown if the SDK has no main view at the moment; the failure was
                // already reported above.
                if (null != mainView) {
                    mainView.showReloginDialog(mBackendName);
                }
            } else {
                // For other errors, including network failures with no response, the raw network
                // response (possibly null) is passed on to the failure listeners.
                TMLoginApi.getInstance(mContext).notifyLoginFailed(mBackendName, error.networkResponse);
            }
        }
    }

}
