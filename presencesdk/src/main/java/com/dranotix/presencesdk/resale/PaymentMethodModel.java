/*
 * Holds the payout screen's state. The chosen payout method and resale file name come from the
 * extras. The masked deposit account and its type are seeded from the first cached posting policy.
 * resultChanged records whether the latest last-digits update changed the stored value.
 */
package com.dranotix.presencesdk.resale;

import android.os.Bundle;
import android.text.TextUtils;

import com.dranotix.presencesdk.resale.posting.PostingPolicyCache;

import java.util.List;

class PaymentMethodModel {
    private TmxSetupPaymentAccountView.PaymentType mDepositAccountType;
    private String mDepositAccountLastDigits;
    private String fileName;
    private String chosenPayoutMethod;
    private boolean resultChanged = false;

    PaymentMethodModel(Bundle extras) {
        if (extras != null) {
            // A missing payout_method becomes an empty string; a null Bundle leaves both the
            // method and the file name null.
            this.setChosenPayoutMethod(extras.getString("payout_method", ""));

            fileName = extras.getString("resale_tickets");

        }

        List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> postingPolicies = PostingPolicyCache.getInstance().getPostingPolicyArchtics();
        TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy policy = null;

        if (postingPolicies != null && !postingPolicies.isEmpty()) {
            policy = postingPolicies.get(0);
        }

        // Only non-empty digits are adopted, masked as ***1234 and typed ACH; otherwise both
        // deposit fields stay null.
        if (policy != null && policy.mDepositAccount != null) {
            final String lastDigits = policy.mDepositAccount.mLastDigits;
            if (!TextUtils.isEmpty(lastDigits)) {
                mDepositAccountLastDigits = String.format("***%s", lastDigits);
                mDepositAccountType = TmxSetupPaymentAccountView.PaymentType.ACH;
            }
        }
    }

    boolean getResultChanged() {
        return resultChanged;
    }

    String getFileName() {
        return fileName;
    }

    TmxSetupPaymentAccountView.PaymentType getDepositAccountType() {
        return mDepositAccountType;
    }

    String getChosenPayoutMethod() {
        return chosenPayoutMethod;
    }

    String getDepositAccountLastDigits() {
        return mDepositAccountLastDigits;
    }

    void setDepositAccountLastDigits(String depositAccountLastDigits) {
        // Compared ignoring case, and a null stored value always counts as a change. The flag
        // reflects only the latest call, so repeating the same digits resets it to false.
        if (mDepositAccountLastDigits == null || !mDepositAccountLastDigits.equalsIgnoreCase(depositAccountLastDigits)) {
            mDepositAccountLastDigits = depositAccountLastDigits;
            resultChanged = true;
        } else {
            resultChanged = false;
        }
    }

    void setDepositAccountType(TmxSetupPaymentAccountView.PaymentType depositAccountType) {
        this.mDepositAccountType = depositAccountType;
    }

    void setChosenPayoutMethod(String chosenPayoutMethod) {
        this.chosenPayoutMethod = chosenPayoutMethod;
    }
}
