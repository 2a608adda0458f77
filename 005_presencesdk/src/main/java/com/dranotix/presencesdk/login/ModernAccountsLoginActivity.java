/*
 * Runs a browser-based login against one of two backends, HOST or ARCHTICS. The activity is
 * entered in one of two ways. An explicit intent can carry a start flag and a backend extra. A
 * VIEW deep link can name the backend in its host and carry a code query parameter. Both paths
 * build a model for the chosen backend, wrap it in a new presenter and attach this activity as its
 * view. The View methods below then open the login page, show error dialogs or finish the
 * activity. The page opens in a Custom Tab, preferring the first installed browser that offers the
 * Custom Tabs service.
 */
package com.dranotix.presencesdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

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
    public static final String START_MODERN_ACCOUNTS_LOGIN_KEY = "start_modern_accounts";
    public static final String MODERN_ACCOUNTS_BACKEND = "backend";
    private ModernAccountsLoginPresenter mModernAccountsLoginPresenter;
    private ModernAccountsCtsConnection mModernAccountsCtsConnection;
    /**
     * Set by startLogin or handleDeepLink. It stays null when onCreate handles neither case, and
     * onRestart then reports ARCHTICS.
     */
    private TMLoginApi.BackendName mBackendName;

    static final String LAUNCH_FROM_DEFAULT_BROWSER_DIALOG = "LAUNCH_FROM_DEFAULT_BROWSER_DIALOG";
    static final String NEW_SEARCH_EXTRA = "NEW_SEARCH_EXTRA";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        final Intent intent = getIntent();

        // The start flag is checked first, so an intent carrying it starts a fresh login even if
        // its action is also VIEW.
        if (intent.getBooleanExtra(START_MODERN_ACCOUNTS_LOGIN_KEY, false)) {
            startLogin();
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            handleDeepLink(intent);
        } else {
            Log.d(TAG, "Modern accounts invoked but action was not handled");
        }
    }

    /**
     * Every restart of this activity, such as coming back after the Custom Tab covered it, is
     * reported to all login listeners as a cancelled login.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart() called");
        if (mModernAccountsLoginPresenter != null) {
            mModernAccountsLoginPresenter.onRestartCalled();
        }

        // Any value other than HOST, including null, is reported as ARCHTICS.
        if (mBackendName == TMLoginApi.BackendName.HOST) {
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_CANCELLED, TMLoginApi.BackendName.HOST);
        } else {
            TmxLoginNotifier.getInstance().notifyLoginListeners(PresenceLoginListener.Method.LOGIN_CANCELLED, TMLoginApi.BackendName.ARCHTICS);
        }
    }

    /**
     * Each call replaces the presenter. HOST gets the host query parameters from ConfigManager and
     * any other backend gets the Archtics ones, while both share the same UserInfoManager.
     */
    private void setPresenter(TMLoginApi.BackendName backendName) {
        UserInfoManager userInfoManager = UserInfoManager.getInstance(this);
        ModernAccountsLoginModel modernAccountsLoginModel;
        ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
        if (backendName == TMLoginApi.BackendName.HOST) {
            modernAccountsLoginModel = new HostModernAccountsLoginModel(this, configManager.getHostLoginQueryParams(), userInfoManager);
        } else {
            modernAccountsLoginModel = new ArchticsModernAccountsLoginModel(this, configManager.getArchticsLoginQueryParams(), userInfoManager);
        }

        mModernAccountsLoginPresenter = new ModernAccountsLoginPresenter(modernAccountsLoginModel);
        mModernAccountsLoginPresenter.setView(this);
    }

    private void startLogin() {
        // The backend must arrive as a Serializable extra. Without it the activity fails fast
        // rather than calling into a presenter that was never created.
        mBackendName = (TMLoginApi.BackendName) getIntent().getSerializableExtra(ModernAccountsLoginActivity.MODERN_ACCOUNTS_BACKEND);
        if (mBackendName == null) {
            throw new IllegalStateException("You need to pass backend extra through intent for " + TAG);
        }
        setPresenter(mBackendName);
        mModernAccountsLoginPresenter.startModernAccountsLogin();
    }

    private void handleDeepLink(Intent intent) {
        Uri uri = intent.getData();
        // A link with no data or no host is dropped without a log. Only the two hosts below are
        // accepted, compared case-insensitively, so "LOGIN" maps to HOST and "ArchticsLogin" to
        // ARCHTICS.
        if (uri != null && uri.getHost() != null) {
            if (uri.getHost().equalsIgnoreCase("login")) {
                mBackendName = TMLoginApi.BackendName.HOST;
            } else if (uri.getHost().equalsIgnoreCase("archticslogin")) {
                mBackendName = TMLoginApi.BackendName.ARCHTICS;
            } else {
                Log.w(TAG, "This Host uri isn't supported in " + TAG);
                return;
            }
            setPresenter(mBackendName);
            // getQueryParameter returns null when the link has no code, and that null is passed to
            // the presenter together with the current connectivity state.
            final String code = uri.getQueryParameter("code");
            mModernAccountsLoginPresenter.handleDeepLink(code, TmxNetworkUtil.isDeviceConnected(this));
        }
    }

    @Override
    public void showModernAccountsLogin(String loginUrl) {
        // Only spaces are encoded, so "a b" becomes "a%20b". Every other character goes to
        // Uri.parse unchanged.
        loginUrl = sanitize(loginUrl);

        ArrayList<ResolveInfo> packagesSupportingCustomTabs = getCustomTabsPackages(this);
        Uri uri = Uri.parse(loginUrl);

        // With at least one Custom Tabs browser, the first match serves both as the service
        // connection's package and as the tab's target. With none, the dialog callback still
        // launches a tab with no package, leaving the choice of app to the system.
        if (!packagesSupportingCustomTabs.isEmpty()) {
            mModernAccountsCtsConnection = new ModernAccountsCtsConnection(this, loginUrl, packagesSupportingCustomTabs.get(0).activityInfo.packageName);
            mModernAccountsCtsConnection.bindCustomTabService();
            launchCustomTabs(this, uri, packagesSupportingCustomTabs.get(0).activityInfo.packageName);
        } else {
            DialogUtils.showNonChromeBrowserError(this,
                    dialogInterface -> launchCustomTabs(this, uri, null));
        }
    }

    private String sanitize(String loginUrl) {
        return loginUrl.replaceAll(" ", "%20");
    }

    @Override
    public void displayOfflineError() {
        DialogUtils.showOfflineError(this);
    }

    @Override
    public void displayLoginFailed() {
        DialogUtils.showModernAccountsAlertDialog(this, (dialog, which) -> mModernAccountsLoginPresenter.onDialogOkayTapped());
    }

    @Override
    public void onFinishLogin() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection is only created when a Custom Tabs browser was found, so it may be null
        // here.
        if (mModernAccountsCtsConnection != null) {
            mModernAccountsCtsConnection.unbindCustomTabService();
        }
    }

    /**
     * Returns the handlers of browsable http VIEW intents whose package also resolves a service
     * for the Custom Tabs action, in the order PackageManager lists them. The list is empty rather
     * than null when no handler qualifies.
     */
    public static ArrayList<ResolveInfo> getCustomTabsPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        // Get default VIEW intent handler.
        Intent activityIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));

        // Get all apps that can handle VIEW intents.
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
        ArrayList<ResolveInfo> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);

            // A non-null result means the package exposes the Custom Tabs service, so the browser
            // can be bound to as well as launched.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info);
            }
        }

        return packagesSupportingCustomTabs;
    }

    /**
     * Styles the tab with the branding header color and a theme-dependent close icon, then opens
     * uri. A null packageName lets the system pick the browser.
     */
    private void launchCustomTabs(@NonNull Context context, @NonNull Uri uri, @Nullable String packageName) {
        CustomTabsIntent.Builder customTabIntent = new CustomTabsIntent.Builder();
        int headerColor = PresenceSdkBrandingColor.getHeaderColor(context);
        customTabIntent.setToolbarColor(headerColor);

        int backButtonResourceId;

        // The LIGHT theme gets the white arrow and every other theme gets the black one.
        if (PresenceSdkThemeUtil.getTheme(context).equals(PresenceSdkTheme.LIGHT)) {
            backButtonResourceId = R.drawable.presence_sdk_ic_action_arrow_back_white;
        } else {
            backButtonResourceId = R.drawable.presence_sdk_ic_action_arrow_back_black;
        }

        Bitmap closeButtonIcon = BitmapFactory.decodeResource(context.getResources(), backButtonResourceId);
        customTabIntent.setCloseButtonIcon(closeButtonIcon);

        CustomTabsIntent customTabsIntent = customTabIntent.build();

        if (!(context instanceof Activity)) {
            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Pinning the package sends the URL to the same browser whose service was bound in
        // showModernAccountsLogin.
        if (packageName != null) {
            customTabsIntent.intent.setPackage(packageName);
        }
        customTabsIntent.launchUrl(context, uri);
    }
}
