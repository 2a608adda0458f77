/*
 * Acts as the WebViewClient for the identity login page. After each page load it injects a
 * JavaScript hook that hands the login result to the AndroidFunction bridge registered by
 * IdentityLoginView. It also intercepts navigations to restricted URLs: such a navigation is
 * stopped and replaced by a logout request on the identity host that redirects back to its root,
 * and history is cleared once that root page finishes loading. The constructor looks up the
 * backend's login configuration through the presenter's ConfigManager, so the presenter must
 * already have received its view.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranotix.presencesdk.login.TMLoginApi.BackendName;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class IdentityLoginModel extends WebViewClient {
    private static final String TAG = IdentityLoginModel.class.getSimpleName();
    Context mContext;
    private BackendName mBackendName;
    private IdentityLoginPresenter mPresenter;
    private String mRedirectUrl = "";

    /**
     * Set just before the logout redirect is loaded and reset by onPageFinished when the identity
     * root loads, so history is cleared once per redirect.
     */
    private boolean shouldClearHistory = false;

    public IdentityLoginModel(Context context,
                              BackendName backendName,
                              IdentityLoginPresenter presenter) {
        mContext = context;
        mBackendName = backendName;
        mPresenter = presenter;
        // mPresenter.mConfigManager is assigned in IdentityLoginPresenter.onTakeView, so that call
        // must come before this constructor.
        TMLoginConfiguration configuration = mPresenter.mConfigManager
                .getCurrentLoginConfiguration(backendName);
        if (configuration != null) {
            mRedirectUrl = configuration.getCompleteRedirectUrl();
        }else
        {
            Log.e(TAG,"configuration is null");
        }
    }

    /**
     * Identity Login completed call back
     * Inject javascript to acknowledge identity login is completed
     * @param webView webView
     * @param url url
     */
    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);

        // Clearing only after the root page has finished drops the restricted page and the logout
        // hop from back history, so back navigation cannot return to them.
        if (shouldClearHistory && url.equals("https://identity.login-provider.example/")) {
            shouldClearHistory = false;
            webView.clearHistory();
        }

        // Defines window.identityLoginComplete(a, b), which JSON-stringifies both arguments and
        // forwards them to the AndroidFunction bridge. It is re-injected on every finished page
        // because each new page starts with a fresh window object. The evaluation result is
        // ignored.
        String javascriptCode = "window.identityLoginComplete=function(a,b){AndroidFunction.aIdentityLoginComplete(JSON.stringify(a),JSON.stringify(b));};";
        webView.evaluateJavascript(javascriptCode,
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        if (TextUtils.isEmpty(url)) {
            Log.e("DualLogin","shouldOverrideUrlLoading: url is empty");
            return super.shouldOverrideUrlLoading(view,url);
        }

        // The restricted list is owned by DualLoginModel. Returning true tells the WebView that
        // this navigation was handled here and must not load.
        if (CommonUtils.matchAnyOf(url, DualLoginModel.RESTRICTED_URLS)) {
            view.stopLoading();

            // Posting the replacement load to the view's queue makes it run after stopLoading and
            // after this callback has returned.
            view.post(new Runnable() {
                @Override
                public void run() {
                    String oldUrl = "https://identity.login-provider.example/";
                    String oldUrlEncoded= oldUrl;

                    // Trace for the constant: it has no '?', so pos is -1 and only the trailing
                    // slash is removed, leaving the root without a slash. The redirect value is
                    // the full root URL percent-encoded, with ':' becoming %3A and '/' becoming
                    // %2F.
                    int pos = oldUrl.indexOf("?");
                    if(pos != -1)
                        oldUrl = "https://identity.login-provider.example/".substring(0, pos);
                    if (oldUrl.endsWith("/")) {
                        oldUrl = oldUrl.substring(0, oldUrl.length() - 1);
                    }

                    try {
                        oldUrlEncoded = URLEncoder.encode("https://identity.login-provider.example/","US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG,"Error encoding the URL while safety redirect:"+e.getMessage());
                        e.printStackTrace();
                    }

                    // Resulting request has the form <root>/logout?redirect=<encoded root>.
                    String email = oldUrl + "/logout?redirect=" + oldUrlEncoded;
                    Log.e("DualLogin","Safenut! redirect detected! " + url + " to LOAD: " + email);

                    shouldClearHistory = true;
                    view.loadUrl(email);
                }
            });
            return true;
        }

        return super.shouldOverrideUrlLoading(view,url);
    }
}
