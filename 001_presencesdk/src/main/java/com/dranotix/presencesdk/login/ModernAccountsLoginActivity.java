/*
 * Runs the modern accounts login for one backend, either Host or Archtics. onCreate picks one of
 * two entry paths. An intent with the start flag runs startLogin, which reads the backend from an
 * extra. A VIEW deep link runs handleDeepLink, which takes the backend from the link host and the
 * authorization code from its query. Both paths build a presenter through setPresenter, and the
 * presenter calls back into the View methods here. showModernAccountsLogin opens the login page in
 * a Custom Tab, or in a plain VIEW intent when no suitable browser exists. When the user comes
 * back, onRestart finishes the activity and reports the login as cancelled.
 */
package com.dranotix.presencesdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.DialogUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkTheme;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class ModernAccountsLoginActivity extends AppCompatActivity implements ModernAccountsLoginContract.View {

    private static final String TAG = ModernAccountsLoginActivity.class.getSimpleName();

    /**
     * When this boolean extra is true, onCreate starts a new login. The intent must also carry
     * MODERN_ACCOUNTS_BACKEND with a TMLoginApi.BackendName value, or startLogin throws.
     */
    public static final String START_MODERN_ACCOUNTS_LOGIN_KEY = "start_modern_accounts";
    public static final String MODERN_ACCOUNTS_BACKEND = "backend";

    /**
     * Only setPresenter assigns this. It stays null when onCreate logs an unhandled intent or the
     * deep link host is unknown, which is why onRestart checks it for null.
     */
    private ModernAccountsLoginPresenter mModernAccountsLoginPresenter;
    /**
     * A new connection is created each time the login page is shown. onDestroy unbinds the latest
     * one.
     */
    private ModernAccountsCtsConnection mModernAccountsCtsConnection;
    /**
     * Set from the intent extra or from the deep link host. Its value picks both the model
     * subclass and the backend reported on cancel.
     */
    private TMLoginApi.BackendName mBackendName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");

        Intent intent = getIntent();
        // The start flag is checked before the action. An intent that has the flag and also
        // ACTION_VIEW starts a fresh login and ignores its data URI.
        if (intent.getBooleanExtra(START_MODERN_ACCOUNTS_LOGIN_KEY, false)) {
            startLogin();
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            handleDeepLink(intent);
        } else {
            Log.d(TAG, "Modern accounts invoked but action was not handled");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.d(TAG, "onRestart() called");

        if (mModernAccountsLoginPresenter != null) {
            mModernAccountsLoginPresenter.onRestartCalled();
        }

        // Any value other than HOST, including null when neither entry path set it, reports the
        // cancellation for ARCHTICS.
        if (mBackendName == TMLoginApi.BackendName.HOST) {
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_CANCELLED, TMLoginApi.BackendName.HOST);
        } else {
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_CANCELLED, TMLoginApi.BackendName.ARCHTICS);
        }
    }

    private void setPresenter(TMLoginApi.BackendName backendName) {
        UserInfoManager userInfoManager = UserInfoManager.getInstance(this);
        ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
        ModernAccountsLoginModel modernAccountsLoginModel;
        if (backendName == TMLoginApi.BackendName.HOST) {
            modernAccountsLoginModel = new HostModernAccountsLoginModel(this, configManager.getHostLoginQueryParams(), userInfoManager);
        } else {
            modernAccountsLoginModel = new ArchticsModernAccountsLoginModel(this, configManager.getArchticsLoginQueryParams(), userInfoManager);
        }
        mModernAccountsLoginPresenter = new ModernAccountsLoginPresenter(modernAccountsLoginModel);
        mModernAccountsLoginPresenter.setView(this);
    }

    private void startLogin() {
        // The cast throws ClassCastException if the extra holds some other Serializable type.
        mBackendName = (TMLoginApi.BackendName) getIntent().getSerializableExtra(MODERN_ACCOUNTS_BACKEND);
        if (mBackendName == null) {
            throw new IllegalStateException("You need to pass backend extra through intent for " + TAG);
        }

        setPresenter(mBackendName);

        mModernAccountsLoginPresenter.startModernAccountsLogin();
    }

    private void handleDeepLink(Intent intent) {
        Uri uri = intent.getData();
        // A null URI or a URI without a host does nothing here, so the activity stays open with no
        // presenter.
        if (uri != null && uri.getHost() != null) {
            // Hosts are matched without regard to case, so "Login" also selects HOST and
            // "ARCHTICSLOGIN" selects ARCHTICS. The scheme is not checked here.
            if (uri.getHost().equalsIgnoreCase("login")) {
                mBackendName = TMLoginApi.BackendName.HOST;
            } else if (uri.getHost().equalsIgnoreCase("archticslogin")) {
                mBackendName = TMLoginApi.BackendName.ARCHTICS;
            } else {
                Log.w(TAG, "This Host uri isn't supported in " + TAG);
                return;
            }

            setPresenter(mBackendName);

            // The code is null when the parameter is absent. The presenter checks the network
            // first: offline shows the offline error whatever the code is, and online with a null
            // or empty code shows the login-failed dialog.
            String code = uri.getQueryParameter("code");
            mModernAccountsLoginPresenter.handleDeepLink(code, TmxNetworkUtil.isDeviceConnected(this));
        }
    }

    @Override
    public void showModernAccountsLogin(String loginUrl) {
        // The browser package is resolved first so that the service binding and the launch below
        // both use the same package. It may be null.
        String packageToUse = getPackageNameToUse(this);
        mModernAccountsCtsConnection = new ModernAccountsCtsConnection(this, loginUrl, packageToUse);
        mModernAccountsCtsConnection.bindCustomTabService();
        Uri uri = Uri.parse(loginUrl);
        if (packageToUse != null) {
            launchCustomTabs(this, uri, packageToUse);
        } else {
            // With no Custom Tabs browser found, this falls back to any activity that handles VIEW
            // for the URL.
            final Intent maIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(maIntent);
        }
    }

    @Override
    public void displayOfflineError() {
        DialogUtils.showOfflineError(this);
    }

    @Override
    public void displayLoginFailed() {
        // Tapping the dialog button goes through the presenter to onFinishLogin, which closes this
        // activity.
        DialogUtils.showModernAccountsAlertDialog(this,
                (dialog, which) -> mModernAccountsLoginPresenter.onDialogOkayTapped());
    }

    @Override
    public void onFinishLogin() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mModernAccountsCtsConnection != null) {
            mModernAccountsCtsConnection.unbindCustomTabService();
        }
    }

    // Picks a browser that supports Custom Tabs, preferring the default view handler
    private String getPackageNameToUse(Context context) {
        if (context == null) return null;

        // The sample http URL only serves to list the installed browsers and the user's default
        // one. It is never opened.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        PackageManager pm = context.getApplicationContext().getPackageManager();
        ResolveInfo defaultViewHandlerInfo = pm.resolveActivity(activityIntent, 0);
        String defaultViewHandlerPackageName = null;
        if (defaultViewHandlerInfo != null) {
            defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
        }

        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            // A browser counts as supporting Custom Tabs if its package name contains "chrome" or
            // "sbrowser", or if it exposes the Custom Tabs service action.
            if (info.activityInfo.packageName.contains("chrome") || info.activityInfo.packageName.contains("sbrowser") || pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }

        // Example: with browsers [a, b] both supporting tabs and b as the default, b is returned.
        // With no default, or a default that doesn't support tabs, a is returned as the first in
        // query order. With no supporting browser, null is returned.
        if (packagesSupportingCustomTabs.size() > 0) {
            if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
                    && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
                return defaultViewHandlerPackageName;
            } else {
                return packagesSupportingCustomTabs.get(0);
            }
        } else {
            return null;
        }
    }

    private void launchCustomTabs(@NonNull Context context, @NonNull Uri uri, @NonNull String packageName) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        int color = PresenceSdkBrandingColor.getHeaderColor(context);
        builder.setToolbarColor(color);
        int backButtonResourceId;
        // The LIGHT theme gets the white arrow; every other theme gets the black one.
        if (PresenceSdkThemeUtil.getTheme(context).equals(PresenceSdkTheme.LIGHT)) {
            backButtonResourceId = R.drawable.presence_sdk_ic_action_arrow_back_white;
        } else {
            backButtonResourceId = R.drawable.presence_sdk_ic_action_arrow_back_black;
        }
        builder.setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), backButtonResourceId));
        CustomTabsIntent customTabsIntent = builder.build();

        // Inside this class, launchCustomTabs is only called with this activity, so these flags
        // are not added on the shown path.
        if (!(context instanceof Activity)) {
            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // setFlags replaces every existing flag, so after this line the intent holds only
        // FLAG_ACTIVITY_SINGLE_TOP.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Pins the tab to the browser chosen by getPackageNameToUse.
        customTabsIntent.intent.setPackage(packageName);
        customTabsIntent.launchUrl(context, uri);
    }
}
