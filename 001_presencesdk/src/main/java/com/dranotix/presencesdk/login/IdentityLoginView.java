package com.dranotix.presencesdk.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dranotix.presencesdk.MainView;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

/**
 * The IdentityLoginActivity is built to initiate the login of the SDK, it basically initiates
 * The webView and the actions for it to run, the output would be the tokens.
 */
public final class IdentityLoginView extends AppCompatActivity {

    private static final String TAG = "IdentityLoginView";

    WebView mOAuthWebView;
    IdentityLoginPresenter mPresenter;

    /**
     * This is true only between onResume and onPause. It is static, so every instance shares it.
     */
    public static boolean isIdentityLoginShown = false;

    /**
     * Makes LOGIN_WINDOW_DID_DISPLAY fire once per activity instance instead of on every resume.
     */
    private boolean alreadyDidDisplay;

    /**
     * This is to initialize the screen and setup the whole WebView
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.changeStatusBarColor(getWindow(), this);
        setContentView(R.layout.presence_sdk_view_tmx_login_view);

        // Set up UI result properties
        mOAuthWebView = (WebView) findViewById(R.id.presence_sdk_login_webview);
        mOAuthWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back jumps to the first history entry rather than going one step. With 4
                // entries, back is -3. Without history, the key is left to the activity.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && mOAuthWebView.canGoBack()) {
                    final WebBackForwardList mWebBackForwardList = mOAuthWebView.copyBackForwardList();
                    final int currentIndex = mWebBackForwardList.getSize() - 1;
                    final int back = -currentIndex;

                    Log.d(TAG, "going back by " + back);
                    if (mOAuthWebView.canGoBackOrForward(back)) {
                        mOAuthWebView.goBackOrForward(back);
                    }
                    return true;
                }
                return false;
            }
        });
        final PresenceSdkTheme theme = PresenceSdkThemeUtil.getTheme(this);
        final int textButtonColor = getResources().getColor(theme == PresenceSdkTheme.DARK ? R.color.presence_sdk_tm_black : R.color.presence_sdk_white);
        Toolbar mToolBar = findViewById(R.id.presence_sdk_login_toolbar);
        mToolBar.setBackgroundColor(PresenceSdkBrandingColor.getHeaderColor(this));
        mToolBar.setTitle(R.string.presence_sdk_title_login);
        final Drawable backArrowDrawable = getResources().getDrawable(R.drawable.presence_sdk_ic_arrow_back);
        backArrowDrawable.setColorFilter(textButtonColor, PorterDuff.Mode.SRC_ATOP);
        mToolBar.setNavigationIcon(backArrowDrawable);
        mToolBar.setTitleTextColor(textButtonColor);

        // Control the desired view
        Intent mIntent = getIntent();
        // This defaults to 0 when absent, which selects the integration-client flow. The values 10
        // and 20 select create-account and reset-password.
        flow = mIntent.getIntExtra("goto_flow_param", 0);
        token = mIntent.getStringExtra("simple_webView_TOKEN");

        String webViewTitle = mIntent.getStringExtra("simple_webView_TITLE");
        // get the simple title if it is present
        if(!TextUtils.isEmpty(webViewTitle)){
            mToolBar.setTitle(webViewTitle);
        }

        setSupportActionBar(mToolBar);


        // Set up the presenter for the UI
        Object backendName = mIntent.getSerializableExtra("Backend_Name_Key");
        if (mPresenter == null) {
            // The presenter must exist before onTakeView, which builds and loads the login URL
            // right away.
            mPresenter = new IdentityLoginPresenter((TMLoginApi.BackendName) backendName);
        }
        mPresenter.onTakeView(this);

        //Login is started so hide the error banner if showing
        MainView mainView = PresenceSDK.getPresenceSDK(this).getMainView();
        if (mainView != null) {
            mainView.hideErrorBanner();
        }
    }

    /**
     * Requested login flow and the token passed with it
     */
    public int flow = 0;
    public String token = null;

    /**
     * Defines the what is done for each option in the menu
     *
     * @param item is the item which was pressed
     * @return will be true if selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home both closes the screen and reports cancellation to the login listeners.
                finish();
                mPresenter.onIdentityLoginCancelled();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * overriding event to know when the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mPresenter != null) {
            mPresenter.onTakeView(null);
            mPresenter = null;
        }
    }

    /**
     * Triggers every time the activity is shown on screen
     */
    @Override
    protected void onResume() {
        super.onResume();

        isIdentityLoginShown = true;

        if (!alreadyDidDisplay) {
            alreadyDidDisplay = true;
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_WINDOW_DID_DISPLAY, TMLoginApi.BackendName.HOST);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isIdentityLoginShown = false;
    }

    @Override
    public void onBackPressed() {
        // The presenter also calls this when no configuration exists, so that path reports
        // cancellation too.
        super.onBackPressed();
        mPresenter.onIdentityLoginCancelled();
    }

    /**
     * Assigns the element to the WebView and executes the JS stuff
     *
     * @param oAuthUrl is the address to open on the WebView
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    void showLogInPage(final String oAuthUrl) {

        // Important step: make sure we do not keep any cookies
        clearCookies(getApplicationContext(), TmxGlobalConstants.IDENTITY_LOGIN_COOKIE_DOMAIN);

        // Each call starts from an empty cache and history, and installs a new client built from
        // the presenter's current state.
        mOAuthWebView.clearCache(true);
        // this will generate a copy of the loginModel so it won't mess the webviews.
        mOAuthWebView.clearHistory();
        mOAuthWebView.setWebViewClient(mPresenter.getLoginModel());
        mOAuthWebView.getSettings().setJavaScriptEnabled(true);
        mOAuthWebView.getSettings().setDomStorageEnabled(true);
        mOAuthWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The interface name must match the "AndroidFunction" used by the script the client
        // injects after each page load.
        mOAuthWebView.addJavascriptInterface((new Object() {
            @JavascriptInterface
            public void aIdentityLoginComplete(String response, String code) {
                // The page's address can only be read on the main thread, so the call moves there.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    runOnUiThread(() -> aIdentityLoginComplete(response, code));
                    return;
                }
                // Only a page on the identity host that was loaded may hand over login info.
                if (!TextUtils.equals(Uri.parse(oAuthUrl).getHost(), Uri.parse(mOAuthWebView.getUrl()).getHost())) {
                    return;
                }
                Log.d(TAG, "Social login response received, code:" + code);

                // An empty response closes the screen without reporting either completion or
                // cancellation.
                if (TextUtils.isEmpty(response)) {
                    Log.e(TAG, "Social login response is empty. code:" + code);
                    finish(); // close the screen
                    return;
                }

                // 10: create account flow, 20: reset password flow
                if (flow == 10 || flow == 20) {
                    Log.d("FederatedLoginAPI", "federated login flow:: account created or password reset completed");
                }

                // Got a response from social login completion so notify the presence
                mPresenter.onIdentityLoginCompleted(response);
                // close the screen
                finish();
            }
        }), "AndroidFunction");

        // Load the page after a short delay
        mOAuthWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs 1000 ms after showLogInPage returns, after the client, settings and
                // bridge are in place.
                mOAuthWebView.loadUrl(oAuthUrl);
            }
        }, 1000);
    }

    /**
     * Handles all the cookie information for the account
     *
     * @param context is the context provided
     * @param url     is the url to clear the cookie of
     */
    @SuppressWarnings("deprecation")
    private void clearCookies(Context context, String url) {
        CookieSyncManager cookieSyncMngr = null;
        // Below API 22, cookie changes go through CookieSyncManager and are synced at the end.
        // Newer levels flush CookieManager instead, so the cleared cookies are written out.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
        }

        clearCookieByList(DualLoginView.IDENTITY_LOGIN_COOKIES, url);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        } else {
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.flush();
        }
    }

    /**
     * Clears all the cookies in the list
     *
     * @param cookies is the list of cookies to get cleared
     * @param url     is the url the cookies belong to
     */
    private void clearCookieByList(String[] cookies, String url) {
        for (String cookie : cookies) {
            // Overwrites each named cookie with an empty value for the url. Cookies not in the
            // list are left as they are.
            CookieManager.getInstance().setCookie(url, cookie + "=;");
        }
    }

}
