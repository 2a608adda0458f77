/*
 * Activity that hosts the identity login WebView for the plain login, create account and reset
 * password flows. onCreate reads the flow code, optional token and title from the launching
 * intent, styles the toolbar and hands itself to an IdentityLoginPresenter, which builds the URL
 * and calls back into showLogInPage. That method resets cookies, cache and history, installs the
 * presenter's IdentityLoginModel and a logging ChromeClient, exposes the AndroidFunction bridge
 * and loads the URL after a one-second delay. The bridge finishes the activity once a login
 * response arrives from an identity-host page; the toolbar home button and back presses report a
 * cancellation instead.
 */
package com.dranotix.presencesdk.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dranotix.presencesdk.MainView;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.login.TMLoginApi.BackendName;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

/**
 * Single view displaying the WebView of Identity Login, also used for the
 * create account and reset password flows.
 */

public final class IdentityLoginView extends AppCompatActivity {

    private static final String TAG = "IdentityLoginView";
    IdentityLoginPresenter mPresenter;
    WebView mOAuthWebView;
    /**
     * Static, so it is shared by every instance. It is true from onResume until onPause of
     * whichever instance changed it last.
     */
    public static boolean isIdentityLoginShown = false;

    /**
     * Flow code read in onCreate: 20 means reset password, 10 means create account, and anything
     * else means plain login.
     */
    public int flow = 0;
    /**
     * Reset-password token from the intent. The presenter appends it only when it is non-empty.
     */
    public String token = null;
    boolean mShowCountDownTimer;
    String mCountDownValue;
    /**
     * Volatile because ChromeClient writes it on the UI thread while the JavaScript bridge reads
     * it on the WebView's background thread.
     */
    private volatile String mPageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.changeStatusBarColor(getWindow(), this);
        setContentView(R.layout.presence_sdk_view_tmx_login_view);
        mOAuthWebView = (WebView) findViewById(R.id.presence_sdk_login_webview);

        mOAuthWebView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Back is consumed only while the WebView has history, and it jumps to the first
                // history entry rather than one step back. Example: 4 entries give backSteps -3.
                // Without history the key falls through to onBackPressed, which cancels the login.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && mOAuthWebView.canGoBack()) {
                    WebBackForwardList webBackForwardList = mOAuthWebView.copyBackForwardList();
                    int backSteps = -(webBackForwardList.getSize() - 1);
                    Log.d(TAG, "going back by " + backSteps);
                    if (mOAuthWebView.canGoBackOrForward(backSteps)) {
                        mOAuthWebView.goBackOrForward(backSteps);
                    }
                    return true;
                }
                return false;
            }
        });

        // A dark theme draws the toolbar title and back arrow in black; any other theme draws them
        // in white.
        int textButtonColor =
                this.getResources().getColor(PresenceSdkThemeUtil.getTheme(this) == PresenceSdkTheme.DARK ?
                        R.color.presence_sdk_tm_black :
                        R.color.presence_sdk_white);

        Toolbar toolbar = (Toolbar) findViewById(R.id.presence_sdk_login_toolbar);
        toolbar.setBackgroundColor(PresenceSdkBrandingColor.getBrandingColor(this));
        toolbar.setTitle(R.string.presence_sdk_title_login);

        Drawable backArrowDrawable = getResources().getDrawable(R.drawable.presence_sdk_ic_arrow_back);
        backArrowDrawable.setColorFilter(textButtonColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(backArrowDrawable);

        toolbar.setTitleTextColor(textButtonColor);

        Intent intent = getIntent();
        // flow and token must be set before onTakeView below, because the presenter reads them
        // synchronously while it builds the URL.
        flow = intent.getIntExtra("goto_flow_param", 0);
        token = intent.getStringExtra("simple_webView_TOKEN");
        String title = intent.getStringExtra("simple_webView_TITLE");
        if (!TextUtils.isEmpty(title)) {
            toolbar.setTitle(title);
        }

        setSupportActionBar(toolbar);
        BackendName backendName = (BackendName) intent.getSerializableExtra("Backend_Name_Key");

        // A presenter is created only when none exists; onDestroy drops it so that a later
        // onCreate builds a new one.
        if (null == mPresenter) mPresenter = new IdentityLoginPresenter(backendName);
        mPresenter.onTakeView(this);
        MainView mainView = PresenceSDK.getPresenceSDK(this).getMainView();
        if (mainView != null) {
            mainView.hideErrorBanner();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes first, then reports cancellation. The WebView history is left as it is.
                finish();
                mPresenter.onIdentityLoginCancelled();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.onTakeView(null);
            mPresenter = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The countdown item exists only if the flag was set before the menu was created.
        if (mShowCountDownTimer) {
            getMenuInflater().inflate(R.menu.presence_sdk_menu_countdown, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mShowCountDownTimer) {
            // Each menu invalidation refreshes the item's title with the latest countdown text.
            menu.findItem(R.id.presence_sdk_login_countdown_item)
                    .setTitle(mCountDownValue).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Guards the did-display notification so it fires once per activity instance, not on every
     * resume.
     */
    private boolean alreadyDidDisplay;

    @Override
    protected void onResume() {
        super.onResume();
        isIdentityLoginShown = true;
        if (!alreadyDidDisplay) {
            alreadyDidDisplay = true;
            // Always reported for BackendName.HOST, whatever backend the intent named.
            TMLoginApi.getInstance(this).notifyLoginWindowDidDisplay(BackendName.HOST);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isIdentityLoginShown = false;
    }


    void setShowCountDownTimer(boolean showCountDownTimer) {
        mShowCountDownTimer = showCountDownTimer;
    }

    void updateCountDownTimerValue(String countDownValue) {
        mCountDownValue = countDownValue;
        // Invalidating the menu makes onPrepareOptionsMenu run again with the new value.
        supportInvalidateOptionsMenu();
    }

    /**
     * Logs JavaScript dialogs, console output and custom views while keeping the default handling.
     * Its one stateful job is tracking the current page URL for the bridge's origin check.
     */
    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Records the URL on every progress update so that aIdentityLoginComplete can check
            // which page issued the call.
            mPageUrl = view.getUrl();
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "WebView :: onShowCustomView()");
            super.onShowCustomView(view, callback);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.d(TAG, "WebView :: onJsAlert() " + message);
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            Log.d(TAG, "WebView :: onJsPrompt() " + message);
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            Log.d(TAG, "WebView :: onJsConfirm() " + message);
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d(TAG, "WebView :: onConsoleMessage() " + consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Show Identity Login page
     *
     * @param url url of Identity Login
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    void showLogInPage(final String url) {

        // Existing identity cookies are blanked first so each load starts without a previous
        // session.
        clearCookies(getApplicationContext(), "https://.login-provider.example");

        mOAuthWebView.clearCache(true);
        mOAuthWebView.clearHistory();
        // Each load gets a new IdentityLoginModel, which injects the script that calls the bridge
        // below.
        mOAuthWebView.setWebViewClient(mPresenter.getLoginModel());
        mOAuthWebView.setWebChromeClient(new ChromeClient());

        mOAuthWebView.getSettings().setJavaScriptEnabled(true);
        mOAuthWebView.getSettings().setDomStorageEnabled(true);
        mOAuthWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Registered under the name AndroidFunction, which the injected
        // window.identityLoginComplete calls. userInfo is only logged.
        mOAuthWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void aIdentityLoginComplete(String loginResponse, String userInfo) {
                Log.d(TAG, "Social login response received, code:" + userInfo);
                // Calls made while the page is not https on the identity host are ignored, so
                // other pages cannot complete a login through the bridge.
                if (!isIdentityPage(mPageUrl)) {
                    Log.e(TAG, "Social login response ignored, page is not Identity Login");
                    return;
                }
                // An empty response closes the screen without telling the presenter, so neither
                // completion nor cancellation is reported.
                if (TextUtils.isEmpty(loginResponse)) {
                    Log.e(TAG, "Social login response is empty. code:" + userInfo);
                    finish();
                    return;
                }

                // 10: create account flow, 20: reset password flow
                if (flow == 10 || flow == 20) {
                    Log.d("FederatedLoginAPI", "federated login flow:: account created or password reset completed");
                }
                // Tokens are handed to the presenter for storage before the activity finishes.
                mPresenter.onIdentityLoginCompleted(loginResponse);
                finish();
            }
        }, "AndroidFunction");

        // The URL is loaded one second later through the WebView's message queue, not immediately.
        mOAuthWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOAuthWebView.loadUrl(url);
            }
        }, 1000);
    }

    /**
     * Example: https on the identity host with any path is accepted, while the same host over
     * http, or a null or empty URL, is rejected. Scheme and host are compared case-insensitively.
     */
    private static boolean isIdentityPage(String pageUrl) {
        if (TextUtils.isEmpty(pageUrl)) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        String identityHost = Uri.parse("https://identity.login-provider.example/").getHost();
        return "https".equalsIgnoreCase(page.getScheme())
                && identityHost != null && identityHost.equalsIgnoreCase(page.getHost());
    }

    private void clearCookies(Context context, String url) {
        CookieSyncManager cookieSyncMgr = null;
        // Below API 22, cookie changes go through CookieSyncManager and are synced after the
        // writes. From API 22 on, CookieManager.flush persists them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            cookieSyncMgr = CookieSyncManager.createInstance(context);
            cookieSyncMgr.startSync();
        }
        clearCookieByList(DualLoginView.IDENTITY_LOGIN_COOKIES, url);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            cookieSyncMgr.stopSync();
            cookieSyncMgr.sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    private void clearCookieByList(String [] cookies,String url){
        for (String cookie : cookies) {
            // Writes name=; for each listed cookie, which overwrites its value with an empty one
            // for the given URL.
            CookieManager.getInstance().setCookie(url, cookie + "=;");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also called by the presenter when no login configuration exists. super finishes the
        // activity before the cancellation is reported.
        mPresenter.onIdentityLoginCancelled();
    }
}
