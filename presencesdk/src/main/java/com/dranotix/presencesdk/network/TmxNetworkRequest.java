/*
 * Builds Volley string requests that carry JSON bodies and attach the SDK's standard header set,
 * sign-in emails, member and session identifiers, and a retry policy. At construction, init reads
 * the stored host and Archtics member info and login state once, and caches the emails that
 * getHeaders later sends. Responses pass through parseNetworkResponse, which records localisation
 * Last-Modified values, copies session SID/BID headers into static fields shared by every
 * instance, and triggers game-day handling before it decodes the body. The shared SID/BID pair is
 * written under the class lock when a response arrives and read under the same lock when later
 * requests build their headers, so one response's session ids travel on subsequent requests.
 */
package com.dranotix.presencesdk.network;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dranotix.presencesdk.BuildConfig;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.localization.LocalLocalizationRepository;
import com.dranotix.presencesdk.localization.RemoteLocalizationRepository;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.QuickLoginResolver;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.DeviceIdUtils;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.LocaleHelper;
import com.dranotix.presencesdk.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class TmxNetworkRequest extends JsonRequest<String> {
    protected static final String TMX_HEADER_CONTENT_TYPE_KEY = "Content-Type";

    public static final String TMX_HEADER_ACCEPT_KEY = "Accept";
    public static final String TMX_HEADER_ACCEPT_LANGUAGE_KEY = "Accept-Language";
    protected static final String TMX_HEADER_MEMBER_ID_KEY = "Member-Id";
    public static final String TMX_HEADER_ACCESS_TOKEN_HOST_KEY = "Access-Token-Host";
    public static final String TMX_HEADER_ACCESS_TOKEN_ARCHTICS_KEY = "Access-Token-Archtics";
    public static final String TMX_HOST_MEMBER_ID = "x-host-member-id";

    protected static final String TMX_HEADER_AUTHORIZATION_KEY = "Authorization";
    private static final String TMX_HEADER_SESSION_ID_HOST_KEY = "Session-Id-Host";

    private static final String TMX_HEADER_SID = "X-TM-SESSION-SID";
    private static final String TMX_HEADER_BID = "X-TM-SESSION-BID";
    private static final String TMX_EMAIL_KEY_ARCHTICS = "x-tmx-email-archtics";
    private static final String TMX_EMAIL_KEY_HOST = "x-tmx-email-host";

    protected static final String TMX_BRANDING_COLOR = "x-tmx-branding-color";

    protected static final String TMX_HEADER_SERVER_CACHE_CONTROL = "Cache-Control";
    protected static final String TMX_HEADER_SERVER_CACHE_INVALIDATE = "must-revalidate";
    protected static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";


    public static final String DVT_HEADER = "x-tmx-dvt";
    public static final String TMX_HEADER_SPORTXR_TOKEN = "access-token-sportxr";
    public static final String TMX_HEADER_SPORTXR_API_KEY = "api-key-sportxr";

    private static final String TMX_HEADER_MOCK_EMAIL_HOST = "x-tmx-email-host";
    private static final String TMX_HEADER_MOCK_EMAIL_ARCHTICS = "x-tmx-email-archtics";

    public static final String TMX_HEADER_API_KEY = "X-API-Key";
    public static final String TMX_HEADER_DEVICE_ID = "X-Tmx-Device-Id";
    public static final String TMX_CLIENT_HEADER_KEY = "X-Tmx-Client-SDK";
    public static final String TMX_CLIENT_HEADER_VALUE_PREFIX = "Android v";
    public static final String TMX_HEADER_USER_AGENT = "User-Agent";

    private static final String TAG = "TmxNetworkRequest";

    private static final String TMX_HEADER_CONTENT_TYPE_VALUE = "application/json";
    private static final String TMX_HEADER_ACCEPT_VALUE = "application/vnd.amgr.v1.2+json";
    protected static final String TMX_HEADER_ACCEPT_VALUE_API = "application/vnd.api+json";
    /**
     * Shared by all instances and guarded by the class lock; empty until a response carries both
     * session headers, and getHeaders sends neither value until both are non-empty.
     */
    private static String sTmxHeaderSidValue = "";
    private static String sTmxHeaderBidValue = "";
    private static final String TMX_HEADER_EMAIL_VALUE = "Android";

    private QuickLoginResolver quickLoginResolver;

    /**
     * When true, getHeaders stops after the base headers (and the mock email), leaving out the
     * session, member, email, device and SportXR headers.
     */
    private boolean noHeaders = false;

    private boolean mHostRequest;
    private boolean mArchticsRequest;
    /**
     * Filled once by init, and only if that backend is logged in and stored member info exists; an
     * empty value means no email header is sent.
     */
    private String mArchticsSigninEmail = "";
    private String mHostSigninEmail = "";
    private Context mContext;
    private Context mActivityContext;

    /**
     * Treats the request as both a host and an Archtics request. The given context is kept for the
     * retry policy, while its application context is used for managers and storage.
     */
    public TmxNetworkRequest(Context context, int method, String url,
                             String requestBody, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        mActivityContext = context;
        mContext = context.getApplicationContext();
        init(true, true, context);
    }

    /**
     * Same as the first constructor, but noHeaders is set before init so that getHeaders can
     * return only the base set.
     */
    public TmxNetworkRequest(Context context, int method, String url,
                             String requestBody, Response.Listener<String> listener,
                             Response.ErrorListener errorListener, boolean noHeaders) {
        super(method, url, requestBody, listener, errorListener);
        mActivityContext = context;
        mContext = context.getApplicationContext();
        this.noHeaders = noHeaders;
        init(true, true, context);
    }

    public TmxNetworkRequest(Context context, int method, String url,
                             String requestBody, boolean isHostRequest,
                             boolean isArchticsRequest, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        mActivityContext = context;
        mContext = context.getApplicationContext();
        init(isHostRequest, isArchticsRequest, context);
    }

    /**
     * Concatenates the error's message with the response body, decoded using the charset named in
     * the response headers. With no network response only the message is returned, and a charset
     * failure appends a fixed text instead of the body.
     */
    public static String decodeErrorDetails(VolleyError error) {
        String errorMsg = error.getMessage();

        if (error.networkResponse != null) {
            try {
                errorMsg += new String(error.networkResponse.data,
                        HttpHeaderParser.parseCharset(error.networkResponse.headers));
            } catch (UnsupportedEncodingException e) {
                errorMsg += "Error decoding message";
            }
        }
        return errorMsg;
    }

    /**
     * Order matters here: the flags are stored first, then the emails are looked up, and the retry
     * policy, which receives this request, is set last.
     */
    private void init(boolean isHostRequest, boolean isArchticsRequest, Context context) {
        quickLoginResolver = new QuickLoginResolver(mContext);
        mHostRequest = isHostRequest;
        mArchticsRequest = isArchticsRequest;
        UserInfoManager userInfoManager = UserInfoManager.getInstance(context);
        UserInfoManager.MemberInfo memberInfoHost = userInfoManager.getMemberInfoFromStorage(TMLoginApi.BackendName.HOST);
        // When quick login with modern accounts is active, the Archtics email is picked up even
        // for a non-Archtics request. Only the local parameter changes, so mArchticsRequest and
        // the Member-Id decision in getHeaders keep the constructor value.
        if (!isArchticsRequest) {
            if (quickLoginResolver.isQuickLoginAndModernAccounts()) {
                isArchticsRequest = true;
            }
        }
        // Needs both the request flag and a live login; for example, a host request made while
        // logged out leaves mHostSigninEmail empty, and no host email header is sent.
        if (isHostRequest && TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.HOST)) {
            if (memberInfoHost != null) {
                mHostSigninEmail = memberInfoHost.getEmail();
            }
        }
        UserInfoManager.MemberInfo memberInfoArchtics = userInfoManager.getMemberInfoFromStorage(TMLoginApi.BackendName.ARCHTICS);
        if (isArchticsRequest && TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.ARCHTICS)) {
            if (memberInfoArchtics != null) {
                mArchticsSigninEmail = memberInfoArchtics.getEmail();
            }
        }
        TmxRetryPolicy retryPolicy = new TmxRetryPolicy(mActivityContext, this);
        setRetryPolicy(retryPolicy);
    }

    public void enableHostRequest(boolean value) {
        mHostRequest = value;
    }

    public void enableArchticsRequest(boolean value) {
        mArchticsRequest = value;
    }

    /**
     * Returns null for a null response. Otherwise it runs the header side effects first
     * (localisation, session ids, game day), so they apply even when the body later yields a parse
     * error or is suppressed.
     */
    @Nullable
    @Override
    protected Response<String> parseNetworkResponse(@Nullable NetworkResponse response) {
        try {

            if (response == null) {
                return null;
            }
            Map<String, String> headers = response.headers;

            processLocalizationHeaders(headers);

            // Both keys must be present; a response carrying only SID leaves the previous pair
            // untouched, so the two values stay matched.
            if (headers.containsKey("X-TM-SESSION-SID") && headers.containsKey("X-TM-SESSION-BID")) {
                synchronized (TmxNetworkRequest.class) {
                    sTmxHeaderSidValue = headers.get(TMX_HEADER_SID);
                    sTmxHeaderBidValue = headers.get(TMX_HEADER_BID);
                }
            }

            if (GameDayHelper.processHeadersForGameDay(headers, mContext)) {
                GameDayHelper.launchGameDayIfEnabled(mContext);
            }

            // Falls back to UTF-8 when the Content-Type header names no charset.
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

            // Only a 400 response with account switching enabled is inspected; every other status
            // code, or disabled switching, goes on to success.
            if (response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST && (ConfigManager.getInstance(mContext).isAccountSwitchEnabled())) {
                if (UserInfoManager.getInstance(mContext).checkAccountSwitchingErrors(json)) {
                    //Prevent the calling of callbacks when error is present as the workflow of error message is inside PSDK
                    return null;
                }
            }
            return Response.success(
                    json, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Only errors that carry a response body are changed: game-day headers are processed, and the
     * body, decoded with the platform default charset, becomes the error's cause so listeners can
     * read it. All other errors, including null, are returned unchanged.
     */
    @Nullable
    @Override
    protected VolleyError parseNetworkError(@Nullable VolleyError volleyError) {
        if (volleyError != null && volleyError.networkResponse != null &&
                volleyError.networkResponse.data != null) {

            if (GameDayHelper.processHeadersForGameDay(volleyError.networkResponse.headers, mContext)) {
                GameDayHelper.launchGameDayIfEnabled(mContext);
            }

            volleyError.initCause(new VolleyError(new String(volleyError.networkResponse.data)));
        }
        return volleyError;
    }

    /**
     * Builds a fresh map on each call. Base headers are always sent, and in the mock build type a
     * test email for the host or Archtics backend is added; after that, noHeaders may end the
     * method early.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();

        headers.put(TMX_HEADER_CONTENT_TYPE_KEY, TMX_HEADER_CONTENT_TYPE_VALUE);
        headers.put(TMX_HEADER_ACCEPT_KEY, TMX_HEADER_ACCEPT_VALUE);
        headers.put(TMX_HEADER_ACCEPT_LANGUAGE_KEY, LocaleHelper.getAcceptLanguageHeader());
        headers.put(TMX_CLIENT_HEADER_KEY, TMX_CLIENT_HEADER_VALUE_PREFIX + CommonUtils.getPsdkVersionString());
        headers.put(TMX_HEADER_API_KEY, ConfigManager.getInstance(mContext).getConsumerApiKey());

        if (BuildConfig.BUILD_TYPE.equals("mock")) {
            String key;
            UserInfoManager.MemberInfo userInfo;
            // Host takes priority, so a request flagged for both host and Archtics gets only the
            // host mock email.
            if (mHostRequest) {
                userInfo = UserInfoManager.getInstance(mContext).
                        getMemberInfoFromStorage(TMLoginApi.BackendName.HOST);
                key = TMX_HEADER_MOCK_EMAIL_HOST;
            } else {
                userInfo = UserInfoManager.getInstance(mContext).
                        getMemberInfoFromStorage(TMLoginApi.BackendName.ARCHTICS);
                key = TMX_HEADER_MOCK_EMAIL_ARCHTICS;
            }

            if ((userInfo != null) && !TextUtils.isEmpty(userInfo.getEmail())) {
                headers.put(key, userInfo.getEmail());
                Log.d(TAG, "mock email added to headers:" + userInfo.getEmail());
            }
        }

        if (this.noHeaders) {
            return headers;
        }

        // Session-Id-Host is added only when the host flag is set and a host access token exists;
        // the flag may have been changed after construction through enableHostRequest.
        if (mHostRequest &&
                !TextUtils.isEmpty(TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST))) {
            headers.put(TMX_HEADER_SESSION_ID_HOST_KEY, TmxGlobalConstants.SESSION_ID_HOST_VALUE);
        }

        // Follows the same rule using the Archtics token and mArchticsRequest.
        if (mArchticsRequest &&
                !TextUtils.isEmpty(
                        TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS))) {
            headers.put(TMX_HEADER_MEMBER_ID_KEY, UserInfoManager.getInstance(mContext).getMemberId());
        }

        // These keys have the same names as the mock email keys, so a non-empty sign-in email
        // cached by init replaces any mock value set above.
        if (!TextUtils.isEmpty(mHostSigninEmail)) {
            headers.put(TMX_EMAIL_KEY_HOST, mHostSigninEmail);
        }
        if (!TextUtils.isEmpty(mArchticsSigninEmail)) {
            headers.put(TMX_EMAIL_KEY_ARCHTICS, mArchticsSigninEmail);
        }

        headers.put(TMX_HEADER_DEVICE_ID, DeviceIdUtils.getUniqueUserId(mContext));

        // Reads the pair written by parseNetworkResponse; for example, after a response with SID
        // "a" and BID "b", every later request from any instance sends both values until another
        // response replaces them.
        synchronized (TmxNetworkRequest.class) {
            if (!TextUtils.isEmpty(sTmxHeaderSidValue) && !TextUtils.isEmpty(sTmxHeaderBidValue)) {
                headers.put(TMX_HEADER_SID, sTmxHeaderSidValue);
                headers.put(TMX_HEADER_BID, sTmxHeaderBidValue);
            }
        }

        // Runs last and receives the map with all of the headers above already present.
        new SportXRHeadersAggregator(mContext).addHeaders(headers);

        return headers;
    }

    /**
     * Typed overload; the Object override sends RequestTag values here.
     */
    public Request<?> setTag(RequestTag tag) {
        return super.setTag(tag);
    }

    /**
     * Accepts only RequestTag; any other value, including null, throws ClassCastException, which
     * keeps the cast in getTag valid.
     */
    @Override
    @Deprecated
    public Request<?> setTag(Object tag) {
        if (tag instanceof RequestTag)
            return setTag((RequestTag) tag);
        throw new ClassCastException("setTag() method should be called with RequestTag param");
    }

    @Override
    public RequestTag getTag() {
        // The cast holds because setTag stores only RequestTag values; an untagged request returns
        // null.
        return (RequestTag) super.getTag();
    }

    /**
     * Handles only URLs whose last path segment equals localisation.json in any case; for example,
     * ".../v1/localisation.json" passes its Last-Modified header value (null if absent) to the
     * remote localisation repository.
     */
    private void processLocalizationHeaders(Map<String, String> headers) {

        String[] urlElements = getUrl().split("/");

        if (urlElements.length > 0 && urlElements[urlElements.length - 1].equalsIgnoreCase("localisation.json")) {

            LocalLocalizationRepository localRepository = new LocalLocalizationRepository(new TmxObjectDataStorage<>(mContext));
            RemoteLocalizationRepository repository = new RemoteLocalizationRepository(localRepository, mContext);

            repository.setHeaderModifiedSince(headers.get("Last-Modified"));
        }

    }
}
