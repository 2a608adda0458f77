package com.dranotix.presencesdk.login;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.SDKState;
import com.dranotix.presencesdk.util.Log;

/**
 * The static flag limits this alert to one at a time across all activities.
 */
public class TmxSessionExpiredAlert {
    private static final String TAG = TmxSessionExpiredAlert.class.getSimpleName();

    private static boolean isDisplayed = false;

    /**
     * Displays the session expired alert and logs the user out once it is dismissed
     * @param userContext is the activity used to show the alert
     */
    public static void showFailureAlertDialog(Activity userContext, TMLoginApi.BackendName backendName,
                                              SDKState state) {
        if (null == userContext) {
            Log.e(TAG, "Context is null.");
            return;
        }
        // The flag is cleared by the OK button, or at once when no dialog can be shown, so
        // later calls return here while an alert is showing.
        if (isDisplayed) {
            return;
        }
        isDisplayed = true;
        TMLoginApi loginAPI = TMLoginApi.getInstance( userContext);
        UserInfoManager userInfoManager = UserInfoManager.getInstance(userContext);
        UserInfoManager.MemberInfo mMemberInfo =
                userInfoManager.getMemberInfoFromStorage(backendName);
        // Without stored member info, mReloginPreviousUser keeps whatever value it already had.
        if (mMemberInfo != null) {
            // Member info may be missing from storage
            loginAPI.mReloginPreviousUser = mMemberInfo.getEmail();
        }
        loginAPI.mReloginPreviousBackend = backendName;
        loginAPI.mReloginPreviousState = state;
        Log.e(TAG, "Expiration occurs in state:" + state);

        if (!userContext.isFinishing()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(userContext,
                    R.style.PresenceSdkBrandingColorDialogStyle);

            // The dialog cannot be cancelled, so it closes only through OK, which clears the flag
            // and then logs out through the dismiss listener.
            alertBuilder.setTitle(userContext.getString(R.string.presence_sdk_session_expired))
                    .setMessage(userContext.getString(R.string.presence_sdk_please_signed_in_again))
                    .setCancelable(false)
                    .setPositiveButton(userContext.getString(R.string.presence_sdk_login_error_user_button_ok),
                            (dialog, id) -> isDisplayed = false)
                    .setOnDismissListener(dialog -> loginAPI.logOut(backendName))
                    .create().show();
        } else {
            isDisplayed = false;
        }
    }
}
