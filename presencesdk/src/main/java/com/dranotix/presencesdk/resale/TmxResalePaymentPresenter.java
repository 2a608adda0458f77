/*
 * Fills the payment step of the resale flow. onTakeView reads the "is_host_event" argument and,
 * when the parent is the resale dialog, the shared price model. refreshView then builds masked
 * deposit and refund account strings from the first posting policy held statically by
 * TmxResalePriceModel, and tells the TmxResalePaymentView which buttons to show. Host tickets use
 * the host policy (debit card or bank deposit plus a refund card), and other tickets use the
 * Archtics policy and its allowed payout methods. The refresh methods read the fields that
 * preparation fills, so preparation must run first, as refreshView does.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.dranotix.presencesdk.util.Log;

import java.util.List;

class TmxResalePaymentPresenter  {

    private static final String TAG = TmxResalePaymentPresenter.class.getSimpleName();
    private TmxResalePaymentView mView;
    private boolean mIsHostTicket;
    @Nullable
    private TmxResalePriceModel mModel;
    /**
     * Starts as UNKNOWN and becomes DEBITCARD or ACH only when preparation finds deposit digits.
     * It is never reset, so it keeps its last value between refreshes.
     */
    TmxSetupPaymentAccountView.PaymentType mDepositAccountType = TmxSetupPaymentAccountView.PaymentType.UNKNOWN;
    /**
     * Masked account text: host cards read description***1234, host bank accounts ***1234 with an
     * empty description, Archtics deposits ***1234. It stays null when no digits are found.
     */
    String mDepositAccountLastDigits;
    String mRefundAccountLastDigits;

    /**
     * A null view does nothing. The instanceof check also fails on a null parent, and in that case
     * mModel keeps its previous value.
     */
    void onTakeView(TmxResalePaymentView view) {
        this.mView = view;
        if (this.mView != null) {
            if (this.mView.getParentFragment() != null && this.mView.getParentFragment() instanceof TmxResaleDialogView) {
                this.mModel = TmxResaleDialogPresenter.getResalePriceModel();
            }
            if (this.mView.getArguments() != null) {
                // A missing key reads as false, so a view without the flag follows the Archtics
                // path.
                this.mIsHostTicket = this.mView.getArguments().getBoolean("is_host_event");
            }
            refreshView();
        }
    }

    private void refreshView() {
        preparePaymentInfoForResaleFlowViews();
        if (this.mIsHostTicket) {
            refreshDepositAccount();
            refreshRefundAccount();
        } else {
            refreshArchticsSpecificPaymentOptions();
        }
    }

    private void preparePaymentInfoForResaleFlowViews() {
        if (this.mIsHostTicket) {
            List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> hostPostingPolicies = TmxResalePriceModel.getHostPostingPolicy();
            TmxResalePostingPolicyHostResponseBody.HostPostingPolicy hostPostingPolicy = null;
            if (hostPostingPolicies != null && !hostPostingPolicies.isEmpty()) {
                // Only the first policy in the list is used; any others are ignored.
                hostPostingPolicy = hostPostingPolicies.get(0);
            }
            if (null != hostPostingPolicy) {
                String depositLastFourDigits = "";
                String depositDescription = "";
                // A debit card takes priority, so when both a card and a bank account have last
                // digits, the deposit is shown as the card.
                if (hostPostingPolicy.mDepositDebitCardAccount != null &&
                        !TextUtils.isEmpty(hostPostingPolicy.mDepositDebitCardAccount.mLastFour)) {
                    depositLastFourDigits = hostPostingPolicy.mDepositDebitCardAccount.mLastFour;
                    depositDescription = TmxResaleUtil.shortenCardTypeName(hostPostingPolicy.mDepositDebitCardAccount.mDescription);
                    mDepositAccountType = TmxSetupPaymentAccountView.PaymentType.DEBITCARD;
                } else if (hostPostingPolicy.mDepositBankAccount != null &&
                        !TextUtils.isEmpty(hostPostingPolicy.mDepositBankAccount.mLastFour)){
                    depositLastFourDigits = hostPostingPolicy.mDepositBankAccount.mLastFour;
                    mDepositAccountType = TmxSetupPaymentAccountView.PaymentType.ACH;
                } else {
                    Log.w(TAG, "no payment info available for host");
                }

                if (!TextUtils.isEmpty(depositLastFourDigits) &&
                        mDepositAccountType != TmxSetupPaymentAccountView.PaymentType.UNKNOWN){
                    // String.format would print the word "null" for a null description, so it is
                    // swapped for an empty string.
                    if (null == depositDescription) {
                        depositDescription = "";
                    }

                    mDepositAccountLastDigits = String.format("%s***%s",
                            depositDescription, depositLastFourDigits);
                }

                //Include refund view information
                if (hostPostingPolicy.mRefundAccount != null) {
                    String refundLastFourDigits = "";
                    String refundDescription = "";

                    if (!TextUtils.isEmpty(hostPostingPolicy.mRefundAccount.mLastFour)) {
                        refundLastFourDigits = hostPostingPolicy.mRefundAccount.mLastFour;
                        refundDescription = TmxResaleUtil.shortenCardTypeName(hostPostingPolicy.mRefundAccount.mType);
                    }

                    // Both parts are needed. If the shortened type is empty, no refund string is
                    // built and refreshRefundAccount shows the add button instead.
                    if (!TextUtils.isEmpty(refundDescription) && !TextUtils.isEmpty(refundLastFourDigits)) {
                        mRefundAccountLastDigits = String.format("%s***%s", refundDescription, refundLastFourDigits);
                    }
                }
            } else {
                Log.w(TAG, "no posting policy available for host");
            }
        } else {
            List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> archticsPostingPolicies = TmxResalePriceModel.getArchticsPostingPolicy();
            TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy archticsPostingPolicy = null;
            if (archticsPostingPolicies != null && !archticsPostingPolicies.isEmpty()) {
                archticsPostingPolicy = archticsPostingPolicies.get(0);
            }
            if (null != archticsPostingPolicy && archticsPostingPolicy.mDepositAccount != null) {
                String lastDigits = archticsPostingPolicy.mDepositAccount.mLastDigits;

                // An Archtics deposit is always typed ACH and formatted without a description.
                if (!TextUtils.isEmpty(lastDigits)) {
                    mDepositAccountLastDigits = String.format( "***%s",
                            lastDigits);
                    mDepositAccountType = TmxSetupPaymentAccountView.PaymentType.ACH;
                }
            }
        }
    }

    private void refreshArchticsSpecificPaymentOptions() {
        // Both account buttons are hidden first, and only the payout options listed by the policy
        // are turned on below.
        mView.enableHideRefundAccountButton();
        mView.enableHideDepositAccountButton();

        List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> archticsPostingPolicies = TmxResalePriceModel.getArchticsPostingPolicy();
        if (archticsPostingPolicies != null && !archticsPostingPolicies.isEmpty()) {
            List<String> paymentMethods = archticsPostingPolicies.get(0).mAllowedPaymentMethods;
            if (null != paymentMethods && !paymentMethods.isEmpty()) {
                // Matching ignores case, unknown method names are skipped, and a repeated name
                // calls its enable method again.
                for (String currentMethod : paymentMethods) {
                    // Enable the payment options only if they exist
                    // in the allowed payout methods
                    if ("bank_account".equalsIgnoreCase(currentMethod)) {
                        // The deposit text can be null here when the policy had no deposit digits.
                        mView.enableShowBankAccount(mDepositAccountLastDigits);
                    } else if ("check".equalsIgnoreCase(currentMethod)) {
                         mView.enableShowPersonalCheck();
                    } else if ("account_credit".equalsIgnoreCase(currentMethod)) {
                        mView.enableShowSellerCredit();
                    }
                }
            } else {
                // Only an empty or null method list is logged. When there is no policy at all
                // nothing is logged, and all options stay hidden.
                Log.e(TAG, "Archtics resale: Allowed PAYOUT METHODS are empty");
            }
        }
    }

    /**
     * If deposit account exists, it will show the account. Otherwise, it will show "add an account" button
     */
    void refreshDepositAccount() {
        boolean isHostEvent = this.mIsHostTicket;
        if (isHostEvent) {
            if (!TextUtils.isEmpty(mDepositAccountLastDigits)) {
                mView.enableShowDepositAccountButton(mDepositAccountLastDigits, mDepositAccountType);
            } else {
                mView.enableAddDepositAccountButton();
            }
        } else {
            // This branch is not reached from refreshView, which calls this method only for host
            // tickets.
            mView.enableShowBankAccount(mDepositAccountLastDigits);
        }
    }

    /**
     * If refund account exists, it will show the account. Otherwise, it will show "add an account" button
     */
    void refreshRefundAccount() {
        boolean isHostTicket = this.mIsHostTicket;
        if (isHostTicket) {
            if (!TextUtils.isEmpty(mRefundAccountLastDigits)) {
                // The refund account is always shown as a credit card, whatever type the policy
                // reported.
                mView.enableShowRefundAccountButton(mRefundAccountLastDigits, TmxSetupPaymentAccountView.PaymentType.CREDITCARD);
            } else {
                mView.enableAddRefundAccountButton();
            }
        } else {
            mView.enableHideRefundAccountButton();
        }
    }
}
