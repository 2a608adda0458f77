/*
 * Drives the payout method screen from PaymentMethodModel and the cached posting policies. start
 * enables the allowed methods and checks the saved one. Later calls update the model and refresh
 * the view, and onBackPressed reports the collected result to the view.
 */
package com.dranotix.presencesdk.resale;

import android.text.TextUtils;

import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.resale.posting.PostingPolicyCache;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

class PayoutMethodPresenter extends BasePresenter<PayoutMethodContract.View> implements PayoutMethodContract.Presenter {

    private static final String TAG = "PayoutMethod";
    private PaymentMethodModel mModel;

    PayoutMethodPresenter(PaymentMethodModel model) {
        super();
        this.mModel = model;
    }

    @Override
    public void start() {
        // Only the first cached policy is read; a null or empty cache enables nothing and logs
        // nothing.
        List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> archticsPostingPolicies = PostingPolicyCache.getInstance().getPostingPolicyArchtics();

        if (archticsPostingPolicies != null && !archticsPostingPolicies.isEmpty()) {
            TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy listPolicy = archticsPostingPolicies.get(0);
            List<String> allowedPaymentMethods = listPolicy.mAllowedPaymentMethods;

            if (allowedPaymentMethods != null && !allowedPaymentMethods.isEmpty()) {
                for (String currentMethod : allowedPaymentMethods) {
                    // Names are matched ignoring case here; an unknown name enables nothing but
                    // can still be checked below.
                    if ("bank_account".equalsIgnoreCase(currentMethod)) {
                        getView().enableShowBankAccount(mModel.getDepositAccountLastDigits());
                    } else if ("check".equalsIgnoreCase(currentMethod)) {
                        getView().enableShowPersonalCheck();
                    } else if ("account_credit".equalsIgnoreCase(currentMethod)) {
                        getView().enableShowSellerCredit();
                    }
                    // Exact, case-sensitive match with the model's saved method.
                    if (currentMethod.equals(mModel.getChosenPayoutMethod())) {
                        updateUserSelectedPayoutMethod(currentMethod);
                    }
                }
            } else {
                Log.e(TAG, "Archtics resale: Allowed PAYOUT METHODS are empty");
            }

        }
    }

    @Override
    public void updateAccounts(String lastDigits, TmxSetupPaymentAccountView.PaymentType type) {
        String currentDigits = mModel.getDepositAccountLastDigits();
        // The setter runs only when the digits differ ignoring case, or when none are stored and
        // the new value is non-empty. For ***1234 over ***1234 it is skipped, so resultChanged
        // keeps its earlier value rather than dropping to false. The type is always overwritten.
        if (currentDigits == null ? !TextUtils.isEmpty(lastDigits) : !currentDigits.equalsIgnoreCase(lastDigits)) {
            mModel.setDepositAccountLastDigits(lastDigits);
        }
        mModel.setDepositAccountType(type);
        getView().enableShowBankAccount(mModel.getDepositAccountLastDigits());
    }

    @Override
    public void updateUserSelectedPayoutMethod(String payoutMethodId) {
        mModel.setChosenPayoutMethod(payoutMethodId);
        getView().setCheckedMethod(mModel.getChosenPayoutMethod());
    }

    @Override
    public void addDepositAccountSelected() {
        // The resale file name fills the view's msg argument.
        getView().showDepositAccountScreen(mModel.getFileName());
    }

    @Override
    public void onBackPressed() {
        // Hands the view the change flag from the latest digits update, the chosen method, the
        // digits and the type.
        getView().setDialogResult(mModel.getResultChanged(), mModel.getChosenPayoutMethod(), mModel.getDepositAccountLastDigits(), mModel.getDepositAccountType());
    }

    @Override
    public void depositAccountSelected() {
        getView().showDepositAccountView(mModel.getFileName(), mModel.getDepositAccountLastDigits(), mModel.getDepositAccountType());
    }
}
