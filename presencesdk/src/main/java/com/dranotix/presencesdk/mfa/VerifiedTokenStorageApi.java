/*
 * Storage contract for the device verification token: read, check, save, delete.
 */
package com.dranotix.presencesdk.mfa;

public interface VerifiedTokenStorageApi {
    String readDvt();
    boolean hasDvt();
    void saveDvt(final String deviceVerificationToken);
    void deleteDvt();
}
