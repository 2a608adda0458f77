/*
 * Pairs a presenter and a view for choosing how resale payouts are made, with deposit account,
 * personal check and seller credit as the options the view can enable. The presenter takes
 * selection, add-account and back-press events. The view shows accounts and hands back a dialog
 * result with availability, account id, number and payment type.
 */
package com.dranotix.presencesdk.resale;

interface PayoutMethodContract {
    interface Presenter {
        void start();

        void depositAccountSelected();

        void addDepositAccountSelected();

        void updateUserSelectedPayoutMethod(final String accountId);

        void onBackPressed();

        void updateAccounts(String lastFour, TmxSetupPaymentAccountView.PaymentType type);
    }

    interface View {
        void showDepositAccountView(final String accountId,
                                    final String accountNumber,
                                    final TmxSetupPaymentAccountView.PaymentType paymentType);

        void showDepositAccountScreen(final String email);

        void enableShowBankAccount(final String accountId);

        void setCheckedMethod(final String method);

        void setDialogResult(final boolean isPaymentAvailable,
                             final String accountId,
                             final String accountNumber,
                             final TmxSetupPaymentAccountView.PaymentType paymentAccountType);

        void enableShowPersonalCheck();

        void enableShowSellerCredit();
    }
}
