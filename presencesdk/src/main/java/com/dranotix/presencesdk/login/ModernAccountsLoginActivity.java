/*
 * Runs the browser sign-in for one backend and receives its redirect. When started with the start
 * flag and a backend extra, it builds a presenter over a HOST or ARCHTICS model and asks it to
 * begin. The presenter then calls showModernAccountsLogin, which opens the URL in a Custom Tab
 * bound through ModernAccountsCtsConnection. When the redirect comes back as a VIEW intent, the
 * URI host picks the backend and the code parameter goes to the presenter with the connectivity
 * state. Each onRestart reports LOGIN_CANCELLED, and onFinishLogin closes the activity.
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
     * Intent extras: a boolean that starts the login, and the Serializable BackendName that
     * startLogin requires.
     */
    public static final String START_MODERN_ACCOUNTS_LOGIN_KEY = "start_modern_accounts";
    public static final String MODERN_ACCOUNTS_BACKEND = "backend";
    private ModernAccountsLoginPresenter mModernAccountsLoginPresenter;
    private ModernAccountsCtsConnection mModernAccountsCtsConnection;
    private TMLoginApi.BackendName mBackendName;

    static final String LAUNCH_FROM_DEFAULT_BROWSER_DIALOG = "LAUNCH_FROM_DEFAULT_BROWSER_DIALOG";
    static final String NEW_SEARCH_EXTRA = "NEW_SEARCH_EXTRA";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        Intent intent = getIntent();
        // The start flag is checked before the VIEW action; an intent with neither only logs and
        // creates no presenter.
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
        // The presenter is null when onCreate took neither branch or the deep link was rejected.
        if (mModernAccountsLoginPresenter != null) {
            mModernAccountsLoginPresenter.onRestartCalled();
        }
        // A null backend, as after an unhandled intent, falls into the ARCHTICS notification.
        if (mBackendName == TMLoginApi.BackendName.HOST) {
            TmxLoginNotifier.getInstance().notifyLoginListeners(
                    PresenceLoginListener.Method.LOGIN_CANCELLED,
                    TMLoginApi.BackendName.HOST);
        } else {
            TmxLoginNotifier.getInstance().notifyLoginListeners(
                    PresenceLoginListener.Method.LOGIN_CANCELLED,
                    TMLoginApi.BackendName.ARCHTICS);
        }
    }

    private void setPresenter(TMLoginApi.BackendName backendName) {
        UserInfoManager userInfoManager = UserInfoManager.getInstance(this);
        ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
        ModernAccountsLoginModel modernAccountsLoginModel;
        // Any backend other than HOST gets the ARCHTICS model with the ARCHTICS query params.
        if (backendName == TMLoginApi.BackendName.HOST) {
            modernAccountsLoginModel = new HostModernAccountsLoginModel(this, configManager.getHostLoginQueryParams(), userInfoManager);
        } else {
            modernAccountsLoginModel = new ArchticsModernAccountsLoginModel(this, configManager.getArchticsLoginQueryParams(), userInfoManager);
        }
        mModernAccountsLoginPresenter = new ModernAccountsLoginPresenter(modernAccountsLoginModel);
        mModernAccountsLoginPresenter.setView(this);
    }

    private void startLogin() {
        // A missing extra throws instead of defaulting to a backend; an extra of another type
        // fails the cast.
        mBackendName = (TMLoginApi.BackendName) getIntent().getSerializableExtra(MODERN_ACCOUNTS_BACKEND);
        if (mBackendName == null) {
            throw new IllegalStateException("You need to pass backend extra through intent for " + TAG);
        }
        setPresenter(mBackendName);
        mModernAccountsLoginPresenter.startModernAccountsLogin();
    }

    private void handleDeepLink(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null || uri.getHost() == null) {
            return;
        }
        // The host is matched ignoring case, so LOGIN maps to HOST and ArchticsLogin to ARCHTICS;
        // any other host returns before a presenter exists.
        if (uri.getHost().equalsIgnoreCase("login")) {
            mBackendName = TMLoginApi.BackendName.HOST;
        } else if (uri.getHost().equalsIgnoreCase("archticslogin")) {
            mBackendName = TMLoginApi.BackendName.ARCHTICS;
        } else {
            Log.w(TAG, "This Host uri isn't supported in " + TAG);
            return;
        }
        setPresenter(mBackendName);
        // code is null when the redirect has no code parameter; the presenter receives it
        // unchanged along with the connectivity check.
        String code = uri.getQueryParameter("code");
        mModernAccountsLoginPresenter.handleDeepLink(code, TmxNetworkUtil.isDeviceConnected(this));
    }

    @Override
    public void showModernAccountsLogin(String url) {
        // Spaces are encoded before parsing, so "a b" becomes "a%20b"; other characters pass
        // through unchanged.
        url = sanitize(url);
        ArrayList<ResolveInfo> packageNamesToUse = getCustomTabsPackages(this);
        Uri uri = Uri.parse(url);

        // The first package found is both bound through the connection and used to open the URL.
        // With none, the dialog's callback opens the tab with no package set.
        if (!packageNamesToUse.isEmpty()) {
            mModernAccountsCtsConnection = new ModernAccountsCtsConnection(this, url, packageNamesToUse.get(0).activityInfo.packageName);
            mModernAccountsCtsConnection.bindCustomTabService();
            launchCustomTabs(this, uri, packageNamesToUse.get(0).activityInfo.packageName);
        } else {
            DialogUtils.showNonChromeBrowserError(this, dialogInterface -> launchCustomTabs(this, uri, null));
        }
    }

    private String sanitize(String url) {
        return url.replaceAll(" ", "%20");
    }

    @Override
    public void displayOfflineError() {
        DialogUtils.showOfflineError(this);
    }

    @Override
    public void displayLoginFailed() {
        // The dialog button hands control back to the presenter.
        DialogUtils.showModernAccountsAlertDialog(this, (dialog, buttonIdx) -> mModernAccountsLoginPresenter.onDialogOkayTapped());
    }

    @Override
    public void onFinishLogin() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection exists only when a Custom Tabs package was found, hence the null check.
        if (mModernAccountsCtsConnection != null) {
            mModernAccountsCtsConnection.unbindCustomTabService();
        }
    }

    /**
     * Goes through all apps handling http Uris and
     * returns all apps that are also capable of CustomTabs.
     * @return ArrayList of ResolveInfos containing the applications' package names.
     */
    public static ArrayList<ResolveInfo> getCustomTabsPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        // Get default VIEW intent handler.
        Intent activityIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));
        // The probe is an http URI with an empty part, so any browsable http handler can match.
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
        ArrayList<ResolveInfo> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            // A handler qualifies only if its own package also resolves the Custom Tabs service
            // action; the result keeps the query order and may be empty.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info);
            }
        }
        return packagesSupportingCustomTabs;
    }

    private void launchCustomTabs(@NonNull Context context, @NonNull Uri uri,
                                  @Nullable String packageNameToUse) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        int color = PresenceSdkBrandingColor.getHeaderColor(context);
        builder.setToolbarColor(color);
        int backButtonResourceId;
        // The LIGHT theme gets the white back arrow and every other theme gets the black one.
        if (PresenceSdkThemeUtil.getTheme(context).equals(PresenceSdkTheme.LIGHT)) {
            backButtonResourceId = R.drawable.presence_sdk_ic_action_arrow_back_white;
        } else {
            backButtonResourceId = R.drawable.presence_sdk_ic_action_arrow_back_black;
        }
        builder.setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), backButtonResourceId));
        CustomTabsIntent customTabsIntent = builder.build();
        // Non-activity contexts need a fresh task to launch into.
        if (!(context instanceof Activity)) {
            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        // With a null package the system chooses the handler, as on the dialog path.
        if (packageNameToUse != null) {
            customTabsIntent.intent.setPackage(packageNameToUse);
        }
        customTabsIntent.launchUrl(context, uri);
    }
}
