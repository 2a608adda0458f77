/*
 * Drives the verification screen from view and widget events, using the model for data. start
 * checks that MFA is enabled and the device is online, then loads the host page and sets the
 * cookies. pageLoadingStarted registers the JavaScript interface, and pageLoaded fetches the
 * client token before injecting the widget script. Widget callbacks then end in success with a
 * parsed token, a cancellation, a close or an error. Lockout errors are remembered so that
 * dismissal closes the parent activity.
 */
package com.dranotix.presencesdk.mfa;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;

import java.net.HttpURLConnection;

class MultiFactorAuthPresenter extends BasePresenter<MultiFactorAuthContract.View> implements MultiFactorAuthContract.Presenter {
  private MultiFactorAuthModel mMultiFactorAuthModel;

  MultiFactorAuthPresenter(MultiFactorAuthModel multiFactorAuthModel) {
    mMultiFactorAuthModel = multiFactorAuthModel;
  }

  @Override
  public void start(boolean isOnline) {
    // The disabled check comes before the connectivity check, so when both fail only MFA_DISABLED
    // is reported.
    if (!mMultiFactorAuthModel.isMfaEnabled()) {
      getView().handleError(MultiFactorAuthError.MFA_DISABLED);
      getView().onVerificationCancelled();
    } else if (!isOnline) {
      getView().handleError(MultiFactorAuthError.OFFLINE);
      getView().onVerificationCancelled();
    } else {
      getView().loadContent(mMultiFactorAuthModel.getLoginDomain(), mMultiFactorAuthModel.getPageContent());
      getView().setCookies(mMultiFactorAuthModel.getLoginDomain(), mMultiFactorAuthModel.getCookies());
    }
  }

  @Override
  public void pageLoaded() {
    // The script is injected only after the token arrives, because getJavaScript embeds the token
    // in the widget properties.
    mMultiFactorAuthModel.getClientToken(new TmxNetworkRequestListener() {
      @Override
      public void onResponse(@Nullable String response) {
        mMultiFactorAuthModel.setClientToken(response);
        getView().injectJavaScript(mMultiFactorAuthModel.getJavaScript());

      }

      @Override
      public void onError(int statusCode, @Nullable String error) {
        // Maps 500 to token generation and 400 to an invalid access token; any other code,
        // including the 404 used for unparseable replies, becomes GENERIC. Every error path then
        // cancels verification.
        if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
          getView().handleError(MultiFactorAuthError.CLIENT_TOKEN_GENERATION);
        } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
          getView().handleError(MultiFactorAuthError.ACCESS_TOKEN_INVALID);
        } else {
          getView().handleError(MultiFactorAuthError.GENERIC);
        }
        getView().onVerificationCancelled();
      }
    });
  }

  @Override
  public void pageLoadingStarted() {
    getView().showProgress(true);
    // The interface is registered here, before pageLoaded injects the script that calls into it.
    getView().supplyJsInterface(mMultiFactorAuthModel.getJavascriptInterface());
  }

  @Override
  public void deviceVerified(final String deviceVerificationToken) {
    String dvt = mMultiFactorAuthModel.parseDvt(deviceVerificationToken);
    if (dvt != null && !dvt.isEmpty()) {
      // Smart queue flows skip persisting the token but still report success.
      if (!mMultiFactorAuthModel.isSmartQueue()) {
        mMultiFactorAuthModel.storeDeviceVerifiedToken(dvt);
      }
      getView().onVerificationSucceeded(dvt);
    } else {
      // An empty parse result reports GENERIC without calling cancel or close.
      getView().handleError(MultiFactorAuthError.GENERIC);
    }
  }

  @Override
  public void verificationClosed() {
    getView().onVerificationClosed();
  }

  @Override
  public void verificationCancelled() {
    getView().handleError(MultiFactorAuthError.USER_CANCELLED);
    getView().onVerificationCancelled();
  }

  @Override
  public void onDismiss() {
    if (mMultiFactorAuthModel.isAccountLocked()) {
      getView().closeParentActivity();
    }
  }

  @Override
  public void errorReceived(final String error) {
    MultiFactorAuthError errorMessage = mMultiFactorAuthModel.getErrorMessage(error);
    // Only the two lockout errors set the flag, but every error is still passed to the view.
    switch (errorMessage) {
      case UNAUTHORIZED_USER_ERROR:
      case MAX_ATTEMPTS_ERROR:
        mMultiFactorAuthModel.setAccountLocked();
        break;
      default:
        break;
    }
    getView().handleError(errorMessage);
  }


}
