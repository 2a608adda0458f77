/*
 * Watches the URLs loaded in the login WebView to catch the OAuth authorization code and the
 * forgot-password page. When a URL with "?code=" arrives, the code is cut out and exchanged
 * through a Volley login request, the login view is closed, and the WebView does not load that
 * URL. The forgot-password URL only notifies login listeners and then loads normally.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.util.Log;

/**
 * Login model.
 */
class TmxLoginModel extends WebViewClient {

    private static final String TAG = TmxLoginModel.class.getSimpleName();
    private static final String HOST_FORGOT_PASSWORD_URL = "https://m.vendor.example/ticket/forgotpassword.do?dest" +
            "=https://oauth.vendor" +
            ".example/oauth/login";
    /**
     * Static, so it is shared by every instance and keeps the last captured code until a later
     * redirect replaces it.
     */
    static String mAuthorizeCode = "";
    Context mContext;
    TMLoginApi.BackendName mBackendName;
    TmxLoginPresenter mPresenter;
    String mRedirectUrl = "";


    public TmxLoginModel(Context context, TMLoginApi.BackendName backendName, TmxLoginPresenter presenter) {
        this.mContext = context;
        this.mBackendName = backendName;
        this.mPresenter = presenter;

        // If no configuration exists, mRedirectUrl stays an empty string.
        TMLoginConfiguration configuration = ConfigManager.getInstance(mContext).getLoginConfiguration(mBackendName);
        if (configuration != null) {
            mRedirectUrl = configuration.getCompleteRedirectUrl();
        } else {
            Log.e(TAG, "configuration is null");
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // An empty URL is left to the default WebViewClient handling.
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "shouldOverrideUrlLoading: url is empty");
            return super.shouldOverrideUrlLoading(view, url);
        }

        // "code=" is 5 characters, and the code runs from its first occurrence up to the next "&".
        // Example: a URL ending in "?code=abc123&state=x" gives "abc123".
        if (url.contains("?code=")) {
            String code = String.format("%s=", "code");
            int codeIndex = url.indexOf(code);
            if (codeIndex != -1) {
                mAuthorizeCode = url.substring(codeIndex + code.length());
                if (mAuthorizeCode.indexOf('&') != -1) {
                    mAuthorizeCode = mAuthorizeCode.substring(0, mAuthorizeCode.indexOf('&'));
                }
                // If the configuration is missing, no exchange request is sent, but the view still
                // closes and the load is still stopped.
                TMLoginConfiguration configuration = ConfigManager.getInstance(mContext).getLoginConfiguration(mBackendName);
                if (configuration != null) {
                    StringRequest volleyRequest = TmxLoginVolleyRequest.newInstance(TmxLoginVolleyRequest.GrantType.AUTHORIZATION_CODE, mAuthorizeCode, configuration,
                            new TmxLoginVolleyRequest.TmxLoginVolleyResponseListener(mContext,
                                    mBackendName),
                            new TmxLoginVolleyRequest.TmxLoginVolleyErrorListener(mContext,
                                    mBackendName));
                    // Uses the SDK's own timeout and backoff multiplier together with Volley's
                    // default retry count.
                    volleyRequest.setRetryPolicy(new DefaultRetryPolicy(TmxLoginConstants.DEFAULT_TMX_TIMEOUT_MS,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            TmxLoginConstants.DEFAULT_TMX_BACKOFF_MULTIPLIER));
                    TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(volleyRequest);
                }
                if (mPresenter != null && mPresenter.mView != null) {
                    mPresenter.mView.finish();
                }
                // Returning true tells the WebView not to load the redirect URL itself.
                return true;
            }

        }
        // Compared case-insensitively with the full fixed URL, so a URL with any other query text
        // does not match.
        if (url.equalsIgnoreCase(HOST_FORGOT_PASSWORD_URL)) {
            TmxLoginNotifier.getInstance()
                    .notifyLoginListeners(PresenceLoginListener.Method.FORGOT_PASSWORD_CLICKED, mBackendName);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

}
