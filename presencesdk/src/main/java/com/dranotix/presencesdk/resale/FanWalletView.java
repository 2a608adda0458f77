/*
 * Hosts the fan wallet web page so the user can pick a card or deposit account, then returns that
 * pick to the caller as result extras. onCreate builds a model from the intent's payment flow and
 * selected event, attaches this view to a FanWalletPresenter and starts the token fetch.
 * loadFanWallet then opens a hosted URL built from the tokens, the flow and the event country.
 * Page script calls back through a JavaScript bridge. Pressing back on a loaded page runs script
 * asking for the selection, and the answer reaches the presenter through onGettingResult.
 */
package com.dranotix.presencesdk.resale;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.base.TmxBaseActivity;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.resale.fanwallet.FanWalletItem;
import com.dranotix.presencesdk.resale.fanwallet.FanWalletJsInterface;
import com.dranotix.presencesdk.resale.fanwallet.FanWalletLaunchProperties;
import com.dranotix.presencesdk.resale.fanwallet.FanWalletWebViewListener;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.LocaleHelper;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

import java.util.Arrays;
import java.util.Map;

public class FanWalletView extends TmxBaseActivity implements FanWalletContract.View {

    private static final String TAG = FanWalletView.class.getSimpleName();
    /**
     * Result extra key carrying the wallet ID of the card chosen in setCreditCardResult.
     */
    static final String CLAWBACK_WALLET_ID = "clawback_wallet_id";

    public static final String FAN_WALLET_PAGE_TITLE = "fan_wallet_page_title";
    private static final String[] FILTER_CREDITCARD = {"creditcard"};
    private static final String[] US_DEPOSIT_ACCOUNT_SOURCES = {"debitcard", "ach"};
    private static final String[] CA_DEPOSIT_ACCOUNT_SOURCES = {"eft"};
    private static final String[] CA_SUPPORTED_COUNTRIES = {"CA"};
    private static final String[] US_SUPPORTED_COUNTRIES = {"US"};
    private static final String[] ALL_SUPPORTED_COUNTRIES = {"US", "CA"};

    /**
     * Created on demand by showProgress and reused while it is still showing.
     */
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mProgressBar;
    private Toolbar mToolbar;
    private WebView mFanWalletWebView;
    private FanWalletPresenter mPresenter;
    /**
     * Matches the top of WebView.getProgress, which runs from 0 to 100; onBackPressed treats any
     * lower value as a page still loading.
     */
    private static final int WEB_VIEW_LOADED = 100;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presence_sdk_activity_fan_wallet);
        // Non-debuggable builds set FLAG_SECURE, which keeps the window out of screenshots and
        // non-secure displays; debuggable builds skip it.
        if (!CommonUtils.isDebuggable(getApplicationContext())) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        mProgressBar = findViewById(R.id.progressbar);
        mToolbar = findViewById(R.id.presence_sdk_tb_deposit_account);
        mFanWalletWebView = findViewById(R.id.fan_wallet_web_view);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh);

        //set Toolbar color
        int toolbarColor = PresenceSdkBrandingColor.getHeaderColor(this);
        int textThemeColor = PresenceSdkThemeUtil.getTheme(this).getColor();
        mToolbar.setBackgroundColor(toolbarColor);
        mToolbar.setTitleTextColor(textThemeColor);

        setSupportActionBar(mToolbar);

        int cancelResId;
        // A dark theme gets the black cancel icon, and any other theme gets the white one.
        if (PresenceSdkThemeUtil.getTheme(this) == PresenceSdkTheme.DARK) {
            cancelResId = R.drawable.presence_sdk_ic_cancel_black;
        } else {
            cancelResId = R.drawable.presence_sdk_ic_cancel_white;
        }
        final Drawable navigationDrawable = ContextCompat.getDrawable(this, cancelResId);
        mToolbar.setNavigationIcon(navigationDrawable);

        CommonUtils.changeStatusBarColor(getWindow(), this);
        initWebView();

        String title = getString(R.string.presence_sdk_resale_fan_wallet_payout_account_title);

        // A caller-supplied title extra wins; without extras or without that key, the default
        // string stays.
        if (getIntent().getExtras() != null) {
            title = getIntent().getExtras().getString(FAN_WALLET_PAGE_TITLE, title);
        }
        mToolbar.setTitle(title);

        FanWalletCreditCardRepo creditCardRepo = new FanWalletCreditCardRepoImpl(this, TmxNetworkRequestQueue.getInstance(this));

        // Enum constants are singletons, so comparing the serializable extra by reference is
        // enough; a missing extra gives false.
        boolean isRefund = getIntent().getSerializableExtra("payment_flow_key") == TmxResaleConfirmationView.PaymentFlow.REFUND;

        TmxEventListModel.EventInfo eventInfo = (TmxEventListModel.EventInfo) getIntent().getParcelableExtra("selected_event");

        // setView comes before fetchFanWalletToken, so the presenter already holds this view when
        // the fetch begins.
        FanWalletModel model = new FanWalletModel(this, creditCardRepo, isRefund, eventInfo);
        mPresenter = new FanWalletPresenter(model);
        mPresenter.setView(this);
        mPresenter.fetchFanWalletToken();
    }

    @Override
    public void finishView() {
        finish();
    }

    @Override
    protected Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying the WebView and dismissing any progress dialog ties both to this activity's
        // lifetime.
        mFanWalletWebView.destroy();
        showProgress(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key first walks back through the page's own history and consumes the
        // event; only with no history does the activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mFanWalletWebView.canGoBack()) {
            mFanWalletWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (mFanWalletWebView.canGoBack()) {
            mFanWalletWebView.goBack();
            return;
        } else if (mFanWalletWebView.getProgress() != WEB_VIEW_LOADED) {
            finish();
            return;
        }
        mPresenter.executeGetSelectedJs(mFanWalletWebView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's cancel icon acts as home, so it follows the same back logic.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initWebView() {
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);

        WebSettings webSettings = mFanWalletWebView.getSettings();
        // Script must be on for the JavaScript bridge and for the selection query in onBackPressed
        // to work.
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Exposes the bridge to page script under the name Android, and the page's calls arrive in
        // fanWalletWebViewListener. Field initializers run before onCreate, so that listener and
        // webViewClient are already set here.
        mFanWalletWebView.addJavascriptInterface(new FanWalletJsInterface(fanWalletWebViewListener), "Android");
        mFanWalletWebView.setWebViewClient(webViewClient);
    }

    private final SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Reloads through a javascript: URL; the refresh spinner is cleared again in
            // onPageFinished or onReceivedError.
            mFanWalletWebView.loadUrl("javascript:window.location.reload( true )");
        }
    };

    private final FanWalletWebViewListener fanWalletWebViewListener = new FanWalletWebViewListener() {
        @Override
        public void onNoContent(@NonNull String payload) {
            Log.d(TAG, "appViewOnNoContent:" + payload);
        }

        @Override
        public void didViewPage(@NonNull Map<String, String> viewParams) {
            //Empty implementation
        }

        @Override
        public void onWalletItemChange(@NonNull String payload) {
            Log.i(TAG, "onWalletItemChange:" + payload);
        }

        @Override
        public void onError(@NonNull String errorObject) {
            Log.e(TAG, "Fan Wallet Error:" + errorObject);
        }

        @Override
        public void didPerformActionWith(@NonNull String actionName) {
            Log.i(TAG, "didPerformActionWith" + actionName);
        }

        // The page's answer to the selection query from onBackPressed; both values arrive as
        // strings and are passed unchanged to the presenter.
        @Override
        public void onGettingResult(@NonNull String hasWalletItems, @NonNull String selectedData) {
            mPresenter.handleResult(hasWalletItems, selectedData);
        }
    };

    @Override
    public void setCreditCardResult(FanWalletItem.FundingInfo card) {
        Intent paymentDataHint = new Intent();

        Bundle bundle = getIntent().getExtras();

        if (bundle == null) {
            setJustRemovedCardResult();
        } else {
            bundle.remove("deposit_account_type_key");
            bundle.putString("refund_account_last_digits_key",
                    String.format("%s***%s", card.getFundingMethod(), card.getLastFour()));
            bundle.putString(CLAWBACK_WALLET_ID, card.getWalletId());

            paymentDataHint.putExtras(bundle);
            setResult(RESULT_OK, paymentDataHint);
        }
    }

    @Override
    public void setDepositCardResult(FanWalletItem.FundingInfo card) {
        Intent paymentDataHint = new Intent();
        Bundle bundle = getIntent().getExtras();

        if (bundle == null) {
            setJustRemovedCardResult();
        } else {
            // A funding source equal to DEBITCARD in any case, such as debitcard, is typed
            // DEBITCARD, and every other source is typed ACH. Both branches store the last four as
            // ***1234.
            if (TmxSetupPaymentAccountView.PaymentType.DEBITCARD.name().equalsIgnoreCase(card.getFundingSource())) {
                bundle.putString("deposit_account_last_digits_key", String.format("***%s", card.getLastFour()));
                bundle.putSerializable("deposit_account_type_key", TmxSetupPaymentAccountView.PaymentType.DEBITCARD);
            } else {
                bundle.putString("deposit_account_last_digits_key", String.format("***%s", card.getLastFour()));
                bundle.putSerializable("deposit_account_type_key", TmxSetupPaymentAccountView.PaymentType.ACH);
            }

            paymentDataHint.putExtras(bundle);
            setResult(RESULT_OK, paymentDataHint);
        }
    }

    @Override
    public void showProgress(boolean b) {
        // Returns early when a dialog is already showing, so repeated calls never stack dialogs.
        if (b) {
            if (null != progressDialog && progressDialog.isShowing()) {
                return;
            }
            // The dialog gets a transparent background and a custom progress layout, and it cannot
            // be dismissed by touch or back.
            progressDialog = ProgressDialog.show(this, null, null, false, true);
            if (null != progressDialog && null != progressDialog.getWindow()) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setContentView(R.layout.presence_sdk_progress_bar);

        } else if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void setJustRemovedCardResult() {
        Intent paymentDataHint = new Intent();

        Bundle bundle = getIntent().getExtras();

        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("deposit_account_last_digits_key", "");
        bundle.putString("refund_account_last_digits_key", "");
        paymentDataHint.putExtras(bundle);
        setResult(RESULT_OK, paymentDataHint);
    }

    @Override
    public void loadFanWallet(String fanWalletToken, String fanAccessToken, TmxEventListModel.EventInfo eventInfo) {
        // Each call replaces whatever page the WebView holds with a freshly built URL.
        final String url = getFanWalletHostedUrl(fanWalletToken, fanAccessToken, eventInfo);
        mFanWalletWebView.loadUrl(url);
    }

    @Override
    public void showErrorDialog() {
        // Hides the spinner and offers only an OK button; the dialog is not cancelable, so leaving
        // it always finishes the activity.
        mProgressBar.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.presence_sdk_fan_wallet_client_token_error));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.presence_sdk_login_error_user_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mProgressBar.setVisibility(View.VISIBLE);
            mFanWalletWebView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mProgressBar.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
            mFanWalletWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
            mFanWalletWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps every navigation inside this WebView rather than handing it to
            // another app.
            Log.i(TAG, "shouldOverrideUrlLoading:" + url);
            return false;
        }
    };

    /**
     * Builds the hosted page URL. A flag set and a filter set, chosen by the payment_flow_key
     * extra and the event country, are packed with the tokens and the Accept-Language value into
     * launch properties. Their JSON is appended as the qprops query value.
     */
    private String getFanWalletHostedUrl(String fanWalletClientToken, String fanAccessToken, TmxEventListModel.EventInfo eventInfo) {
        //Flags----------------------------------------------------------------------
        boolean shouldShowWalletHeader = false;
        boolean shouldShowCardSelectorHeader = true;
        boolean shouldShowCardSelectorTitle = true;
        boolean shouldShowAchHeader = true;
        boolean shouldPreselectClawback = false;
        boolean shouldHideDeleteButton = false;
        boolean shouldClawbackMissingCard = false;
        boolean shouldEnableSaveCard = false;

        // flag checks for refund intent
        if (getIntent().getSerializableExtra("payment_flow_key") == TmxResaleConfirmationView.PaymentFlow.REFUND) {
            // The refund flow preselects the clawback card, hides delete, claws back a missing
            // card and allows saving a card; any other flow keeps these four flags off.
            shouldPreselectClawback = true;
            shouldHideDeleteButton = true;
            shouldClawbackMissingCard = true;
            shouldEnableSaveCard = true;
        }

        FanWalletLaunchProperties.FanWalletFlags flags =
                new FanWalletLaunchProperties.FanWalletFlags(shouldShowWalletHeader, shouldShowCardSelectorHeader,
                        shouldShowCardSelectorTitle, shouldShowAchHeader, shouldPreselectClawback, shouldHideDeleteButton,
                        shouldClawbackMissingCard, shouldEnableSaveCard);

        //Filters-------------------------------------------------------------------- funding sources and countries depend on the payment flow
        FanWalletLaunchProperties.FanWalletFilters fanWalletFilters;
        // In the deposit flow, an event country of US in any case offers the debitcard and ach
        // sources for US. Any other country, null included, offers eft for CA. The country is read
        // from eventInfo, so this flow needs a non-null event.
        if (getIntent().getSerializableExtra("payment_flow_key") == TmxResaleConfirmationView.PaymentFlow.DEPOSIT) {
            if (eventInfo.mCountry != null && eventInfo.mCountry.equalsIgnoreCase("US")) {
                fanWalletFilters =
                        new FanWalletLaunchProperties.FanWalletFilters(Arrays.asList(US_DEPOSIT_ACCOUNT_SOURCES),
                                Arrays.asList(US_SUPPORTED_COUNTRIES));
            } else {
                fanWalletFilters =
                        new FanWalletLaunchProperties.FanWalletFilters(Arrays.asList(CA_DEPOSIT_ACCOUNT_SOURCES),
                                Arrays.asList(CA_SUPPORTED_COUNTRIES));
            }
        } else {
            // Every other flow, refund included, offers only credit cards across US and CA.
            fanWalletFilters = new FanWalletLaunchProperties.FanWalletFilters(Arrays.asList(FILTER_CREDITCARD),
                            Arrays.asList(ALL_SUPPORTED_COUNTRIES));
        }

        final FanWalletLaunchProperties fanWalletLaunchProperties = new FanWalletLaunchProperties("presence.sdk",
                fanWalletClientToken, fanAccessToken, LocaleHelper.getAcceptLanguageHeader(), flags, fanWalletFilters);

        String launchJson = fanWalletLaunchProperties.toJsonString();
        // the config and the url carry the tokens, so their content is not logged
        Log.i(TAG, "Fan Wallet Config created");

        String fullUrl = TmxGlobalConstants.FAN_WALLET_BASE_URL + "?qprops=" + launchJson;
        Log.i(TAG, "Fan Wallet Url created");

        return fullUrl;
    }
}
