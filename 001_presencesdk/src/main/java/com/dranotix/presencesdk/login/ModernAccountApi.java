/*
 * Talks to the account service for three token operations: exchanging an authorization code for
 * tokens, signing out and refreshing tokens. exchangeTokens builds and enqueues its own request,
 * while createLogoutRequest and createRefreshRequest only build one, which the caller must
 * enqueue. Every request shares one header builder that combines backend-specific ids from
 * ConfigManager with common client headers. ResponseListener and ErrorListener receive the
 * outcome. Which branch they take depends on the RequestType they were built with. Successful
 * logins and refreshes save the tokens in TokenManager and set a flag in SharedPreferences, and
 * every outcome ends with a true or false sent to the optional consumer.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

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
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members; the private constructor stops callers from creating an instance.
 */
public class ModernAccountApi {
    private static final String TAG = ModernAccountApi.class.getSimpleName();
    private static final String MODERN_ACCOUNT_URL_LOGOUT = "/accounts/signout";
    private static final String MODERN_LOGIN_URL_PATH = "/accounts/exchange";
    private static final String MODERN_ACCOUNT_URL_REFRESH = "/accounts/refresh";

    private static final String MODERN_ACCOUNT_BODY_PARAM_REFRESH_TOKEN = "refreshToken";
    private static final String MODERN_LOGIN_BODY_PARAM_REDIRECT_URI = "redirectUri";
    private static final String MODERN_LOGIN_BODY_PARAM_CODE = "authorizationCode";
    private static final String MODERN_LOGIN_BODY_PARAM_ACCESS_TOKEN = "accessToken";
    private static final String HEADER_ACCEPT_VALUE = "application/json";
    private static final String TMX_SERVICE = "x-tmx-service";
    private static final String TMX_CLIENT_ID = "x-tmx-client-id";
    private static final String TMX_PLACEMENT_ID = "x-tmx-placement-id";
    private static final String TMX_INTEGRATOR_ID = "x-tmx-integrator-id";
    /**
     * The SharedPreferences file and boolean key below are public so other code can read them.
     * Login and refresh success set the flag to true and logout success sets it to false.
     */
    public static final String MA_PREFERENCE = "MA_PREFERENCE";
    public static final String TOKEN_IS_FROM_MA = "TOKEN_IS_FROM_MA";

    private ModernAccountApi() {

    }
    /**
     * Chooses the branch the listeners run. The same listener classes serve all three calls.
     */
    public enum RequestType{
        LOGIN, LOGOUT, REFRESH
    }

    /**
     * Posts the code and redirectUri to the exchange endpoint and returns at once. The outcome
     * reaches consumer through ResponseListener or ErrorListener with type LOGIN.
     */
    static void exchangeTokens(Context ctx, String code, final Consumer<Boolean> consumer, TMLoginApi.BackendName backendName, String redirectUri) {
        Log.d(TAG, "exchangeTokens() called with: ctx = [" + ctx + "]");

        // The request, the listeners and the header lookups all keep this context after the method
        // returns. Using the application context means they do not hold on to the caller's
        // shorter-lived context.
        final Context context = ctx.getApplicationContext();

        final String fullUrl = TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + MODERN_LOGIN_URL_PATH;

        JsonObject bodyObj = new JsonObject();
        bodyObj.addProperty(MODERN_LOGIN_BODY_PARAM_CODE, code);
        bodyObj.addProperty(MODERN_LOGIN_BODY_PARAM_REDIRECT_URI, redirectUri);

        final ResponseListener responseListener = new ResponseListener(context, consumer, RequestType.LOGIN, backendName);
        final ErrorListener errorListener = new ErrorListener(context, consumer, RequestType.LOGIN, backendName);
        
        // Any status other than exactly 200 becomes a NetworkError, so a 201 or 204 also goes to
        // ErrorListener rather than ResponseListener.
        JsonRequest<String> loginVolleyRequest = new JsonRequest<String>(Request.Method.POST, fullUrl, bodyObj.toString(), responseListener, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(final NetworkResponse response) {
                if (response == null) {
                    return Response.error(new VolleyError("Empty response"));
                } else if (response.statusCode != 200) {

                    return Response.error(new NetworkError(response));
                }
                try {
                    // Decodes the raw bytes with the charset named in the response headers. The
                    // resulting JSON text is parsed later by ResponseListener.
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
            }            

            @Override
            public Map<String, String> getHeaders() {
                // Volley calls this when it sends the request, so the headers reflect the
                // configuration at that moment, not at construction.
                return getHeadersMap(context, backendName);
            }
        };

        // Adds the request to the shared queue. The caller learns the result only through the
        // consumer.
        TmxNetworkRequestQueue.getInstance(context).addNewRequest(loginVolleyRequest);
    }

    /**
     * Builds the sign-out request without enqueuing it, so nothing is sent until the caller adds
     * it to a queue. The body carries the access token being revoked.
     */
    public static JsonRequest<String> createLogoutRequest(final Context context,
                                                          final String accessToken,
                                                          final TMLoginApi.BackendName backendName,
                                                          Response.Listener<String> successListener,
                                                          Response.ErrorListener failListener ) {
        final String fullUrl = TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + MODERN_ACCOUNT_URL_LOGOUT;

        JsonObject bodyObj = new JsonObject();
        bodyObj.addProperty(MODERN_LOGIN_BODY_PARAM_ACCESS_TOKEN, accessToken);

        return new JsonRequest<String>(Request.Method.POST, fullUrl, bodyObj.toString(), successListener, failListener) {
            @Override
            protected Response<String> parseNetworkResponse(final NetworkResponse response) {
                if (response == null) {
                    return Response.error(new VolleyError("Empty response"));
                } else if (response.statusCode != 200) {

                    return Response.error(new NetworkError(response));
                }
                // The body is ignored on success and a fixed string is delivered instead. The
                // LOGOUT branch of ResponseListener does not read its argument.
                return Response.success("Okay", HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public Map<String, String> getHeaders() {
                return getHeadersMap(context, backendName);
            }
        };

    }

    /**
     * Builds the refresh request without enqueuing it. The caller supplies the listeners, for
     * example a ResponseListener and ErrorListener built with RequestType.REFRESH.
     */
    public static JsonRequest<String> createRefreshRequest(final Context context,
                                                           final String refreshToken,
                                                           final TMLoginApi.BackendName backendName,
                                                           Response.Listener<String> successListener,
                                                           Response.ErrorListener failListener) {
        final String fullUrl = TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + MODERN_ACCOUNT_URL_REFRESH;

        JsonObject bodyObj = new JsonObject();
        bodyObj.addProperty(MODERN_ACCOUNT_BODY_PARAM_REFRESH_TOKEN, refreshToken);

        return new JsonRequest<String>(Request.Method.POST, fullUrl, bodyObj.toString(), successListener, failListener) {
            @Override
            protected Response<String> parseNetworkResponse(final NetworkResponse response) {
                if (response == null) {
                    // A null response is logged and turned into an error, so the error listener
                    // handles it like any failed refresh.
                    Log.e(TAG, "ModernAccount refresh response is NULL");
                    return Response.error(new VolleyError("Empty Response"));
                } else if (response.statusCode != 200) {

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
     * Builds a new map on every call. The backend-specific ids go in first and the common headers
     * after them; no keys overlap, so neither set overwrites the other.
     */
    @NonNull
    private static Map<String, String> getHeadersMap(Context context, TMLoginApi.BackendName backendName) {
        Map<String, String> headers = new HashMap<>();
        getHeadersForSpecificBackend(context, backendName, headers);
        headers.put("Accept", HEADER_ACCEPT_VALUE);
        headers.put("Accept-Language", LocaleHelper.getAcceptLanguageHeader());
        headers.put("X-API-Key", ConfigManager.getInstance(context).getConsumerApiKey());
        headers.put("X-Tmx-Client-SDK", "Android v" + CommonUtils.getPsdkVersionString());
        // Sends the device id from DeviceIdUtils with every call, together with the SDK version
        // string and the consumer API key.
        headers.put("X-Tmx-Device-Id", DeviceIdUtils.getUniqueUserId(context));
        headers.put(TMX_SERVICE, backendName.toString());
        return headers;
    }

    /**
     * Only HOST and ARCHTICS add the client, placement and integrator ids, each taken from that
     * backend's login query parameters. Any other backend value adds none of the three.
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
            default:
                break;
        }
    }

    /**
     * Acts on a successful HTTP response according to mRequestType. On success it stores tokens
     * and extra account data, updates the preference flag, and reports true or false to the
     * consumer.
     */
    public static class ResponseListener implements Response.Listener<String>
    {
        Context mContext;
        RequestQueue mRequestQueue;
        Consumer<Boolean> mConsumer;
        RequestType mRequestType;
        TMLoginApi.BackendName mBackendName;


        /**
         * consumer may be null; every branch checks for null before calling it.
         */
        public ResponseListener(Context context, @Nullable Consumer<Boolean> consumer, RequestType requestType, TMLoginApi.BackendName backendName) {
            mContext = context;
            mRequestQueue = TmxNetworkUtil.initializeRequestQueue(mContext);
            mConsumer = consumer;
            mRequestType = requestType;
            mBackendName = backendName;
        }

        @Override
        public void onResponse(String response) {
            switch (mRequestType){
                // The consumer hears about the logout before the preference flag is cleared. A
                // consumer that reads the flag right away therefore still sees the old value.
                case LOGOUT:
                    if (mConsumer != null){
                        mConsumer.accept(true);
                    }
                    clearTokenisFromMA();
                    break;
                case REFRESH:
                    // An empty body or a body that parses to null still tells TokenManager that
                    // the refresh has finished before reporting false. Every refresh outcome
                    // therefore closes the refresh.
                    if (TextUtils.isEmpty(response)) {
                        TokenManager.getInstance(mContext).tokensRefreshFinished(mBackendName);
                        if (mConsumer != null){
                            mConsumer.accept(false);
                        }
                        return;
                    }
                    Log.d(TAG, "ModernAccount Refresh SUCCESS");

                    final ModernAccountResponse refreshBody = ModernAccountResponse.fromJson(response);

                    if (refreshBody == null){
                        TokenManager.getInstance(mContext).tokensRefreshFinished(mBackendName);
                        if (mConsumer != null){
                            mConsumer.accept(false);
                        }
                        return;
                    }
                    // Saves the extra account data and the flag before the tokens themselves are
                    // written.
                    saveResponseData(refreshBody);
                    saveTokenIsFromMA();

                    // Treats the expiry value as seconds and schedules expiry at half of it. For
                    // example, 3600 gives 3600 * 1000 / 2 = 1,800,000 ms, so the stored time is 30
                    // minutes from now. The arithmetic is in long, because the getter returns
                    // long.
                    TokenManager.getInstance(mContext).writeAuthorizationTokens(mBackendName, refreshBody.getAccessToken(), refreshBody.getRefreshToken(), System.currentTimeMillis() + (refreshBody.getExpiresIn() * 1000) / 2, UserInfoManager.getInstance(mContext).getMemberId());
                    TokenManager.getInstance(mContext).tokensRefreshFinished(mBackendName);
                    // Listeners are told only after the new tokens are written and the refresh is
                    // marked finished, so they can read the stored token straight away.
                    TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.TOKEN_REFRESHED, mBackendName, refreshBody.getAccessToken());
                    if (mConsumer != null){
                        mConsumer.accept(true);
                    }
                    break;
                // Follows the refresh path, but it does not call tokensRefreshFinished and does
                // not notify the login listeners with TOKEN_REFRESHED.
                case LOGIN:
                    if (TextUtils.isEmpty(response)) {                        
                        if (mConsumer != null){
                            mConsumer.accept(false);
                        }
                    } else {
                        // parse the response
                        Log.d(TAG, "Login response received");
                        final ModernAccountResponse body = ModernAccountResponse.fromJson(response);

                        if (body == null){
                            if (mConsumer != null){
                                mConsumer.accept(false);
                            }
                            return;
                        }
                        saveResponseData(body);
                        saveTokenIsFromMA();

                        // store the tokens
                        TokenManager.getInstance(mContext).writeAuthorizationTokens(mBackendName, body.getAccessToken(), body.getRefreshToken(), System.currentTimeMillis() + (body.getExpiresIn() * 1000) / 2, UserInfoManager.getInstance(mContext).getMemberId());

                        // act on consumer
                        if (mConsumer != null){
                            mConsumer.accept(true);
                        }
                    }
                    break;
            }
        }

        /**
         * HOST writes the host fields. Every other backend value writes the Archtics fields.
         */
        private void saveResponseData(ModernAccountResponse refreshBody) {
            if (mBackendName == TMLoginApi.BackendName.HOST) {
                TokenManager.getInstance(mContext).setHostHmacId(refreshBody.getHmacId());
                TokenManager.getInstance(mContext).setHostIdToken(refreshBody.getIdToken());
                TokenManager.getInstance(mContext).setHostDoNotSell(refreshBody.isDoNotSell());
            } else {
                TokenManager.getInstance(mContext).setArchticsHmacId(refreshBody.getHmacId());
                TokenManager.getInstance(mContext).setArchticsIdToken(refreshBody.getIdToken());
                TokenManager.getInstance(mContext).setArchticsDoNotSell(refreshBody.isDoNotSell());
            }
        }

        private void saveTokenIsFromMA() {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(MA_PREFERENCE, Context.MODE_PRIVATE);
            // apply() commits in memory at once and writes to disk in the background, so the flag
            // can be read straight after this call.
            sharedPreferences.edit().putBoolean(TOKEN_IS_FROM_MA, true).apply();
        }

        private void clearTokenisFromMA() {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(MA_PREFERENCE, Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean(TOKEN_IS_FROM_MA, false).apply();
        }
    }

    /**
     * Handles a failed request, including the NetworkError and ParseError produced by the parsers
     * above. Only REFRESH and LOGIN run extra steps; a LOGOUT failure only reports false.
     */
    public static class ErrorListener implements Response.ErrorListener
    {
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
            switch (mRequestType){
                case REFRESH:
                    // Marks the refresh finished before it notifies listeners and asks TMLoginApi
                    // whether a new login is needed based on the error.
                    TokenManager.getInstance(mContext).tokensRefreshFinished(mBackendName);
                    TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.REFRESH_TOKEN_FAILED, mBackendName);
                    TMLoginApi.getInstance(mContext).checkForRelogin(mBackendName, error, mContext);
                    break;
                case LOGIN:
                    TokenManager.getInstance(mContext).tokensRefreshFinished(mBackendName);
                    // networkResponse is null when no HTTP response arrived, for example after a
                    // connection failure. It is set for the non-200 NetworkError built above.
                    TmxLoginNotifier.getInstance().notifyLoginFailed(mContext, mBackendName, error.networkResponse);
                    break;
            }
            // Runs after the switch, so the consumer receives false for every request type.
            if (mConsumer != null){
                mConsumer.accept(false);
            }
        }
    }
}
