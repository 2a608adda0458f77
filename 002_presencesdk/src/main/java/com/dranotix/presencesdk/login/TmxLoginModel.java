/*
 * Watches navigation in the login WebView for the OAuth redirect that carries an authorization
 * code. When a URL contains "?code=", the code is cut out and kept in a static field. It is then
 * sent as an authorization-code grant in a Volley request on the shared request queue. After that
 * the login screen finishes, and the WebView is told not to load the URL. A URL equal to the
 * forgot-password address is reported to TMLoginApi but still loads normally.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.util.Log;

class TmxLoginModel extends WebViewClient{

    private static final String TAG =  TmxLoginModel.class.getSimpleName();
    Context mContext;
    TMLoginApi.BackendName mBackendName;
    TmxLoginPresenter mPresenter;

    String mRedirectUrl = "";

    private static final String HOST_FORGOT_PASSWORD_URL = "https://m.dranotix.com/ticket/forgotpassword.do?dest=https://oauth.dranotix.com/oauth/login";

    /**
     * Static, so the last extracted code is shared by every instance and outlives this model.
     */
    static String mAuthorizeCode = "";

    public TmxLoginModel(Context context, TMLoginApi.BackendName backendName, TmxLoginPresenter presenter){
        mContext = context;
        mBackendName = backendName;
        mPresenter = presenter;

        TMLoginConfiguration configuration = ConfigManager.getInstance(context).getCurrentLoginConfiguration(backendName);
        if(configuration != null){
            mRedirectUrl = configuration.getCompleteRedirectUrl();
        }else {
            Log.e(TAG, "configuration is null");
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A null or empty URL is only logged and handed to the default handling.
        if(TextUtils.isEmpty(url)){
            Log.e(TAG, "shouldOverrideUrlLoading: url is empty");
            return super.shouldOverrideUrlLoading(view, url);
        }

        // Only a query that begins with the code, as in "?code=", counts as the redirect. A code
        // in a later parameter ("&code=") falls through to a normal load.
        if(url.contains("?code=")){
            String mParam = "code";
            int paramIndex = url.indexOf(String.format("%s=", mParam));

            if(paramIndex != -1){
                // The value after "code=" is taken up to the next "&". For example,
                // ".../cb?code=ab12&state=x" yields "ab12".
                mAuthorizeCode = url.substring(paramIndex + mParam.length() + "=".length());
                int endIndex = mAuthorizeCode.indexOf('&');
                if(endIndex != -1){
                    mAuthorizeCode = mAuthorizeCode.substring(0, endIndex);
                }

                // If no configuration is found, no token request is sent, but the screen still
                // finishes and true is returned.
                TMLoginConfiguration configuration = ConfigManager.getInstance(mContext).getCurrentLoginConfiguration(mBackendName);

                if(null != configuration) {
                    StringRequest volleyRequest = TmxLoginVolleyRequest.newInstance(TmxLoginVolleyRequest.GrantType.AUTHORIZATION_CODE,
                            mAuthorizeCode,
                            configuration,
                            new TmxLoginVolleyRequest.TmxLoginVolleyResponseListener(mContext, mBackendName),
                            new TmxLoginVolleyRequest.TmxLoginVolleyErrorListener(mContext, mBackendName),
                            mContext);

                    // Timeout 30000 ms, one retry and backoff multiplier 0, so the retry keeps the
                    // same 30000 ms timeout instead of growing it.
                    volleyRequest.setRetryPolicy(
                            new DefaultRetryPolicy(
                                    TmxLoginConstants.DEFAULT_TMX_TIMEOUT_MS,
                                    TmxLoginConstants.DEFAULT_TMX_MAX_RETRIES,
                                    TmxLoginConstants.DEFAULT_TMX_BACKOFF_MULTIPLIER)
                    );

                    TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(volleyRequest);
                }

                if(null != mPresenter && null != mPresenter.mView) {
                    mPresenter.mView.finish();
                }

                // Returning true stops the WebView from loading the redirect URL itself.
                return true;
            }
        }

        // The match ignores case, but the whole URL, query string included, must otherwise be
        // equal.
        if(url.equalsIgnoreCase(HOST_FORGOT_PASSWORD_URL)){
            TMLoginApi.getInstance(mContext).notifyForgotPasswordClicked(mBackendName);
        }

        // Deferring to WebViewClient lets the WebView load the URL as usual.
        return super.shouldOverrideUrlLoading(view, url);
    }

}
