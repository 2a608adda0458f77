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

/**
 * Stateless entry point for device checks and legacy cleanup; every method works only through the
 * Context it is given.
 */
public class PresenceEntry {

    public static PresenceEntry shared = new PresenceEntry();

    private static final String GOOGLE_PAY_PACKAGE_NAME = "com.google.android.apps.walletnfcrel";

    private static final String APP_INSTALL_URL = "market://details?id=" + GOOGLE_PAY_PACKAGE_NAME;

    /**
     * Package-scheme string for the wallet app, as distinct from the market URI used to open its
     * store page.
     */
    public static final String GOOGLE_PAY_INSTALLED_PACKAGE = "package:" + GOOGLE_PAY_PACKAGE_NAME;

    public void deleteOnBoardingPreference(Context context) {
        CommonUtils.deletePreference(context, "psdk_shared_preferences_pass_tutorial_viewed");
    }

    /**
     * Method used to delete the legacy secret key storage files
     * @param context The application context
     */
    public void deleteSecretStorage(Context context) {
        SecretKeyStorage.deleteSecureKeyStorage(context);
    }

    /**
     * Method used to check if Google Wallet is available on device
     *
     * @param context The application context
     * @return true if GooglePay is installed
     */
    public boolean isGooglePayInstalled(Context context) {
        // A null context reports "not installed" instead of throwing.
        if (context == null) {
            return false;
        }

        final PackageManager pm = context.getPackageManager();
        try {
            // A missing package throws NameNotFoundException, which is caught and ends in the
            // false return below.
            PackageInfo pi = pm.getPackageInfo(GOOGLE_PAY_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            return pi != null;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /**
     * Method used to send user to google play store
     *
     * @param context the application context
     */
    public void sendToGooglePlayStore(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(APP_INSTALL_URL));
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // Android throws.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.google_play_not_installed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Method used to check if device supports NFC on App
     * @param context the application context
     * @return true if nfc is supported
     */
    public boolean isNfcSupported(Context context) {
        if (context == null) {
            return false;
        }
        NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        // A null adapter means the device has no NFC hardware. NFC that is present but switched
        // off still returns true.
        return nfcManager != null && nfcManager.getDefaultAdapter() != null;
    }
}
