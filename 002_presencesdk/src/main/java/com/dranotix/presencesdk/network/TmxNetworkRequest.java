/*
 * Builds every SDK HTTP call as a Volley JSON request that sends the given body and returns the
 * response as the raw decoded string. The constructors choose which backend header groups apply
 * and then call init, which captures the signed-in HOST and ARCHTICS emails and installs a
 * TmxRetryPolicy. When Volley sends the request, getHeaders assembles headers from ConfigManager,
 * TokenManager and UserInfoManager, plus session ids kept in static fields. parseNetworkResponse
 * refreshes those static ids from responses, so every instance shares them, and both parse methods
 * pass the response headers to GameDayHelper. Only RequestTag values are accepted as tags, and
 * emulated no-network mode turns each delivered response into an error.
 */
package com.dranotix.presencesdk.network;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.GameDayHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class TmxNetworkRequest extends JsonRequest<String> {

    private final static String TMX_HEADER_CONTENT_TYPE_KEY = "Content-Type";
    private final static String TMX_HEADER_ACCEPT_KEY = "Accept";
    private final static String TMX_HEADER_ACCEPT_LANGUAGE_KEY = "Accept-Language";
    private final static String TMX_HEADER_CLIENT_ID_KEY = "Client-Id";
    public final static String TMX_HEADER_MEMBER_ID_KEY = "Member-Id";
    private final static String TMX_HEADER_ARCHTICS_APIKEY_KEY = "Api-Key-Archtics";
    private final static String TMX_HEADER_HOST_APIKEY_KEY = "Api-Key-Uwd";
    public final static String TMX_HEADER_ACCESS_TOKEN_HOST_KEY = "Access-Token-Host";
    public final static String TMX_HEADER_ACCESS_TOKEN_ARCHTICS_KEY = "Access-Token-Archtics";
    protected final static String TMX_HEADER_AUTHORIZATION_KEY = "Authorization";
    private final static String TMX_HEADER_SESSION_ID_HOST_KEY = "Session-Id-Host";
    private final static String TMX_HEADER_SID = "X-TM-SESSION-SID";
    private final static String TMX_HEADER_BID = "X-TM-SESSION-BID";

    private final static String TMX_EMAIL_KEY_ARCHTICS = "x-tmx-email-archtics";
    private final static String TMX_EMAIL_KEY_HOST = "x-tmx-email-host";
    private final static String TMX_CLIENT_HEADER_KEY = "X-Tmx-Client-SDK";
    private final static String TMX_CLIENT_HEADER_VALUE_PREFIX = "Android v";
    protected final static String TMX_BRANDING_COLOR = "x-tmx-branding-color";
    protected final static String TMX_HEADER_DEVICE_ID = "X-Tmx-Device-ID";
    protected final static String TMX_HEADER_USER_AGENT = "User-Agent";

    private final static String TMX_HEADER_CONTENT_TYPE_VALUE = "application/json";
    private final static String TMX_HEADER_ACCEPT_VALUE = "application/vnd.amgr.v1.2+json";
    private final static String TMX_HEADER_ACCEPT_LANGUAGE_VALUE = "en-us";
    private final static String TMX_HEADER_EMAIL_VALUE = "Android";
    /**
     * Session ids shared by every request in the process; they start empty and are replaced only
     * when a response carries both session headers.
     */
    private static String TMX_HEADER_SID_VALUE = "";
    private static String TMX_HEADER_BID_VALUE = "";

    /**
     * Application context used for manager lookups; the caller's own context is kept in
     * mActivityContext for the retry policy.
     */
    private Context mContext;
    private Context mActivityContext;
    /**
     * When true, getHeaders returns only the four base headers and skips credentials, emails and
     * session ids.
     */
    private boolean noHeaders = false;
    private boolean mHostRequest;    // whether or not to inject Host headers
    private boolean mArchticsRequest; // whether or not to inject Archtics headers

    /**
     * Sign-in emails captured once in init; an empty value means no email header is sent for that
     * backend.
     */
    private String mArchticsSigninEmail = "";
    private String mHostSigninEmail = "";

    /**
     * Default form, with both backend header groups enabled.
     */
    public TmxNetworkRequest(Context context, int method, String url, String requestBody, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        mActivityContext = context;
        mContext = context.getApplicationContext();
        init(true, true, context);
    }

    /**
     * skipHeaders sets noHeaders, so both backend flags are still enabled but getHeaders returns
     * before it reads them.
     */
    public TmxNetworkRequest(Context context, int method, String url, String requestBody, Response.Listener<String> listener, Response.ErrorListener errorListener, boolean skipHeaders) {
        super(method, url, requestBody, listener, errorListener);
        mActivityContext = context;
        mContext = context.getApplicationContext();
        noHeaders = skipHeaders;
        init(true, true, context);
    }

    /**
     * Constructor for requests that need custom header settings, otherwise use the default constructor for
     * backward compatability.
     */
    public TmxNetworkRequest(Context context, int method, String url, String requestBody, boolean includeHostHeaders, boolean includeArchticsHeaders, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        mActivityContext = context;
        mContext = context.getApplicationContext();
        init(includeHostHeaders, includeArchticsHeaders, context);
    }

    /**
     * Common constructor stuff
     */
    private void init(boolean includeHostHeaders, boolean includeArchticsHeaders, Context context) {
        // These flags gate the email capture below and, later, the credential headers;
        // enableHostRequest and enableArchticsRequest change only the credential part, because the
        // emails have already been captured.
        mHostRequest = includeHostHeaders;
        mArchticsRequest = includeArchticsHeaders;

        UserInfoManager uin = UserInfoManager.getInstance(context);
        // An email is stored only if the backend is enabled, logged in and has stored member info;
        // otherwise it stays empty.
        if (includeHostHeaders && TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.HOST) && uin.getMemberInfoFromStorage(TMLoginApi.BackendName.HOST) != null) {
            mHostSigninEmail = uin.getMemberInfoFromStorage(TMLoginApi.BackendName.HOST).getEmail();
        }
        if (includeArchticsHeaders && TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.ARCHTICS) && uin.getMemberInfoFromStorage(TMLoginApi.BackendName.ARCHTICS) != null) {
            mArchticsSigninEmail = uin.getMemberInfoFromStorage(TMLoginApi.BackendName.ARCHTICS).getEmail();
        }
        // The retry policy receives this request and the caller's context.
        setRetryPolicy(new TmxRetryPolicy(mActivityContext, this));
    }

    public void enableHostRequest(boolean enable) {
        mHostRequest = enable;
    }

    public void enableArchticsRequest(boolean enable) {
        mArchticsRequest = enable;
    }

    @Nullable
    @Override
    protected Response<String> parseNetworkResponse(@Nullable NetworkResponse response) {
        try {
            // A null response yields null, with no session or game-day processing.
            if (response == null) {
                return null;
            }

            // Remember the session headers so they are sent with later requests
            Map<String, String> headers = response.headers;
            // Both session headers must be present, and a response with only one leaves the stored
            // pair unchanged. This runs before decoding, so the ids are kept even when the charset
            // is unsupported or the response is withheld below.
            if (headers.containsKey(TMX_HEADER_SID) && headers.containsKey(TMX_HEADER_BID)) {
                TMX_HEADER_SID_VALUE = headers.get(TMX_HEADER_SID);
                TMX_HEADER_BID_VALUE = headers.get(TMX_HEADER_BID);
            }

            GameDayHelper.processHeaders(headers, mContext);
            // Decodes with the charset named in the response headers; an unsupported charset
            // throws UnsupportedEncodingException, which is caught below and returned as a
            // ParseError.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            // A 400 response carrying an account switching error is handled by UserInfoManager
            // and no response is delivered.
            if (response.statusCode == 400 && ConfigManager.getInstance(mContext).isAccountSwitchEnabled() && UserInfoManager.getInstance(mContext).checkAccountSwitchingErrors(jsonString)) {
                return null;
            } else {
                // Volley derives the cache entry from the response headers.
                return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Nullable
    @Override
    protected VolleyError parseNetworkError(@Nullable VolleyError volleyError) {

        // Keep the network response body as the cause so it is available to the error handler.
        if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.data != null) {

            // Game-day headers are processed here only when the error carries a response that has
            // a body.
            GameDayHelper.processHeaders(volleyError.networkResponse.headers, mContext);

            // The body is decoded with the platform default charset, not the response charset, and
            // attached as the cause. The same error object is returned either way, including null.
            volleyError.initCause(new VolleyError(new String(volleyError.networkResponse.data)));
        }
        return volleyError;
    }

    /**
     * Headers that will be available in each request
     *
     * @return headers
     * @throws AuthFailureError in sub-classes. Left it here for simpler overriding.
     */
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        // A new map is built on each call, and these four headers are sent even when noHeaders is
        // set.
        Map<String, String> headers = new HashMap<>();
        headers.put(TMX_HEADER_CONTENT_TYPE_KEY, TMX_HEADER_CONTENT_TYPE_VALUE);
        headers.put(TMX_HEADER_ACCEPT_KEY, TMX_HEADER_ACCEPT_VALUE);
        headers.put(TMX_HEADER_ACCEPT_LANGUAGE_KEY, TMX_HEADER_ACCEPT_LANGUAGE_VALUE);
        // For example, if getPsdkVersionString returned 1.2.3, the value would be Android v1.2.3.
        headers.put(TMX_CLIENT_HEADER_KEY, TMX_CLIENT_HEADER_VALUE_PREFIX + CommonUtils.getPsdkVersionString());

        if (this.noHeaders) {
            return headers;
        }

        // HOST headers need both the flag and a non-empty HOST access token from TokenManager; the
        // token itself is not added here.
        if (mHostRequest && !TextUtils.isEmpty(TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST))) {
            headers.put(TMX_HEADER_HOST_APIKEY_KEY, ConfigManager.getInstance(mContext).getUwdApiKey());
            headers.put(TMX_HEADER_SESSION_ID_HOST_KEY, TmxGlobalConstants.SESSION_ID_HOST_VALUE);
        }

        // The same rule applies to ARCHTICS: the client id, member id and API key are added only
        // when an ARCHTICS access token is stored.
        if (mArchticsRequest && !TextUtils.isEmpty(TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS))) {
            headers.put(TMX_HEADER_CLIENT_ID_KEY, ConfigManager.getInstance(mContext).getClientId(TMLoginApi.BackendName.ARCHTICS));
            headers.put(TMX_HEADER_MEMBER_ID_KEY, UserInfoManager.getInstance(mContext).getMemberId());
            headers.put(TMX_HEADER_ARCHTICS_APIKEY_KEY, ConfigManager.getInstance(mContext).getArchticsApiKey());
        }

        // The emails come from the values captured in init, so each is sent whenever it is
        // non-empty, whatever the token checks above decided.
        if (!TextUtils.isEmpty(mHostSigninEmail)) {
            headers.put(TMX_EMAIL_KEY_HOST, mHostSigninEmail);
        }
        if (!TextUtils.isEmpty(mArchticsSigninEmail)) {
            headers.put(TMX_EMAIL_KEY_ARCHTICS, mArchticsSigninEmail);
        }
        // Added to every request that reaches this point, with the same value as the HOST API key
        // header.
        headers.put("X-SSL-CERT-UID", ConfigManager.getInstance(mContext).getUwdApiKey());

        // The static session pair is sent only when both values are non-empty, which means an
        // earlier response supplied both.
        if (!TextUtils.isEmpty(TMX_HEADER_SID_VALUE) && !TextUtils.isEmpty(TMX_HEADER_BID_VALUE)) {
            headers.put(TMX_HEADER_SID, TMX_HEADER_SID_VALUE);
            headers.put(TMX_HEADER_BID, TMX_HEADER_BID_VALUE);
        }
        return headers;
    }

    /**
     * Sets the request tag.
     *
     * @param tag request tag
     * @return this {@link Request} object to allow for chaining
     */
    public Request<?> setTag(RequestTag tag) {
        return super.setTag(tag);
    }

    @Deprecated
    @Override
    public Request<?> setTag(Object tag) {
        // Any argument that is not a RequestTag, including null, throws ClassCastException; a
        // RequestTag is forwarded to the typed overload.
        if (tag instanceof RequestTag) {
            return setTag((RequestTag) tag);
        } else {
            throw new ClassCastException("setTag() method should be called with RequestTag param");
        }
    }

    /**
     * @return request tag
     */
    @Override
    public RequestTag getTag() {
        // The cast holds because setTag stores only RequestTag values; an untagged request returns
        // null.
        return (RequestTag) super.getTag();
    }

    /**
     * Override to deliver an error instead of the response when no network is emulated
     *
     * @param response
     */
    @Override
    protected void deliverResponse(String response) {

        // With emulation on, the parsed response is discarded and the error listener receives a
        // VolleyError instead, so callers take their no-network path.
        if (TmxGlobalConstants.EMULATE_NO_NETWORK) {
            getErrorListener().onErrorResponse(new VolleyError(new Throwable("NoNetwork Emulated")));
        } else {
            super.deliverResponse(response);
        }
    }

}
