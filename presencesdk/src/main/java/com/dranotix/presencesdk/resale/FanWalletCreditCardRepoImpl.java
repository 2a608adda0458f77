/*
 * Sends the FanWallet network calls through the shared TmxNetworkRequestQueue. editCreditCard PUTs
 * a payment request body as JSON to the edit URL, and getFanWalletToken GETs the token URL with an
 * empty body. Both requests carry the host and Archtics access tokens as headers and report
 * success and errors through TmxNetworkRequestListener wrappers.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;

import java.util.HashMap;
import java.util.Map;

public class FanWalletCreditCardRepoImpl implements FanWalletCreditCardRepo {

    private Context mContext;
    private TmxNetworkRequestQueue mTmxNetworkRequestQueue;

    FanWalletCreditCardRepoImpl(Context context, TmxNetworkRequestQueue tmxNetworkRequestQueue) {
        mContext = context;
        mTmxNetworkRequestQueue = tmxNetworkRequestQueue;
    }

    /**
     * Each call reads TokenManager again, so the header and flag checks see the token that is
     * current at that moment.
     */
    String getArchticsAccessToken() {
        return TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);
    }

    String getHostAccessToken() {
        return TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
    }

    @Override
    public void editCreditCard(String urlEditCreditCard, TmxCreatePaymentRequestBody tmxCreatePaymentRequestBody, TmxNetworkRequestListener tmxNetworkRequestListener) {

        TmxNetworkRequest tmxNetworkRequest =
                new TmxNetworkRequest(mContext, Request.Method.PUT, urlEditCreditCard, tmxCreatePaymentRequestBody.toJson(),
                        new TmxNetworkResponseListener(tmxNetworkRequestListener),
                        new TmxNetworkResponseErrorListener(tmxNetworkRequestListener)) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Tokens are read when Volley asks for headers, not when the request is
                        // built, so a resend after TmxRetryPolicy refreshes a token sends the new
                        // value.
                        Map<String, String> headers = super.getHeaders();

                        if (null == headers) {
                            headers = new HashMap<>();
                        }

                        // A null or empty token leaves its header out, which also means
                        // TmxRetryPolicy will not refresh that backend for this request.
                        if (!TextUtils.isEmpty(FanWalletCreditCardRepoImpl.this.getHostAccessToken())) {
                            headers.put("Access-Token-Host", FanWalletCreditCardRepoImpl.this.getHostAccessToken());
                        }

                        if (!TextUtils.isEmpty(FanWalletCreditCardRepoImpl.this.getArchticsAccessToken())) {
                            headers.put("Access-Token-Archtics", FanWalletCreditCardRepoImpl.this.getArchticsAccessToken());
                        }

                        return headers;
                    }
                };
        // Each backend is flagged only if a token for it exists when the request is built; a token
        // that appears later changes the headers but not these flags.
        tmxNetworkRequest.enableHostRequest(!TextUtils.isEmpty(getHostAccessToken()));
        tmxNetworkRequest.enableArchticsRequest(!TextUtils.isEmpty(getArchticsAccessToken()));
        // This tag is not one of the two that TmxRetryPolicy inspects for error codes, so on a 401
        // this request skips that check and goes straight to token refresh.
        tmxNetworkRequest.setTag(RequestTag.EDIT_BANK_ACCOUNT);

        mTmxNetworkRequestQueue.addNewRequest(tmxNetworkRequest);
    }

    @Override
    public void getFanWalletToken(String urlGetFanWalletToken, TmxNetworkRequestListener tmxNetworkRequestListener) {
        TmxNetworkRequest tmxNetworkRequest =
                new TmxNetworkRequest(mContext, Request.Method.GET, urlGetFanWalletToken, "",
                        new TmxNetworkResponseListener(tmxNetworkRequestListener),
                        new TmxNetworkResponseErrorListener(tmxNetworkRequestListener)) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = super.getHeaders();

                        if (null == headers) {
                            headers = new HashMap<>();
                        }

                        // Same header rules as editCreditCard: only tokens present when the
                        // headers are built are sent.
                        if (!TextUtils.isEmpty(FanWalletCreditCardRepoImpl.this.getHostAccessToken())) {
                            headers.put("Access-Token-Host", FanWalletCreditCardRepoImpl.this.getHostAccessToken());
                        }

                        if (!TextUtils.isEmpty(FanWalletCreditCardRepoImpl.this.getArchticsAccessToken())) {
                            headers.put("Access-Token-Archtics", FanWalletCreditCardRepoImpl.this.getArchticsAccessToken());
                        }

                        return headers;
                    }
                };
        tmxNetworkRequest.enableHostRequest(!TextUtils.isEmpty(getHostAccessToken()));
        // Unlike editCreditCard, no tag is set on the token request.
        tmxNetworkRequest.enableArchticsRequest(!TextUtils.isEmpty(getArchticsAccessToken()));

        mTmxNetworkRequestQueue.addNewRequest(tmxNetworkRequest);
    }
}
