/*
 * Receives the outcome of verification: the device verification token, or an error.
 */
package com.dranotix.presencesdk.mfa;

public interface MultiFactorAuthListener {
  void onSuccess(String deviceVerificationToken);

  void onFailure(MultiFactorAuthError error);
}
