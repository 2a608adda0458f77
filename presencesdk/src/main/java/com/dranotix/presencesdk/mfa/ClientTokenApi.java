/*
 * Declares the host-session lookups, device verification token saving and asynchronous
 * client-token request that multi-factor verification relies on.
 */
package com.dranotix.presencesdk.mfa;

import com.dranotix.presencesdk.network.TmxNetworkRequestListener;

interface ClientTokenApi {
  String getHostAccessToken();

  String getMemberId();

  void saveDvt(String deviceVerificationToken);

  void getClientToken(TmxNetworkRequestListener tmxNetworkRequestListener);

}
