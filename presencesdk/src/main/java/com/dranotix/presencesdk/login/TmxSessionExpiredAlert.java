/*
 * Shows a non-cancelable session-expired dialog for a backend and records the user's email, the
 * backend and the SDK state in the shared TMLoginApi instance's relogin fields. A static flag
 * stops further calls from showing another dialog while one is up. Dismissing the dialog logs that
 * backend out.
 */
package com.dranotix.presencesdk.login;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.SDKState;
import com.dranotix.presencesdk.util.Log;

public class TmxSessionExpiredAlert {
    private static final String TAG = TmxSessionExpiredAlert.class.getSimpleName();
    /**
     * This static flag allows only one session-expired dialog at a time, across all callers. Only
     * the OK button clears it, or skipping the dialog because the activity is finishing.
     */
    private static boolean isDisplayed = false;

    public static void showFailureAlertDialog(final Activity activity,
            final TMLoginApi.BackendName backendName, SDKState state) {
        if (null == activity) {
            Log.e(TAG, "Context is null.");
            return;
        }
        // The flag is checked and set before the relogin fields are written, so a second call
        // while a dialog is up leaves the first call's user, backend and state in place.
        if (isDisplayed) {
            return;
        }
        isDisplayed = true;

        TMLoginApi loginApi = TMLoginApi.getInstance(activity);
        UserInfoManager userInfoManager = UserInfoManager.getInstance(activity);
        UserInfoManager.MemberInfo currentUserInfo = userInfoManager.getMemberInfoFromStorage(backendName);
        // With no stored member info the previous relogin email keeps its old value, while the
        // backend and state are always overwritten.
        if (currentUserInfo != null) {
            loginApi.mReloginPreviousUser = currentUserInfo.getEmail();
        }
        loginApi.mReloginPreviousBackend = backendName;
        loginApi.mReloginPreviousState = state;

        Log.e(TAG, "Expiration occurs in state:" + state);
        // For a finishing activity the relogin fields are still recorded, but no dialog appears
        // and no logout happens.
        if (!activity.isFinishing()) {
            AlertDialog.Builder dialog =
                    new AlertDialog.Builder(activity, R.style.PresenceSdkBrandingColorDialogStyle);
            // Because the dialog is not cancelable, OK is its only button exit; clicking it clears
            // the flag, and the dismissal that follows calls logOut for the backend.
            dialog.setTitle(activity.getString(R.string.presence_sdk_session_expired))
                    .setMessage(activity.getString(R.string.presence_sdk_please_signed_in_again))
                    .setCancelable(false)
                    .setPositiveButton(
                            activity.getString(R.string.presence_sdk_login_error_user_button_ok),
                            (dialogInterface, id) -> isDisplayed = false)
                    .setOnDismissListener(dismissedDialog -> loginApi.logOut(backendName))
                    .create()
                    .show();
        } else {
            isDisplayed = false;
        }
    }
}
