/*
 * Watches navigation in the identity login WebView. After each page load it injects a script
 * defining window.identityLoginComplete, which passes its two arguments as JSON strings to
 * aIdentityLoginComplete on the AndroidFunction bridge. Links matching
 * DualLoginModel.RESTRICTED_URLS are cancelled and replaced by a logout URL that redirects back to
 * the login URL. The first finished load of the exact login URL after such a redirect clears the
 * back history.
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
    Context mContext;
    private TMLoginApi.BackendName mBackendName;
    private static final String TAG = IdentityLoginModel.class.getSimpleName();
    private IdentityLoginPresenter mPresenter;
    private String mRedirectUrl = "";
    /**
     * Set when a restricted URL is redirected and cleared once the login URL finishes loading, so
     * going back cannot reach pages from before the redirect.
     */
    private boolean shouldClearHistory = false;

    public IdentityLoginModel(Context context, TMLoginApi.BackendName backendName, IdentityLoginPresenter presenter) {
        this.mContext = context;
        this.mBackendName = backendName;
        this.mPresenter = presenter;

        // The configuration comes through the presenter's ConfigManager, so the presenter must be
        // non-null; with no configuration the redirect URL stays empty.
        TMLoginConfiguration configuration = mPresenter.mConfigManager.getLoginConfiguration(backendName);

        if (configuration != null) {
            mRedirectUrl = configuration.getCompleteRedirectUrl();
        } else {
            Log.e(TAG, "configuration is null");
        }

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (shouldClearHistory) {
            // Only an exact match with the full login URL, parameters included, ends the history
            // clearing.
            if (url.equals(TmxGlobalConstants.IDENTITY_LOGIN_URL)) {
                shouldClearHistory = false;
                view.clearHistory();
            }
        }
        // The script is injected on every finished page, so each newly loaded page gets the
        // callback defined again.
        String javascript = "window.identityLoginComplete=function(a,b){AndroidFunction.aIdentityLoginComplete(JSON.stringify(a),JSON.stringify(b));};";

        view.evaluateJavascript(javascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // An empty URL is left to the default handling without the restricted-URL check.
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "shouldOverrideUrlLoading: url is empty");
            return super.shouldOverrideUrlLoading(view, url);
        }

        // check if loaded pages are safe
        if (CommonUtils.matchAnyOf(url, DualLoginModel.RESTRICTED_URLS)) {
            // stop loading and redirect to the safe URL
            view.stopLoading();
            // The redirect is posted to the view's queue, so loadUrl runs after this callback has
            // returned true.
            view.post(new Runnable() {
                @Override
                public void run() {
                    // Cut of the parameters for logout URL
                    String urlWithoutParameters = TmxGlobalConstants.IDENTITY_LOGIN_URL;
                    // For a login URL of the form base/?p, the steps below give base, and then
                    // base/logout?redirect= followed by the URL-encoded full login URL.
                    int questionMarkAt = urlWithoutParameters.indexOf('?');
                    if (questionMarkAt != -1) {
                        urlWithoutParameters = TmxGlobalConstants.IDENTITY_LOGIN_URL.substring(0, questionMarkAt);
                    }
                    // remove the trailing "/"
                    if (urlWithoutParameters.endsWith("/")) {
                        urlWithoutParameters = urlWithoutParameters.substring(0, urlWithoutParameters.length() - 1);
                    }
                    String savedParameters = TmxGlobalConstants.IDENTITY_LOGIN_URL;
                    // If encoding fails, the raw login URL is used as the redirect value.
                    try {
                        savedParameters = URLEncoder.encode(TmxGlobalConstants.IDENTITY_LOGIN_URL, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Error encoding the URL while safety redirect:" + e.getMessage());
                    }
                    String targetUrl = urlWithoutParameters + "/logout?redirect=" + savedParameters;
                    Log.e(TAG, "Safenut! redirect detected! " + url + " to LOAD: " + targetUrl);
                    shouldClearHistory = true;
                    view.loadUrl(targetUrl);
                }
            });
            // Returning true stops the WebView from loading the restricted URL itself.
            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }
}
