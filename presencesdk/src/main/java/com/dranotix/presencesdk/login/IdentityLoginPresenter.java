/*
 * Builds the address of the identity login web page and, once the page reports success, stores the
 * returned tokens and tells login listeners. The activity passes itself to onTakeView, which fills
 * mConfigManager from its context and then builds the address from the activity's flow and token,
 * the backend's login configuration, the host environment and the locales. It hands that address
 * back through showLogInPage. The activity later calls onIdentityLoginCompleted or
 * onIdentityLoginCancelled, and both end in a TmxLoginNotifier call. onTakeView with a real view
 * has to come first, since refreshView reads mConfigManager.
 */
package com.dranotix.presencesdk.login;

import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.util.LocaleHelper;
import com.dranotix.presencesdk.util.Log;

import java.util.Locale;

public class IdentityLoginPresenter {

    private static final String TAG = IdentityLoginPresenter.class.getSimpleName();
    public static final String PARAM_GO_RESET_PASSWORD = "passwordreset";
    public static final String PARAM_GO_CREATE_ACCOUNT = "f_ui.isSignupModalOpen";
    public static final String PARAM_COUNTRY_CODE = "f_countryCode";
    private static final String PARAM_INTEGRATION_CLIENT = "f_integrationClient";
    private static final String TOKEN_PATH_FORMAT = "token";
    private static final String URL_PARAM_LOCALE = "locale";
    private static final String PARAM_LOGIN_TYPE = "f_ui.mode";

    private final TMLoginApi.BackendName mBackendName;
    /**
     * Package-visible, and onTakeView only fills it while it is still null, so a value set
     * beforehand is kept.
     */
    ConfigManager mConfigManager;
    private IdentityLoginView mView;

    IdentityLoginPresenter(TMLoginApi.BackendName backendName) {
        mBackendName = backendName;
    }

    void onTakeView(IdentityLoginView view) {
        if (null == view) {
            return;
        }
        mView = view;
        if (mConfigManager == null) {
            mConfigManager = ConfigManager.getInstance(mView.getApplicationContext());
        }
        refreshView();
    }

    /**
     * Does nothing without a view. A missing login configuration for the backend makes the view go
     * back, and the view's onBackPressed then reports LOGIN_CANCELLED.
     */
    private void refreshView() {
        if (mView != null) {
            TMLoginConfiguration loginConfig = mConfigManager.getLoginConfiguration(
                    mBackendName);
            if (loginConfig != null) {
                Uri.Builder loginUrlBuilder =
                        Uri.parse(TmxGlobalConstants.IDENTITY_LOGIN_URL).buildUpon();
                // Exactly one flow branch runs, and the locale parameter below is added in every
                // case. For example, the forgot-password flow with token abc gives the base
                // address plus /passwordreset?token=abc, followed by &locale=.
                if (mView.flow == TMLoginApi.FLOW_FORGOT_PASSWORD) {
                    loginUrlBuilder.appendPath(PARAM_GO_RESET_PASSWORD);
                    if (!TextUtils.isEmpty(mView.token)) {
                        loginUrlBuilder.appendQueryParameter(TOKEN_PATH_FORMAT, mView.token);
                    }
                } else if (mView.flow == TMLoginApi.FLOW_CREATE_ACCOUNT) {
                    loginUrlBuilder.appendQueryParameter(PARAM_GO_CREATE_ACCOUNT,
                            String.valueOf(true));
                } else {
                    // Plain login flow: only this branch carries the integration client and the UK
                    // or es-MX country settings.
                    String integrationClientParamValue = loginConfig.getIntegrationClientParamValue();
                    loginUrlBuilder.appendQueryParameter(PARAM_INTEGRATION_CLIENT,
                            integrationClientParamValue);
                    if (mConfigManager.getHostEnvironment() == PresenceSDK.HostEnvironment.UK) {
                        loginUrlBuilder.appendQueryParameter(PARAM_COUNTRY_CODE, "UK");
                    }
                    if (mConfigManager.getLocale().equalsIgnoreCase("es-MX")) {
                        loginUrlBuilder.appendQueryParameter(PARAM_COUNTRY_CODE, "MX");
                        loginUrlBuilder.appendQueryParameter(PARAM_LOGIN_TYPE, "hostLogin");
                    }
                }

                // Locale.CANADA_FRENCH prints as fr_CA, so a default locale of fr_CA sends fr-CA.
                // Otherwise the web locale from LocaleHelper is used, and any value containing
                // es-us is sent as plain es.
                if (Locale.getDefault().toString().equalsIgnoreCase(Locale.CANADA_FRENCH.toString())) {
                    loginUrlBuilder.appendQueryParameter(URL_PARAM_LOCALE, "fr-CA");
                } else {
                    String hostLocale = LocaleHelper.getLocaleForWeb(mView.getApplicationContext());
                    if (hostLocale.contains("es-us")) {
                        hostLocale = "es";
                    }
                    loginUrlBuilder.appendQueryParameter(URL_PARAM_LOCALE, hostLocale);
                }

                mView.showLogInPage(loginUrlBuilder.toString());
            } else {
                mView.onBackPressed();
            }
        }
    }

    IdentityLoginModel getLoginModel() {
        // Builds a fresh model on each call; the view installs it as its WebViewClient.
        return new IdentityLoginModel(mView, mBackendName, this);
    }

    /**
     * Tokens are stored under the HOST backend whatever mBackendName is, while the failure notice
     * below uses mBackendName.
     */
    void onIdentityLoginCompleted(String body) {
        IdentityLoginInfoBody loginInfo = IdentityLoginInfoBody.fromJson(body);
        String accessToken = loginInfo.getAccessToken();
        String refereshToken = loginInfo.getRefereshToken();
        int expiresInSecond = loginInfo.getTokenExpiration();

        if (mView == null || mView.getApplicationContext() == null) {
            Log.e(TAG,
                    "IdentityLogin Completed but cannot save tokens - view or context is null!");
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_FAILED,
                    mBackendName);
        } else {
            // Expiry is stored at half the reported lifetime: 3600 seconds gives now plus 3600 *
            // 1000 / 2 = 1,800,000 ms, which is thirty minutes. The product is computed in long
            // because SECOND_IN_MILLIS is a long.
            TokenManager.getInstance(mView.getApplicationContext())
                    .writeAuthorizationTokens(TMLoginApi.BackendName.HOST, accessToken,
                                              refereshToken,
                                              System.currentTimeMillis() +
                                                      (expiresInSecond * DateUtils.SECOND_IN_MILLIS) / 2,
                                              null);

            UserInfoManager.getInstance(mView.getApplicationContext()).requestUserInfo(
                    TMLoginApi.BackendName.HOST);
            // Notify success.
            TmxLoginNotifier.getInstance().notifyLoginListeners(null);
        }
    }

    /**
     * Reached from the toolbar's home button and from a back press, and both of those also close
     * the activity.
     */
    void onIdentityLoginCancelled() {
        TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_CANCELLED, mBackendName);
    }
}
