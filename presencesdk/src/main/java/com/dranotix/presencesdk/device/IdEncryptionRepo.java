package com.dranotix.presencesdk.device;

import androidx.annotation.NonNull;

/**
 * Hands out the device id sent to the server: the encrypted one when online, else the fallback.
 */
public interface IdEncryptionRepo {
    void getDeviceId(boolean isOnline, @NonNull IdEncryptionRepoImpl.Callback callback);
}
