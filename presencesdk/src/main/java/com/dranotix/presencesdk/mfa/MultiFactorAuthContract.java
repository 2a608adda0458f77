/*
 * Pairs the verification screen's view, which renders the widget page, sets cookies, injects
 * script and reports outcomes, with the presenter, which receives page-load events, widget
 * callbacks and dismissal. The presenter drives the view, and the view forwards web and lifecycle
 * events back to it.
 */
package com.dranotix.presencesdk.mfa;

interface MultiFactorAuthContract {
  interface View {
    void supplyJsInterface(String jsInterfaceName);

    void loadContent(String baseUrl, String htmlContent);

    void setCookies(String url, String[] cookies);

    void injectJavaScript(String javascriptContent);

    void showProgress(boolean isVisible);

    void handleError(MultiFactorAuthError errorMessage);

    void closeParentActivity();

    void onVerificationSucceeded(String deviceVerificationToken);

    void onVerificationCancelled();

    void onVerificationClosed();
  }

  interface Presenter {
    void pageLoadingStarted();

    void pageLoaded();

    void start(boolean isOnline);

    void deviceVerified(String deviceVerificationToken);

    void errorReceived(String errorData);

    void verificationCancelled();

    void onDismiss();

    void verificationClosed();
  }
}
