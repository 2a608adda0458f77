/*
 * Holds the consumer credentials, callback URL, API keys and backend choice for one login setup,
 * and derives the OAuth URLs the login flow needs. The constructor used fixes the backend: the
 * four- and six-argument forms give HOST, and the eight-argument form gives ARCHTICS with team,
 * venue, attraction and Archtics key. Each URL builder takes the host name from the stored backend
 * and the OAuth path from the backend passed in, then percent-decodes the result. The authorize
 * and redirect URLs are built on first request and cached in fields, while the token URLs are
 * rebuilt on every call.
 */
package com.dranotix.presencesdk.login.config;

import android.net.Uri;
import android.text.TextUtils;

import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TMLoginConfiguration implements Serializable {
    private final static String PARAM_INTEGRATION_CLIENT_VALUE = "presenceandroid_%s_%s"; // psdk_version_number and consumerKey
    final String mConsumerKey;
    final String mConsumerSecret;
    private final String mCallbackUrl;
    private final TMLoginApi.BackendName mBackendName;
    // Sport team values and the Archtics API key are only set for Archtics
    private String mSportTeamName = "";
    private String mTeamVenueId = "";
    private String mTeamAttractionId = "";
    /**
     * Defaults to empty rather than null, so the getters return "" when a constructor never set
     * these keys; the HOST constructors never set mArchticsApiKey.
     */
    String mUwdApiKey = "";
    String mArchticsApiKey = "";
    /**
     * Set only by the six-argument HOST constructor, together with mWebViewURL; it is null
     * otherwise.
     */
    private String mLaunchURL;
    private String mWebViewURL;
    /**
     * Cache for getCompleteRedirectUrl, filled on its first call.
     */
    private String mCompleteRedirectUrl;
    /**
     * Cache for getCompleteOAuthAuthorizeUrl. It stays null if decoding failed, so the next call
     * builds it again.
     */
    private String mCompleteOAuthUrl;
    private static final String TAG = TMLoginConfiguration.class.getSimpleName();

    // Constructor for HOST
    public TMLoginConfiguration(String consumerKey,
                                String consumerSecret,
                                String callbackUrl,
                                String uwdApiKey) {
        this.mConsumerSecret = consumerSecret;
        this.mConsumerKey = consumerKey;
        this.mCallbackUrl = callbackUrl;
        this.mUwdApiKey = uwdApiKey;
        // The Archtics-only fields keep their empty defaults, so the team, venue, attraction and
        // Archtics key getters return "" for Host.
        mBackendName = TMLoginApi.BackendName.HOST;
    }

    // Constructor for HOST with the web page the host shows and how it is launched
    public TMLoginConfiguration(String consumerKey,
                                String consumerSecret,
                                String callbackUrl,
                                String uwdApiKey,
                                String launchURL,
                                String webViewURL) {
        // Delegates so the HOST backend and the common fields are set in one place.
        this(consumerKey, consumerSecret, callbackUrl, uwdApiKey);
        this.mLaunchURL = launchURL;
        this.mWebViewURL = webViewURL;
    }

    // Constructor for ARCHTICS
    public TMLoginConfiguration(String consumerKey,
                                String consumerSecret,
                                String callbackUrl,
                                String uwdApiKey,
                                String archticsApiKey,
                                String sportTeamName,
                                String venueId,
                                String attractionId) {
        this.mConsumerSecret = consumerSecret;
        this.mConsumerKey = consumerKey;
        this.mCallbackUrl = callbackUrl;
        this.mUwdApiKey = uwdApiKey;
        this.mSportTeamName = sportTeamName;
        this.mTeamVenueId = venueId;
        this.mTeamAttractionId = attractionId;
        this.mArchticsApiKey = archticsApiKey;
        mBackendName = TMLoginApi.BackendName.ARCHTICS;
    }
    /**
     * Package-private copy. Blank keys are only logged, never rejected, so a copy is built even
     * from incomplete input. The cached URL fields are not copied, so the copy builds them again
     * on first use.
     */
    TMLoginConfiguration(TMLoginConfiguration copy) {
        if (TextUtils.isEmpty(copy.mUwdApiKey)) {
            Log.e(TAG, "TMLoginConfiguration: UWD API key left blank");
        }

        // Archtics-only fields are copied just for ARCHTICS; for HOST they keep their empty
        // defaults.
        if (TMLoginApi.BackendName.ARCHTICS == copy.mBackendName) {
            if (TextUtils.isEmpty(copy.mSportTeamName)) {
                Log.e(TAG, "TMLoginConfiguration: Sports Team name left blank");
            } else if (TextUtils.isEmpty(copy.mArchticsApiKey)) {
                Log.e(TAG, "TMLoginConfiguration: Archtics API key left blank");
            }
            // read the archtics related key/values and set values in the private
            this.mArchticsApiKey = copy.mArchticsApiKey;
            this.mSportTeamName = copy.mSportTeamName;
            this.mTeamVenueId = copy.mTeamVenueId;
            this.mTeamAttractionId = copy.mTeamAttractionId;
        }

        // set class members common to all BackendName here
        this.mConsumerKey = copy.mConsumerKey;
        this.mConsumerSecret = copy.mConsumerSecret;
        this.mCallbackUrl = copy.mCallbackUrl;
        this.mUwdApiKey = copy.mUwdApiKey;
        this.mBackendName = copy.mBackendName;
        this.mLaunchURL = copy.mLaunchURL;
        this.mWebViewURL = copy.mWebViewURL;
    }

    public String getLaunchURL() {
        return mLaunchURL;
    }

    public String getWebViewURL() {
        return mWebViewURL;
    }

    public String getSportTeamName() {
        return this.mSportTeamName;
    }

    public String getVenueId() {
        return this.mTeamVenueId;
    }

    public String getAttractionId() {
        return this.mTeamAttractionId;
    }

    public String getConsumerKey() {
        return mConsumerKey;
    }

    private String appendTrailingBackSlashIfMissing(String backendUrl) {
        if (!backendUrl.endsWith(File.separator)) {
            backendUrl = backendUrl+File.separator;
        }
        return backendUrl;
    }

    public TMLoginApi.BackendName getBackendName() {
        return mBackendName;
    }

    /**
     * The host name comes from the stored backend and the first path segment from the argument:
     * HOST gives OAUTH_PATH, and any other value gives ACCMGR_OAUTH_PATH. If the stored backend is
     * neither HOST nor ARCHTICS, the authority stays empty. The URL is built once and cached, and
     * later calls return the cached string.
     */
    public String getCompleteOAuthAuthorizeUrl(TMLoginApi.BackendName backendName) {
        String hostname = "";
        if (null == mCompleteOAuthUrl) {
            if (TMLoginApi.BackendName.HOST == mBackendName) {
                hostname = TmxGlobalConstants.HOST_OAUTH_URL;
            } else if (TMLoginApi.BackendName.ARCHTICS == mBackendName) {
                hostname = TmxGlobalConstants.ARCHTICS_OAUTH_URL;
            }
            String oauthPath = backendName == TMLoginApi.BackendName.HOST ? TmxGlobalConstants.OAUTH_PATH : TmxGlobalConstants.ACCMGR_OAUTH_PATH;
            Uri.Builder authorizeUrlbuilder = new Uri.Builder();
            authorizeUrlbuilder
                    .scheme(TmxGlobalConstants.WEB_SCHEME)
                    .authority(hostname).appendPath(oauthPath)
                    .appendPath(Constants.AUTHORIZE_PATH) //"oauth/authorize"
                    .appendQueryParameter(Constants.CLIENT_ID_KEY, mConsumerKey)    //"client_id=mConsumerKey"
                    .appendQueryParameter(Constants.REDIRECT_URL, mCallbackUrl)     //"redirect_uri=mCallbackUrl"
                    .appendQueryParameter(Constants.SCOPE_KEY, Constants.SCOPE_VALUE_ALL)   //"scope=all"
                    .appendQueryParameter(Constants.RESPONSE_TYPE_KEY, Constants.RESPONSE_TYPE_VALUE_CODE);
                    //"response_type=code"

            try {
                // On an encoding exception the field stays null, this call returns null and the
                // next call tries again.
                mCompleteOAuthUrl = URLDecoder.decode(authorizeUrlbuilder.build().toString(), Constants.ENCODING_FORMAT_UTF8);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "getCompleteOAuthAuthorizeUrl: Can't decode URL", e);
            }
        }

        return mCompleteOAuthUrl;
    }


    public String getCompleteOAuthTokenUrl(TMLoginApi.BackendName backendName) {
        String oAuthTokenUrl = "";
        Uri.Builder uriBuilder = new Uri.Builder().scheme(TmxGlobalConstants.WEB_SCHEME);
        if (TMLoginApi.BackendName.HOST == mBackendName) {
            uriBuilder.authority(TmxGlobalConstants.HOST_OAUTH_URL);
        } else if (TMLoginApi.BackendName.ARCHTICS == mBackendName) {
            uriBuilder.authority(TmxGlobalConstants.ARCHTICS_OAUTH_URL);
        }
        String oauthPath = backendName == TMLoginApi.BackendName.HOST ? TmxGlobalConstants.OAUTH_PATH : TmxGlobalConstants.ACCMGR_OAUTH_PATH;
        uriBuilder.appendPath(oauthPath).appendPath(Constants.TOKEN_PATH);

        try {
            oAuthTokenUrl = URLDecoder.decode(uriBuilder.build().toString(), Constants.ENCODING_FORMAT_UTF8);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "getCompleteOAuthTokenUrl: Can't decode URL", e);
        }
        Log.d(TAG, "oAuth Url: " + oAuthTokenUrl);
        return oAuthTokenUrl;
    }

    /**
     * Like getCompleteOAuthTokenUrl, with the access token appended as one more path segment:
     * token abc gives .../<oauthPath>/token/abc.
     */
    public String getCompleteMemberForServiceUrl(TMLoginApi.BackendName backendName, String accessToken) {
        String oAuthTokenUrl = "";
        Uri.Builder uriBuilder = new Uri.Builder().scheme(TmxGlobalConstants.WEB_SCHEME);
        if (TMLoginApi.BackendName.HOST == mBackendName) {
            uriBuilder.authority(TmxGlobalConstants.HOST_OAUTH_URL);
        } else if (TMLoginApi.BackendName.ARCHTICS == mBackendName) {
            uriBuilder.authority(TmxGlobalConstants.ARCHTICS_OAUTH_URL);
        }
        String oauthPath = backendName == TMLoginApi.BackendName.HOST ? TmxGlobalConstants.OAUTH_PATH : TmxGlobalConstants.ACCMGR_OAUTH_PATH;
        uriBuilder.appendPath(oauthPath).appendPath(Constants.TOKEN_PATH).appendPath(accessToken);

        try {
            oAuthTokenUrl = URLDecoder.decode(uriBuilder.build().toString(), Constants.ENCODING_FORMAT_UTF8);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "getCompleteMemberForServiceUrl: Can't decode URL", e);
        }
        return oAuthTokenUrl;
    }

    public String getCompleteRedirectUrl() {
        if (null == mCompleteRedirectUrl) {
            mCompleteRedirectUrl =
                    String.format(
                            "%s?%s=",
                            appendTrailingBackSlashIfMissing(mCallbackUrl),
                            Constants.CODE_KEY);
        }
        return mCompleteRedirectUrl;
    }

    public String getConsumerSecret() {
        return mConsumerSecret;
    }

    public String getUwdApiKey() {
        return mUwdApiKey;
    }

    public String getArchticsApiKey() {
        return mArchticsApiKey;
    }

    /**
     * With SDK version V and consumer key K the result is presenceandroid_V_K. It is computed on
     * each call, not cached.
     */
    public String getIntegrationClientParamValue() {
        return String.format(
                PARAM_INTEGRATION_CLIENT_VALUE,
                CommonUtils.getPsdkVersionString(),
                this.getConsumerKey());
    }

    /**
     * Shared OAuth parameter names and values. The public entries can be reached from any package,
     * and the package-private ones serve the URL builders in this package.
     */
    public static class Constants {
        public static final String ACCESS_TOKEN = "access_token";
        public static final String REFRESH_TOKEN = "refresh_token";

        public static final String CLIENT_ID_KEY = "client_id";
        public static final String CLIENT_SECRET_KEY = "client_secret";
        public static final String GRANT_TYPE_KEY = "grant_type";
        public static final String CODE_KEY = "code";
        public static final String EQUAL_SIGN = "=";

        static final String REDIRECT_URL = "redirect_uri";
        static final String SCOPE_KEY = "scope";
        static final String RESPONSE_TYPE_KEY = "response_type";

        static final String SCOPE_VALUE_ALL = "all";
        static final String RESPONSE_TYPE_VALUE_CODE = "code";

        public static final String GRANT_TYPE_VALUE_AUTH_CODE = "authorization_code";
        public static final String GRANT_TYPE_VALUE_REFRESH_TOKEN = "refresh_token";

        static final String AUTHORIZE_PATH = "authorize";
        static final String TOKEN_PATH = "token";

        static final String PROTOCOL_SCHEME_HTTPS = "https";
        /**
         * Passed as the charset name to URLDecoder.decode in each URL builder.
         */
        static final String ENCODING_FORMAT_UTF8 = "utf-8";
    }

}
