/*
 * Builds the address of a web login page from configuration, the signed-in user's name, device
 * details and the view's current flow, then has the view load it. It also turns the page's outcome
 * into stored tokens and listener notifications. onTakeView must run before the rest: it sets
 * mView and ConfigManager, which most methods use without a null check. The view reports page
 * loading through setLoadDirty, setLoaded and setError, and isError reads the result. Offline or
 * page failures show an error fragment whose retry runs refreshView again, rebuilding the address
 * with a fresh session id.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.DeviceIdUtils;
import com.dranotix.presencesdk.util.LocaleHelper;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

import java.util.UUID;

import org.json.JSONObject;

class DualLoginPresenter {

    private static final String TAG = DualLoginPresenter.class.getSimpleName();

    private static final String URL_PARAM_THEME = "theme";
    private static final String URL_PARAM_CHANNEL = "f_ui.channel";
    private static final String URL_PARAM_MODE = "f_ui.mode";
    private static final String URL_PARAM_DISPLAY_NAME = "f_ui.displayName";
    private static final String URL_PARAM_LOGO = "f_ui.loginTitleLogo";
    private static final String URL_PARAM_TITLE = "f_ui.loginTitle";
    private static final String URL_PARAM_SUBTITLE = "f_ui.loginSubtitle";
    private static final String URL_PARAM_SECONDLOGO = "f_ui.secondaryLogo";
    private static final String URL_PARAM_CUSTOM_LINKS = "f_ui.customLinkText";
    private static final String URL_PARAM_USERNAME = "f_ui.loginUserName";
    private static final String URL_PARAM_STYLE = "style";
    private static final String URL_PARAM_DEVICE_MAKE = "f_deviceInfo.make";
    private static final String URL_PARAM_DEVICE_MODEL = "f_deviceInfo.model";
    private static final String URL_PARAM_DEVICE_OS = "f_deviceInfo.os";
    private static final String URL_PARAM_DEVICE_OS_VERSION = "f_deviceInfo.osVersion";
    private static final String URL_PARAM_DEVICE_SDK_VERSION = "f_deviceInfo.sdkVersion";
    private static final String URL_PARAM_DEVICE_ID = "f_deviceInfo.id";
    private static final String URL_PARAM_DEVICE_ADVERT_ID = "f_deviceInfo.advertiserId";
    private static final String URL_PARAM_DEVICE_CUSTOM_DATA = "f_deviceInfo.customData";
    private static final String URL_PARAM_LINKED_ACCOUNT = "f_linkedAccount";
    private static final String URL_PARAM_SESSION_ID = "f_sessionID";
    private static final String URL_PARAM_LOCALE = "locale";
    private static final String URL_PARAM_OVERLAY_STYLE = "f_overlayStyle";
    private static final String URL_PARAM_TOKEN = "f_passwordReset.token";
    private static final String URL_PARAM_RESET_PASSWORD_POPUP = "f_ui.isPasswordResetModalOpen";
    private static final String URL_PARAM_FORGOT_PASSWORD_POPUP = "f_ui.isForgotPasswordModalOpen";
    private static final String URL_PARAM_CREATE_ACCOUNT_POPUP = "f_ui.isSignupModalOpen";
    private static final String URL_PARAM_COUNTRY_CODE = "f_countryCode";
    private static final String URL_VALUE_CHANNEL = "webview";
    private static final String URL_VALUE_THEME_NEW = "TMNEW";
    private static final String URL_VALUE_OVERLAY_STYLE_FULLSCREEN = "fullscreenHeaderless";

    /**
     * Decides which backends get a LOGIN_CANCELLED notice in onDualLoginCancelled, and is sent as
     * the mode parameter by its enum name.
     */
    private final DualLoginView.LoginMode loginMode;

    private DualLoginView mView;

    private ConfigManager mConfigManager;

    /**
     * True only between setError and the next setLoadDirty, so callers can tell a failed page load
     * from a finished one.
     */
    private boolean loadError = false;

    DualLoginPresenter(DualLoginView.LoginMode mode) {
        loginMode = mode;
    }

    /**
     * Called when a new load begins: it clears any earlier error so isError reflects only this
     * attempt, and turns the spinner on.
     */
    void setLoadDirty() {
        loadError = false;
        mView.setProgress(true);
    }

    void setLoaded() {
        mView.setProgress(false);
    }

    void setError() {
        loadError = true;
        mView.setProgress(false);
    }

    boolean isError() {
        return loadError;
    }

    /**
     * A null view is ignored and the earlier one is kept. ConfigManager is fetched only on the
     * first call, but refreshView runs on every call, so each attach builds a new address.
     */
    void onTakeView(DualLoginView view) {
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
     * Shows the offline error if the device has no connection, otherwise builds the
     * dual login URL and loads it in the view.
     */
    private void refreshView() {
        if (mView != null) {

            // Stops before any address is built, so no login counter change and no page load
            // happen while offline; the retry button on the offline error calls this method again.
            if (!TmxNetworkUtil.isDeviceConnected(mView.getApplicationContext())) {
                showError(TmxNotificationInfoView.NotificationInfoState.OFFLINE_ERROR, 0, "Device is not connected");
                return;
            }

            Uri.Builder dualLoginUriBuilder = Uri.parse(TmxGlobalConstants.IDENTITY_LOGIN_URL).buildUpon();
            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_THEME, URL_VALUE_THEME_NEW);
            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_CHANNEL, URL_VALUE_CHANNEL);
            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_MODE, loginMode.name());
            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_DISPLAY_NAME, mConfigManager.getTeamDisplayName());
            if (!TextUtils.isEmpty(mConfigManager.getDualLoginParamLogo())) {
                dualLoginUriBuilder.appendQueryParameter(URL_PARAM_LOGO, mConfigManager.getDualLoginParamLogo());
            }
            if (!TextUtils.isEmpty(mConfigManager.getDualLoginParamTitle())) {
                dualLoginUriBuilder.appendQueryParameter(URL_PARAM_TITLE, mConfigManager.getDualLoginParamTitle());
            }
            if (!TextUtils.isEmpty(mConfigManager.getDualLoginParamSubTitle())) {
                dualLoginUriBuilder.appendQueryParameter(URL_PARAM_SUBTITLE, mConfigManager.getDualLoginParamSubTitle());
            }
            if (!TextUtils.isEmpty(mConfigManager.getTeamDisplayLogoURL())) {
                dualLoginUriBuilder.appendQueryParameter(URL_PARAM_SECONDLOGO, mConfigManager.getTeamDisplayLogoURL());
            }

            // Because the account option is a single value, at most one of the two strings is
            // added. When the option is neither, the parameter is still sent with an empty value.
            String customLinksText = "";
            customLinksText += (PresenceSDK.getPresenceSDK(mView).getLoginAccountOptionButton() == PresenceSDK.LoginAccountOption.FORGOT_PASSWORD)? mView.getResources().getString(R.string.presence_sdk_login_opening_forgot_password) : "";
            customLinksText += (PresenceSDK.getPresenceSDK(mView).getLoginAccountOptionButton() == PresenceSDK.LoginAccountOption.CREATE_ACCOUNT)? mView.getResources().getString(R.string.presence_sdk_login_opening_create_account) : "";

            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_CUSTOM_LINKS, customLinksText);

            // Host is checked first and Archtics second, so a user logged into both gets the
            // Archtics "First Last" form. A null or empty result leaves the username parameter
            // off.
            String username = null;
            if (PresenceSDK.getPresenceSDK(mView.getApplicationContext()).isLoggedIntoHost()) {
                UserInfoManager.MemberInfo userinfo = UserInfoManager.getInstance(mView.getApplicationContext()).getMemberInfoFromStorage(TMLoginApi.BackendName.HOST);
                if (userinfo != null) {
                    username = CommonUtils.getNameString(userinfo.getFirstName(), userinfo.getLastName());
                }

            }
            if (PresenceSDK.getPresenceSDK(mView.getApplicationContext()).isLoggedIntoTeam()) {
                UserInfoManager.MemberInfo userinfo = UserInfoManager.getInstance(mView.getApplicationContext()).getMemberInfoFromStorage(TMLoginApi.BackendName.ARCHTICS);
                if (userinfo != null) {
                   username = userinfo.getFirstName() + " " + userinfo.getLastName();
                }
            }
            if (!TextUtils.isEmpty(username)) {
                dualLoginUriBuilder.appendQueryParameter(URL_PARAM_USERNAME, username);
            }

            // Any failure while building the style JSON skips only the style parameter; the rest
            // of the address is still built and loaded.
            JSONObject style = new JSONObject();
            try {
                style.put("buttonColor", PresenceSdkBrandingColor.getHexBrandingColor(mView.getApplicationContext()));
                style.put("buttonColorText", PresenceSdkThemeUtil.getTheme(mView.getApplicationContext()).getHexColor());
                style.put("fontFamily", ConfigManager.getInstance(mView.getApplicationContext()).mTypeFace);
                dualLoginUriBuilder.appendQueryParameter(URL_PARAM_STYLE, style.toString());
            } catch (Exception e) {
                Log.e(TAG, "Error setting Style for DualLogin");
            }

            // Device Info
            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_DEVICE_MAKE, Build.MANUFACTURER);
            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_DEVICE_MODEL, Build.MODEL);
            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_DEVICE_OS, "Android");
            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_DEVICE_OS_VERSION, Build.VERSION.RELEASE);
            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_DEVICE_SDK_VERSION, String.valueOf(Build.VERSION.SDK_INT));
            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_DEVICE_ID, DeviceIdUtils.getUniqueUserId(mView.getApplicationContext()));

            // Unique Session Id
            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_SESSION_ID, UUID.randomUUID().toString());

            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_LOCALE, LocaleHelper.getLocaleForWeb(mView.getApplicationContext()));

            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_OVERLAY_STYLE, URL_VALUE_OVERLAY_STYLE_FULLSCREEN);

            // A non-empty reset token is sent together with the reset popup flag, so the page
            // opens on the password reset dialog.
            if (!TextUtils.isEmpty(mView.passwordResetToken)) {
                dualLoginUriBuilder.appendQueryParameter(URL_PARAM_TOKEN, mView.passwordResetToken);
                dualLoginUriBuilder.appendQueryParameter(URL_PARAM_RESET_PASSWORD_POPUP, "true");
            }

            // The flow value comes from the view; forgotPasswordHost and createAccountHost launch
            // web views with these same constants.
            if (mView.flow == TMLoginApi.FLOW_FORGOT_PASSWORD) {
                dualLoginUriBuilder.appendQueryParameter(URL_PARAM_FORGOT_PASSWORD_POPUP, "true");
            }

            if (mView.flow == TMLoginApi.FLOW_CREATE_ACCOUNT) {
                dualLoginUriBuilder.appendQueryParameter(URL_PARAM_CREATE_ACCOUNT_POPUP, "true");
            }

            // Only these two locales add a country code, compared without case: "en-au" gives AU,
            // "en-NZ" gives NZ, and "en-US" adds nothing.
            if (mConfigManager.getLocale().equalsIgnoreCase("en-AU")) {
                dualLoginUriBuilder.appendQueryParameter(URL_PARAM_COUNTRY_CODE, "AU");
            } else if (mConfigManager.getLocale().equalsIgnoreCase("en-NZ")) {
                dualLoginUriBuilder.appendQueryParameter(URL_PARAM_COUNTRY_CODE, "NZ");
            }

            // Reset then increment leaves the counter at one for each fresh page build, so a retry
            // does not add to the earlier attempt's count.
            TmxLoginCounter.getInstance().resetLoginRequests();
            TmxLoginCounter.getInstance().incLoginRequests();

            // Only the base URL is logged; the query carries the password reset token
            Log.d(TAG, "URL=" + TmxGlobalConstants.IDENTITY_LOGIN_URL);
            storeUrl = dualLoginUriBuilder.toString();
            mView.showLogInPage(dualLoginUriBuilder.toString());
        }
    }

    /**
     * Holds the last full address from refreshView, including query values such as the reset
     * token; it is null until a build finishes.
     */
    String storeUrl;

    /**
     * Returns a new model on each call, tied to the current view and this presenter.
     */
    DualLoginModel getLoginModel() {
        return new DualLoginModel(mView, this);
    }

    /**
     * Parses the page's JSON reply and stores tokens per backend. A backend is skipped entirely
     * when its access token is empty, so a host-only login writes nothing for Archtics.
     */
    void onDualLoginCompleted(String response) {

        DualLoginInfoBody loginInfo = DualLoginInfoBody.fromJson(response);
        String hostAccessToken = loginInfo.getAccessToken(TMLoginApi.BackendName.HOST);
        String archticsAccessToken = loginInfo.getAccessToken(TMLoginApi.BackendName.ARCHTICS);
        String hostRefreshToken = loginInfo.getRefereshToken(TMLoginApi.BackendName.HOST);
        String archticsRefreshToken = loginInfo.getRefereshToken(TMLoginApi.BackendName.ARCHTICS);
        int hostAccessTokenExpiration = loginInfo.getTokenExpiration(TMLoginApi.BackendName.HOST);
        int archticsAccessTokenExpiration = loginInfo.getTokenExpiration(TMLoginApi.BackendName.ARCHTICS);
        String hmacId = loginInfo.getHmacId(TMLoginApi.BackendName.HOST);
        boolean hostDoNotSell = loginInfo.getDoNotSell(TMLoginApi.BackendName.HOST);
        boolean archticsDoNotSell = loginInfo.getDoNotSell(TMLoginApi.BackendName.ARCHTICS);

        if (mView != null && mView.getApplicationContext() != null) {

            if (!TextUtils.isEmpty(hostAccessToken)) {
                // The stored expiry is half the token lifetime from now: with an expiration of
                // 3600 seconds, 3600 * 1000 / 2 adds 1,800,000 ms, so the token counts as stale
                // after thirty minutes. requestUserInfo starts the user info fetch that
                // onDualLoginFinished waits on.
                TokenManager.getInstance(mView.getApplicationContext()).writeAuthorizationTokens(TMLoginApi.BackendName.HOST, hostAccessToken, hostRefreshToken, System.currentTimeMillis() + (hostAccessTokenExpiration * 1000) / 2, null);
                UserInfoManager.getInstance(mView.getApplicationContext()).requestUserInfo(TMLoginApi.BackendName.HOST);

                // The HMAC id is stored only when one of these app checks passes; the do-not-sell
                // flag is stored for any host login.
                if (CommonUtils.checkIfTmApp(mView.getApplicationContext()) || CommonUtils.checkIfLnApp(mView.getApplicationContext())) {
                    TokenManager.getInstance(mView.getApplicationContext()).setHostHmacId(hmacId);
                }
                TokenManager.getInstance(mView.getApplicationContext()).setHostDoNotSell(hostDoNotSell);
            }
            if (!TextUtils.isEmpty(archticsAccessToken)) {
                TokenManager.getInstance(mView.getApplicationContext()).writeAuthorizationTokens(TMLoginApi.BackendName.ARCHTICS, archticsAccessToken, archticsRefreshToken, System.currentTimeMillis() + (archticsAccessTokenExpiration * 1000) / 2, null);
                UserInfoManager.getInstance(mView.getApplicationContext()).requestUserInfo(TMLoginApi.BackendName.ARCHTICS);
                TokenManager.getInstance(mView.getApplicationContext()).setArchticsDoNotSell(archticsDoNotSell);
            }

        } else {
            Log.e(TAG, "DualLogin Completed but cannot save tokens - view or context is null!");
        }

    }

    /**
     * Closes the view first and clears the login counter. Listeners hear of the cancel only for
     * the backends the mode covers; dualLogin notifies host and then Archtics.
     */
    void onDualLoginCancelled() {
        mView.finish();

        TmxLoginCounter.getInstance().resetLoginRequests();

        if (loginMode == DualLoginView.LoginMode.archticsLogin) {
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_CANCELLED, TMLoginApi.BackendName.ARCHTICS);
        }
        if (loginMode == DualLoginView.LoginMode.hostLogin) {
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_CANCELLED, TMLoginApi.BackendName.HOST);
        }
        if (loginMode == DualLoginView.LoginMode.dualLogin) {
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_CANCELLED, TMLoginApi.BackendName.HOST);
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_CANCELLED, TMLoginApi.BackendName.ARCHTICS);
        }
    }

    /**
     * The result string is not read. Completion is announced only when no user info request is
     * still pending, so the info fetched after onDualLoginCompleted can arrive first.
     */
    void onDualLoginFinished(String result) {
        mView.finish();
        TmxLoginNotifier.getInstance().notifyCompleteIfNoUserInfoPending(mView.getApplicationContext());
    }

    /**
     * Shows the error container and swaps in a notification fragment built from a bundle holding
     * the error state and a fixed error type key.
     */
    public void showError(TmxNotificationInfoView.NotificationInfoState errorType, int statusCode, String message) {
        final View errorContainer = mView.findViewById(R.id.presence_sdk_DualLoginView_FragmentContainer);
        errorContainer.setVisibility(View.VISIBLE);

        Bundle errorDualLoginBundle = new Bundle();
        errorDualLoginBundle.putString("error_type_key", "dual_login_error");
        errorDualLoginBundle.putSerializable("notification_info_state_key", errorType);

        final TmxNotificationInfoView fragment = TmxNotificationInfoView.newInstance(errorDualLoginBundle);
        fragment.setRetryCallback(new TmxNotificationInfoView.RetryCallback() {
            @Override
            public void onRetry(TmxNotificationInfoView.NotificationInfoState errorCondition) {
                // These four states hide the error container and rebuild and reload the page; any
                // other state leaves the error on screen.
                switch (errorCondition) {
                    case OFFLINE_ERROR:
                    case DUAL_LOGIN_ERROR_FATAL:
                    case DUAL_LOGIN_ERROR_APIGEE:
                    case DUAL_LOGIN_ERROR_JS:
                        errorContainer.setVisibility(View.GONE);
                        refreshView();
                        break;
                    default:
                        break;
                }
            }
        });

        // commitAllowingStateLoss lets the error appear even after the activity's state has been
        // saved, where a plain commit would throw.
        mView.getSupportFragmentManager().beginTransaction()
                .replace(R.id.presence_sdk_DualLoginView_FragmentContainer, fragment, "ErrorView")
                .commitAllowingStateLoss();
    }

    /**
     * Hides the sliding panel before opening the Archtics screen over the login view.
     */
    void forgotPasswordArchtics() {
        mView.hideSlidingPanel();
        CommonUtils.launchForgotPasswordArchtics(mView);
    }

    /**
     * Opens a host web view in the forgot-password flow; with that flow, refreshView adds the
     * forgot-password popup flag.
     */
    void forgotPasswordHost() {
        mView.hideSlidingPanel();
        CommonUtils.launchWebView(mView, TMLoginApi.BackendName.HOST, TMLoginApi.FLOW_FORGOT_PASSWORD);
    }

    void createAccountArchtics() {
        mView.hideSlidingPanel();
        CommonUtils.launchForgotPasswordArchtics(mView);
    }

    /**
     * Opens a host web view in the create-account flow, which makes refreshView add the signup
     * popup flag.
     */
    void createAccountHost() {
        mView.hideSlidingPanel();
        CommonUtils.launchWebView(mView, TMLoginApi.BackendName.HOST, TMLoginApi.FLOW_CREATE_ACCOUNT);
    }

    /**
     * Takes the caller's context rather than mView, so it does not need a view to be attached
     * first.
     */
    void showTerms(Context context) {
        CommonUtils.showTermsAndConditions(context);
    }
}
