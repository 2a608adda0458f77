/*
 * Shows a non-cancelable "session expired" dialog after logging the user out of a backend. Before
 * logging out, it records the previous user's email, the backend and the SDK state on TMLoginApi
 * so a later relogin can refer to them. Pressing OK clears the shared displayed flag and starts a
 * new login for the same backend.
 */
package com.dranotix.presencesdk.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.SDKState;
import com.dranotix.presencesdk.util.Log;

public class TmxSessionExpiredAlert {
    private static final String TAG = TmxSessionExpiredAlert.class.getSimpleName();
    /**
     * Static, so at most one prompt shows across activities. The OK button resets it, as does
     * skipping the dialog on a finishing activity.
     */
    private static boolean isDisplayed = false;

    public static void showFailureAlertDialog(Activity activity, TMLoginApi.BackendName backendName, SDKState sdkState) {
        if (null == activity) {
            Log.e(TAG, "Context is null.");
            return;
        }
        // Later calls return here while a dialog is up, so the user's details, the logout and the
        // dialog all happen at most once until the flag is reset.
        if (isDisplayed) {
            return;
        }
        isDisplayed = true;
        TMLoginApi tmLoginAPI = TMLoginApi.getInstance(activity);
        UserInfoManager userInfoManager = UserInfoManager.getInstance(activity);
        // Member info is read before `logOut`, since the logout may remove what storage holds for
        // this backend.
        UserInfoManager.MemberInfo memberInfo = userInfoManager.getMemberInfoFromStorage(backendName);
        if (memberInfo != null) {
            tmLoginAPI.reloginPreviousUser = memberInfo.getEmail();
        }
        tmLoginAPI.reloginPreviousBackend = backendName;
        tmLoginAPI.reloginPreviousState = sdkState;
        Log.e("Relogin", "Expiration occurs in state:" +  sdkState);
        // Logs out even when the activity is finishing and no dialog follows.
        tmLoginAPI.logOut(backendName, false);
        if (!activity.isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.PresenceSdkBrandingColorDialogStyle)
                    .setTitle(activity.getString(R.string.presence_sdk_session_expired))
                    .setMessage(activity.getString(R.string.presence_sdk_please_signed_in_again))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.presence_sdk_login_error_user_button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isDisplayed = false;
                            TMLoginApi.getInstance(activity).logIn(backendName);
                        }
                    }).create();
            // Nothing outside the OK button dismisses the dialog, because it is non-cancelable; so
            // `isDisplayed` stays true until OK is pressed.
            alertDialog.show();
        } else {
            isDisplayed = false;
        }
    }
}
