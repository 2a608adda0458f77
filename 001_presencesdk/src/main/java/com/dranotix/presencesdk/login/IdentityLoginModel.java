/*
 * Serves as the WebViewClient of the identity login page: after each page load it installs a
 * JavaScript hook that forwards login results to the native bridge, and it replaces navigation to
 * restricted URLs with a logout address that leads back to the login page. A flag set during that
 * redirect tells the page-finished callback to clear the history once the login page is reached.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class IdentityLoginModel extends WebViewClient {

    private static final String TAG = IdentityLoginModel.class.getSimpleName();

    Context mContext;

    private IdentityLoginPresenter mPresenter;
    private TMLoginApi.BackendName mBackendName;
    private String mRedirectUrl = "";

    public IdentityLoginModel(Context context, TMLoginApi.BackendName backendName,
                              IdentityLoginPresenter presenter) {
        this.mContext = context;
        this.mBackendName = backendName;
        this.mPresenter = presenter;
        // Reads the presenter's config manager directly, so the presenter must have taken a view
        // first; without a configuration the redirect URL stays empty.
        final TMLoginConfiguration configuration = mPresenter.mConfigManager.getLoginConfiguration(backendName);
        if (null != configuration) {
            mRedirectUrl = configuration.getCompleteRedirectUrl();
        } else {
            Log.e(TAG, "configuration is null");
        }
    }

    // Set after a safety redirect so the history is cleared once the login page is back
    private boolean shouldClearHistory = false;

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Exact string match: the history is cleared only when the finished page equals the login
        // URL, so back navigation cannot return to the restricted page.
        if (shouldClearHistory && url.equals(TmxGlobalConstants.IDENTITY_LOGIN_URL)) {
            shouldClearHistory = false;
            view.clearHistory();
        }

        // Runs on every finished page because a navigation discards window globals; the hook
        // stringifies both arguments and calls the bridge registered as AndroidFunction.
        String javaScriptCode = "window.identityLoginComplete=function(a,b){AndroidFunction.aIdentityLoginComplete(JSON.stringify(a),JSON.stringify(b));};";
        view.evaluateJavascript(javaScriptCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "shouldOverrideUrlLoading: url is empty");
            return super.shouldOverrideUrlLoading(view, url);
        }

        // Returning true below cancels the original load; the replacement load is posted so it
        // runs after this callback returns.
        if (CommonUtils.matchAnyOf(url, DualLoginModel.RESTRICTED_URLS)) {
            view.stopLoading();
            view.post(new Runnable() {
                @Override
                public void run() {
                    String newUrl = TmxGlobalConstants.IDENTITY_LOGIN_URL;
                    // Drops any query and then one trailing slash from the login URL before the
                    // logout path is added.
                    final int pos = newUrl.indexOf('?');
                    if (pos != -1) {
                        newUrl = TmxGlobalConstants.IDENTITY_LOGIN_URL.substring(0, pos);
                    }
                    if (newUrl.endsWith("/")) {
                        newUrl = newUrl.substring(0, newUrl.length() - 1);
                    }
                    String oldUrlEnCoded = TmxGlobalConstants.IDENTITY_LOGIN_URL;
                    try {
                        // The full login URL, query included, is percent-encoded as the redirect
                        // value; if encoding fails the raw URL is used.
                        oldUrlEnCoded = URLEncoder.encode(TmxGlobalConstants.IDENTITY_LOGIN_URL, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Error encoding the URL while safety redirect:" + e.getMessage());
                    }
                    newUrl = newUrl + "/logout?redirect=" + oldUrlEnCoded;

                    Log.e(TAG, "Safenut! redirect detected! " + url + " to LOAD: " + newUrl);
                    // Set before loading so onPageFinished can act when the redirect lands on the
                    // login page.
                    shouldClearHistory = true;
                    view.loadUrl(newUrl);
                }
            });
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
