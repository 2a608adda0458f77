/*
 * Enumerates multi-factor failures, each with a readable description and a source telling whether
 * the SDK itself or the web widget raised it.
 */
package com.dranotix.presencesdk.mfa;

public enum MultiFactorAuthError {
  UNKNOWN("An unknown error occurred", Source.PRESENCE_SDK),
  OFFLINE("The device is currently offline", Source.PRESENCE_SDK),
  MFA_DISABLED("Multi-Factor auth is disabled in apigee", Source.PRESENCE_SDK),
  USER_CANCELLED("User has cancelled the operation", Source.PRESENCE_SDK),
  ACCESS_TOKEN_INVALID("Access token is missing", Source.PRESENCE_SDK),
  CLIENT_TOKEN_GENERATION("An error occurred generating a client token", Source.PRESENCE_SDK),
  MAX_ATTEMPTS_ERROR("User has reached max number of attempts and will be signed out", Source.MFA_WIDGET),
  UNAUTHORIZED_USER_ERROR("Unauthorized user error", Source.MFA_WIDGET),
  GENERIC("A general error occurred", Source.PRESENCE_SDK),
  DVT_VALIDATION_FAILED("The DVT validation failed", Source.PRESENCE_SDK),;

  private String mDescription;
  private Source mSource;

  MultiFactorAuthError(String description, Source source) {
    this.mDescription = description;
    this.mSource = source;
  }

  public String getDescription() {
    return mDescription;
  }

  public Source getSource() {
    return mSource;
  }

  @Override
  public String toString() {
    // Produces the inner fields of a JSON object without the surrounding braces. errorCode is the
    // ordinal, so UNKNOWN gives 0 and DVT_VALIDATION_FAILED gives 9, and reordering the constants
    // changes every later code.
    return "\"errorCode\":" + this.ordinal() + ", \"errorType\":\"" + this.name() + "\", \"errorDescription\":\"" + getDescription() + "\", \"errorDomain\":\"" + getSource().toString() + "\"";
  }

  public enum Source {
    /**
     * Only the two widget-reported errors, max attempts and unauthorized user, carry MFA_WIDGET;
     * all other constants carry PRESENCE_SDK.
     */
    MFA_WIDGET, PRESENCE_SDK
  }
}
