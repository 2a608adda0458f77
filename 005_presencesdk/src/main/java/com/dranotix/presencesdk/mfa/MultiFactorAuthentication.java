/*
 * Shows a full-screen dialog that runs device verification in a WebView and reports the result to
 * an optional listener. onCreate builds the presenter from configuration, the stored host access
 * token, the advertiser id and the property maps. onViewCreated wires the WebView and starts the
 * presenter, so mPresenter must already exist when the page callbacks fire. The presenter then
 * drives the view through the contract methods (page content, cookies, injected script, JS
 * interface name). The page answers through the @JavascriptInterface methods, which forward back
 * to the presenter, whose outcome ends in a listener call, a dismissal or closing the host
 * activity.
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
import android.webkit.WebSettings;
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
    public static final String EXTRA_ADDITIONAL_PROPERTIES = "extra_additional_properties";
    public static final String EXTRA_SMART_QUEUE = "extra_smart_queue";

    private MultiFactorAuthPresenter mPresenter;
    private MultiFactorAuthListener mMultiFactorAuthListener;
    private WebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * Only String, Integer, Boolean, Double and Long values are copied into the nested bundle;
     * values of any other type, including null, are dropped. A null map stores no nested bundle,
     * so getPropertyOverrides later returns null. The smart queue flag is stored in every case.
     */
    public static MultiFactorAuthentication newInstance(Map<String, Object> additionalProperties,
                                                        boolean smartQueue) {
        MultiFactorAuthentication fragment = new MultiFactorAuthentication();

        Bundle args = new Bundle();
        if (additionalProperties != null) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Object> entry : additionalProperties.entrySet()) {

                Object obj = entry.getValue();
                if (obj instanceof String) {
                    bundle.putString(entry.getKey(), (String) obj);
                } else if (obj instanceof Integer) {
                    bundle.putInt(entry.getKey(), (int) obj);
                } else if (obj instanceof Boolean) {
                    bundle.putBoolean(entry.getKey(), (boolean) obj);
                } else if (obj instanceof Double) {
                    bundle.putDouble(entry.getKey(), (double) obj);
                } else if (obj instanceof Long) {
                    bundle.putLong(entry.getKey(), (long) obj);
                }

            }
            // Nesting the values under one key lets getPropertyOverrides read them back as a group
            // without mixing them with the smart queue flag.
            args.putBundle(EXTRA_ADDITIONAL_PROPERTIES, bundle);
        }
        args.putBoolean(EXTRA_SMART_QUEUE, smartQueue);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL,
                R.style.PresenceSdkAppTheme_Dialog);

        boolean mfaHostEnabled = ConfigManager.getInstance(getContext()).mMfaHostEnabled;
        boolean mfaArchticsEnabled = ConfigManager.getInstance(getContext()).mMfaArchticsEnabled;
        String loginHost = TmxGlobalConstants.MODERN_ACCOUNTS_LOGIN_DOMAIN;
        String accessToken = TokenManager.getInstance(getContext()).getAccessToken(TMLoginApi.BackendName.HOST);
        // Verified tokens are kept in this private preferences file through
        // VerifiedLocalStorageApiIml, and ClientTokenApiImpl receives that storage.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("mfa_shared_preferences", Context.MODE_PRIVATE);
        String advertiserId = ConfigManager.getInstance(getContext()).getAdvertiserId();

        // Missing arguments are treated as smart queue disabled.
        boolean smartQueue = getArguments() != null && getArguments().getBoolean(EXTRA_SMART_QUEUE);

        VerifiedTokenStorageApi multiFactorAuthLocalApi = new VerifiedLocalStorageApiIml(sharedPreferences);
        ClientTokenApi clientTokenApi = new ClientTokenApiImpl(getContext(), TmxNetworkRequestQueue.getInstance(getActivity()), multiFactorAuthLocalApi);

        // Configuration-derived properties and caller overrides are passed to the model as
        // separate maps, and the overrides may be null.
        MultiFactorAuthModel.Arguments arguments = new MultiFactorAuthModel.Arguments(getProperties(),
                getPropertyOverrides(), accessToken, loginHost, advertiserId, mfaHostEnabled, mfaArchticsEnabled, smartQueue);
        MultiFactorAuthModel model = new MultiFactorAuthModel(arguments, clientTokenApi);
        mPresenter = new MultiFactorAuthPresenter(model);
        // The view is attached here, before any view exists, so start in onViewCreated can call
        // the contract methods straight away.
        mPresenter.setView(this);
    }

    /**
     * Rebuilt from ConfigManager on each call; a missing config value becomes a null entry, which
     * HashMap accepts.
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
     * Returns null, not an empty map, when there are no arguments or no nested bundle. Otherwise
     * every stored key is copied back with its stored value type.
     */
    private Map<String, Object> getPropertyOverrides() {
        if (getArguments() == null) {
            return null;
        }

        Bundle args = getArguments();
        Bundle bundle = args.getBundle(EXTRA_ADDITIONAL_PROPERTIES);
        if (bundle == null) {
            return null;
        }

        Map<String, Object> additionalProperties = new HashMap<>();
        for (String key : bundle.keySet()) {
            additionalProperties.put(key, bundle.get(key));
        }
        return additionalProperties;
    }

    public void setMultiFactorAuthListener(@NonNull MultiFactorAuthListener multiFactorAuthListener) {
        mMultiFactorAuthListener = multiFactorAuthListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.presence_sdk_mfa_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = view.findViewById(R.id.presence_sdk_mfa_progress);
        mWebView = view.findViewById(R.id.presence_sdk_mfa_webview);
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is needed because the page reports results through the interface methods
        // below and the presenter runs script through injectJavaScript.
        webSettings.setJavaScriptEnabled(true);

        // Page start and page finish are forwarded to the presenter as loading-state events.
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

        // The presenter gets the connectivity state at start time and chooses what to do from it.
        mPresenter.start(TmxNetworkUtil.isDeviceConnected(getContext()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the listener means later presenter callbacks reach no listener, because
        // onVerificationSucceeded and handleError both null-check it.
        mMultiFactorAuthListener = null;
    }

    @Override
    public void supplyJsInterface(String jsInterface) {
        // Registers this fragment under the name chosen by the presenter. Only the
        // @JavascriptInterface methods are reachable from the page, and WebView exposes the object
        // to pages loaded after the call.
        mWebView.addJavascriptInterface(this, jsInterface);
    }

    /**
     * WebView calls these bridge methods on a background thread. This one and the ones below pass
     * straight to the presenter on that thread.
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
        // The visibility change is posted to the progress bar because the bridge call does not
        // arrive on the UI thread.
        mProgressBar.post(() -> showProgress(false));
    }

    @Override
    public void showProgress(boolean display) {
        mProgressBar.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onVerificationSucceeded(String deviceVerificationToken) {
        // The listener may be unset or already cleared in onDestroy; the dialog is dismissed
        // either way.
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
    public void loadContent(String loginHost, String buildUrl) {
        mWebView.loadDataWithBaseURL("https://base." + loginHost, buildUrl, "text/html; charset=utf-8", "UTF-8", "");
    }

    @Override
    public void setCookies(String host, String[] cookies) {
        String serverUrl = String.format("https://%s", host);
        for (String cookie : cookies) {
            CookieManager.getInstance().setCookie(serverUrl, cookie);
        }
    }

    @Override
    public void injectJavaScript(String jsCode) {
        // The script's return value is only logged.
        mWebView.evaluateJavascript(jsCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d(TAG, "onReceiveValue() called with: value = [" + s + "]");
            }
        });
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The presenter hears of every dismissal, including those started by the onVerification
        // methods above.
        mPresenter.onDismiss();
    }

    @Override
    public void closeParentActivity() {
        // Acts only when the host activity is a TmxEventTicketsView: it logs out of the SDK and
        // finishes that activity. Any other host is left open.
        if (getActivity() != null && getActivity() instanceof TmxEventTicketsView) {
            PresenceSDK.getPresenceSDK(getContext()).logOut();
            getActivity().finish();
        }
    }

    @Override
    public void handleError(MultiFactorAuthError error) {
        // Errors go only to the listener; the dialog stays open.
        if (mMultiFactorAuthListener != null) {
            mMultiFactorAuthListener.onFailure(error);
        }
    }

}
