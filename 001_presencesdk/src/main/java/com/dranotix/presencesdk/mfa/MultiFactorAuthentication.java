/*
 * Shows a full-screen dialog that runs a web-based device verification widget and reports the
 * outcome to a listener. onCreate reads config flags, the host access token, a token storage and
 * the caller's override properties, and builds a model and presenter chain. The presenter then
 * drives this view through the contract methods: it registers the JavaScript bridge, sets cookies,
 * loads the page and injects scripts. Calls from the page come back through the
 * @JavascriptInterface methods to the presenter, which reports success or failure through this
 * view. The listener must be set before an outcome arrives, because outcomes with no listener are
 * dropped.
 */
package com.dranotix.presencesdk.mfa;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.LocaleHelper;
import com.dranotix.presencesdk.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MultiFactorAuthentication extends DialogFragment implements MultiFactorAuthContract.View {

    private static final String TAG = MultiFactorAuthentication.class.getSimpleName();

    private WebView mWebView;
    private ProgressBar mProgressBar;

    private MultiFactorAuthPresenter mPresenter;

    /**
     * Argument key for the smart queue flag; getArguments().getBoolean reads it as false when it
     * is absent.
     */
    public static final String EXTRA_SMART_QUEUE = "extra_smart_queue";

    /**
     * Argument key for the nested Bundle of caller properties that getPropertyOverrides rebuilds
     * into a map.
     */
    public static final String EXTRA_ADDITIONAL_PROPERTIES = "extra_additional_properties";

    /**
     * Copies only String, Integer, Boolean, Double and Long values into the bundle and silently
     * drops every other type. For example, {"a":"x","b":1.5f} keeps only "a", because 1.5f is a
     * Float. A null map stores no property bundle, so getPropertyOverrides later returns null.
     */
    public static MultiFactorAuthentication newInstance(@Nullable final Map<String, Object> additionalProperties, final boolean isSmartQueue) {
        final MultiFactorAuthentication multiFactorAuthentication = new MultiFactorAuthentication();
        final Bundle bundle = new Bundle();
        if (additionalProperties != null) {
            final Bundle bundleProperties = new Bundle();
            for (Map.Entry<String, Object> entry : additionalProperties.entrySet()) {
                final Object value = entry.getValue();
                if (value instanceof String) {
                    bundleProperties.putString(entry.getKey(), (String) value);
                } else if (value instanceof Integer) {
                    bundleProperties.putInt(entry.getKey(), (Integer) value);
                } else if (value instanceof Boolean) {
                    bundleProperties.putBoolean(entry.getKey(), (Boolean) value);
                } else if (value instanceof Double) {
                    bundleProperties.putDouble(entry.getKey(), (Double) value);
                } else if (value instanceof Long) {
                    bundleProperties.putLong(entry.getKey(), (Long) value);
                }
            }
            bundle.putBundle(EXTRA_ADDITIONAL_PROPERTIES, bundleProperties);
        }
        bundle.putBoolean(EXTRA_SMART_QUEUE, isSmartQueue);
        multiFactorAuthentication.setArguments(bundle);
        return multiFactorAuthentication;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to be called before the dialog is created for the theme to apply, which is
        // why it runs in onCreate.
        setStyle(STYLE_NORMAL, R.style.AppTheme);
        boolean isHostMfaEnabled = ConfigManager.getInstance(getContext()).mMfaHostEnabled;
        boolean isArchticsMfaEnabled =  ConfigManager.getInstance(getContext()).mMfaArchticsEnabled;
        String mfaLoginDomain = TmxGlobalConstants.MODERN_ACCOUNTS_LOGIN_DOMAIN;
        String hostAccessToken = TokenManager.getInstance(getContext()).getAccessToken(TMLoginApi.BackendName.HOST);
        // Opens the preferences file under the name the token storage class declares, so the token
        // it saves lands in that file.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(VerifiedLocalStorageApiIml.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String recaptchaId = ConfigManager.getInstance(getContext()).getAdvertiserId();

        // If there are no arguments, the flag is false.
        boolean isSmartQueue = getArguments() != null && getArguments().getBoolean(EXTRA_SMART_QUEUE);

        // Builds storage, then the client token API, then the model, then the presenter; setView
        // gives the presenter its way back to this fragment.
        VerifiedTokenStorageApi verifiedTokenStorageApi = new VerifiedLocalStorageApiIml(sharedPreferences);
        ClientTokenApi clientTokenApi = new ClientTokenApiImpl(getContext(), TmxNetworkRequestQueue.getInstance(getActivity()), verifiedTokenStorageApi);
        MultiFactorAuthModel.Arguments mfaModelArguments = new MultiFactorAuthModel.Arguments(getProperties(), getPropertyOverrides(), hostAccessToken,
                mfaLoginDomain, recaptchaId, isHostMfaEnabled, isArchticsMfaEnabled, isSmartQueue);
        MultiFactorAuthModel multiFactorAuthModel = new MultiFactorAuthModel(mfaModelArguments, clientTokenApi);
        mPresenter = new MultiFactorAuthPresenter(multiFactorAuthModel);
        mPresenter.setView(this);
    }

    /**
     * Base widget properties come from the config singleton; the caller's overrides travel
     * separately in the model arguments.
     */
    private Map<String, Object> getProperties() {
        final Map<String, Object> properties = new HashMap<>();
        properties.put("clientId", ConfigManager.getInstance(getContext()).mMfaAndroidClientId);
        properties.put("lang", LocaleHelper.getLocaleForWeb(getContext()));
        properties.put("siteToken", ConfigManager.getInstance(getContext()).mModernAccountsIntSiteToken);
        properties.put("visualPresets", ConfigManager.getInstance(getContext()).mModernAccountsVisualPresets);
        return properties;
    }

    /**
     * Returns null when there are no arguments or no property bundle. Otherwise it rebuilds the
     * map key by key, with values coming back as the boxed types newInstance stored.
     */
    private Map<String, Object> getPropertyOverrides() {
        if (getArguments() == null) {
            return null;
        }
        final Bundle bundle = getArguments();
        final Bundle bundleProperties = bundle.getBundle(EXTRA_ADDITIONAL_PROPERTIES);
        if (bundleProperties == null) {
            return null;
        }
        final Map<String, Object> additionalPropertiesMap = new HashMap<>();
        for (String key : bundleProperties.keySet()) {
            additionalPropertiesMap.put(key, bundleProperties.get(key));
        }
        return additionalPropertiesMap;
    }

    /**
     * Cleared in onDestroy; onVerificationSucceeded and handleError check it for null, so outcomes
     * after that point reach no one.
     */
    private MultiFactorAuthListener mMultiFactorAuthListener;

    public void setMultiFactorAuthListener(@NonNull final MultiFactorAuthListener multiFactorAuthListener) {
        mMultiFactorAuthListener = multiFactorAuthListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.presence_sdk_mfa_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = view.findViewById(R.id.presence_sdk_mfa_progress);
        mWebView = view.findViewById(R.id.presence_sdk_mfa_webview);
        // JavaScript must be on for the widget to run, for evaluateJavascript and for the bridge
        // added in supplyJsInterface.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mPresenter.pageLoadingStarted();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "onPageFinished() called with: view = [" + view + "], url = [" + url + "]");
                mPresenter.pageLoaded();
            }
        });
        // The presenter exists here because onCreate always runs before onViewCreated; start
        // receives the current connectivity state.
        mPresenter.start(TmxNetworkUtil.isDeviceConnected(getContext()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMultiFactorAuthListener = null;
    }

    @Override
    public void supplyJsInterface(String jsInterfaceName) {
        mWebView.addJavascriptInterface(this, jsInterfaceName);
    }

    /**
     * The WebView calls bridge methods on its own background thread, not on the main thread.
     */
    @JavascriptInterface
    public void onClose() {
        Log.d(TAG, "onClose() called");
        mPresenter.verificationClosed();
    }

    @JavascriptInterface
    public void onCancel() {
        Log.d(TAG, "onCancel() called");
        mPresenter.verificationCancelled();
    }

    @JavascriptInterface
    public void onError(String errorData) {
        Log.d(TAG, "onError() called with: errorData = [" + errorData + "]");
        mPresenter.errorReceived(errorData);
    }

    @JavascriptInterface
    public void onDeviceVerified(String deviceVerificationToken) {
        Log.d(TAG, "onDeviceVerified() called");
        mPresenter.deviceVerified(deviceVerificationToken);
    }

    @JavascriptInterface
    public void onWidgetLoaded() {
        // The bridge call arrives off the main thread, so the visibility change is posted to the
        // progress bar's UI thread.
        mProgressBar.post(() -> showProgress(false));
    }

    @Override
    public void showProgress(final boolean shouldShow) {
        mProgressBar.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener receives the token before dismiss; dismissing then reaches onDismiss and the
     * presenter.
     */
    @Override
    public void onVerificationSucceeded(final String deviceVerificationToken) {
        if (mMultiFactorAuthListener != null) {
            mMultiFactorAuthListener.onSuccess(deviceVerificationToken);
        }
        dismiss();
    }

    @Override
    public void onVerificationClosed() {
        dismiss();
    }

    @Override
    public void onVerificationCancelled() {
        dismiss();
    }

    @Override
    public void loadContent(String clientId, String data) {
        mWebView.loadDataWithBaseURL("https://" + clientId, data, "text/html; charset=utf-8", "UTF-8", "");
    }

    @Override
    public void setCookies(String clientId, String[] cookieStrings) {
        final String url = String.format("https://%s", clientId);
        for (String cookieString : cookieStrings) {
            CookieManager.getInstance().setCookie(url, cookieString);
        }
    }

    @Override
    public void injectJavaScript(String javaScript) {
        // The script's result is only logged and is not passed back to the presenter.
        mWebView.evaluateJavascript(javaScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.d(TAG, "onReceiveValue() called with: value = [" + value + "]");
            }
        });
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The presenter is told after the base class has handled the dismissal.
        mPresenter.onDismiss();
    }

    @Override
    public void closeParentActivity() {
        // Acts only when the host activity is a TmxEventTicketsView, where it logs out and then
        // finishes the activity; otherwise it does nothing.
        if (getActivity() != null && getActivity() instanceof TmxEventTicketsView) {
            PresenceSDK.getPresenceSDK(getContext()).logOut();
            getActivity().finish();
        }
    }

    @Override
    public void handleError(@NonNull MultiFactorAuthError error) {
        // Only reports the error; the dialog stays open unless the presenter dismisses it some
        // other way.
        if (mMultiFactorAuthListener != null) {
            mMultiFactorAuthListener.onFailure(error);
        }
    }
}
