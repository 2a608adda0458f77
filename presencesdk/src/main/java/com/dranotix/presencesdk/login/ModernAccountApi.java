/*
 * Sends the account-service HTTP calls that exchange an authorization code for tokens, refresh
 * tokens and sign out, then stores what the replies return. exchangeTokens queues its own POST,
 * while createLogoutRequest and createRefreshRequest only build a request that the caller must
 * queue. Each request turns a 200 reply into a string and any other status into a Volley error.
 * Each request also sends headers from getHeadersMap, which reads ConfigManager for the chosen
 * backend. ResponseListener writes tokens to TokenManager, sets a shared-preferences flag and
 * reports true to an optional Consumer, while ErrorListener releases refresh state, notifies login
 * listeners and reports false.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.JsonObject;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.DeviceIdUtils;
import com.dranotix.presencesdk.util.LocaleHelper;
import com.dranotix.presencesdk.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Used only through its static members and nested listener classes; the private constructor blocks
 * instantiation.
 */
public class ModernAccountApi {

    private static final String TAG = ModernAccountApi.class.getSimpleName();

    /**
     * Each path is appended to TMX_BASE_URL plus TMX_URL_CONFIG to form an endpoint.
     */
    private static final String MODERN_ACCOUNT_URL_LOGOUT = "/accounts/signout";
    private static final String MODERN_LOGIN_URL_PATH = "/accounts/exchange";
    private static final String MODERN_ACCOUNT_URL_REFRESH = "/accounts/refresh";
    /**
     * JSON body keys: login sends the code and redirect URI, refresh sends the refresh token, and
     * sign-out sends the access token.
     */
    private static final String MODERN_ACCOUNT_BODY_PARAM_REFRESH_TOKEN = "refreshToken";
    private static final String MODERN_LOGIN_BODY_PARAM_REDIRECT_URI = "redirectUri";
    private static final String MODERN_LOGIN_BODY_PARAM_CODE = "authorizationCode";
    private static final String MODERN_LOGIN_BODY_PARAM_ACCESS_TOKEN = "accessToken";
    private static final String HEADER_ACCEPT_VALUE = "application/json";
    /**
     * Header names filled from the backend's login query params in getHeadersForSpecificBackend;
     * TMX_SERVICE carries the backend name.
     */
    private static final String TMX_SERVICE = "x-tmx-service";
    private static final String TMX_CLIENT_ID = "x-tmx-client-id";
    private static final String TMX_PLACEMENT_ID = "x-tmx-placement-id";
    private static final String TMX_INTEGRATOR_ID = "x-tmx-integrator-id";
    /**
     * Preferences file and boolean key for the TOKEN_IS_FROM_MA flag, set true on each stored
     * login or refresh and false after a successful sign-out.
     */
    public static final String MA_PREFERENCE = "MA_PREFERENCE";
    public static final String TOKEN_IS_FROM_MA = "TOKEN_IS_FROM_MA";

    private ModernAccountApi() {
    }

    /**
     * Picks the branch the shared listeners take; ErrorListener has no LOGOUT case, so a LOGOUT
     * failure only reports false.
     */
    public enum RequestType {
        LOGIN,
        LOGOUT,
        REFRESH
    }

    /**
     * Posts the code and redirect URI to the exchange endpoint. The consumer gets true once tokens
     * are stored, and false on an empty or unreadable body or on any error.
     */
    static void exchangeTokens(Context ctx,
                               String code,
                               Consumer<Boolean> consumer,
                               TMLoginApi.BackendName backendName,
                               String redirectUri) {

        Log.d(TAG, "exchangeTokens() called with: ctx = [" + ctx + "]");

        // The request and its listeners hold this application context while queued, so an Activity
        // passed as ctx is not kept alive by them.
        final Context context = ctx.getApplicationContext();
        String fullUrl = TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + MODERN_LOGIN_URL_PATH;
       
        //Request Body
        final JsonObject bodyObj = new JsonObject();
        bodyObj.addProperty(MODERN_LOGIN_BODY_PARAM_CODE, code);
        bodyObj.addProperty(MODERN_LOGIN_BODY_PARAM_REDIRECT_URI, redirectUri);

        final ResponseListener responseListener = new ResponseListener(context, consumer, RequestType.LOGIN, backendName);
        final Response.ErrorListener errorListener = new ErrorListener(context, consumer, RequestType.LOGIN, backendName );

        JsonRequest<String> loginVolleyRequest = new JsonRequest<String>(Request.Method.POST, fullUrl, bodyObj.toString(),
                responseListener,
                errorListener) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Returning an error here sends control to ErrorListener instead of
                // ResponseListener.
                if (response == null) {
                    return Response.error(new VolleyError("Empty response"));
                }
                // Any status other than 200, even another 2xx such as 204, counts as failure, and
                // the raw response is attached for notifyLoginFailed.
                if (response.statusCode != HttpURLConnection.HTTP_OK) {
                    return Response.error(new NetworkError(response));
                }

                try {
                    // Decodes with the charset named in Content-Type; Volley's parser falls back
                    // to ISO-8859-1 when none is named.
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                // Headers are built each time Volley asks for them, not when the request is
                // created.
                return getHeadersMap(context, backendName);
            }
        };
        // Add the request to the RequestQueue.
        TmxNetworkRequestQueue.getInstance(context).addNewRequest(loginVolleyRequest);
    }

    /**
     * Builds but does not queue a sign-out POST carrying the access token; the caller supplies
     * both listeners and must add the request to a queue.
     */
    public static JsonRequest<String> createLogoutRequest(final Context context,
                                                   final String accessToken,
                                                   TMLoginApi.BackendName backendName,
                                                   Response.Listener<String> successListener,
                                                   Response.ErrorListener failListener) {

        String fullUrl = TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + MODERN_ACCOUNT_URL_LOGOUT;
       
        //Request Body
        final JsonObject bodyObj = new JsonObject();
        bodyObj.addProperty(MODERN_LOGIN_BODY_PARAM_ACCESS_TOKEN, accessToken);

        return new JsonRequest<String>(Request.Method.POST, fullUrl, bodyObj.toString(),
                successListener,
                failListener) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                if (response == null) {
                    return Response.error(new VolleyError("Empty response"));
                }
                if (response.statusCode != HttpURLConnection.HTTP_OK) {
                    return Response.error(new NetworkError(response));
                }

                // The reply body is ignored and success yields the fixed string "Okay", so a
                // listener has nothing to parse.
                return Response.success("Okay", HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public Map<String, String> getHeaders() {
                return getHeadersMap(context, backendName);
            }
        };
    }

    /**
     * Builds but does not queue the refresh POST; a 200 body is passed on as a string, which
     * ResponseListener's REFRESH branch parses with ModernAccountResponse.
     */
    public static JsonRequest<String> createRefreshRequest(final Context context,
                                                    final String refreshToken,
                                                    TMLoginApi.BackendName backendName,
                                                    Response.Listener<String> successListener,
                                                    Response.ErrorListener failListener) {

        String fullUrl = TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + MODERN_ACCOUNT_URL_REFRESH;
       
        //Request Body
        final JsonObject bodyObj = new JsonObject();
        bodyObj.addProperty(MODERN_ACCOUNT_BODY_PARAM_REFRESH_TOKEN, refreshToken);

        return new JsonRequest<String>(Request.Method.POST, fullUrl, bodyObj.toString(),
                successListener,
                failListener) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                if (response == null) {
                    Log.e(TAG,"ModernAccount refresh response is NULL");
                    return Response.error(new VolleyError("Empty Response"));
                }
                if (response.statusCode != HttpURLConnection.HTTP_OK) {
                    return Response.error(new NetworkError(response));
                }

                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Modern Refresh response parsing Error");
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                return getHeadersMap(context, backendName);
            }
        };
    }


    /**
     * Builds a new map on every call, in this order: backend-specific ids, then Accept, locale,
     * API key, SDK version, device id and finally the service name. A later put would replace an
     * earlier one with the same name.
     */
    @NonNull
    private static Map<String, String> getHeadersMap(Context context, TMLoginApi.BackendName backendName) {
        Map<String, String> headers = new HashMap<>();

        getHeadersForSpecificBackend(context, backendName, headers);

        headers.put("Accept", HEADER_ACCEPT_VALUE);

        headers.put("Accept-Language", LocaleHelper.getAcceptLanguageHeader());
        headers.put("X-API-Key", ConfigManager.getInstance(context).getConsumerApiKey());
        headers.put("X-Tmx-Client-SDK", "Android v" + CommonUtils.getPsdkVersionString());
        headers.put("X-Tmx-Device-Id", DeviceIdUtils.getUniqueUserId(context));

        // Uses the enum's toString, so renaming a BackendName constant changes the value sent.
        headers.put(TMX_SERVICE, backendName.toString());

        return headers;
    }

    /**
     * Copies client_id, placementId and integratorId from the matching backend's login query
     * params. A backend other than HOST or ARCHTICS adds none of these headers.
     */
    private static void getHeadersForSpecificBackend(Context context, TMLoginApi.BackendName backendName, Map<String, String> headers) {

        ConfigManager configManager = ConfigManager.getInstance(context);

        switch (backendName) {
            case HOST:
                headers.put(TMX_CLIENT_ID, configManager.getHostLoginQueryParams().get("client_id"));
                headers.put(TMX_PLACEMENT_ID, configManager.getHostLoginQueryParams().get("placementId"));
                headers.put(TMX_INTEGRATOR_ID, configManager.getHostLoginQueryParams().get("integratorId"));
                break;
            case ARCHTICS:
                headers.put(TMX_CLIENT_ID, configManager.getArchticsLoginQueryParams().get("client_id"));
                headers.put(TMX_PLACEMENT_ID, configManager.getArchticsLoginQueryParams().get("placementId"));
                headers.put(TMX_INTEGRATOR_ID, configManager.getArchticsLoginQueryParams().get("integratorId"));
                break;
        }
    }


    /**
     * Handles a parsed success for one RequestType and backend. mConsumer may be null and is
     * checked before every call. Login and refresh store tokens before reporting true.
     */
    public static class ResponseListener implements Response.Listener<String> {

        Context mContext;
        RequestQueue mRequestQueue;
        Consumer<Boolean> mConsumer;
        RequestType mRequestType;
        TMLoginApi.BackendName mBackendName;

        public ResponseListener(Context context, @Nullable Consumer<Boolean> consumer, RequestType requestType, TMLoginApi.BackendName backendName) {
            mContext = context;
            mRequestQueue = TmxNetworkUtil.initializeRequestQueue(mContext);
            mConsumer = consumer;
            mRequestType = requestType;
            mBackendName = backendName;
        }

        @Override
        public void onResponse(String response) {

            switch (mRequestType) {
                case LOGIN:

                    // LOGIN response
                    if (TextUtils.isEmpty(response)) {
                        if (mConsumer != null) {
                            mConsumer.accept(false);
                        }
                        return;
                    }
                    Log.d(TAG, "Login response received");
                    // A null result means the body could not be read into a response; it is
                    // handled like an empty body, so nothing is stored and false is reported.
                    ModernAccountResponse loginBody = ModernAccountResponse.fromJson(response);
                    if (loginBody == null) {
                        if (mConsumer != null) {
                            mConsumer.accept(false);
                        }
                        return;
                    }
                    handleSuccessfulTokenResponse(loginBody);
                    if (mConsumer != null) {
                        mConsumer.accept(true);
                    }
                    break;

                case REFRESH:

                    // REFRESH response
                    if (TextUtils.isEmpty(response)) {
                        // Every REFRESH exit path calls tokensRefreshFinished; here it comes
                        // before false is reported.
                        TokenManager.getInstance(mContext).tokensRefreshFinished(mBackendName);
                        if (mConsumer != null) {
                            mConsumer.accept(false);
                        }
                        return;
                    }
                    Log.d(TAG, "ModernAccount Refresh SUCCESS");
                    ModernAccountResponse refreshBody = ModernAccountResponse.fromJson(response);
                    if (refreshBody == null) {
                        TokenManager.getInstance(mContext).tokensRefreshFinished(mBackendName);
                        if (mConsumer != null) {
                            mConsumer.accept(false);
                        }
                        return;
                    }
                    // Tokens are stored before TOKEN_REFRESHED goes out, so a listener that reads
                    // TokenManager sees the new values.
                    handleSuccessfulTokenResponse(refreshBody);
                    notifyRefreshListeners(refreshBody);
                    if (mConsumer != null) {
                        mConsumer.accept(true);
                    }
                    break;

                // Sign-out reports true and clears the flag; this branch removes no stored tokens.
                case LOGOUT:
                    if (mConsumer != null) {
                        mConsumer.accept(true);
                    }
                    clearTokenisFromMA();
                    break;
            }
        }

        /**
         * HOST writes hmac id, id token and the do-not-sell flag through the HOST setters; every
         * other backend uses the ARCHTICS setters.
         */
        private void saveResponseData(TMLoginApi.BackendName backendName, ModernAccountResponse response) {
            if (backendName == TMLoginApi.BackendName.HOST) {
                TokenManager.getInstance(mContext).setHostHmacId(response.getHmacId());
                TokenManager.getInstance(mContext).setHostIdToken(response.getIdToken());
                TokenManager.getInstance(mContext).setHostDoNotSell(response.isDoNotSell());
            } else {
                TokenManager.getInstance(mContext).setArchticsHmacId(response.getHmacId());
                TokenManager.getInstance(mContext).setArchticsIdToken(response.getIdToken());
                TokenManager.getInstance(mContext).setArchticsDoNotSell(response.isDoNotSell());
            }
        }
        // Set the flag to indicate that token is from MA
        private void saveTokenIsFromMA() {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(MA_PREFERENCE, Context.MODE_PRIVATE);
            // apply writes in the background; reads through the same preferences see the value at
            // once.
            sharedPreferences.edit().putBoolean(TOKEN_IS_FROM_MA, true).apply();
        }

        // Reset the flag once the MA session has been signed out
        private void clearTokenisFromMA() {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(MA_PREFERENCE, Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean(TOKEN_IS_FROM_MA, false).apply();
        }

        /**
         * Sets the expiry halfway through the lifetime the server gave. For example, expiresIn
         * 3600 gives now + 3600 × 1000 / 2 = now + 1,800,000 ms, thirty minutes ahead. The member
         * id is read from UserInfoManager at write time.
         */
        private void writeAuthTokens(TMLoginApi.BackendName backendName, ModernAccountResponse response) {
            TokenManager.getInstance(mContext).writeAuthorizationTokens(backendName,
                    response.getAccessToken(),
                    response.getRefreshToken(),
                    System.currentTimeMillis() + (response.getExpiresIn() * DateUtils.SECOND_IN_MILLIS / 2L),
                    UserInfoManager.getInstance(mContext).getMemberId());
        }

        /**
         * Quick login holds only when it is enabled and the separate disable setting is off, so
         * with both true it is false.
         */
        private boolean isQuickLogin() {
            boolean quickLogin = ConfigManager.getInstance(mContext).getQuickLogin();
            boolean disableQuickLogin = ConfigManager.getInstance(mContext).getDisableQuickLogin();

            return quickLogin && !disableQuickLogin;
        }

        /**
         * The flag is set first in both cases. With quick login, one reply fills HOST and ARCHTICS
         * alike; otherwise only this listener's backend is filled.
         */
        private void handleSuccessfulTokenResponse(ModernAccountResponse response) {
            saveTokenIsFromMA();
            if (isQuickLogin()) {
                saveResponseData(TMLoginApi.BackendName.HOST, response);
                saveResponseData(TMLoginApi.BackendName.ARCHTICS, response);
                writeAuthTokens(TMLoginApi.BackendName.HOST, response);
                writeAuthTokens(TMLoginApi.BackendName.ARCHTICS, response);
            } else {
                saveResponseData(mBackendName, response);
                writeAuthTokens(mBackendName, response);
            }
        }

        /**
         * Uses the same backend choice as handleSuccessfulTokenResponse: each chosen backend gets
         * its refresh marked finished and a TOKEN_REFRESHED event with the same access token.
         */
        private void notifyRefreshListeners(ModernAccountResponse response) {
            if (isQuickLogin()) {
                TokenManager.getInstance(mContext).tokensRefreshFinished(TMLoginApi.BackendName.HOST);
                TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.TOKEN_REFRESHED,
                        TMLoginApi.BackendName.HOST,
                        response.getAccessToken());

                TokenManager.getInstance(mContext).tokensRefreshFinished(TMLoginApi.BackendName.ARCHTICS);
                TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.TOKEN_REFRESHED,
                        TMLoginApi.BackendName.ARCHTICS,
                        response.getAccessToken());
            } else {
                TokenManager.getInstance(mContext).tokensRefreshFinished(mBackendName);
                TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.TOKEN_REFRESHED,
                        mBackendName,
                        response.getAccessToken());
            }
        }
    }

    /**
     * Receives every Volley failure, including the non-200 and parse errors produced above, and
     * always ends by reporting false when a consumer is present.
     */
    public static class ErrorListener implements Response.ErrorListener {

        Context mContext;
        Consumer<Boolean> mConsumer;
        RequestType mRequestType;
        TMLoginApi.BackendName mBackendName;

        public ErrorListener(Context context, @Nullable Consumer<Boolean> consumer, RequestType requestType, TMLoginApi.BackendName backendName) {
            mContext = context;
            mConsumer = consumer;
            mRequestType = requestType;
            mBackendName = backendName;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            switch (mRequestType) {
                case LOGIN:
                    // A login failure also clears refresh state before notifyLoginFailed gets the
                    // HTTP response. That response is null for Volley errors with no reply, such
                    // as timeouts.
                    TokenManager.getInstance(mContext).tokensRefreshFinished(mBackendName);
                    TmxLoginNotifier.getInstance().notifyLoginFailed(mContext, mBackendName, error.networkResponse);
                    break;
                case REFRESH:
                    TokenManager.getInstance(mContext).tokensRefreshFinished(mBackendName);
                    TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.REFRESH_TOKEN_FAILED, mBackendName);
                    // checkForRelogin receives the error and backend only after listeners have
                    // heard REFRESH_TOKEN_FAILED.
                    TMLoginApi.getInstance(mContext).checkForRelogin(mBackendName, error, mContext);
                    break;
            }

            // LOGOUT has no case above and reaches only this call.
            if (mConsumer != null) {
                mConsumer.accept(false);
            }
        }
    }

}
