/*
 * Declares both sides of the payout method screen. The presenter reacts to start, account updates,
 * method selection and back navigation. The view enables each allowed method, marks the checked
 * one, opens the deposit account screens and receives the final result.
 */
package com.dranotix.presencesdk.resale;

interface PayoutMethodContract {
    interface Presenter {
        void start();

        void updateAccounts(String lastDigits, TmxSetupPaymentAccountView.PaymentType type);

        void updateUserSelectedPayoutMethod(String payoutMethodId);

        void addDepositAccountSelected();

        void onBackPressed();

        void depositAccountSelected();
    }

    interface View {
        void enableShowBankAccount(String currentMethodData);

        void enableShowPersonalCheck();

        void enableShowSellerCredit();

        void setCheckedMethod(String payoutMethodId);

        void showDepositAccountView(String msg, String lastDigits, TmxSetupPaymentAccountView.PaymentType paymentType);

        void showDepositAccountScreen(String msg);

        void setDialogResult(boolean changeFlag, String chosenPayoutMethod, String lastDigits, TmxSetupPaymentAccountView.PaymentType accountType);
    }
}
