/*
 * Runs a login web page inside an activity and connects it to a presenter. onCreate reads the
 * intent extras (title, flow, password-reset token, login mode), creates the presenter, takes the
 * model from it and hands it this view through onTakeView. The presenter later calls
 * showLogInPage, setProgress and the sliding-panel helpers. showLogInPage resets cookies, cache
 * and history, installs the model as WebViewClient and exposes a JavaScript object named
 * AndroidFunction, whose methods pass page events to the presenter or open a bottom sheet where
 * the user picks which account a forgot-password or create-account action applies to. onDestroy
 * passes null to onTakeView and drops the presenter.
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
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dranotix.presencesdk.MainView;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

public final class DualLoginView extends AppCompatActivity {

    /**
     * Log tag for the messages here; the linking callbacks pass the same literal directly.
     */
    public static final String DUAL_LOGIN_TAG = "DualLogin";
    /**
     * These actions the host website says it might want to do
     */
    private static final String WEB_ACTION_FORGOT_PASSWORD = "forgotPassword";
    private static final String WEB_ACTION_CREATE_ACCOUNT = "signUp";
    /**
     * customLink has no fixed meaning: in the dualLogin and archticsLogin categories it follows
     * the SDK's configured LoginAccountOption, and in dualLoginLink it always goes to the host
     * forgot-password flow.
     */
    private static final String WEB_ACTION_CUSTOM_LINK = "customLink";
    private static final String WEB_ACTION_TERMS_AND_CONDITIONS = "termsAndConditions";
    /**
     * these categories come from web. No real control over these
     */
    private static final String WEB_CATEGORY_DUALLOGIN_LINK = "dualLoginLink";

    /**
     * Matched against the category argument of exposedDualLoginUserAction; hostLogin is only
     * logged.
     */
    private static final String WEB_CATEGORY_DUALLOGIN = "dualLogin";
    private static final String WEB_CATEGORY_HOSTLOGIN = "hostLogin";
    private static final String WEB_CATEGORY_ARCHTICSLOGIN = "archticsLogin";
    /**
     * These values are proposed by web side
     */
    private static final String WEB_ERROR_TYPE_FATAL = "fatalError";
    private static final String WEB_ERROR_TYPE_CALLBACK = "callbackError";// mistakes in JS callback names
    private static final String WEB_ERROR_TYPE_HTTP = "httpError";
    /**
     * Intent extra holding a LoginMode constant name; onCreate passes it to LoginMode.valueOf, so
     * a missing or empty value means dualLogin and any other name must match a constant exactly or
     * valueOf throws IllegalArgumentException.
     */
    public static final String PARAM_LOGIN_MODE = "simple_webView_LOGIN_MODE";
    /**
     * Names that clearCookies overwrites with empty values on the identity login domain before
     * every page load in showLogInPage.
     */
    static final String[] IDENTITY_LOGIN_COOKIES = {"SOTC", "SORTC", "tm-id", "tm-hmacid"};
    /**
     * True from onResume until onPause; being static, it is shared by all instances of this
     * activity.
     */
    public static boolean isDualLoginShown = false;
    /**
     * Shown or hidden only through setProgress.
     */
    private View progressView;
    /////////////// MVP methods
    DualLoginPresenter mPresenter;
    /**
     * Taken from the presenter in onCreate and installed as the WebView's client in showLogInPage,
     * so showLogInPage needs onCreate to have run first.
     */
    private DualLoginModel mModel;
    WebView mOAuthWebView;
    /**
     * Set from the simple_webView_TOKEN extra when present; otherwise stays null.
     */
    String passwordResetToken;

    // one call method at start of onResume()
    private boolean alreadyDidDisplay;

    //Sliding panel
    private BottomSheetBehavior<View> slidingPanelBehavior;
    private TextView slidingTitleText;
    private TextView slidingSubtitleText;
    private Button slidingTeamButton;
    private Button slidingTicketmasterButton;
    private View slidingPanelBackground;

    /**
     * Button label arguments; teamNameString falls back to a generic string when ConfigManager has
     * no team display name.
     */
    private String ticketmasterString;
    private String teamNameString;

    /**
     * The lowercase constant names are the exact strings the PARAM_LOGIN_MODE extra must carry.
     */
    public enum LoginMode {
        /**
         * log in through dual login
         */
        dualLogin,
        /**
         * Go directly to host site
         */
        hostLogin,
        /**
         * log in directly to the Archtics site
         */
        archticsLogin
    }
    /////////////// Activity lifecycle

    public DualLoginView() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.changeStatusBarColor(getWindow(), this);

        setContentView(R.layout.presence_sdk_view_tmx_login_view);
        progressView = findViewById(R.id.presence_sdk_duallogin_progress);

        //Bind the sliding panel views
        slidingTitleText = findViewById(R.id.presence_sdk_fed_login_sliding_title);
        slidingSubtitleText = findViewById(R.id.presence_sdk_fed_login_sliding_subtitle);
        slidingTeamButton = findViewById(R.id.presence_sdk_fed_login_sliding_team_button);
        slidingTicketmasterButton = findViewById(R.id.presence_sdk_fed_login_sliding_ticketmaster_button);
        View slidingCancelButton = findViewById(R.id.presence_sdk_fed_login_sliding_cancel_button);
        slidingPanelBackground = findViewById(R.id.presence_sdk_fed_login_sliding_background);
        // BottomSheetBehavior.from throws IllegalArgumentException unless the panel is a
        // CoordinatorLayout child with a bottom sheet behavior, so the layout must keep that
        // structure.
        slidingPanelBehavior = BottomSheetBehavior.from(findViewById(R.id.presence_sdk_fed_login_sliding_panel));

        slidingCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSlidingPanel();
            }
        });

        // Tapping the dimmed background closes the panel the same way the cancel button does.
        slidingPanelBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSlidingPanel();
            }
        });

        mOAuthWebView = findViewById(R.id.presence_sdk_login_webview);
        // Back jumps to the first page in the WebView history rather than one step. Example: with
        // 4 entries, stepsBack = -(4 - 1) = -3, landing on entry 0. Returning true consumes the
        // key so onBackPressed does not run; when the page cannot go back, false lets the activity
        // handle back and cancel the login.
        mOAuthWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && mOAuthWebView.canGoBack()) {
                    WebBackForwardList history = mOAuthWebView.copyBackForwardList();
                    // Getting BackForwardHistory List Size.
                    int historySize = history.getSize();
                    // Negative count that leads back to the first page in the history
                    int stepsBack = -(historySize - 1);
                    Log.d(DUAL_LOGIN_TAG, "going back by " + stepsBack);
                    if (mOAuthWebView.canGoBackOrForward(stepsBack)) {
                        mOAuthWebView.goBackOrForward(stepsBack);
                    }
                    return true;

                }
                return false;

            }
        });

        //Get the toolbar icon and text color
        final int toolbarIconAndTextColor = getResources().getColor(PresenceSdkThemeUtil.getTheme(this) == PresenceSdkTheme.DARK ? R.color.presence_sdk_tm_black : R.color.presence_sdk_white);

        //Set the toolbar
        Toolbar toolbar = findViewById(R.id.presence_sdk_login_toolbar);
        toolbar.setBackgroundColor(PresenceSdkBrandingColor.getHeaderColor(this));
        toolbar.setTitle(R.string.presence_sdk_title_login);

        //Set the back button
        Drawable upArrow = getResources().getDrawable(R.drawable.presence_sdk_ic_arrow_back);
        upArrow.setColorFilter(toolbarIconAndTextColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(upArrow);
        toolbar.setTitleTextColor(toolbarIconAndTextColor);

        Intent intent = getIntent();

        // A non-empty title extra replaces the default login title.
        String dualLoginTitle = intent.getStringExtra("simple_webView_TITLE");
        if (!TextUtils.isEmpty(dualLoginTitle)) {
            toolbar.setTitle(dualLoginTitle);
        }

        // flow keeps its default 0 unless the extra is present.
        if (intent.hasExtra("goto_flow_param")) {
            flow = intent.getIntExtra("goto_flow_param", 0);
        }

        if (intent.hasExtra("simple_webView_TOKEN")) {
            passwordResetToken = intent.getStringExtra("simple_webView_TOKEN");
        }

        String loginModeStr = intent.getStringExtra(DualLoginView.PARAM_LOGIN_MODE);
        LoginMode loginMode;
        if (TextUtils.isEmpty(loginModeStr)) {
            loginMode = LoginMode.dualLogin;
        } else {
            // valueOf is case-sensitive, so "DualLogin" would throw while "dualLogin" matches.
            loginMode = LoginMode.valueOf(loginModeStr);
        }

        setSupportActionBar(toolbar);

        // The field is null on a new instance, so a presenter is created here; the check only
        // keeps one that already exists.
        if (mPresenter == null) {
            mPresenter = new DualLoginPresenter(loginMode);
        }

        mModel = mPresenter.getLoginModel();
        // The model is fetched before onTakeView so it is ready when the presenter asks this view
        // to load the page.
        mPresenter.onTakeView(this);

        ticketmasterString = getString(R.string.presence_sdk_ticketmaster);

        teamNameString = ConfigManager.getInstance(this).getTeamDisplayName();
        if (TextUtils.isEmpty(teamNameString)) {
            teamNameString = getString(R.string.presence_sdk_login_opening_team_account);
        }

        //hide banner
        MainView mainView = PresenceSDK.getPresenceSDK(DualLoginView.this).getMainView();
        if (mainView != null) {
            mainView.hideErrorBanner();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar navigation icon arrives as android.R.id.home; it only tells the presenter of
        // the cancel and does not finish the activity itself.
        switch (item.getItemId()) {
            case android.R.id.home:
                mPresenter.onDualLoginCancelled();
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
    protected void onResume() {
        super.onResume();
        isDualLoginShown = true;

        if (!alreadyDidDisplay) {
            alreadyDidDisplay = true;
            // Reports HOST as the backend whatever the login mode is.
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_WINDOW_DID_DISPLAY, TMLoginApi.BackendName.HOST);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isDualLoginShown = false;
    }

    /////////////////// WebView methods

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    void showLogInPage(final String oAuthUrl) {
        // Runs on the UI thread because it drives the WebView. The order matters: identity
        // cookies, cache and history are cleared before the client, settings and bridge are set
        // and the URL is loaded, so the login page starts without a previous session.
        clearCookies(getApplicationContext(), TmxGlobalConstants.IDENTITY_LOGIN_COOKIE_DOMAIN);
        mOAuthWebView.clearCache(true);
        mOAuthWebView.clearHistory();
        mOAuthWebView.setWebViewClient(mModel);

        mOAuthWebView.getSettings().setJavaScriptEnabled(true);
        mOAuthWebView.getSettings().setDomStorageEnabled(true);
        mOAuthWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // WebView calls these @JavascriptInterface methods on a background thread, not the main
        // thread; exposedDualLoginComplete moves itself to the UI thread and the sliding-panel
        // helpers post through runOnUiThread, while the other methods call the presenter on the
        // calling thread.
        mOAuthWebView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void exposedDualLoginComplete(String response) {
                // The page's address can only be read on the main thread, so the call moves there.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    runOnUiThread(() -> exposedDualLoginComplete(response));
                    return;
                }
                // Only a page on the host of the login page that was loaded may hand over tokens.
                if (!TextUtils.equals(Uri.parse(oAuthUrl).getHost(), Uri.parse(mOAuthWebView.getUrl()).getHost())) {
                    return;
                }
                mPresenter.onDualLoginCompleted(response);
            }

            // Passes the page's result string to the presenter unchanged, with no host check.
            @JavascriptInterface
            public void exposedDualLoginFinished(String result) {
                mPresenter.onDualLoginFinished(result);
            }

            @JavascriptInterface
            public void exposedDualLoginTracking(String response) {
                // tracking is not handled
            }

            // Category picks the handling: dualLogin opens the bottom sheet so the user chooses
            // the account, dualLoginLink and archticsLogin call the presenter directly, and
            // hostLogin is only logged. Separate if statements are used, but the constants differ,
            // so at most one category and one action branch match.
            @JavascriptInterface
            public void exposedDualLoginUserAction(String category, String action) {
                Log.e(DUAL_LOGIN_TAG, "UserAction Category:" + category + "  action:" + action);
                // regular action from dual login page
                if (category.equals(WEB_CATEGORY_DUALLOGIN)) {

                    // FORGOT_PASSWORD opens the forgot-password sheet and CREATE_ACCOUNT the
                    // create-account sheet; any other option does nothing.
                    if (action.equals(WEB_ACTION_CUSTOM_LINK)) { //customLink - depends on the configured account option button
                        if (PresenceSDK.getPresenceSDK(DualLoginView.this).getLoginAccountOptionButton() == PresenceSDK.LoginAccountOption.FORGOT_PASSWORD){
                            showSlidingPanelForgotPassword();
                        }
                        if (PresenceSDK.getPresenceSDK(DualLoginView.this).getLoginAccountOptionButton() == PresenceSDK.LoginAccountOption.CREATE_ACCOUNT){
                            showSlidingPanelCreateAccount();
                        }
                    }

                    if (action.equals(WEB_ACTION_FORGOT_PASSWORD)) {
                        showSlidingPanelForgotPassword();
                    }

                    if (action.equals(WEB_ACTION_CREATE_ACCOUNT)) {
                        showSlidingPanelCreateAccount();
                    }

                    if (action.equals(WEB_ACTION_TERMS_AND_CONDITIONS)) {
                        // if terms, go to legal view
                        mPresenter.showTerms(DualLoginView.this);
                    }
                }
                // Both customLink and forgotPassword go to the host forgot-password flow; signUp
                // has no branch here.
                if (category.equals(WEB_CATEGORY_DUALLOGIN_LINK)) {

                    if (action.equals(WEB_ACTION_CUSTOM_LINK)) {
                        mPresenter.forgotPasswordHost();
                    }

                    if (action.equals(WEB_ACTION_FORGOT_PASSWORD)) {
                        mPresenter.forgotPasswordHost();
                    }

                    if (action.equals(WEB_ACTION_TERMS_AND_CONDITIONS)) {
                        mPresenter.showTerms(DualLoginView.this);
                    }
                }

                if (category.equals(WEB_CATEGORY_HOSTLOGIN)) {
                    // all cases are processed on TM server side
                    Log.e(DUAL_LOGIN_TAG, "UserAction processed on server side");
                }

                // Here the account choice is already fixed, so presenter calls are made without
                // showing the sheet.
                if (category.equals(WEB_CATEGORY_ARCHTICSLOGIN)) {

                    if (action.equals(WEB_ACTION_CUSTOM_LINK)) { //customLink - depends on the configured account option button
                        if (PresenceSDK.getPresenceSDK(DualLoginView.this).getLoginAccountOptionButton() == PresenceSDK.LoginAccountOption.FORGOT_PASSWORD){
                            mPresenter.forgotPasswordArchtics();
                        }
                        if (PresenceSDK.getPresenceSDK(DualLoginView.this).getLoginAccountOptionButton() == PresenceSDK.LoginAccountOption.CREATE_ACCOUNT){
                            mPresenter.createAccountArchtics();
                        }
                    }

                    if (action.equals(WEB_ACTION_FORGOT_PASSWORD)) {
                        mPresenter.forgotPasswordArchtics();
                    }

                    if (action.equals(WEB_ACTION_CREATE_ACCOUNT)) {
                        mPresenter.createAccountArchtics();
                    }

                    if (action.equals(WEB_ACTION_TERMS_AND_CONDITIONS)) {
                        mPresenter.showTerms(DualLoginView.this);
                    }

                }
            }

            @JavascriptInterface
            public void exposedDualLoginError(final String eType, final String message) {
                // Only fatalError reaches the user, through the presenter with state
                // DUAL_LOGIN_ERROR_FATAL and code 0; the other types are logged.
                switch (eType) {
                    case WEB_ERROR_TYPE_FATAL:
                        mPresenter.showError(TmxNotificationInfoView.NotificationInfoState.DUAL_LOGIN_ERROR_FATAL, 0, message);
                        break;
                    case WEB_ERROR_TYPE_CALLBACK:
                        Log.e(DUAL_LOGIN_TAG, "DualLogin error. Something wrong with JS callbacks: " + eType + " " + message);
                        break;
                    case WEB_ERROR_TYPE_HTTP:
                        // Handled on web side; only an empty message is reported to the user.
                        if ("{}".equals(message)) {
                            Toast.makeText(DualLoginView.this, "empty error message comes", Toast.LENGTH_LONG).show();
                        }

                        Log.d(DUAL_LOGIN_TAG, "DualLogin web error. Handled on web side, ignored: " + eType + " " + message);
                        break;
                    default:
                        Log.e(DUAL_LOGIN_TAG, "DualLogin UNKNOWN error:" + eType + " " + message);
                        break;
                }
            }

            @JavascriptInterface
            public void linkingSuccess(final String jwt) {
                Log.d("DualLogin", "linkingSuccess() jwt received=" + (jwt != null));
            }

            @JavascriptInterface
            public void linkingFail(final String error) {
                Log.d("DualLogin", "linkingFail() error=" + error);
            }

            @JavascriptInterface
            public void linkingFinish(final String status) {
                Log.d("DualLogin", "linkingFinish() status=" + status);
            }
        }, "AndroidFunction");
        // The presenter is told of the new load before the delayed loadUrl is queued.
        mPresenter.setLoadDirty();
        // postDelayed runs the load on the UI thread 500 ms later, after the cookie, cache and
        // history clearing above has finished.
        mOAuthWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOAuthWebView.loadUrl(oAuthUrl);
            }
        }, 500);
    }

    /**
     * Below API 22 (LOLLIPOP_MR1) cookie writes are persisted through CookieSyncManager, started
     * before and synced after the writes; from API 22 on, CookieManager.flush persists them. Both
     * checks test the same condition, so cookieSyncMngr is non-null wherever it is used.
     */
    @SuppressWarnings("deprecation")
    private void clearCookies(Context context, String cookieDomain) {
        CookieSyncManager cookieSyncMngr = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
        }

        clearCookieByList(IDENTITY_LOGIN_COOKIES, cookieDomain);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Writing each name with an empty value and no attributes replaces every cookie for that
     * domain with an empty one instead of deleting it.
     */
    private void clearCookieByList(final String[] COOKIE_NAMES, String cookieDomain) {
        for (String cookieName : COOKIE_NAMES) {
            CookieManager.getInstance().setCookie(cookieDomain, cookieName + "=;");
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity before the presenter hears of the
        // cancellation; this path is reached when the WebView key listener returns false.
        super.onBackPressed();
        mPresenter.onDualLoginCancelled();
    }

    /////////////////////// UI helper methods
    void setProgress(boolean appearing) {
        // GONE rather than INVISIBLE, so the hidden spinner takes no layout space.
        progressView.setVisibility(appearing ? View.VISIBLE : View.GONE);
    }

    /**
     * Set from the goto_flow_param extra in onCreate; stays 0 when that extra is absent.
     */
    int flow = 0;

    /**
     * Hides the sliding panel and its background
     */
    public void hideSlidingPanel() {
        // Called from click listeners, so it already runs on the UI thread and needs no
        // runOnUiThread.
        slidingPanelBackground.setVisibility(View.GONE);
        this.slidingPanelBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Shows the sliding panel for the Forgot Password buttons
     */
    public void showSlidingPanelForgotPassword() {

        // Posted to the UI thread because the JavaScript bridge calls this from a background
        // thread. The team button goes to the Archtics forgot-password flow, the other button to
        // the host one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                slidingTitleText.setText(R.string.presence_sdk_login_opening_forgot_password);
                slidingSubtitleText.setText(R.string.presence_sdk_fed_login_sliding_select_account);
                slidingTeamButton.setText(getString(R.string.presence_sdk_fed_login_sliding_account_button, new Object[]{teamNameString}));
                slidingTicketmasterButton.setText(getString(R.string.presence_sdk_fed_login_sliding_account_button, new Object[]{ticketmasterString}));

                slidingPanelBackground.setVisibility(View.VISIBLE);
                slidingPanelBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                slidingTeamButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mPresenter.forgotPasswordArchtics();
                    }
                });
                slidingTicketmasterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mPresenter.forgotPasswordHost();
                    }
                });
            }
        });
    }

    /**
     * Shows the sliding panel for the Create Account buttons
     */
    public void showSlidingPanelCreateAccount() {

        // Posted to the UI thread for the same reason as the forgot-password sheet. The team
        // button creates an Archtics account, the other button a host account; the archticsLogin
        // category calls createAccountArchtics directly without this sheet.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                slidingTitleText.setText(R.string.presence_sdk_login_opening_create_account);
                slidingSubtitleText.setText(R.string.presence_sdk_fed_login_sliding_select_app);
                slidingTeamButton.setText(getString(R.string.presence_sdk_fed_login_sliding_app_button, new Object[]{teamNameString}));
                slidingTicketmasterButton.setText(getString(R.string.presence_sdk_fed_login_sliding_app_button, new Object[]{ticketmasterString}));

                slidingPanelBackground.setVisibility(View.VISIBLE);
                slidingPanelBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                slidingTeamButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mPresenter.createAccountArchtics();
                    }
                });
                slidingTicketmasterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mPresenter.createAccountHost();
                    }
                });
            }
        });
    }

    ///////////// END UI helper methods
}
