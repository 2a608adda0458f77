/*
 * Connects the refund account screen to its model. start shows the credit cards of the first
 * cached host posting policy. changeClawback shows progress and sends the card edit. On success it
 * updates the cache and calls start again, so the list redraws with the new clawback flags.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.resale.posting.PostingPolicyCache;

import java.util.List;

class TmxAddRefundAccountPresenter {
    private static final String TAG = TmxAddRefundAccountPresenter.class.getSimpleName();
    private TmxAddRefundAccountView mView;
    private TmxAddRefundAccountModel mModel;
    TmxAddRefundAccountPresenter(TmxAddRefundAccountView refundAccountView, TmxAddRefundAccountModel model) {
        Log.d(TAG, "TmxAddRefundAccountPresenter() called with: refundAccountView = ["
                + refundAccountView + "], model = [" + model + "]");
        mView = refundAccountView;
        mModel = model;
    }

    /**
     * Shows nothing when the view is null or the cache holds no host policy; otherwise it shows
     * the first policy's card list.
     */
    void start() {
        Log.d(TAG, "start() called");
        if (mView != null) {
            List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> hostPostingPolicyList =
                    PostingPolicyCache.getInstance().getPostingPolicyHost();
            if (hostPostingPolicyList != null && !hostPostingPolicyList.isEmpty()) {
                mView.showCards(hostPostingPolicyList.get(0).mCreditCards);
            }
        }
    }

    void changeClawback(Context context,
                        final TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard) {
        Log.d(TAG, "changeClawback() called with: context = [" + context + "], creditCard = ["
                + creditCard + "]");
        if (mView != null) {
            mView.showProgress(true);
        }
        // The body always has the clawback flag set, and the card's id is passed as the wallet id
        // for the edit URL.
        TmxCreatePaymentRequestBody body =
                mModel.prepareCardAccountRequestBody(context, creditCard);
        mModel.editCreditCard(body, creditCard.mId, new TmxNetworkRequestListener() {
            @Override
            public void onResponse(@Nullable String response) {
                // The cache is updated before start runs, so the redrawn list reads the new
                // clawback and refund account values.
                mModel.onUpdateClawbackSuccess(creditCard.mId);
                mView.showProgress(false);
                start();
            }

            @Override
            public void onError(int code, @Nullable String error) {
                // On error only the progress is hidden; the cache and the list stay as they were.
                mView.showProgress(false);
            }
        });
    }
}
