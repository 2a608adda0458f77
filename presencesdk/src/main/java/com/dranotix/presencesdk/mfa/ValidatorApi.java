/*
 * Contract for the stored device verification token, its backend validation and the host
 * credentials sent with it.
 */
package com.dranotix.presencesdk.mfa;

import com.dranotix.presencesdk.network.TmxNetworkRequestListener;

public interface ValidatorApi {
    String getHostAccessToken();
    String getMemberId();
    String readDvt();
    boolean hasDvt();
    void deleteDvt();
    void validateDvt(TmxNetworkRequestListener listener);
}
