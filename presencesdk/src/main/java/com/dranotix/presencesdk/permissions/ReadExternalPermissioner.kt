/*
 * Checks whether READ_EXTERNAL_STORAGE is granted and can open the system prompt for it, using a
 * launcher registered on the given activity when this object is built.
 */
package com.dranotix.presencesdk.permissions

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Handles checking and requesting the external read permission.
 */
internal class ReadExternalPermissioner(private val activity: FragmentActivity) {

    /**
     * Registration has to happen before the activity reaches STARTED, so an instance must be
     * created early in the activity's life; because the result is dropped, callers recheck the
     * grant later.
     */
    private val readPermissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
    ) {
        // The permission result is not handled here
    }

    fun isReadPermissionsGranted(): Boolean {
        val readPermissionState =
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
        return readPermissionState == PackageManager.PERMISSION_GRANTED
    }

    fun launchReadPermission() {
        readPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
}
