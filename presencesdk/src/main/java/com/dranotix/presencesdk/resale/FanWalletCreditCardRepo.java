package com.dranotix.presencesdk.resale;

import com.dranotix.presencesdk.network.TmxNetworkRequestListener;

/**
 * Fan wallet requests: edit a stored credit card and get the token that opens the fan wallet page.
 * Both report to the given listener.
 */
public interface FanWalletCreditCardRepo {

    void editCreditCard(String urlEditCreditCard, TmxCreatePaymentRequestBody tmxCreatePaymentRequestBody, TmxNetworkRequestListener tmxNetworkRequestListener);

    void getFanWalletToken(String urlGetFanWalletToken, TmxNetworkRequestListener tmxNetworkRequestListener);
}
