/*
 * Drives the identity login screen. When IdentityLoginView hands itself over, the presenter builds
 * the login URL for the requested flow and tells the view to load it, supplying a fresh
 * IdentityLoginModel as the page's WebViewClient. When the page reports completion, the response
 * is parsed, tokens are stored through TokenManager and a user info request is started;
 * cancellations are forwarded to TMLoginApi. The ConfigManager is created lazily from the view's
 * application context on the first non-null onTakeView, and IdentityLoginModel reads it through
 * the package-private field.
 */
package com.dranotix.presencesdk.login;

import android.net.Uri;
import android.text.TextUtils;

import com.dranotix.presencesdk.login.TMLoginApi.BackendName;
import com.dranotix.presencesdk.util.Log;

public class IdentityLoginPresenter {
    private static final String TAG = IdentityLoginPresenter.class.getSimpleName();
    public static final String PARAM_GO_RESET_PASSWORD = "passwordreset";
    public static final String PARAM_GO_CREATE_ACCOUNT = "f_ui.isSignupModalOpen";
    private static final String PARAM_INTEGRATION_CLIENT = "f_integrationClient";
    private static final String TOKEN_PATH_FORMAT = "token";

    private IdentityLoginView mView;
    private BackendName mBackendName;

    /**
     * Package-private so IdentityLoginModel can read the login configuration. It is null until the
     * first onTakeView with a non-null view.
     */
    ConfigManager mConfigManager;

    IdentityLoginPresenter(BackendName backendName) {
        mBackendName = backendName;
    }

    /**
     * A null view returns at once and keeps the previous view reference. A non-null view triggers
     * an immediate URL rebuild and load.
     */
    void onTakeView(IdentityLoginView view) {
        if (null == view) {
            return;
        }
        mView = view;

        if (mConfigManager==null)
        {
            mConfigManager = ConfigManager.getInstance(mView.getApplicationContext());
        }

        refreshView();
    }

    private void refreshView() {
        if (mView != null) {
            // Without a configuration there is nothing to load, so the view's onBackPressed closes
            // the screen and reports a cancellation.
            TMLoginConfiguration configuration = mConfigManager.getCurrentLoginConfiguration(mBackendName);

            if (configuration != null) {
                Uri.Builder identityUriBuilder = Uri.parse("https://identity.login-provider.example/").buildUpon();
                String loginUrl;
                //build login url based on the identity flow (20: reset password, 10: create account)
                if (mView.flow == 20) {
                    // Reset password example: with a token, the URL becomes the identity root with
                    // path passwordreset and query token=<token>. Without a token, the query is
                    // left out.
                    identityUriBuilder.appendPath(PARAM_GO_RESET_PASSWORD);
                    if (!TextUtils.isEmpty(mView.token)) {
                        identityUriBuilder.appendQueryParameter(TOKEN_PATH_FORMAT, mView.token);
                    }
                } else if (mView.flow == 10) {
                    // Create account example: the identity root plus ?f_ui.isSignupModalOpen=true.
                    identityUriBuilder.appendQueryParameter(PARAM_GO_CREATE_ACCOUNT, String.valueOf(true));
                } else{
                    // Any other flow value, including the intent default 0, is a plain login
                    // tagged with the configured integration client value.
                    String paramValue = configuration.getIntegrationClientParamValue();
                    identityUriBuilder.appendQueryParameter(PARAM_INTEGRATION_CLIENT,paramValue);
                }

                loginUrl = identityUriBuilder.toString();
                mView.showLogInPage(loginUrl);
            }
            else
            {
                mView.onBackPressed();
            }
        }
    }
    IdentityLoginModel getLoginModel() {
        // The view doubles as the Context. This must run after onTakeView so that mView and
        // mConfigManager are set.
        return new IdentityLoginModel(mView, mBackendName, this);
    }

    void onIdentityLoginCompleted(String loginResponse) {
        // loginResponse is the JSON-stringified first argument that the page passed to
        // window.identityLoginComplete.
        IdentityLoginInfoBody responseBody = IdentityLoginInfoBody.fromJson(loginResponse);
        String accessToken = responseBody.getAccessToken();
        String refereshToken = responseBody.getRefereshToken();
        int expiresInSec = responseBody.getTokenExpiration();
        if (mView != null && mView.getApplicationContext() != null) {
            TokenManager.getInstance(mView.getApplicationContext())
                    .writeAuthorizationTokens(BackendName.HOST, accessToken, refereshToken,
                            System.currentTimeMillis() + expiresInSec * 1000 / 2, null);

            UserInfoManager.getInstance(mView.getApplicationContext())
                    .requestUserInfo(BackendName.HOST);
        } else {
            Log.e(TAG, "IdentityLogin Completed but cannot save tokens - view or context is null!");
        }
    }

    void onIdentityLoginCancelled() {
        // Reports cancellation for the backend this presenter was created with.
        TMLoginApi.getInstance(mView.getApplicationContext()).notifyLoginCancelled(mBackendName);
    }
}
