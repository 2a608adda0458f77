/*
 * Drives the dual login WebView by marking the presenter loaded or failed, injecting login
 * configuration and JavaScript callbacks after each error-free page load, and turning navigations
 * to restricted home-page addresses into a logout redirect. The presenter holds the shared load
 * and error flags and the store URL. shouldClearHistory carries the redirect from
 * shouldOverrideUrlLoading to onPageFinished, which clears history afterwards. Error callbacks
 * mark the presenter failed, which makes the next onPageFinished skip injection, and they show a
 * fatal notification.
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
import com.dranotix.presencesdk.common.TmxNotificationInfoView;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**The class that do the actual work behind dual login page.
 * It customize the web client to handle error and do redirection.
 * It also has extended JS to inject data and callback method. Inject methods
 * are invoked at moment webview onPageFinished callback.
 */
class DualLoginModel extends WebViewClient {
    /**
     * Supplies the load and error flags, the store URL used as the logout redirect target, and the
     * error display.
     */
    private DualLoginPresenter mPresenter;
    Context mContext;

    /**
     * Set only by the posted redirect and reset in onPageFinished, so history is cleared once
     * rather than on every identity page load.
     */
    private boolean shouldClearHistory = false;

    /**
     * Home-page variants differing by scheme, subdomain and trailing slash; a matching navigation
     * is cancelled and redirected unless the user is signed into the host.
     */
    static final String[] RESTRICTED_URLS = {
            "http://shop.example",
            "http://shop.example/",
            "https://www.shop.example/",
            "http://m.shop.example/",
            "https://m.shop.example/",
    };

    DualLoginModel(Context context, DualLoginPresenter presenter) {
        mContext = context;
        mPresenter = presenter;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Marked loaded first, because injectAll refuses to run until isLoaded is true.
        mPresenter.setLoaded();

        // A page that reported an error during this load gets no injected script.
        if (!mPresenter.isError()) {
            injectAll(view);
        }
        // The flag is consumed only when the finished URL is exactly the identity root, so
        // intermediate pages of the redirect leave history intact.
        if (shouldClearHistory && url.equals("https://identity.shop.example/")) {
            shouldClearHistory = false;
            view.clearHistory();
        }
    }

    @Override
	public boolean shouldOverrideUrlLoading (WebView view, final String url) {
        // Empty URLs get default handling instead of being matched.
        if (TextUtils.isEmpty(url)) {
            Log.e("DualLogin", "shouldOverrideUrlLoading: url is empty");
            return super.shouldOverrideUrlLoading(view, url);
        }

        if (CommonUtils.matchAnyOf(url, RESTRICTED_URLS)) {
            // Right after a successful sign-in the backend redirects to the home page; that redirect is left alone.
            if (PresenceSDK.getPresenceSDK(mContext).isLoggedIntoHost()) {
                Log.d("DualLogin","Identity backend redirect to www.shop.example right after a successful sign-in. They should not do redirection to the home page after login. So, we are not handling the redirection.");
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                // Stopping the load and returning true cancels the navigation; the replacement
                // load is posted so it runs after this callback returns.
                view.stopLoading();
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        String newUrl = "https://identity.shop.example/";
                        // The constant has no query, so only its trailing slash is trimmed, giving
                        // the identity root followed by /logout?redirect= and the encoded store
                        // URL.
                        int pos = newUrl.indexOf("?");
                        if (pos != -1) {
                            newUrl = newUrl.substring(0, pos);
                        }
                        if (newUrl.endsWith("/")) {
                            newUrl = newUrl.substring(0, newUrl.length() - 1);
                        }

                        // If encoding fails, the raw store URL is appended unencoded.
                        String oldUrlEncoded = mPresenter.storeUrl;
                        try {
                            oldUrlEncoded = URLEncoder.encode(mPresenter.storeUrl, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                            Log.e("DualLogin", "Error encoding the URL while safety redirect:" + e.getMessage());
                            e.printStackTrace();
                        }
                        newUrl = newUrl + "/logout?redirect=" + oldUrlEncoded;

                        Log.e("DualLogin", "Safenut! redirect detected! " + url + " to LOAD: " + newUrl);

                        shouldClearHistory = true; // history is cleared once the identity page has finished loading
                        view.loadUrl(newUrl);
                    }
                });
                return true;
            }
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This older overload treats every reported error as fatal for the page, with no
        // main-frame filtering.
        super.onReceivedError(view, errorCode, description, failingUrl);
        mPresenter.setError();
        Log.d("DualLogin", "PageLoading error:" + errorCode + "(" + description + ")");
        mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.DUAL_LOGIN_ERROR_FATAL, errorCode, "Error loading page:" + errorCode + "(" + description + ")");
    }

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
        String description;
        int code = 0;

        // A null error is reported with code 0 and an empty description.
        if (error == null || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            description = "";
        } else {
            code = error.getErrorCode();
            description = error.getDescription().toString();
        }

        Log.d("DualLogin", "PageLoading error:" + code + "(" + description + ")");
        mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.DUAL_LOGIN_ERROR_FATAL, code, "Error loading page:" + code + "(" + description + ")");
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // Status is 0 when there is no response; such calls are logged, then return below.
        int code = errorResponse == null ? 0 : errorResponse.getStatusCode();

        Log.e("DualLogin", "HTTP error loading web page:" + code + " " + (errorResponse == null ? "" : errorResponse.getData()));

        if (errorResponse == null || (request != null && !request.isForMainFrame())) {
            // sub-resource errors do not break the login page
            return;
        }

        // Integer division keeps the hundreds digit, so 404 gives 4 and returns, while 500 gives 5
        // and falls through to the fatal error.
        if (code / 100 == 4) {
            // client errors are left to the page itself
            return;
        }

        mPresenter.setError();
        mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.DUAL_LOGIN_ERROR_FATAL, code, "HTTP Error loading page:" + code);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The base implementation cancels the load; the presenter is marked failed even when error
        // is null, but then no notification is shown.
        super.onReceivedSslError(view, handler, error);
        mPresenter.setError();
        if (null != error)
            mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.DUAL_LOGIN_ERROR_FATAL, error.getPrimaryError(), "SSL error:" + error.toString());
    }

    /**
     * Both injections run only once the page has loaded and the configuration is reported ready;
     * otherwise this only logs, and the page stays without script until this is called again.
     */
    void injectAll(WebView view) {
        if (!mPresenter.isLoaded()) {
            Log.d("DualLogin", "Need Inject but loading is not completed");
        } else if (!ConfigManager.isApigeeDataComes()) {
            Log.e("DualLogin", "Need Inject but config is not ready");
        }  else {
            Log.d("DualLogin", "injecting JS...");
            injectJSParams(view);
            injectCallbacks(view);
        }
    }

    // Fills the login API configuration the page expects in window.tmIdentityApiConfig.
    private void injectJSParams(WebView view) {
        // A null URL, a non-https scheme or any host other than the two identity hosts below skips
        // injection, so the configuration is written only into identity pages.
        String pageUrl = view.getUrl();
        Uri pageUri = pageUrl == null ? null : Uri.parse(pageUrl);
        // The presenter loads the login page from identity.dranotix.com; the safety redirect ends on identity.shop.example.
        if (pageUri == null || !"https".equals(pageUri.getScheme()) || !("identity.dranotix.com".equals(pageUri.getHost())
                || "identity.shop.example".equals(pageUri.getHost()))) {
            Log.e("DualLogin", "JS params not injected: page is not the identity page");
            return;
        }
        TMLoginConfiguration archticsConfig = ConfigManager.getInstance(
                view.getContext()
        ).getArchticsLoginConfiguration();
        // A missing host configuration yields an empty host secret, while the ARCHTICS
        // configuration is used without a null check.
        TMLoginConfiguration hostConfig = ConfigManager.getInstance(view.getContext()).getHostLoginConfiguration();

        // Values are spliced into single-quoted JavaScript literals, so a quote or line break in
        // any of them would break the script.
        String javascriptCode = "window.tmIdentityApiConfig = {\n" +
                "  archticsURL: '" + archticsConfig.getCompleteOAuthTokenUrl(TMLoginApi.BackendName.ARCHTICS) + "',\n" +
                "  archticsClientId: '" + ConfigManager.getInstance(view.getContext()).getClientId(TMLoginApi.BackendName.ARCHTICS) + "',\n" +
                "  archticsClientSecret: '" + archticsConfig.mConsumerSecret + "',\n" +
                "  hostClientId: '" + ConfigManager.getInstance(view.getContext()).getClientId(TMLoginApi.BackendName.HOST) + "',\n" +
                "  hostClientSecret: '" + (hostConfig == null ? "" : hostConfig.mConsumerSecret) + "'\n" +
                "};";

        Log.d("DualLogin", "JS params prepared");
        // The evaluation result is only logged.
        view.evaluateJavascript(javascriptCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("DualLogin", "JS params evaluated:" + s);
            }
        });

    }

    // Defines the callbacks the page calls, forwarding them to the AndroidFunction JS interface.
    private void injectCallbacks(WebView view) {
        // Each callback forwards to an AndroidFunction method, which reaches Java only if an
        // object by that name is exposed to the page. Auth objects and tracking events go as JSON
        // strings, and tear-down sends the action name. User actions send the category and action
        // name, and errors send the action type and message after a console log.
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
                Log.d("DualLogin", "Callbacks evaluated: " + s);
            }
        });
    }

}
