/*
 * A WebViewClient that drives a login WebView and reports to a DualLoginPresenter. Each finished
 * page marks the presenter loaded and, unless an error callback has already flagged the presenter,
 * injects a config object and a callback object into the page. Navigation to a listed home page is
 * caught and replaced with the identity logout URL, unless the host login has already succeeded.
 * Load, HTTP and SSL failures flag the presenter and most are shown as fatal. The
 * shouldClearHistory field links that redirect to a later onPageFinished for the identity login
 * URL, which drops the back history.
 */
package com.dranotix.presencesdk.login;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;
import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class DualLoginModel extends WebViewClient {
    private static final String TAG = DualLoginModel.class.getSimpleName();
    /**
     * Used only to look up the PresenceSDK instance when a listed URL is intercepted.
     */
    Context mContext;
    private DualLoginPresenter mPresenter;
    /**
     * Set on the UI thread when the listed-URL redirect loads, and cleared by the next finished
     * page whose URL equals the identity login URL exactly.
     */
    private boolean shouldClearHistory = false;

    /**
     * Matched by CommonUtils.matchAnyOf in shouldOverrideUrlLoading. The entries differ by scheme,
     * subdomain and trailing slash, so each spelling that should be caught needs its own entry.
     */
    static final String[] RESTRICTED_URLS = new String[] {
            "http://dranotix.com",
            "http://dranotix.com/",
            "https://www.dranotix.com/",
            "http://m.dranotix.com/",
            "https://m.dranotix.com/"
    };

    DualLoginModel(Context context, DualLoginPresenter presenter) {
        mContext = context;
        mPresenter = presenter;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mPresenter.setLoaded();
        // Error callbacks call setError before the page finishes, so a failed page gets no
        // injected script.
        if (!mPresenter.isError()) {
            //inject js
            injectAll(view);
        }
        // The URL must match the constant exactly. A query string or trailing slash that differs
        // would leave the flag set until a later exact match.
        if (shouldClearHistory && url.equals(TmxGlobalConstants.IDENTITY_LOGIN_URL)) {
            shouldClearHistory = false;
            view.clearHistory();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "shouldOverrideUrlLoading: url is empty");
            return super.shouldOverrideUrlLoading(view, url);
        }
        // Returning true below cancels this navigation. The replacement load is posted so that it
        // runs after stopLoading, outside this callback.
        if (CommonUtils.matchAnyOf(url, RESTRICTED_URLS)) {
            //Check if it is coming back from a successful login
            if(PresenceSDK.getPresenceSDK(mContext).isLoggedIntoHost()) {
                Log.d(TAG, "Identity backend redirect to www.dranotix.com right after a successful sign-in." +
                        " They should not do redirection to TM home page after login. So, we are not handling the redirection.");
                return super.shouldOverrideUrlLoading(view, url);
            }
            view.stopLoading();
            view.post(new Runnable() {
                @Override
                public void run() {
                    // The login URL is cut to its path before the logout segment is appended. For
                    // example "a/b/?q=1" loses "?q=1", then its trailing "/", giving
                    // "a/b/logout?redirect=...".
                    String newUrl = TmxGlobalConstants.IDENTITY_LOGIN_URL;
                    int pos = newUrl.indexOf('?');
                    if(pos != -1)
                        newUrl = newUrl.substring(0, pos);
                    if(newUrl.endsWith("/"))
                        newUrl = newUrl.substring(0, newUrl.length()-1);
                    String oldUrlEncoded = mPresenter.storeUrl;
                    try {
                        // UTF-8 is a charset every Java platform supports. The catch keeps the
                        // unencoded store URL. For example, "a:/b" becomes "a%3A%2Fb".
                        oldUrlEncoded = URLEncoder.encode(mPresenter.storeUrl, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Error encoding the URL while safety redirect:" + e.getMessage());
                    }
                    newUrl = newUrl + "/logout?redirect=" + oldUrlEncoded;
                    Log.e(TAG, "Safenut! redirect detected! "+url+" to LOAD: "+ newUrl);
                    // Set before loadUrl so that the login page reached after logout clears the
                    // back entries. Otherwise Back could return to the intercepted page.
                    shouldClearHistory = true;
                    view.loadUrl(newUrl);
                }
            });
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Set even for errors that are ignored below, so a host lookup failure still suppresses
        // injection.
        mPresenter.setError();
        Log.d(TAG, "PageLoading error:" + errorCode + "(" + description + ")");
        if (shouldIgnoreError(errorCode, description))
            return;
        mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.DUAL_LOGIN_ERROR_FATAL,
                errorCode, "Error loading page:" + errorCode + "(" + description + ")");
    }

    //Needed for API 23+
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // A null request is treated as a main-frame failure.
        if (request != null && !request.isForMainFrame()) {
            // sub-resource failures do not break the login page
            return;
        }
        mPresenter.setError();
        // Zero and an empty description are kept when no error object is given. Zero is not the
        // host lookup code, so such a failure is shown.
        int errorCode = 0;
        String description = "";
        if(error !=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            errorCode = error.getErrorCode();
            description = error.getDescription().toString();
        }
        Log.d(TAG, "PageLoading error:" + errorCode + "(" + description + ")");
        if (shouldIgnoreError(errorCode, description))
            return;
        mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.DUAL_LOGIN_ERROR_FATAL,
                errorCode, "Error loading page:" + errorCode + "(" + description + ")");
    }

    private boolean shouldIgnoreError(int errorCode, String description) {
        // Matches on the error code or on Chromium's description text, because some failures give
        // only the description.
        if(errorCode == WebViewClient.ERROR_HOST_LOOKUP)
            return true;
        return (description != null && (description.contains("net::ERR_NAME_NOT_RESOLVED") || description.contains("net::ERR_TUNNEL_CONNECTION_FAILED")));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        int responseCode = errorResponse == null ? 0 : errorResponse.getStatusCode();
        Log.e(TAG, "HTTP error loading web page:" + responseCode + " " +
                (errorResponse == null ? "" : errorResponse.getData()));
        // 4xx responses, for example 404/100 == 4, are neither flagged nor shown, so injection
        // still happens. A null response and sub-resource errors are not shown either.
        if (errorResponse == null || (request != null && !request.isForMainFrame())) {
            return;
        }
        if (responseCode / 100 == 4) { // 4xx - client errors
            return;
        }
        mPresenter.setError();
        mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.DUAL_LOGIN_ERROR_FATAL,
                responseCode, "HTTP Error loading page:" + responseCode);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The base WebViewClient cancels the request, so the page never loads. The presenter is
        // flagged even when no SslError object is given.
        super.onReceivedSslError(view, handler, error);
        mPresenter.setError();
        if (error != null) {
            mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.DUAL_LOGIN_ERROR_FATAL,
                    error.getPrimaryError(), "SSL error:" + error.toString());
        }
    }

    private void injectAll(WebView view) {
        // Injection is skipped entirely until the ConfigManager has this entry. The page then runs
        // without the config or the callbacks.
        if(!ConfigManager.getInstance(view.getContext()).isApigeeEntryPresent()) {
            Log.e(TAG, "apigee Config is not ready!");
            return;
        }

        Log.d(TAG, "injecting JS...");
        injectJSParams(view);
        injectCallbacks(view);
    }

    private void injectJSParams(WebView view) {
        TMLoginConfiguration archticsConfig = ConfigManager.getInstance(view.getContext()).getLoginConfiguration(TMLoginApi.BackendName.ARCHTICS);
        TMLoginConfiguration hostConfig = ConfigManager.getInstance(view.getContext()).getLoginConfiguration(TMLoginApi.BackendName.HOST);
        // The ARCHTICS configuration is required. A missing HOST configuration only leaves
        // hostClientSecret empty.
        if(archticsConfig == null) {
            return;
        }
        // The secrets are written only into pages whose scheme, host and port match the identity
        // login URL.
        if (!isIdentityPage(view.getUrl())) {
            Log.d(TAG, "JS params not injected: page is outside the identity origin");
            return;
        }
        // The values are concatenated into single-quoted JavaScript string literals as they are.
        String javascriptCode = "window.tmIdentityApiConfig = {\n" +
                "  archticsURL: '"+archticsConfig.getCompleteOAuthTokenUrl(TMLoginApi.BackendName.ARCHTICS)+"',\n" +
                "  archticsClientId: '"+ConfigManager.getInstance(view.getContext()).getClientId(TMLoginApi.BackendName.ARCHTICS)+"',\n" +
                "  archticsClientSecret: '"+archticsConfig.getConsumerSecret()+"',\n" +
                "  hostClientId: '"+ConfigManager.getInstance(view.getContext()).getClientId(TMLoginApi.BackendName.HOST)+"',\n" +
                "  hostClientSecret: '"+(hostConfig!=null?hostConfig.getConsumerSecret() : "")+"'\n" +
                "};";
        // the params contain client secrets, so they are not logged
        Log.d(TAG, "JS params prepared");
        view.evaluateJavascript(javascriptCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d(TAG, "JS params evaluated:" + s);
            }
        });
    }

    private static boolean isIdentityPage(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri identity = Uri.parse(TmxGlobalConstants.IDENTITY_LOGIN_URL);
        // Scheme and host are compared without regard to case. Uri.getPort returns -1 when no port
        // is written, so a page with an explicit :443 does not match a login URL without one.
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(identity.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(identity.getHost())
                && page.getPort() == identity.getPort();
    }

    /**
     * Each handler calls a method of the AndroidFunction object. That object must be present in
     * the page, for example as a JavaScript interface added to this WebView. onSuccessfulLogin and
     * onTrackingEvent send JSON strings. onTearDown, onUserAction and onError send fields of
     * eventAction.
     */
    private void injectCallbacks(final WebView view) {
        // forwards the identity page events to the AndroidFunction JS interface
        String javascriptCode = "window.tmIdentityClientCallbacks = {\n" +
                "  onSuccessfulLogin: (authObject) => {\n" +
                "    AndroidFunction.exposedDualLoginComplete(JSON.stringify(authObject)); \n" +
                "  },\n" +
                "  onTearDown: (event) => {\n" +
                "    AndroidFunction.exposedDualLoginFinished(event.eventAction.name); \n" +
                "  },\n" +
                "  onTrackingEvent: (event) => {\n" +
                "    AndroidFunction.exposedDualLoginTracking(JSON.stringify(event)); \n" +
                "  },\n" +
                "  onUserAction: (event) => {\n" +
                "    AndroidFunction.exposedDualLoginUserAction(event.eventCategory, event.eventAction.name); \n" +
                "  },\n" +
                "  onError: (event) => {\n" +
                "    console.log(JSON.stringify(event))\n" +
                "    AndroidFunction.exposedDualLoginError(event.eventAction.type, event.eventAction.message); \n" +
                "  }\n" +
                "};";

        view.evaluateJavascript(javascriptCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d(TAG, "Callbacks evaluated: " + s);
            }
        });
    }
}
