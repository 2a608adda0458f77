/*
 * Presents the identity web login screen and collects its outcome. Once onTakeView supplies a
 * view, refreshView builds the login URL from theme, branding, device and flow settings, logs a
 * masked copy and has the view load it. When offline, it shows a retryable error fragment instead.
 * The view then reports back: onDualLoginCompleted stores host and Archtics tokens and requests
 * user info, while cancel or finish closes the view and notifies TMLoginApi. The load flags, the
 * view reference and the config manager are shared state that every method after onTakeView
 * depends on.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.common.TmxNotificationInfoView;
import com.dranotix.presencesdk.entrance.EntranceView;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.GameDayHelper;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

import java.util.Locale;

import org.json.JSONObject;

class  DualLoginPresenter {
    private static final String TAG = DualLoginPresenter.class.getSimpleName();
    /**
     * Query parameter names sent to the identity page. Each is added once per refreshView call,
     * and several only under a condition.
     */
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

    /**
     * Fixed values for the channel, theme and overlay style parameters. They are the same on every
     * request, unlike the config-driven parameters.
     */
    private static final String URL_VALUE_CHANNEL = "webview";
    private static final String URL_VALUE_THEME_NEW = "TMNEW";
    private static final String URL_VALUE_OVERLAY_STYLE_FULLSCREEN = "fullscreenHeaderless";

    private ConfigManager mConfigManager;
    private final DualLoginView.LoginMode loginMode;
    private DualLoginView mView;
    private boolean loadCompleted = false;
    private boolean loadError = false;
    /**
     * Holds the last URL built by refreshView, including an unmasked password reset token if one
     * was set. Only the logged copy is masked.
     */
    String storeUrl;

    DualLoginPresenter(DualLoginView.LoginMode loginMode) {
        this.loginMode = loginMode;
    }
    /**
     * Marks a new load as pending by clearing both flags and showing progress. Needs mView, so it
     * must not run before onTakeView has stored a view.
     */
    void setLoadDirty() {
        loadCompleted = false;
        loadError = false;
        mView.setProgress(true);
    }
    void setLoaded() {
        loadCompleted = true;
        mView.setProgress(false);
    }
    /**
     * An error also counts as completed, so isLoaded returns true after a failure; callers must
     * check isError to tell success from failure.
     */
    void setError() {
        loadCompleted = true;
        loadError = true;
        mView.setProgress(false);
    }
    boolean isError() {
        return loadError;
    }
    public boolean isLoaded() {
        return loadCompleted;
    }
    /**
     * A null view is ignored, which keeps any earlier view and config manager. Each non-null view
     * triggers a fresh URL build and load.
     */
    void onTakeView(DualLoginView view) {
        if (null == view) {
            return;
        }
        this.mView = view;
        // Make the config manager if needed
        if (mConfigManager == null) {
            mConfigManager = ConfigManager.getInstance(mView.getApplicationContext());
        }
        refreshView();
    }

    private void refreshView() {

        if (mView != null) {
            // When offline, the page is never requested. The offline error's retry callback calls
            // refreshView again, so connectivity is rechecked on every retry.
            boolean isConnected = TmxNetworkUtil.isDeviceConnected(mView.getApplicationContext());
            if (!isConnected) {
                showError(TmxNotificationInfoView.NotificationInfoState.OFFLINE_ERROR,
                        0,"Device is not connected");
                return;
            }
            Uri.Builder dualLoginUriBuilder = Uri.parse("https://identity.dranotix.com/")
                    .buildUpon();
            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_THEME, URL_VALUE_THEME_NEW);
            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_CHANNEL,URL_VALUE_CHANNEL);
            // The mode parameter is the enum constant's name as written, for example dualLogin.
            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_MODE, loginMode.name());
            dualLoginUriBuilder
                    .appendQueryParameter(URL_PARAM_DISPLAY_NAME, mConfigManager.getTeamDisplayName());
            if (!TextUtils.isEmpty(mConfigManager.getTeamDisplayLogoURL())) {
                dualLoginUriBuilder
                        .appendQueryParameter(URL_PARAM_SECONDLOGO, mConfigManager.getTeamDisplayLogoURL());
            }

            // Both checks read the same option, so at most one string is appended. If neither
            // matches, the parameter is still sent with an empty value.
            String customLinksText = "";
            if (PresenceSDK.getPresenceSDK(mView).getLoginAccountOptionButton() == PresenceSDK.LoginAccountOption.FORGOT_PASSWORD) {
                customLinksText = customLinksText + mView.getResources().getString(R.string.presence_sdk_login_opening_forgot_password);
            }
            if (PresenceSDK.getPresenceSDK(mView).getLoginAccountOptionButton() == PresenceSDK.LoginAccountOption.CREATE_ACCOUNT) {
                customLinksText = customLinksText + mView.getResources().getString(R.string.presence_sdk_login_opening_create_account);
            }
            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_CUSTOM_LINKS, customLinksText);

            // Background and button text colours both come from the theme colour; the button fill
            // uses the branding colour. If any put fails, the whole style parameter is left out
            // and the URL is still built without it.
            JSONObject style = new JSONObject();
            try {
                style.put("backgroundColor",PresenceSdkThemeUtil.getTheme(mView.getApplicationContext()).getHexColor());
                style.put("buttonColor",PresenceSdkBrandingColor.getHexBrandingColor(mView.getApplicationContext()));
                style.put("buttonColorText",PresenceSdkThemeUtil.getTheme(mView.getApplicationContext()).getHexColor());
                style.put("fontFamily",PresenceSDK.getPresenceSDK(mView.getApplicationContext()).getTypeFace());
                dualLoginUriBuilder.appendQueryParameter(URL_PARAM_STYLE, style.toString());
            }catch (Exception e){
                Log.e(TAG, "Error setting Style for DualLogin");
            }
            dualLoginUriBuilder.appendQueryParameter(URL_PARAM_DEVICE_OS, "Android" );
            // Lowercases the default locale's string form; for example, Locale en_US becomes
            // "en_us".
            dualLoginUriBuilder
                    .appendQueryParameter(URL_PARAM_LOCALE, Locale.getDefault().toString().toLowerCase());
            dualLoginUriBuilder
                    .appendQueryParameter(URL_PARAM_OVERLAY_STYLE, URL_VALUE_OVERLAY_STYLE_FULLSCREEN);
            // A non-empty token both passes the token and asks the page to open its reset-password
            // dialog.
            if (!TextUtils.isEmpty(mView.passwordResetToken)) {
                dualLoginUriBuilder.appendQueryParameter(URL_PARAM_TOKEN, mView.passwordResetToken);
                dualLoginUriBuilder.appendQueryParameter(URL_PARAM_RESET_PASSWORD_POPUP,"true");
            }
            // 20 = forgot password flow
            if (mView.flow == 20) {
                dualLoginUriBuilder
                        .appendQueryParameter(URL_PARAM_FORGOT_PASSWORD_POPUP, "true");
            }
            // 10 = create account flow
            if (mView.flow == 10) {
                dualLoginUriBuilder
                        .appendQueryParameter(URL_PARAM_CREATE_ACCOUNT_POPUP, "true");
            }
            // Save the webview request state
            TMLoginApi.getInstance(mView.getApplicationContext()).resetLoginRequests();
            // Resetting and then incrementing leaves exactly one login request recorded for this
            // page load, even after a retry.
            TMLoginApi.getInstance(mView.getApplicationContext()).incLoginRequests();

            // Keep the password reset token out of the log
            String loggedUrl = dualLoginUriBuilder.toString();
            if (!TextUtils.isEmpty(mView.passwordResetToken)) {
                // The token is masked in its URL-encoded form, because that is how it appears in
                // the built string. storeUrl and the loaded page keep the real value.
                loggedUrl = loggedUrl.replace(Uri.encode(mView.passwordResetToken), "***");
            }
            Log.d("DualLogin","URL="+loggedUrl);
            storeUrl = dualLoginUriBuilder.toString();
            mView.showLogInPage(dualLoginUriBuilder.toString());
        }
    }

    DualLoginModel getLoginModel(){
        return new DualLoginModel(mView,this);
    }

    /**
     * Reads tokens, refresh tokens, lifetimes and the HMAC id for both backends from the JSON
     * body. A backend is stored only when its access token is non-empty. The view is not closed
     * here; onDualLoginFinished does that.
     */
    void onDualLoginCompleted(String dualLoginInfobodyString) {
        DualLoginInfoBody dualLoginInfoBody = DualLoginInfoBody.fromJson(dualLoginInfobodyString);
        String hostAccessToken = dualLoginInfoBody.getAccessToken(TMLoginApi.BackendName.HOST);
        String archticsAccessToken = dualLoginInfoBody.getAccessToken(TMLoginApi.BackendName.ARCHTICS);
        String hostRefreshToken = dualLoginInfoBody.getRefereshToken(TMLoginApi.BackendName.HOST);
        String archticsRefreshToken = dualLoginInfoBody.getRefereshToken(TMLoginApi.BackendName.ARCHTICS);
        int hostExpiration = dualLoginInfoBody.getTokenExpiration(TMLoginApi.BackendName.HOST);
        int archticsExpiration = dualLoginInfoBody.getTokenExpiration(TMLoginApi.BackendName.ARCHTICS);
        String hMacID = dualLoginInfoBody.getHmacId(TMLoginApi.BackendName.HOST);

        // Save the tokens
        if (mView == null || mView.getApplicationContext() == null) {
            Log.e(TAG, "DualLogin Completed but cannot save tokens - view or context is null!");
        } else {
            if (!TextUtils.isEmpty(hostAccessToken)) {
                // The stored expiry is half the reported lifetime; for example, 3600 seconds gives
                // now + 3600*1000/2 = now + 1,800,000 ms, or 30 minutes. This makes the token
                // count as expired well before the server's limit.
                TokenManager.getInstance(mView.getApplicationContext()).writeAuthorizationTokens(
                        TMLoginApi.BackendName.HOST, hostAccessToken, hostRefreshToken,
                        System.currentTimeMillis() + hostExpiration * 1000 / 2, null);
                UserInfoManager.getInstance(mView.getApplicationContext())
                        .requestUserInfo(TMLoginApi.BackendName.HOST);
                // The host HMAC id is saved only when the config reports the host app; otherwise
                // the parsed value is dropped.
                if (ConfigManager.getInstance(mView.getApplicationContext()).checkIfTmApp()) {
                    TokenManager.getInstance(mView.getApplicationContext()).setHostHmacId(hMacID);
                }
            }
            if (!TextUtils.isEmpty(archticsAccessToken)) {
                TokenManager.getInstance(mView.getApplicationContext()).writeAuthorizationTokens(
                        TMLoginApi.BackendName.ARCHTICS, archticsAccessToken, archticsRefreshToken,
                        System.currentTimeMillis() + archticsExpiration * 1000 / 2, null);
                UserInfoManager.getInstance(mView.getApplicationContext())
                        .requestUserInfo(TMLoginApi.BackendName.ARCHTICS);
            }
        }
    }

    /**
     * Closes the view first, then sends cancel notices by mode. dualLogin notifies both backends,
     * while the single-backend modes notify only their own.
     */
    void onDualLoginCancelled() {
        mView.finish();
        if (loginMode == DualLoginView.LoginMode.archticsLogin) {
            TMLoginApi.getInstance(mView.getApplicationContext())
                    .notifyLoginCancelled(TMLoginApi.BackendName.ARCHTICS);
        }
        if (loginMode == DualLoginView.LoginMode.hostLogin) {
            TMLoginApi.getInstance(mView.getApplicationContext())
                    .notifyLoginCancelled(TMLoginApi.BackendName.HOST);
        }
        if (loginMode == DualLoginView.LoginMode.dualLogin) {
            TMLoginApi.getInstance(mView.getApplicationContext())
                    .notifyLoginCancelled(TMLoginApi.BackendName.HOST);
            TMLoginApi.getInstance(mView.getApplicationContext())
                    .notifyLoginCancelled(TMLoginApi.BackendName.ARCHTICS);
        }
    }

    /**
     * The personalization argument is unused. Completion is signalled only through
     * notifyCompleteIfNoUserInfoPending, which relates to the user info requests started in
     * onDualLoginCompleted.
     */
    void onDualLoginFinished(String loginModePersonalizationExtra) {
        mView.finish();
        TMLoginApi.getInstance(mView.getApplicationContext()).notifyCompleteIfNoUserInfoPending();
    }


    /*
     * ***********************************************************
     *  Presenter Error Notification handling
     *
     */
    public void showError(TmxNotificationInfoView.NotificationInfoState errorType,
                          int errorCode,
                          String errorString) {

        // Bring up the container
        final View errorContainer = mView.findViewById(R.id.presence_sdk_DualLoginView_FragmentContainer);
        // The container that holds the error fragment is shown here and hidden again only by a
        // retry for one of the handled states.
        errorContainer.setVisibility(View.VISIBLE);

        // Make the notifier
        final Bundle extras = new Bundle();
        extras.putString("error_type_key", "dual_login_error");
        extras.putSerializable("notification_info_state_key", errorType);
        final TmxNotificationInfoView fragment = TmxNotificationInfoView.newInstance(extras);
        // Only these four states reload the page on retry. Any other state leaves the error
        // fragment in place and does nothing.
        fragment.setRetryCallback(new TmxNotificationInfoView.RetryCallback() {
            @Override
            public void onRetry(TmxNotificationInfoView.NotificationInfoState errorCondition) {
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

        // The state may be already saved so we can't make a stateful transaction
        mView.getSupportFragmentManager().beginTransaction()
                .replace(R.id.presence_sdk_DualLoginView_FragmentContainer, fragment, "ErrorView")
                .commitAllowingStateLoss();

        // The game-day fallback is tried only in modes that involve Archtics, and only when
        // GameDayHelper accepts the error code; the offline path passes code 0.
        if (loginMode == DualLoginView.LoginMode.archticsLogin || loginMode == DualLoginView.LoginMode.dualLogin) {
            if (GameDayHelper.shouldLaunchGameDay(errorCode)) {
                GameDayHelper.launchGameDayIfEnabled(mView.getApplicationContext());
            }
        }
    }

    /**
     * Each of these entry points hides the sliding panel before handing off to EntranceView, so
     * the panel does not stay open over the next screen.
     */
    void forgotPasswordArchtics() {
        mView.hideSlidingPanel();
        EntranceView.launchForgotPasswordArchtics(mView);
    }

    void forgotPasswordHost() {
        mView.hideSlidingPanel();
        // Passes flow 20, the value refreshView checks to open the forgot-password dialog.
        EntranceView.launchWebView(mView, TMLoginApi.BackendName.HOST, 20);
    }

    void createAccountArchtics() {
        mView.hideSlidingPanel();
        EntranceView.launchForgotPasswordArchtics(mView);
    }

    void createAccountHost() {
        mView.hideSlidingPanel();
        // Passes flow 10, the value refreshView checks to open the sign-up dialog.
        EntranceView.launchWebView(mView, TMLoginApi.BackendName.HOST, 10);
    }

    /**
     * Uses the caller's context rather than mView, so it does not depend on onTakeView having run.
     */
    void showTerms(Context context) {
        // Open the terms and conditions
        EntranceView.showTermsAndConditions(context);
    }
    }
