/*
 * Groups device-level helpers for the SDK entry point. It clears the stored onboarding flag and
 * the secret key storage, checks whether the app named by GOOGLE_PAY_PACKAGE_NAME is installed,
 * opens that app's store listing, and checks whether the device has an NFC adapter. The methods
 * keep no state of their own, and a ready-made instance sits in the static shared field.
 */
package com.dranotix.presencesdk.entry;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcManager;
import android.widget.Toast;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.CommonUtils;

public class PresenceEntry {

    private static final String GOOGLE_PAY_PACKAGE_NAME = "com.google.android.apps.nbu.paisa.user";
    private static final String APP_INSTALL_URL = "market://details?id=com.google.android.apps.nbu.paisa.user";

    /**
     * The package name with a "package:" prefix, which is the form package URIs take.
     */
    public static final String GOOGLE_PAY_INSTALLED_PACKAGE = "package:" + GOOGLE_PAY_PACKAGE_NAME;

    public static PresenceEntry shared = new PresenceEntry();

    public void deleteOnBoardingPreference(Context context) {
        CommonUtils.deletePreference(context, "psdk_shared_preferences_pass_tutorial_viewed");
    }

    public void deleteSecretStorage(Context context) {
        SecretKeyStorage.deleteSecureKeyStorage(context);
    }

    public boolean isGooglePayInstalled(Context context) {
        if (context == null)
            return false;
        PackageManager pm = context.getPackageManager();
        try {
            // A found package means installed, and an unknown package throws
            // NameNotFoundException, which maps to false; GET_ACTIVITIES only widens what the
            // returned info holds.
            PackageInfo pi = pm.getPackageInfo(GOOGLE_PAY_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    public void sendToGooglePlayStore(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(APP_INSTALL_URL));
            // Starting an activity from a non-Activity context such as an Application requires
            // FLAG_ACTIVITY_NEW_TASK, or the platform throws.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.google_play_not_installed), Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isNfcSupported(Context context) {
        if (context == null)
            return false;
        NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        // Checks only that an NFC adapter exists, so an adapter that is present but switched off
        // still gives true.
        return nfcManager != null && nfcManager.getDefaultAdapter() != null;
    }

}
