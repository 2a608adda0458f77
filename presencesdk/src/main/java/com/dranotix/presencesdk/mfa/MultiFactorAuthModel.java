/*
 * Holds the state and builds the content for one verification screen: the HTML host page, the
 * session cookies, and the script that renders the widget with a properties object. Arguments
 * carries the caller's settings plus the client token. setClientToken must run before
 * getJavaScript, because the widget properties embed the token. The script wires the widget's
 * callbacks to the JavaScript interface name, so that name must match the one the view registers.
 * The class also parses widget replies into a device token or an error and remembers whether the
 * account was locked.
 */
package com.dranotix.presencesdk.mfa;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.util.Log;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

class MultiFactorAuthModel {
  private final static String TAG = MultiFactorAuthModel.class.getSimpleName();
  private Arguments mArguments;
  private ClientTokenApi mClientTokenApi;
  /**
   * Set when the widget reports a lockout-type error and never cleared in this class, so a later
   * dismissal still closes the parent activity.
   */
  private boolean mAccountLocked;

  MultiFactorAuthModel(Arguments arguments, ClientTokenApi clientTokenApi) {
    mArguments = arguments;
    mClientTokenApi = clientTokenApi;
  }

  String getJavascriptInterface() {
    return "PresenceSDK";
  }

  /**
   * The script injected later looks up the empty mfaWidget div by id to use as its container, so
   * renaming either side breaks rendering.
   */
  String getPageContent() {
    return "<html>" +
        "<head></head>" +
        "<body><div id=\"mfaWidget\"></div></body>" +
        "<script type=\"text/javascript\" src=\"https://" + mArguments.getLoginDomain() + "/mfa/tmmfaadapter.js\" async=\"true\"></script>" +
        "</html>";
  }

  void setClientToken(String clientToken) {
    mArguments.setClientToken(clientToken);
  }

  void storeDeviceVerifiedToken(String deviceVerificationToken) {
    mClientTokenApi.saveDvt(deviceVerificationToken);
  }

  /**
   * Returns an empty string on malformed JSON or when the verifiedDeviceToken field is missing,
   * and the presenter treats that empty result as a failure.
   */
  String parseDvt(final String deviceVerificationToken) {
    try {
      JSONObject jsonObject = new JSONObject(deviceVerificationToken);
      return jsonObject.getString("verifiedDeviceToken");
    } catch (JSONException ex) {
      Log.e(TAG, "Error, malformed json", ex);
      return "";
    }
  }

  /**
   * Both cookie values come straight from Arguments, and a null token or device id is formatted as
   * the text null.
   */
  String[] getCookies() {
    return new String[]{
        String.format(Locale.getDefault(), "SOTC=%s", mArguments.getAccessTokenHost()),
        String.format(Locale.getDefault(), "ma.did=%s", mArguments.getDeviceId())
    };
  }

  void setAccountLocked() {
    mAccountLocked = true;
  }

  boolean isAccountLocked() {
    return mAccountLocked;
  }

  boolean isSmartQueue() {
    return mArguments.getIsSmartQueue();
  }

  /**
   * Works on the same map that Arguments keeps, so each call rewrites clientToken and the four
   * callback entries in place. Each callback is JavaScript source that stringifies its argument
   * before forwarding it to the interface, so the Java side receives JSON text.
   */
  private Map<String, Object> getJavascriptProperties() {
    Map<String, Object> properties = mArguments.getProperties();
    properties.put("onClose", "function() { " + getJavascriptInterface() + ".onClose(); }");
    properties.put("onCancel", "function() { " + getJavascriptInterface() + ".onCancel(); }");
    properties.put("onError", "function(errorData) { " + getJavascriptInterface() + ".onError(JSON.stringify(errorData)); }");
    properties.put("onDeviceVerified", "function(verificationData) {" + getJavascriptInterface() + ".onDeviceVerified(JSON.stringify(verificationData)); }");
    return properties;
  }

  /**
   * Order matters: the callbacks are added first, then the overrides are merged so they cannot
   * replace the protected keys, and only then is the map serialized.
   */
  private String getWidgetProperties() {
    Map<String, Object> properties = getJavascriptProperties();
    Set<String> protectedKeys = getProtectedKeys();

    mergeProperties(properties, protectedKeys);

    return buildPropertiesJson(properties, protectedKeys);
  }

  private void mergeProperties(Map<String, Object> properties, Set<String> protectedKeys) {
    Map<String, Object> overrides = mArguments.getPropertyOverrides();
    if (overrides != null) {

      // Remove protected keys in merged properties so that they can't be modified
      // by the merge operation.
      for (String key : protectedKeys) {
        overrides.remove(key);
      }

      // Overrides win over base properties for any key that is not protected. The removal above
      // edits the caller's overrides map itself.
      properties.putAll(overrides);
    }
  }

  @NotNull
  private String buildPropertiesJson(Map<String, Object> properties, Set<String> protectedKeys) {
    int count = 0;
    Set<Map.Entry<String, Object>> values = properties.entrySet();
    int size = values.size();
    StringBuilder builder = new StringBuilder();
    for (Map.Entry<String, Object> entries : values) {
      if (protectedKeys.contains(entries.getKey()) || !(entries.getValue() instanceof String)) {
        builder.append(String.format("%s: %s", entries.getKey(), entries.getValue()));
      } else {
        builder.append(String.format("%s: '%s'", entries.getKey(), entries.getValue()));
      }
      // Commas go only between entries: with three entries, counts 0 and 1 get a comma and count 2
      // does not.
      if (count < (size - 1)) {
        builder.append(",");
      }
      count++;
    }
    return builder.toString();
  }

  @NotNull
  private Set<String> getProtectedKeys() {
    Set<String> protectedKeys = new HashSet<>();
    protectedKeys.add("onClose");
    protectedKeys.add("onCancel");
    protectedKeys.add("onError");
    protectedKeys.add("onDeviceVerified");
    return protectedKeys;
  }

  /**
   * Relies on the adapter script from getPageContent having defined TMMFAAdapter. When the
   * widget's promise resolves, the script reports back through onWidgetLoaded.
   */
  String getJavaScript() {
    return "var container = document.getElementById('mfaWidget');" +
        "TMMFAAdapter.renderVerifyDevice({" + getWidgetProperties() + "}, container)" +
        ".then(closeWidget => { " + getJavascriptInterface() + ".onWidgetLoaded(); });";
  }

  /**
   * Null or empty input and malformed JSON give GENERIC, and valid JSON without a matching type
   * gives UNKNOWN. For example, {"type":"MAX_ATTEMPTS_ERROR"} maps to MAX_ATTEMPTS_ERROR, while {}
   * keeps the UNKNOWN default.
   */
  MultiFactorAuthError getErrorMessage(final String error) {
    if (error != null && !error.isEmpty()) {
      String errorType = "UNKNOWN";
      try {
        JSONObject jsonObject = new JSONObject(error);
        if (jsonObject.has("type")) {
          errorType = jsonObject.getString("type");
        }
      } catch (JSONException ex) {
        return MultiFactorAuthError.GENERIC;
      }

      if (errorType.equals("MAX_ATTEMPTS_ERROR")) {
        return MultiFactorAuthError.MAX_ATTEMPTS_ERROR;
      } else if (errorType.equals("UNAUTHORIZED_USER_ERROR")) {
        return MultiFactorAuthError.UNAUTHORIZED_USER_ERROR;
      }
      return MultiFactorAuthError.UNKNOWN;
    }
    return MultiFactorAuthError.GENERIC;
  }

  String getLoginDomain() {
    return mArguments.getLoginDomain();
  }

  boolean isMfaEnabled() {
    // Verification proceeds when either backend flag is on.
    return mArguments.isMfaHostEnabled() || mArguments.isMfaArchticsEnabled();
  }

  /**
   * Logs the result, then relays it unchanged to the caller.
   */
  void getClientToken(final @NonNull TmxNetworkRequestListener callback) {
    mClientTokenApi.getClientToken(new TmxNetworkRequestListener() {
      @Override
      public void onResponse(@Nullable String response) {
        Log.d(TAG, "onResponse() called with: response = [" + response + "]");
        callback.onResponse(response);
      }

      @Override
      public void onError(final int statusCode, @Nullable final String error) {
        Log.d(TAG, "onError() called with: statusCode = [" + statusCode + "], error = [" + error + "]");
        callback.onError(statusCode, error);
      }
    });
  }

  /**
   * Caller-supplied settings for one verification; only the client token is filled in later, after
   * the network fetch.
   */
  public static class Arguments {
    private Map<String, Object> mProperties;
    private Map<String, Object> mPropertyOverrides;
    private String mAccessTokenHost;
    private String mClientToken;
    private String mLoginDomain;
    private String mDeviceId;
    private boolean mMfaHostEnabled;
    private boolean mMfaArchticsEnabled;
    private boolean mIsSmartQueue;

    public Arguments(Map<String, Object> properties,
                     @Nullable Map<String, Object> propertyOverrides,
                     String accessTokenHost,
                     String loginDomain,
                     String deviceId,
                     boolean mfaHostEnabled,
                     boolean mfaArchticsEnabled,
                     boolean isSmartQueue) {
      mProperties = properties;
      mPropertyOverrides = propertyOverrides;
      mAccessTokenHost = accessTokenHost;
      mLoginDomain = loginDomain;
      mDeviceId = deviceId;
      mMfaHostEnabled = mfaHostEnabled;
      mMfaArchticsEnabled = mfaArchticsEnabled;
      mIsSmartQueue = isSmartQueue;
    }

    Map<String, Object> getProperties() {
      // Writes the current client token into the caller's properties map on every call, even while
      // the token is still null.
      mProperties.put("clientToken", getClientToken());
      return mProperties;
    }

    @Nullable
    Map<String, Object> getPropertyOverrides() {
      return mPropertyOverrides;
    }

    String getAccessTokenHost() {
      return mAccessTokenHost;
    }

    private String getClientToken() {
      return mClientToken;
    }

    void setClientToken(String clientToken) {
      mClientToken = clientToken;
    }

    String getLoginDomain() {
      return mLoginDomain;
    }

    String getDeviceId() {
      return mDeviceId;
    }

    boolean isMfaHostEnabled() {
      return mMfaHostEnabled;
    }

    boolean isMfaArchticsEnabled() {
      return mMfaArchticsEnabled;
    }

    boolean getIsSmartQueue() { return mIsSmartQueue; }
  }
}
