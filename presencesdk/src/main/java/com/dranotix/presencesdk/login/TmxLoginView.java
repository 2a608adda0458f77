/*
 * Activity that hosts the OAuth login web page for one backend and acts as the view half of a
 * TmxLoginPresenter. In onCreate it styles the toolbar from the SDK theme and branding color,
 * reads the backend from the intent, and attaches itself to a new presenter. The presenter later
 * calls `showLogInPage`, which clears login cookies, cache and history and then loads the URL with
 * the presenter's login model as the WebViewClient. It can also switch on a countdown shown in the
 * toolbar menu. onResume sends a single "login window did display" event to login listeners.
 * onDestroy detaches the presenter, so it must not call back into this view after that.
 */
package com.dranotix.presencesdk.login;

import com.dranotix.presencesdk.TmxGlobalConstants;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dranotix.presencesdk.MainView;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

public final class TmxLoginView extends AppCompatActivity {

    private static final String TAG = "TmxLoginView";
    private static final String ARCHTICS_COOKIE_URL = "https://" + TmxGlobalConstants.ARCHTICS_OAUTH_URL;

    static
    {
        // Runs once when the class loads, before any instance inflates layouts that may use vector
        // drawable resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // Cookie keys list//
    private static final String SID_COOKIE = "connect.sid";
    private static final String SESSION = "session";
    private static final String SESSION_SIG = "session.sig";
    private static final String EXPRESSION_SESSION = "express:sess";
    private static final String EXPRESSION_SESSION_SIG = "express:sess.sig";

    TmxLoginPresenter mPresenter;
    WebView mOAuthWebView;
    /**
     * Set by the presenter, through `setShowCountDownTimer`, before the menu is built; it decides
     * whether the countdown menu is inflated at all.
     */
    boolean mShowCountDownTimer;
    String mCountDownValue;
    private boolean alreadyDidDisplay;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.changeStatusBarColor(getWindow(), this);

        setContentView(R.layout.presence_sdk_view_tmx_login_view);
        mOAuthWebView = findViewById(R.id.presence_sdk_login_webview);
        // Back key jumps to the first page of the web view history
        mOAuthWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back goes straight to the first history entry rather than one step back. For
                // example, a history of 4 pages gives backCount = -(4 - 1) = -3. When the view
                // cannot go back, false lets the key fall through to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && mOAuthWebView.canGoBack()) {
                    final WebBackForwardList webBackForwardList = mOAuthWebView.copyBackForwardList();
                    int backCount = -(webBackForwardList.getSize() - 1);
                    Log.d(TAG, "going back by " + backCount);
                    if (mOAuthWebView.canGoBackOrForward(backCount)) {
                        mOAuthWebView.goBackOrForward(backCount);
                    }
                    return true;
                }
                return false;
            }
        });

        // Toolbar text and the back arrow are black on the dark theme and white otherwise, drawn
        // on the branding color.
        final int textButtonColor = getResources().getColor(
          PresenceSdkThemeUtil.getTheme(this) == PresenceSdkTheme.DARK ? R.color.presence_sdk_tm_black : R.color.presence_sdk_white);
        final Toolbar toolbar = findViewById(R.id.presence_sdk_login_toolbar);
        toolbar.setBackgroundColor(PresenceSdkBrandingColor.getBrandingColor(this));
        toolbar.setTitle(R.string.presence_sdk_title_login);

        Drawable arrowBackDrawable = getResources().getDrawable(R.drawable.presence_sdk_ic_arrow_back);
        arrowBackDrawable.setColorFilter(textButtonColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(arrowBackDrawable);
        toolbar.setTitleTextColor(textButtonColor);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // An optional intent title replaces the default login title.
        String titleFromIntent = intent.getStringExtra("simple_webView_TITLE");
        if (!TextUtils.isEmpty(titleFromIntent)) {
            toolbar.setTitle(titleFromIntent);
        }

        // The backend may be null if the intent lacks the extra; onResume falls back to ARCHTICS
        // in that case.
        TMLoginApi.BackendName backendName = (TMLoginApi.BackendName) getIntent().
                getSerializableExtra("Backend_Name_Key");

        if (mPresenter == null) {
            mPresenter = new TmxLoginPresenter(backendName);
        }

        // Attach this view to the presenter.
        mPresenter.onTakeView(this);

        MainView mainView = PresenceSDK.getPresenceSDK(this).getMainView();
        if (null != mainView) {
            mainView.hideErrorBanner();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guard is per activity instance, so returning from another screen does not repeat the
        // display event.
        if (!alreadyDidDisplay) {
            alreadyDidDisplay = true;
            TMLoginApi.BackendName backendName = (TMLoginApi.BackendName) getIntent().
                    getSerializableExtra("Backend_Name_Key");
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_WINDOW_DID_DISPLAY,
                    backendName != null ? backendName : TMLoginApi.BackendName.ARCHTICS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Called after `finish()`; the presenter is still attached because onDestroy runs
                // later.
                mPresenter.onLoginCancelled();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.onTakeView(null); // Detach this view from the presenter.
        mPresenter = null;
    }

    /**
     * Clears the Archtics specific cookies by setting them to empty values.
     */
    public void clearCookies(Context context) {
        // On API 22 (LOLLIPOP_MR1) and up, `CookieManager.flush` persists the change. On older
        // versions, CookieSyncManager is started around the writes and then synced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Writing `name=` with no value replaces each session cookie with an empty one. The
            // `connect.sid` cookie is blanked on both the host OAuth URL and the Archtics URL.
            CookieManager.getInstance().setCookie(TmxGlobalConstants.HOST_OAUTH_URL, SID_COOKIE + "=");
            CookieManager.getInstance().setCookie(ARCHTICS_COOKIE_URL, SID_COOKIE + "=");
            CookieManager.getInstance().setCookie(ARCHTICS_COOKIE_URL, SESSION + "=");
            CookieManager.getInstance().setCookie(ARCHTICS_COOKIE_URL, SESSION_SIG + "=");
            CookieManager.getInstance().setCookie(ARCHTICS_COOKIE_URL, EXPRESSION_SESSION + "=");
            CookieManager.getInstance().setCookie(ARCHTICS_COOKIE_URL, EXPRESSION_SESSION_SIG + "=");
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager.getInstance().setCookie(TmxGlobalConstants.HOST_OAUTH_URL, SID_COOKIE + "=");
            CookieManager.getInstance().setCookie(ARCHTICS_COOKIE_URL, SID_COOKIE + "=");
            CookieManager.getInstance().setCookie(ARCHTICS_COOKIE_URL, SESSION + "=");
            CookieManager.getInstance().setCookie(ARCHTICS_COOKIE_URL, SESSION_SIG + "=");
            CookieManager.getInstance().setCookie(ARCHTICS_COOKIE_URL, EXPRESSION_SESSION + "=");
            CookieManager.getInstance().setCookie(ARCHTICS_COOKIE_URL, EXPRESSION_SESSION_SIG + "=");
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mShowCountDownTimer) {
            getMenuInflater().inflate(R.menu.presence_sdk_menu_countdown, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mShowCountDownTimer) {
            // Runs again after each `supportInvalidateOptionsMenu`, which is how a new countdown
            // value reaches the title.
            MenuItem countDownMenu = menu.findItem(R.id.presence_sdk_login_countdown_item);
            countDownMenu.setTitle(mCountDownValue).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    void setShowCountDownTimer(boolean showCountDownTimer) {
        mShowCountDownTimer = showCountDownTimer;
    }

    void updateCountDownTimerValue(String countDownValue) {
        mCountDownValue = countDownValue;
        // Invalidation rebuilds the options menu, so both menu callbacks run again with the new
        // value.
        supportInvalidateOptionsMenu();
    }

    @SuppressLint("SetJavaScriptEnabled")
    void showLogInPage(String oAuthUrl) {
        // Clears cookies, cache and history first, so the login page starts with no earlier
        // session. This also gives the back-key handler only the pages of the new flow.
        clearCookies(this);
        mOAuthWebView.clearCache(true);
        mOAuthWebView.clearHistory();
        // Needs an attached presenter, so this may only be called between onCreate and onDestroy.
        mOAuthWebView.setWebViewClient(mPresenter.getLoginModel());
        WebSettings webSettings = mOAuthWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mOAuthWebView.loadUrl(oAuthUrl);
    }
}
