/*
 * Fills the resale confirmation screen from the view's argument bundle. The constructor stores the
 * view and calls refreshView at once. refreshView reads the selected tickets, prices, saved
 * account digits, payout method and edit flag from the bundle and passes each to a view method.
 * The first ticket's host flag is kept in isHost. It decides whether the deposit and refund
 * account buttons are shown, or whether the chosen payout method controls the deposit area
 * instead.
 */
package com.dranotix.presencesdk.resale;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.util.Log;

import java.util.List;
import java.util.Locale;

class TmxResaleConfirmationPresenter {
    private static final String TAG = TmxResaleConfirmationPresenter.class.getSimpleName();
    /**
     * Nullable because refreshView and both helpers check it before every use.
     */
    @Nullable
    private TmxResaleConfirmationView mView;

    TmxResaleConfirmationPresenter(TmxResaleConfirmationView view) {
        mView = view;
        // refreshView reads getArguments during construction, so the view's arguments must already
        // be set when the presenter is built.
        refreshView();
    }

    void refreshView() {
        if (null == mView) {
            Log.e(TAG, "View object is null.");
            return;
        }

        Bundle args = mView.getArguments();
        List<TmxEventTicketsResponseBody.EventTicket> selectedTickets =
                (List<TmxEventTicketsResponseBody.EventTicket>) args.getSerializable("resale_tickets");

        // With no ticket list under "resale_tickets", nothing is pushed to the view, not even the
        // forward button text.
        if (selectedTickets == null) {
            return;
        }

        // Set before the helpers run, because refreshRefundAccountView reads this field.
        isHost = selectedTickets.get(0).mIsHostTicket;

        mView.showEventName(selectedTickets.get(0).mEventName);
        mView.showEventDescription(selectedTickets.get(0).mEventDescription);
        mView.showListingDetailsInfo(selectedTickets.size(), args.getString("listing_price"));
        mView.showEarningPerTicket(args.getString("posting_price"));

        // Both default to "", which the helpers treat as no saved account and leave that button
        // untouched.
        String depositAccountLastDigits = args.getString("deposit_account_last_digits_key", "");
        String refundAccountLastDigits = args.getString("refund_account_last_digits_key", "");
        TmxSetupPaymentAccountView.PaymentType paymentType = (TmxSetupPaymentAccountView.PaymentType)
                args.getSerializable("deposit_account_type_key");

        if (isHost) {
            refreshDepositAccountView(depositAccountLastDigits, paymentType);
            refreshRefundAccountView(refundAccountLastDigits);
        } else {

            String selectedMethod = args.getString("payout_method");
            
            // Calling equalsIgnoreCase on the literal copes with a missing method: null goes to
            // the else branch, and "BANK_ACCOUNT" matches like "bank_account".
            if ("bank_account".equalsIgnoreCase(selectedMethod)) { 
                mView.enableArchticsPayoutMethod(false, selectedMethod);
                refreshDepositAccountView(depositAccountLastDigits, paymentType);
            } else {
                mView.enableHideDepositAccountButton();
                mView.enableArchticsPayoutMethod(true, selectedMethod);
            }
        }

        // Missing key reads as false, giving the resell wording.
        boolean isEdit = args.getBoolean("is_resale_edit");

        if (isEdit) {
            mView.showForwardText(mView.getContext().getString(R.string.presence_sdk_resale_edit_save));
        } else {
            // The plural form and the number both come from the ticket count, so 3 tickets picks
            // the quantity string for 3 and formats 3 into it.
            mView.showForwardText(String.format(Locale.getDefault(),
                    mView.getContext().getResources().getQuantityString(R.plurals.presence_sdk_resell_quantity, selectedTickets.size()),
                    selectedTickets.size()));
        }
    }

    /**
     * Shows the deposit account button only when digits are present and a view is set; it returns
     * silently otherwise.
     */
    private void refreshDepositAccountView(String lastFourDigits, TmxSetupPaymentAccountView.PaymentType paymentType) {
        if (!TextUtils.isEmpty(lastFourDigits) && mView != null) {
            mView.enableShowDepositAccountButton(lastFourDigits, paymentType);
        }
    }

    /**
     * Host tickets always show the refund account as a credit card when digits exist; for non-host
     * it hides the refund button instead.
     */
    private void refreshRefundAccountView(String lastFourDigits) {
        if (isHost) {
            if (!TextUtils.isEmpty(lastFourDigits) && mView != null) {
                mView.enableShowRefundAccountButton(lastFourDigits, TmxSetupPaymentAccountView.PaymentType.CREDITCARD);
            }
        } else if (mView != null) {
            mView.enableHideRefundAccountButton();
        }
    }

    /**
     * Written only by refreshView and read by refreshRefundAccountView.
     */
    private boolean isHost;
}
