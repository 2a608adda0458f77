/*
 * Sends a PUT that marks one wallet credit card as the refund (clawback) account. The request
 * carries the presenter's host and archtics tokens as headers and is enabled for each backend that
 * has a token. On success, the cached host posting policy is updated in place and the presenter
 * gets onReceivedHostPolicy; on failure it gets onReceivedHostPolicyError with the HTTP status, or
 * -1.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Responsible for api call, parsing request and response.
 */
class TmxAddRefundAccountModel {
    private static final String TAG = TmxAddRefundAccountModel.class.getSimpleName();
    private TmxNetworkRequestQueue mRequestQueue;
    private TmxAddRefundAccountPresenter mPresenter;
    private Context mContext;

    public TmxAddRefundAccountModel(Context context, TmxAddRefundAccountPresenter presenter) {
        // Queue obtained from the context-based shared instance; requests are added to it in
        // editCreditCard.
        mRequestQueue = TmxNetworkRequestQueue.getInstance(context);
        mPresenter = presenter;
        mContext = context;
    }

    /**
     * A successful response updates the cached host policy and notifies the presenter. A failure
     * is passed to the presenter as a host policy error.
     */
    void editCreditCard(TmxCreatePaymentRequestBody requestBody, final String walletId) {
        mRequestQueue.addNewRequest(editCreditCardRequest(requestBody, walletId));
    }

    /**
     * Just concats full url string
     *
     * @return full url json file
     */
    private String constructCompleteEditCreditCardUrl(String walletId) {
        // Appends /creditCards/<walletId>.json to the wallet base path, with walletId inserted as
        // given.
        StringBuilder sb = new StringBuilder("https://uapi.example/tmx/v1/member/wallet");
        sb.append("/creditCards/").append(walletId).append(".json");
        return sb.toString();
    }

    private TmxNetworkRequest editCreditCardRequest(TmxCreatePaymentRequestBody requestBody, final String walletId) {
        TmxNetworkRequest editCreditCardRequest = new TmxNetworkRequest(mContext, Request.Method.PUT,
                constructCompleteEditCreditCardUrl(walletId),
                requestBody.toJson(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onUpdateClawbackSuccess(walletId);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // With no network response there is no status to report, so -1 is passed
                        // with the error message.
                        mPresenter.onReceivedHostPolicyError(error.networkResponse != null
                                ? error.networkResponse.statusCode : -1, error.getMessage());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Starts from the base headers, or from a new map if there are none, and adds only
                // tokens that are non-empty.
                Map<String, String> headers = super.getHeaders();
                if (null == headers) {
                    headers = new HashMap<>();
                }
                if (!TextUtils.isEmpty(mPresenter.mHostAccessToken)) {
                    headers.put("Access-Token-Host", mPresenter.mHostAccessToken);
                }

                if (!TextUtils.isEmpty(mPresenter.mArchticsAccessToken)) {
                    headers.put("Access-Token-Archtics", mPresenter.mArchticsAccessToken);
                }
                return headers;
            }
        };
        // Backend flags follow the same token checks as the headers, so each header is added only
        // for an enabled backend.
        editCreditCardRequest.enableHostRequest(!TextUtils.isEmpty(mPresenter.mHostAccessToken));
        editCreditCardRequest.enableArchticsRequest(!TextUtils.isEmpty(mPresenter.mArchticsAccessToken));
        editCreditCardRequest.setTag(RequestTag.EDIT_BANK_ACCOUNT);
        return editCreditCardRequest;
    }

    private void onUpdateClawbackSuccess(String walletId) {
        // Only the first host policy in the cache is changed.
        List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> policyList = TmxResalePriceModel.getHostPostingPolicy();
        if (policyList != null && !policyList.isEmpty()) {
            List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> cardList = policyList.get(0).mCreditCards;
            if (cardList != null) {
                for (TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard card : cardList) {
                    if (card.mId != null) {
                        // Each card with an id is flagged only if its id equals walletId ignoring
                        // case, which clears the previous clawback card; cards with a null id are
                        // left alone. Example: cards A and B, with B flagged and walletId "a",
                        // leave A flagged, B cleared and the refund account set to A.
                        card.mIsClawback = card.mId.equalsIgnoreCase(walletId);
                        policyList.get(0).mRefundAccount = card.mIsClawback ? card : policyList.get(0).mRefundAccount;
                    }
                }
            }
        }
        // Presenter is notified even when the cache has no policies to update.
        mPresenter.onReceivedHostPolicy();
    }
}
