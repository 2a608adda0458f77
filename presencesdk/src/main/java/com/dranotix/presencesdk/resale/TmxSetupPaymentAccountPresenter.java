/*
 * Binds the account setup view, reads both access tokens, creates the model and shows the deposit
 * or refund setup screen chosen by the intent's "payment_flow_key" extra. onTakeView must run
 * before getPaymentCertificate, which uses the model that onDestroy clears to null.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;

import java.util.List;

class TmxSetupPaymentAccountPresenter {
    TmxSetupPaymentAccountView mView;
    @Nullable
    private TmxSetupPaymentAccountModel mModel;

    String mHostAccessToken;
    String mArchticsAccessToken;

    void onTakeView(TmxSetupPaymentAccountView view){
        mView = view;

        mHostAccessToken = TokenManager.getInstance(mView).getAccessToken(TMLoginApi.BackendName.HOST);
        mArchticsAccessToken = TokenManager.getInstance(mView).getAccessToken(TMLoginApi.BackendName.ARCHTICS);

        // Created after mView and the tokens are set, because the model reads both from this
        // presenter.
        mModel = new TmxSetupPaymentAccountModel(this);
        refreshView();
    }

    void onDestroy(){
        if(mModel !=null){
            mModel = null;
        }
    }

    private void refreshView(){
        // When the extra matches neither flow, no setup view is shown.
        if(mView.getIntent().getSerializableExtra("payment_flow_key") == TmxResaleConfirmationView.PaymentFlow.DEPOSIT) {
            mView.showDepositAccountSetupView();
        }
        else if(mView.getIntent().getSerializableExtra("payment_flow_key") == TmxResaleConfirmationView.PaymentFlow.REFUND){
            mView.showRefundAccountSetupView();
        }
    }

    void getPaymentCertificate(){
        mModel.getPaymentCertificate();
    }

    boolean checkCertificateToCreatePayment(){
        return TmxResaleUtil.checkCert(mView);
    }

    void storePaymentCertificate(List<TmxGetCertificateResponseBody> data){
        // An empty list stores nothing; otherwise only the first certificate is saved.
        if(!data.isEmpty()) {
            TmxResaleUtil.storeCert(mView, data.get(0));
        }
    }
}
