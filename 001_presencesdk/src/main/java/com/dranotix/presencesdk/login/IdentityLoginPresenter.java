package com.dranotix.presencesdk.login;

import android.net.Uri;
import android.text.TextUtils;

import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.util.Log;

import java.util.Locale;

/**
 * This is IDENTITY login presenter.
 */
public class IdentityLoginPresenter {

    private static final String TAG = IdentityLoginPresenter.class.getSimpleName();
    public static final String PARAM_GO_RESET_PASSWORD = "passwordreset";
    public static final String PARAM_GO_CREATE_ACCOUNT = "f_ui.isSignupModalOpen";
    private static final String PARAM_INTEGRATION_CLIENT = "f_integrationClient";
    private static final String TOKEN_PATH_FORMAT = "token";

    private IdentityLoginView mView;
    private TMLoginApi.BackendName mBackendName;

    /**
     * This is created once, from the first non-null view's application context, and kept
     * afterwards. The login model reads it in its constructor.
     */
    ConfigManager mConfigManager;

    /**
     * Constructors which assigns the first properties
     *
     * @param backendName will be the backend to connect to
     */
    IdentityLoginPresenter(TMLoginApi.BackendName backendName) {
        this.mBackendName = backendName;
    }

    /**
     * When we want to pass everything to this class, we take this as a view
     *
     * @param view is the present view we are using in the login
     */
    void onTakeView(IdentityLoginView view) {
        // A null view is ignored, so the last view stays as it was.
        if (null == view) {
            return;
        }

        this.mView = view;

        if (mConfigManager == null) {
            mConfigManager = ConfigManager.getInstance(mView.getApplicationContext());
        }

        refreshView();

    }


    /**
     * Builds the login URL for the requested flow and shows it in the view
     */
    private void refreshView() {

        if (mView != null) {

            // With no configuration for this backend, the screen closes through onBackPressed,
            // which also reports cancellation.
            final TMLoginConfiguration configuration = mConfigManager.getLoginConfiguration(mBackendName);

            if (null != configuration) {
                // Only one flow marker is added. Flow 20 appends the passwordreset path segment,
                // plus the token when it is present. Flow 10 opens signup, and any other value
                // sends the integration client.
                final Uri.Builder uriBuilder = Uri.parse(TmxGlobalConstants.IDENTITY_LOGIN_URL).buildUpon();

                // 20: reset password flow
                if (mView.flow == 20) {
                    uriBuilder.appendPath(PARAM_GO_RESET_PASSWORD);
                    if (!TextUtils.isEmpty(mView.token)) {
                        uriBuilder.appendQueryParameter(IdentityLoginPresenter.TOKEN_PATH_FORMAT, mView.token);
                    }
                // 10: create account flow
                } else if (mView.flow == 10) {
                    uriBuilder.appendQueryParameter(PARAM_GO_CREATE_ACCOUNT, String.valueOf(true));
                } else {
                    String paramValue = configuration.getIntegrationClientParamValue();
                    uriBuilder.appendQueryParameter(PARAM_INTEGRATION_CLIENT, paramValue);
                }

                // Locale.CANADA_FRENCH prints as "fr_CA", so only a default locale with exactly
                // that string adds the parameter.
                if (Locale.getDefault().toString().equalsIgnoreCase(Locale.CANADA_FRENCH.toString())) {
                    uriBuilder.appendQueryParameter("locale", "fr-CA");
                }

                String url = uriBuilder.toString();
                mView.showLogInPage(url);

            } else {
                mView.onBackPressed();
            }
        }
    }

    /**
     * This will generate a class made to assign events to the WebView
     *
     * @return will return a new generated IdentityLoginModel
     */
    IdentityLoginModel getLoginModel() {
        return new IdentityLoginModel(mView, mBackendName, this);
    }


    void onIdentityLoginCompleted(String response) {
        final IdentityLoginInfoBody identityLoginInfoBody = IdentityLoginInfoBody.fromJson(response);

        final String accessToken = identityLoginInfoBody.getAccessToken();
        final String refreshToken = identityLoginInfoBody.getRefereshToken();
        // Half the reported lifetime is stored as the expiry, in milliseconds. For example, 3600
        // seconds gives now plus 1,800,000 ms, so the token counts as expired after 30 minutes.
        final int tokenExpiration = identityLoginInfoBody.getTokenExpiration();

        // Save the tokens and start the UserInfo reloader
        if (mView != null && mView.getApplicationContext() != null) {
            // Tokens are always stored under HOST, whatever backend this presenter was created
            // for.
            TokenManager.getInstance(mView.getApplicationContext()).writeAuthorizationTokens(
                    TMLoginApi.BackendName.HOST, accessToken, refreshToken,
                    System.currentTimeMillis() + (tokenExpiration * 1000 / 2), null);
            UserInfoManager.getInstance(mView.getApplicationContext()).requestUserInfo(TMLoginApi.BackendName.HOST);
        } else {
            Log.e(TAG, "IdentityLogin Completed but cannot save tokens - view or context is null!");
        }
    }

    void onIdentityLoginCancelled() {
        TmxLoginNotifier.getInstance().notifyLoginListeners(
                PresenceLoginListener.Method.LOGIN_CANCELLED,
                mBackendName);
    }
}
