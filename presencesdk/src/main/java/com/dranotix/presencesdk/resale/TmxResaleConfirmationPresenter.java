/*
 * Drives the resale confirmation screen. Each refresh reads the selected tickets from a file named
 * in the view's arguments and fills in event, price and tax info. It then takes the host path
 * (deposit and refund accounts) or the non-host path (payout method plus a seller profile fetched
 * over the network). Payment details are copied once from the shared PostingPolicyCache into
 * package-visible fields and kept until dropPolicyData clears the flag. checkPaymentDataReady and
 * the seller-profile callbacks both end in updateNextButton, which gates the next button, and
 * makeResult packages the current choices for the dialog.
 */
package com.dranotix.presencesdk.resale;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.resale.posting.PostingPolicyCache;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepo;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;

import java.util.List;
import java.util.Locale;

class TmxResaleConfirmationPresenter {

    private static final String TAG = TmxResaleConfirmationPresenter.class.getSimpleName();

    @Nullable private TmxResaleConfirmationView mView;
    private PostingPolicyRepo mPostingPolicyRepo;
    private SellerProfileModel.SellerProfileInfoBody mSellerProfileInfo;

    /**
     * Only the host path of preparePaymentInfoForResaleFlowViews assigns this, to DEBITCARD or
     * ACH, depending on which deposit account the policy carries.
     */
    TmxSetupPaymentAccountView.PaymentType mDepositAccountType;
    private String mArchticsDepositAccountType;
    /**
     * Holds a masked "type***digits" string on the host path, but the raw last digits from the
     * deposit account on the non-host path.
     */
    String mDepositAccountLastDigits = "";
    String mRefundAccountLastDigits = "";
    /**
     * Set by refreshDepositAccountView and refreshRefundAccountView, and read by
     * checkPaymentDataReady only for host tickets.
     */
    boolean mDepositAccountReady = false;
    boolean mRefundAccountReady = false;
    String chosenArchticsPayoutMethod;
    /**
     * Starts false and nothing in this class sets it, so for non-host tickets the next button
     * stays disabled until a caller sets it.
     */
    boolean sellerProfileDataIsComplete = false;

    private boolean mIsHostTicket;
    /**
     * Makes sure payment info is read from the policy cache only once, until dropPolicyData resets
     * it and the next refreshView reloads it.
     */
    private boolean haveInitialData = false;
    private boolean paymentEnabled = false;


    TmxResaleConfirmationPresenter(TmxResaleConfirmationView view, PostingPolicyRepo postingPolicyRepo) {
        mView = view;
        mPostingPolicyRepo = postingPolicyRepo;
    }

    void start() {
        if (mView != null) {
            refreshView(false);
        }
    }


    void dropPolicyData() {
        haveInitialData = false;
    }

    /**
     * postingPolicyRefreshed is passed on to the payment preparation, so a refresh after a policy
     * update keeps the payout method the user already chose.
     */
    void refreshView(boolean postingPolicyRefreshed) {

        if (null == mView) {
            Log.e(TAG, "View object is null.");
            return;
        }

        Bundle args = mView.getArguments();

        // The tickets travel as a file name rather than in the bundle; with no tickets the method
        // returns before touching the view or the ready flags.
        String fileName = args.getString("resale_tickets");
        List<TmxEventTicketsResponseBody.EventTicket> selectedTickets = PresenceSdkFileUtils.retrieveTicketList(mView.getContext(), fileName);
        if (selectedTickets == null || selectedTickets.isEmpty()) {
            Log.e(TAG, "No selected tickets found.");
            return;
        }

        // The first ticket decides host or non-host for the whole selection, and it also supplies
        // the event name and description.
        mIsHostTicket = selectedTickets.get(0).mIsHostTicket;

        mView.showEventName(selectedTickets.get(0).mEventName);

        mView.showEventDescription(selectedTickets.get(0).mEventDescription);

        mView.showListingDetailsInfo(selectedTickets.size(), args.getString("listing_price"));

        mView.showEarningPerTicket(args.getString("posting_price"));

        TmxEventListModel.EventInfo tmxEventInfo = args.getParcelable("selected_event");

        // Lowercasing with Locale.ROOT keeps the "usa"/"us" match independent of the device
        // language.
        if (tmxEventInfo != null && tmxEventInfo.mCountry != null &&
                (tmxEventInfo.mCountry.toLowerCase(Locale.ROOT).equals("usa") || tmxEventInfo.mCountry.toLowerCase(Locale.ROOT).equals("us"))) {
            mView.showTaxInfo();
        }

        // This has to run after mIsHostTicket is set above, because the preparation branches on
        // it.
        if (!haveInitialData) {
            preparePaymentInfoForResaleFlowViews(postingPolicyRefreshed);
            haveInitialData = true;
        }

        // Host tickets refresh both account rows, which set the ready flags that
        // checkPaymentDataReady reads at the end. Non-host tickets show the payout method and
        // start the asynchronous seller-profile fetch.
        if (mIsHostTicket) {
            mView.hidePayoutMethod();
            refreshDepositAccountView();
            refreshRefundAccountView();
            mView.hideSellerProfileButton();
        } else {
            mView.enableHideDepositAccountButton();
            mView.enableHideRefundAccountButton();
            showArchticsPayoutMethod();
            mView.showSellerProfileButton();
            getSellerProfilerInfo();
        }


        boolean isEdit = args.getBoolean("is_resale_edit");

        if (isEdit) {
            mView.showForwardText(mView.getContext().getString(R.string.presence_sdk_resale_edit_save));
        } else {
            // The plural resource is chosen and formatted with the ticket count, so 3 tickets pick
            // the plural form and insert 3.
            mView.showForwardText(
                    String.format(Locale.getDefault(), mView.getContext().getResources().getQuantityString(R.plurals.presence_sdk_resell_quantity, selectedTickets.size()), selectedTickets.size()));
        }

        // This runs last so it sees the ready flags and payout choice set earlier in this refresh.
        checkPaymentDataReady();

    }

    /**
     * For bank_account, type "T" with digits "1234" shows "T***1234", and empty digits show only
     * the type. A null or unrecognized method gets no resource key, is logged, and leaves the view
     * unchanged.
     */
    void showArchticsPayoutMethod() {
        String payoutText = "";
        if ("bank_account".equalsIgnoreCase(chosenArchticsPayoutMethod)) {
            payoutText = !TextUtils.isEmpty(mDepositAccountLastDigits)
                    ? String.format("%s***%s", mArchticsDepositAccountType, mDepositAccountLastDigits)
                    : mArchticsDepositAccountType;
        } else {
            int key = 0;
            if ("check".equalsIgnoreCase(chosenArchticsPayoutMethod)) {
                key = R.string.presence_sdk_resale_payout_method_personal_check;
            } else if ("account_credit".equalsIgnoreCase(chosenArchticsPayoutMethod)) {
                key = R.string.presence_sdk_resale_payout_method_seller_credit;
            }

            if (key == 0) {
                Log.e(TAG, "Archtics flow: Unrecognized payout method.");
                return;
            }

            payoutText = mView.getString(key);
        }

        mView.showArchticsPayoutMethod(payoutText);

    }

    /**
     * The repo is told host or non-host from the last refreshView, so that call must come first.
     */
    void getPostingPolicy(List<TmxEventTicketsResponseBody.EventTicket> eventTickets, PostingPolicyRepo.PostingPolicyListener postingPolicyListener) {
        mPostingPolicyRepo.getPostingPolicy(mIsHostTicket, eventTickets, postingPolicyListener);
    }

    /**
     * Copies deposit, refund and payout data from the first cached policy entry into fields.
     * Fields whose source data is missing keep their earlier values.
     */
    private void preparePaymentInfoForResaleFlowViews(boolean postingPolicyRefreshed) {
        if (mIsHostTicket) {
            List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> mTmxResalePostingPolicyHostResponseBody =
                    PostingPolicyCache.getInstance().getPostingPolicyHost();
            TmxResalePostingPolicyHostResponseBody.HostPostingPolicy hostPostingPolicy = null;
            if (mTmxResalePostingPolicyHostResponseBody != null && !mTmxResalePostingPolicyHostResponseBody.isEmpty()) {
                hostPostingPolicy = mTmxResalePostingPolicyHostResponseBody.get(0);
            }
            if (hostPostingPolicy != null) {
                String cardLastFourDigits = "";
                String cardType = "";
                // A debit card is preferred over a bank account. Only the card gets a shortened
                // type prefix.
                if (hostPostingPolicy.mDepositDebitCardAccount != null &&
                        !TextUtils.isEmpty(hostPostingPolicy.mDepositDebitCardAccount.mLastFour)) {
                    cardLastFourDigits = hostPostingPolicy.mDepositDebitCardAccount.mLastFour;
                    cardType = TmxResaleUtil.shortenCardTypeName(hostPostingPolicy.mDepositDebitCardAccount.mDescription);
                    mDepositAccountType = TmxSetupPaymentAccountView.PaymentType.DEBITCARD;
                } else if (hostPostingPolicy.mDepositBankAccount != null &&
                        !TextUtils.isEmpty(hostPostingPolicy.mDepositBankAccount.mLastFour)) {
                    cardLastFourDigits = hostPostingPolicy.mDepositBankAccount.mLastFour;
                    mDepositAccountType = TmxSetupPaymentAccountView.PaymentType.ACH;
                } else {
                    Log.w(TAG, "no payment info available for host");
                }

                // Only a non-empty last four produces a string. A bank account with an empty
                // prefix gives "***5678".
                if (!TextUtils.isEmpty(cardLastFourDigits) && mDepositAccountType != TmxSetupPaymentAccountView.PaymentType.UNKNOWN) {
                    mDepositAccountLastDigits = String.format("%s***%s", cardType != null ? cardType : "",
                            cardLastFourDigits);
                }

                // The refund string is replaced only when both the shortened type and the last
                // four are present.
                if (hostPostingPolicy.mRefundAccount != null) {
                    cardLastFourDigits = "";
                    cardType = "";
                    if (!TextUtils.isEmpty(hostPostingPolicy.mRefundAccount.mLastFour)) {
                        cardLastFourDigits = hostPostingPolicy.mRefundAccount.mLastFour;
                        cardType = TmxResaleUtil.shortenCardTypeName(hostPostingPolicy.mRefundAccount.mType);
                    }

                    if (!TextUtils.isEmpty(cardType) && !TextUtils.isEmpty(cardLastFourDigits)) {
                        mRefundAccountLastDigits = String.format("%s***%s", cardType, cardLastFourDigits);
                    }
                }

            } else {
                Log.w(TAG, "no posting policy available for host");
            }

        } else {

            List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> mTmxResalePostingPolicyArchticsResponseBody =
                    PostingPolicyCache.getInstance().getPostingPolicyArchtics();

            if (mTmxResalePostingPolicyArchticsResponseBody != null && !mTmxResalePostingPolicyArchticsResponseBody.isEmpty()) {
                List<String> allowedPayoutMethods = mTmxResalePostingPolicyArchticsResponseBody.get(0)
                        .mAllowedPaymentMethods;
                // The default is only picked on the first load, not after a posting-policy
                // refresh, so a method chosen on the payout method screen is kept. account_credit
                // is preferred when allowed and no payment-page choice came; otherwise the first allowed method.
                if (allowedPayoutMethods != null && !allowedPayoutMethods.isEmpty() && !postingPolicyRefreshed) {
                    if (allowedPayoutMethods.contains(mView.getArguments().getString("payout_method"))) {
                        chosenArchticsPayoutMethod = mView.getArguments().getString("payout_method");
                    } else if (allowedPayoutMethods.contains("account_credit")) { // set default to account credit if available
                        chosenArchticsPayoutMethod = "account_credit";
                    } else {
                        chosenArchticsPayoutMethod = allowedPayoutMethods.get(0);
                    }
                }

                // The deposit account is copied even after a policy refresh, so a bank account
                // added elsewhere shows up on the next load.
                TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy.DepositAccount depositAccount =
                        mTmxResalePostingPolicyArchticsResponseBody.get(0)
                                .mDepositAccount;
                if (depositAccount != null) {
                    mDepositAccountLastDigits = depositAccount.mLastDigits;
                    mArchticsDepositAccountType = depositAccount.mAccountType;
                }
            }

        }

    }



    /**
     * Host tickets need both accounts ready. For non-host tickets, bank_account also needs deposit
     * digits, while account_credit and check are enough on their own. The comparison here is
     * case-sensitive.
     */
    void checkPaymentDataReady() {
        if (mIsHostTicket) {
            paymentEnabled = mDepositAccountReady && mRefundAccountReady;
        } else {
            if (("bank_account".equals(chosenArchticsPayoutMethod) && !TextUtils.isEmpty(mDepositAccountLastDigits))
                    || "account_credit".equals(chosenArchticsPayoutMethod) || "check".equals(chosenArchticsPayoutMethod)) {
                paymentEnabled = true;
            } else {
                paymentEnabled = false;
            }
        }

        updateNextButton();
    }

    /**
     * When offline, the error is shown and no request is made. Otherwise the progress state is
     * shown until one of the callbacks clears it.
     */
    void getSellerProfilerInfo() {
        if (mView == null) {
            return;
        }

        if (!TmxNetworkUtil.isDeviceConnected(mView.getContext())) {
            showSellerProfileOffline();
            return;
        }

        mView.showSellerProfileProgress(true);
        SellerProfileModel.getSellerProfileInfo(mView.getContext(),
                new SellerProfileModel.SellerProfileInfoListener() {
                    @Override
                    public void onSuccess(SellerProfileModel.SellerProfileInfoBody info) {
                        mView.showSellerProfileProgress(false);
                        // The profile is kept so launchSellerProfile can pass it to the profile
                        // screen.
                        mSellerProfileInfo = info;

                        showSellerProfileShort(info);
                    }

                    @Override
                    public void onError(String message) {
                        mView.showSellerProfileProgress(false);
                        showSellerProfileError();
                    }
                });

    }

    /**
     * For non-host tickets the button also waits for the profile load to finish and for
     * sellerProfileDataIsComplete.
     */
    void updateNextButton() {
        if (mView != null) {
            if (mIsHostTicket) {
                mView.setNextEnabled(paymentEnabled);
            } else {
                mView.setNextEnabled(paymentEnabled && !mView.sellerProfileIsInProgress && sellerProfileDataIsComplete);
            }
        }
    }


    private void showSellerProfileShort(SellerProfileModel.SellerProfileInfoBody info) {
        if (mView != null) {
            mView.showSellerProfileInfo(info);
        }
        updateNextButton();
    }

    /**
     * On a failed load the error is shown and the profile button is turned off.
     */
    private void showSellerProfileError() {
        if (mView != null) {
            mView.showSellerProfileError(R.string.presence_sdk_seller_profile_error_getting);
        }
        updateNextButton();
        mView.disableSellerProfileButton();
    }

    private void showSellerProfileOffline() {
        if (mView != null) {
            mView.showSellerProfileError(R.string.presence_sdk_tmx_error_view_offline_error);
        }
        updateNextButton();
        mView.disableSellerProfileButton();
    }


    /**
     * The row counts as ready only with non-empty digits. The label joins the type's string form
     * and the digits, for example ACH followed by "***5678".
     */
    void refreshDepositAccountView() {

        if (mView == null) {
            return;
        }

        if (TextUtils.isEmpty(mDepositAccountLastDigits) || TextUtils.isEmpty(mDepositAccountType.name())) {
            mView.enableAddDepositAccountButton();
            mDepositAccountReady = false;
        } else {
            mView.enableShowDepositAccountButton(String.format("%s%s", mDepositAccountType, mDepositAccountLastDigits));
            mDepositAccountReady = true;
        }
    }

    /**
     * The refund row becomes ready once a masked refund string exists.
     */
    void refreshRefundAccountView() {

        if (mView == null) {
            return;
        }

        if (TextUtils.isEmpty(mRefundAccountLastDigits)) {
            mView.enableAddRefundAccountButton();
            mRefundAccountReady = false;
        } else {
            mView.enableShowRefundAccountButton(mRefundAccountLastDigits);
            mRefundAccountReady = true;
        }
    }

    /**
     * The profile JSON is attached only after a successful fetch. Otherwise the screen opens
     * without it.
     */
    void launchSellerProfile() {
        if (mView == null || mView.getActivity() == null) {
            return;
        }
        Intent intent = new Intent(mView.getActivity(), SellerProfileView.class);
        if (mSellerProfileInfo != null) {
            intent.putExtra("seller_profile_info", mSellerProfileInfo.toJSON());
        }
        mView.startActivity(intent);
    }

    /**
     * Passes the tickets file name and the current method. The choice comes back through
     * PAYOUT_METHOD_REQUEST to the view.
     */
    void launchPayoutMethod() {
        if (mView == null || mView.getActivity() == null) {
            return;
        }
        Intent intent = new Intent(mView.getActivity(), PayoutMethodView.class);
        intent.putExtra("resale_tickets", mView.getArguments().getString("resale_tickets"));
        intent.putExtra("payout_method", chosenArchticsPayoutMethod);
        mView.startActivityForResult(intent, TmxResaleConfirmationView.PAYOUT_METHOD_REQUEST);
    }

    /**
     * Takes a snapshot of the current payout choice and account strings for the resale dialog.
     */
    TmxResaleDialogPresenter.PaymentOptionsResult makeResult() {
        TmxResaleDialogPresenter.PaymentOptionsResult result = new TmxResaleDialogPresenter.PaymentOptionsResult();
        result.chosenPayoutMethod = chosenArchticsPayoutMethod;
        result.depositAccountLastDigits = mDepositAccountLastDigits;
        result.refundAccountLastDigits = mRefundAccountLastDigits;
        result.depositAccountType = mDepositAccountType;
        return result;
    }


}
