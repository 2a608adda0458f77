/*
 * Shows a multi-factor verification page in a WebView inside a dialog fragment and connects it to
 * a MultiFactorAuthPresenter. newInstance stores the caller's extra properties and the smart-queue
 * flag in arguments. onCreate builds the model from configuration values, the host access token, a
 * device id, shared-preferences token storage and a client-token API, then creates the presenter.
 * onViewCreated sets up the WebView and starts the presenter, which drives the page through the
 * contract methods: it loads content, sets cookies, injects script and registers the JavaScript
 * bridge. Page script calls the @JavascriptInterface methods, which forward to the presenter; its
 * results notify the listener and dismiss the dialog.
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
    /**
     * Argument keys: the smart-queue flag and the nested bundle of caller properties.
     */
    public static final String EXTRA_SMART_QUEUE = "extra_smart_queue";
    public static final String EXTRA_ADDITIONAL_PROPERTIES = "extra_additional_properties";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private MultiFactorAuthPresenter mPresenter;
    private MultiFactorAuthListener mMultiFactorAuthListener;

    /**
     * Only String, Integer, Boolean, Double and Long values are copied; any other type, and null
     * values, are dropped. Example: {"a":"x","b":1.5f} keeps only "a". A null map adds no nested
     * bundle, so getPropertyOverrides later returns null.
     */
    public static MultiFactorAuthentication newInstance(Map<String, Object> additionalProperties, boolean fromSmartQueue) {
        MultiFactorAuthentication multiFactorAuthentication = new MultiFactorAuthentication();

        Bundle args = new Bundle();
        if (additionalProperties != null) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Object> pair : additionalProperties.entrySet()) {
                Object value = pair.getValue();
                if (value instanceof String) {
                    bundle.putString(pair.getKey(), (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(pair.getKey(), (Integer) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(pair.getKey(), (Boolean) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(pair.getKey(), (Double) value);
                } else if (value instanceof Long) {
                    bundle.putLong(pair.getKey(), (Long) value);
                }
            }
            args.putBundle(EXTRA_ADDITIONAL_PROPERTIES, bundle);
        }
        // The smart-queue flag is always written, even when there are no extra properties.
        args.putBoolean(EXTRA_SMART_QUEUE, fromSmartQueue);
        multiFactorAuthentication.setArguments(args);
        return multiFactorAuthentication;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.PresenceSdkAppTheme_Dialog);
        // These calls need an attached context; onCreate runs before onViewCreated, so the
        // presenter exists by the time the WebView starts sending it events.
        boolean mfaHostEnabled = ConfigManager.getInstance(getContext()).mMfaHostEnabled;
        boolean mfaArchticsEnabled = ConfigManager.getInstance(getContext()).mMfaArchticsEnabled;
        String loginDomain = TmxGlobalConstants.MODERN_ACCOUNTS_LOGIN_DOMAIN;
        String accessToken = TokenManager.getInstance(getContext()).getAccessToken(TMLoginApi.BackendName.HOST);
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("mfa_shared_preferences", Context.MODE_PRIVATE);
        String deviceId = ConfigManager.getInstance(getContext()).getAdvertiserId();
        // Missing arguments count as not smart queue.
        boolean isSmartQueue = getArguments() != null && getArguments().getBoolean(EXTRA_SMART_QUEUE);
        VerifiedTokenStorageApi multiFactorAuthLocalApi = new VerifiedLocalStorageApiIml(sharedPreferences);
        ClientTokenApi clientTokenApi = new ClientTokenApiImpl(getContext(),
                TmxNetworkRequestQueue.getInstance(getActivity()),
                multiFactorAuthLocalApi);

        // Fixed properties from configuration travel separately from the caller's overrides, which
        // may be null.
        MultiFactorAuthModel.Arguments arguments = new MultiFactorAuthModel.Arguments(getProperties(),
                getPropertyOverrides(),
                accessToken,
                loginDomain,
                deviceId,
                mfaHostEnabled,
                mfaArchticsEnabled,
                isSmartQueue);

        MultiFactorAuthModel model = new MultiFactorAuthModel(arguments, clientTokenApi);
        mPresenter = new MultiFactorAuthPresenter(model);
        mPresenter.setView(this);
    }

    /**
     * Base property set with the keys clientId, lang, siteToken and visualPresets, rebuilt from
     * ConfigManager on each call.
     */
    private Map<String, Object> getProperties() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("clientId", ConfigManager.getInstance(getContext()).mMfaAndroidClientId);
        properties.put("lang", LocaleHelper.getLocaleForWeb(getContext()));
        properties.put("siteToken", ConfigManager.getInstance(getContext()).mModernAccountsIntSiteToken);
        properties.put("visualPresets", ConfigManager.getInstance(getContext()).mModernAccountsVisualPresets);
        return properties;
    }

    /**
     * Reverses the packing in newInstance. It returns null when there are no arguments or no
     * nested bundle, and values keep the types they were stored with.
     */
    private Map<String, Object> getPropertyOverrides() {
        if (getArguments() == null) {
            return null;
        }
        Bundle args = getArguments();
        Bundle extraProperties = args.getBundle(EXTRA_ADDITIONAL_PROPERTIES);
        if (extraProperties == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        for (String key : extraProperties.keySet()) {
            map.put(key, extraProperties.get(key));
        }
        return map;
    }

    /**
     * The listener is kept only in this field, not in the arguments, and onDestroy clears it.
     */
    public void setMultiFactorAuthListener(@NonNull MultiFactorAuthListener multiFactorAuthListener) {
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
        // JavaScript must be on for the page itself, for evaluateJavascript and for the JavaScript
        // bridge.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Page start and finish events go to the presenter, which decides what the view does next.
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
        // Started only after both views are bound, so any contract call the presenter makes during
        // start finds mWebView and mProgressBar set.
        mPresenter.start(TmxNetworkUtil.isDeviceConnected(getContext()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After destroy, late success or failure results reach no listener, because of the null
        // checks below.
        mMultiFactorAuthListener = null;
    }

    @Override
    public void supplyJsInterface(String jsInterface) {
        // Exposes this fragment to page script under the name the presenter supplies; WebView
        // makes such an object visible from the next page load on.
        mWebView.addJavascriptInterface(this, jsInterface);
    }

    /**
     * WebView calls bridge methods on a background thread, not the main thread, so these
     * forwarding methods reach the presenter on that thread.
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
        Log.d(TAG, "onDeviceVerified() called with: deviceVerificationToken = [" + deviceVerificationToken + "]");
        mPresenter.deviceVerified(deviceVerificationToken);
    }

    @JavascriptInterface
    public void onWidgetLoaded() {
        // Posted to the main thread through the progress bar, because view visibility may only be
        // changed there.
        mProgressBar.post(() -> showProgress(false));
    }

    @Override
    public void showProgress(boolean display) {
        mProgressBar.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener hears about success before the dialog is dismissed.
     */
    @Override
    public void onVerificationSucceeded(String deviceVerificationToken) {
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
    public void loadContent(String loginDomain, String content) {
        mWebView.loadDataWithBaseURL("https://base." + loginDomain, content, "text/html; charset=utf-8", "UTF-8", "");
    }

    @Override
    public void setCookies(String loginDomain, String[] cookies) {
        String url = String.format("https://%s", loginDomain);
        for (String cookie : cookies) {
            CookieManager.getInstance().setCookie(url, cookie);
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
        // The presenter is told about every dismissal, including those triggered by the
        // verification callbacks above.
        mPresenter.onDismiss();
    }

    @Override
    public void closeParentActivity() {
        // This acts only when the host activity is a TmxEventTicketsView: it logs the SDK out,
        // then finishes the activity; any other host is left open.
        if (getActivity() != null && getActivity() instanceof TmxEventTicketsView) {
            PresenceSDK.getPresenceSDK(getContext()).logOut();
            getActivity().finish();
        }
    }

    @Override
    public void handleError(MultiFactorAuthError error) {
        // The error is only forwarded; the dialog stays open unless the presenter dismisses it
        // another way.
        if (mMultiFactorAuthListener != null) {
            mMultiFactorAuthListener.onFailure(error);
        }
    }
}
