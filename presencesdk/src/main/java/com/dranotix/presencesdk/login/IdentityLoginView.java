/*
 * Activity that shows the identity login page in a WebView and relays its outcome to
 * IdentityLoginPresenter. onCreate reads the flow, token, title and backend from the launching
 * intent, styles the toolbar, and hands itself to a new presenter, which calls back into
 * showLogInPage with the finished address. The page signals completion through a JavaScript bridge
 * named AndroidFunction, while the toolbar home button and the back press report cancellation
 * instead. The presenter reads the public flow and token fields while it builds the address, so
 * they are set before onTakeView.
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
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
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

public final class IdentityLoginView extends AppCompatActivity {

    private static final String TAG = "IdentityLoginView";
    IdentityLoginPresenter mPresenter;

    WebView mOAuthWebView;
    /**
     * Stays 0 unless the intent's goto_flow_param says otherwise; the presenter and the bridge
     * compare it with the TMLoginApi flow constants.
     */
    public int flow = 0;
    public String token = null;
    /**
     * Lets the LOGIN_WINDOW_DID_DISPLAY notice go out at most once per activity instance, although
     * onResume runs again after every pause.
     */
    private boolean alreadyDidDisplay;

    /**
     * Static, so it is shared across instances; it is true only between onResume and onPause.
     */
    public static boolean isIdentityLoginShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtils.changeStatusBarColor(getWindow(), this);

        setContentView(R.layout.presence_sdk_view_tmx_login_view);

        mOAuthWebView = findViewById(R.id.presence_sdk_login_webview);

        // The back key inside the page jumps to the oldest history entry instead of stepping one
        // page back, and is consumed whenever the WebView can go back. With 4 entries the step
        // count is -(4 - 1) = -3, which reaches the first entry when the current page is the last.
        // Returning false otherwise lets the key reach the activity.
        mOAuthWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mOAuthWebView.canGoBack()) {
                        WebBackForwardList history = mOAuthWebView.copyBackForwardList();
                        int backSteps = -(history.getSize() - 1);
                        Log.d(TAG, "going back by " + backSteps);
                        if (mOAuthWebView.canGoBackOrForward(backSteps)) {
                            mOAuthWebView.goBackOrForward(backSteps);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        PresenceSdkTheme theme = PresenceSdkThemeUtil.getTheme(this);
        // The dark theme gets black icons and title, and any other theme gets white.
        int iconColor = getResources()
                .getColor(theme == PresenceSdkTheme.DARK ? R.color.presence_sdk_tm_black : R.color
                        .presence_sdk_white);

        final Toolbar toolbar = findViewById(R.id.presence_sdk_login_toolbar);
        toolbar.setBackgroundColor(PresenceSdkBrandingColor.getHeaderColor(this));
        toolbar.setTitle(R.string.presence_sdk_title_login);

        Drawable drawable = getResources().getDrawable(R.drawable.presence_sdk_ic_arrow_back);
        drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        toolbar.setNavigationIcon(drawable);

        toolbar.setTitleTextColor(iconColor);

        // Apply flow, token and flow title if any was supplied.
        Intent passed = getIntent();
        // These are read before the presenter is created, because the presenter reads flow and
        // token as soon as onTakeView runs.
        flow = passed.getIntExtra("goto_flow_param", 0);
        token = passed.getStringExtra("simple_webView_TOKEN");
        String flowTitle = passed.getStringExtra("simple_webView_TITLE");
        if (!TextUtils.isEmpty(flowTitle)) {
            toolbar.setTitle(flowTitle);
        }

        setSupportActionBar(toolbar);

        // Cast from a Serializable extra, so a missing extra gives the presenter a null backend.
        TMLoginApi.BackendName backendName =
                (TMLoginApi.BackendName) passed.getSerializableExtra("Backend_Name_Key");

        if (mPresenter == null) {
            mPresenter = new IdentityLoginPresenter(backendName);
        }
        mPresenter.onTakeView(this);

        // Hide the main view's error banner while this window is shown.
        MainView mainView = PresenceSDK.getPresenceSDK(this).getMainView();
        if (mainView != null) {
            mainView.hideErrorBanner();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The activity is closed first, then listeners are told the login was cancelled.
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
            // onTakeView returns at once for null, so this step only drops the activity's
            // presenter reference.
            mPresenter.onTakeView(null);
            mPresenter = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        isIdentityLoginShown = true;

        if (!alreadyDidDisplay) {
            alreadyDidDisplay = true;
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_WINDOW_DID_DISPLAY,
                                                                TMLoginApi.BackendName.HOST);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isIdentityLoginShown = false;
    }

    @Override
    public void onBackPressed() {
        // Any back press that reaches the activity reports cancellation after closing, including
        // the one refreshView triggers when no configuration exists.
        super.onBackPressed();
        mPresenter.onIdentityLoginCancelled();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    void showLogInPage(final String url) {
        // Each load starts without the listed identity cookies, cached content or history, so an
        // earlier session on that domain is not carried into the page.
        clearCookies(getApplicationContext(), TmxGlobalConstants.IDENTITY_LOGIN_COOKIE_DOMAIN);

        mOAuthWebView.clearCache(true);
        mOAuthWebView.clearHistory();

        // The presenter's model handles the page's navigation. JavaScript and DOM storage are
        // enabled for the login page, and LOAD_NO_CACHE skips the HTTP cache.
        mOAuthWebView.setWebViewClient(mPresenter.getLoginModel());
        mOAuthWebView.getSettings().setJavaScriptEnabled(true);
        mOAuthWebView.getSettings().setDomStorageEnabled(true);
        mOAuthWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The page calls AndroidFunction.aIdentityLoginComplete(response, acsCode), and a new
        // bridge object is registered on each call to showLogInPage.
        mOAuthWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            @SuppressWarnings("unused")
            public void aIdentityLoginComplete(String response, String acsCode) {
                // The page's address can only be read on the main thread, so the call moves there.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    runOnUiThread(() -> aIdentityLoginComplete(response, acsCode));
                    return;
                }
                // Only a page on the identity host that was loaded may hand over login info.
                if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mOAuthWebView.getUrl()).getHost())) {
                    return;
                }
                Log.d(TAG, "Social login response received, code:" + acsCode);
                // An empty response closes the activity without any listener notice.
                if (TextUtils.isEmpty(response)) {
                    Log.e(TAG, "Social login response is empty. code:" + acsCode);
                    IdentityLoginView.this.finish();
                    return;
                }

                if (flow == TMLoginApi.FLOW_CREATE_ACCOUNT || flow == TMLoginApi.FLOW_FORGOT_PASSWORD) {
                    Log.d("FederatedLoginAPI", "federated login flow:: account created or password reset completed");
                }

                // The presenter stores the tokens and notifies success before the activity
                // finishes.
                mPresenter.onIdentityLoginCompleted(response);

                IdentityLoginView.this.finish();
            }
        }, "AndroidFunction");

        // The load waits one second (SECOND_IN_MILLIS is 1000 ms) after the setup above.
        mOAuthWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOAuthWebView.loadUrl(url);
            }
        }, DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Before Android 5.1, cookie changes go through CookieSyncManager, which is started before the
     * clearing and synced after it. Newer versions write the changes out with CookieManager.flush.
     */
    private void clearCookies(Context context, String domain) {
        CookieSyncManager cookieSyncMngr = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
        }

        clearCookieByList(DualLoginView.IDENTITY_LOGIN_COOKIES, domain);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    private void clearCookieByList(String[] cookieList, String domain) {
        for (String cookie : cookieList) {
            // Setting name=; with an empty value replaces each listed cookie for the domain.
            CookieManager.getInstance().setCookie(domain, cookie + "=;");
        }
    }
}
