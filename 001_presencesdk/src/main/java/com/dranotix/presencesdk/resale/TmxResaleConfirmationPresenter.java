/*
 * Drives the resale confirmation screen by reading the selected tickets and prices from the view's
 * arguments and filling in event and listing details. It then shows payout information in one of
 * two ways. Host tickets get deposit and refund account buttons built from the cached host posting
 * policy. Other tickets get a payout method and a seller profile fetched over the network. Payment
 * details are copied from PostingPolicyCache once per policy load, guarded by haveInitialData, and
 * dropPolicyData clears that guard so the next refreshView reloads them. Each refresh ends by
 * recomputing paymentEnabled and setting the forward button; makeResult hands the chosen payout
 * and account fields to the dialog presenter.
 */
package com.dranotix.presencesdk.resale;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.resale.posting.PostingPolicyCache;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepo;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;

import java.util.List;
import java.util.Locale;

class TmxResaleConfirmationPresenter {
    private static final String TAG = TmxResaleConfirmationPresenter.class.getSimpleName();
    /**
     * Cleared by nothing here; most methods return early when it is null, and refreshView relies
     * on it for arguments, context and resources.
     */
    @Nullable
    private TmxResaleConfirmationView mView;

    private PostingPolicyRepo mPostingPolicyRepo;

    private SellerProfileModel.SellerProfileInfoBody mSellerProfileInfo;

    /**
     * Set in refreshView from the first ticket; until then it is false, so getPostingPolicy and
     * checkPaymentDataReady take the non-host path if called first.
     */
    private boolean mIsHostTicket;

    /**
     * Assigned only in the host branch of preparePaymentInfoForResaleFlowViews: DEBITCARD when the
     * debit card has last four digits, ACH when only the bank account does.
     */
    TmxSetupPaymentAccountView.PaymentType mDepositAccountType;
    private String mArchticsDepositAccountType;
    /**
     * A display string, not just digits: for hosts it is "description***last4", for other tickets
     * the raw last digits from the policy; empty means no deposit account.
     */
    String mDepositAccountLastDigits = "";
    String mRefundAccountLastDigits = "";
    /**
     * Compared against "bank_account", "check" and "account_credit"; any other value, including
     * null before a policy is loaded, shows no payout method and leaves payment disabled.
     */
    String chosenArchticsPayoutMethod;

    boolean mDepositAccountReady = false;
    boolean mRefundAccountReady = false;
    /**
     * Read by updateNextButton for non-host tickets; while it is false the forward button stays
     * disabled whatever the payout state.
     */
    boolean sellerProfileDataIsComplete = false;

    /**
     * Keeps the cached policy from being re-read on every refresh, which would overwrite a payout
     * method the user picked; dropPolicyData clears it.
     */
    private boolean haveInitialData = false;
    private boolean paymentEnabled = false;

    TmxResaleConfirmationPresenter(TmxResaleConfirmationView mView,
            PostingPolicyRepo postingPolicyRepo) {
        this.mView = mView;
        this.mPostingPolicyRepo = postingPolicyRepo;
    }

    void start() {
        if (mView != null) {
            refreshView(false);
        }
    }

    /**
     * Takes effect on the next refreshView, which then re-reads the cache with whatever
     * postingPolicyRefreshed flag it is given.
     */
    void dropPolicyData() {
        haveInitialData = false;
    }

    /**
     * postingPolicyRefreshed only matters on the first pass after a drop; true keeps the current
     * non-host payout method instead of picking one from the policy.
     */
    void refreshView(boolean postingPolicyRefreshed) {
        if (null == mView) {
            Log.e(TAG, "View object is null.");
            return;
        }

        Bundle bundle = mView.getArguments();
        // This is a file name, not ticket data; the list is loaded from that file, and a missing
        // or empty list leaves the whole screen untouched.
        String resaleTicketFile = bundle.getString("resale_tickets");

        // The first ticket alone decides the host flag and the event name and description shown.
        List<EventTicket> ticketList =
                PresenceSdkFileUtils.retrieveTicketList(mView.getContext(),
                        resaleTicketFile);
        if (ticketList == null || ticketList.isEmpty()) {
            Log.e(TAG, "No selected tickets found.");
            return;
        }
        mIsHostTicket = ticketList.get(0).mIsHostTicket;
        mView.showEventName(ticketList.get(0).mEventName);
        mView.showEventDescription(ticketList.get(0).mEventDescription);
        mView.showListingDetailsInfo(ticketList.size(),
                bundle.getString("listing_price"));
        mView.showEarningPerTicket(bundle.getString("posting_price"));

        // Must follow the host flag assignment above, since the policy parsing branches on
        // mIsHostTicket.
        if (!haveInitialData) {
            preparePaymentInfoForResaleFlowViews(postingPolicyRefreshed);
            haveInitialData = true;
        }

        // Hosts see account buttons computed from stored digits; other tickets see the payout
        // method and trigger a fresh seller profile request on every refresh.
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

        // Editing shows a save label; otherwise the plural resource is chosen by count and the
        // count is substituted, so 3 tickets pick the quantity-3 form with 3 inserted.
        boolean isResaleEdit = bundle.getBoolean("is_resale_edit");
        if (isResaleEdit) {
            mView.showForwardText(mView.getContext().getString(R.string.presence_sdk_resale_edit_save));
        } else {
            mView.showForwardText(String.format(Locale.getDefault(),
                    mView.getContext().getResources()
                            .getQuantityString(R.plurals.presence_sdk_resell_quantity,
                                    ticketList.size()),
                    ticketList.size()));
        }

        // Runs last so it sees the readiness flags set by the deposit and refund refreshes above.
        checkPaymentDataReady();
    }

    /**
     * For "bank_account" with type T and last digits "6789" this shows "T***6789", or T alone when
     * no digits are stored. Check and account credit map to string resources, and any other method
     * logs and returns without updating the view.
     */
    void showArchticsPayoutMethod() {
        String payoutInstructions = "";
        if ("bank_account".equalsIgnoreCase(chosenArchticsPayoutMethod)) {
            if (!TextUtils.isEmpty(mDepositAccountLastDigits)) {
                payoutInstructions = String.format("%s***%s", mArchticsDepositAccountType,
                        mDepositAccountLastDigits);
            } else {
                payoutInstructions = mArchticsDepositAccountType;
            }
        } else {
            int stringId = 0;
            if ("check".equalsIgnoreCase(chosenArchticsPayoutMethod)) {
                stringId = R.string.presence_sdk_resale_payout_method_personal_check;
            } else if ("account_credit".equalsIgnoreCase(
                    chosenArchticsPayoutMethod)) {
                stringId = R.string.presence_sdk_resale_payout_method_seller_credit;
            }

            if (stringId == 0) {
                Log.e(TAG, "Archtics flow: Unrecognized payout method.");
                return;
            }

            payoutInstructions = mView.getString(stringId);
        }
        mView.showArchticsPayoutMethod(payoutInstructions);
    }

    /**
     * Passes the current host flag, so it gives the right policy kind only after refreshView has
     * read the tickets.
     */
    void getPostingPolicy(List<EventTicket> ticketList,
            PostingPolicyRepo.PostingPolicyListener listener) {
        mPostingPolicyRepo.getPostingPolicy(mIsHostTicket, ticketList, listener);
    }

    /**
     * Only the first cached policy is used. For hosts, a debit card with last four is preferred
     * over a bank account. A bank account keeps an empty description, so last four "5678" yields
     * "***5678". The refund account needs both a shortened type and last four, or
     * mRefundAccountLastDigits keeps its previous value.
     */
    private void preparePaymentInfoForResaleFlowViews(boolean postingPolicyRefreshed) {
        if (mIsHostTicket) {
            List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy>
                    policyHostList = PostingPolicyCache.getInstance().getPostingPolicyHost();
            TmxResalePostingPolicyHostResponseBody.HostPostingPolicy postingPolicyHost = null;
            if (policyHostList != null && !policyHostList.isEmpty()) {
                postingPolicyHost = policyHostList.get(0);
            }

            if (postingPolicyHost != null) {
                String depositAccountLastDigits = "";
                String cardDescription = "";
                if ((postingPolicyHost.mDepositDebitCardAccount != null) && !TextUtils.isEmpty(
                        postingPolicyHost.mDepositDebitCardAccount.mLastFour)) {
                    depositAccountLastDigits =
                            postingPolicyHost.mDepositDebitCardAccount.mLastFour;
                    cardDescription = TmxResaleUtil.shortenCardTypeName(
                            postingPolicyHost.mDepositDebitCardAccount.mDescription);
                    mDepositAccountType = TmxSetupPaymentAccountView.PaymentType.DEBITCARD;
                } else if ((postingPolicyHost.mDepositBankAccount != null) && !TextUtils.isEmpty(
                        postingPolicyHost.mDepositBankAccount.mLastFour)) {
                    depositAccountLastDigits = postingPolicyHost.mDepositBankAccount.mLastFour;
                    mDepositAccountType = TmxSetupPaymentAccountView.PaymentType.ACH;
                } else {
                    Log.w(TAG, "no payment info available for host");
                }

                if (!TextUtils.isEmpty(depositAccountLastDigits) && (mDepositAccountType
                        != TmxSetupPaymentAccountView.PaymentType.UNKNOWN)) {
                    // String.format would print "null" for a null description, so it is replaced
                    // with an empty string first.
                    if (cardDescription == null) {
                        cardDescription = "";
                    }
                    mDepositAccountLastDigits = String.format("%s***%s", cardDescription,
                            depositAccountLastDigits);
                }

                if (postingPolicyHost.mRefundAccount != null) {
                    String refundAccountLastDigits = "";
                    String cardDescriptionRefund = "";
                    if (!TextUtils.isEmpty(postingPolicyHost.mRefundAccount.mLastFour)) {
                        refundAccountLastDigits = postingPolicyHost.mRefundAccount.mLastFour;
                        cardDescriptionRefund = TmxResaleUtil.shortenCardTypeName(
                                postingPolicyHost.mRefundAccount.mType);
                    }

                    if (!TextUtils.isEmpty(cardDescriptionRefund) && !TextUtils.isEmpty(
                            refundAccountLastDigits)) {
                        mRefundAccountLastDigits = String.format("%s***%s", cardDescriptionRefund,
                                refundAccountLastDigits);
                    }
                }
            } else {
                Log.w(TAG, "no posting policy available for host");
            }
        } else {
            // fetch from cache
            List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy>
                    archticsPostingPolicies =
                    PostingPolicyCache.getInstance().getPostingPolicyArchtics();
            // Non-host: account credit wins when allowed, otherwise the first allowed method; for
            // ["bank_account", "check"] that is "bank_account".
            if (archticsPostingPolicies != null && !archticsPostingPolicies.isEmpty()) {
                List<String> allowedFulfillments =
                        archticsPostingPolicies.get(0).mAllowedPaymentMethods;
                // keep the current payout method when the posting policy was refreshed
                if (allowedFulfillments != null && !allowedFulfillments.isEmpty()
                        && !postingPolicyRefreshed) {
                    if (allowedFulfillments.contains("account_credit")) {
                        chosenArchticsPayoutMethod = "account_credit";
                    } else {
                        chosenArchticsPayoutMethod = allowedFulfillments.get(0);
                    }
                }
                TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy.DepositAccount
                        depositAccount = archticsPostingPolicies.get(0).mDepositAccount;
                // Stored raw here; showArchticsPayoutMethod later combines the account type and
                // these digits into the label.
                if (depositAccount != null) {
                    mDepositAccountLastDigits =
                            depositAccount.mLastDigits;
                    mArchticsDepositAccountType = depositAccount.mAccountType;
                }
            }
        }
    }

    /**
     * Hosts need both accounts ready. Other tickets need deposit digits only for "bank_account",
     * while "check" and "account_credit" are enough alone. Comparison here is case-sensitive,
     * unlike showArchticsPayoutMethod.
     */
    void checkPaymentDataReady() {
        if (mIsHostTicket) {
            paymentEnabled = mDepositAccountReady && mRefundAccountReady;
        } else if ((("bank_account".equals(chosenArchticsPayoutMethod)
                && !TextUtils.isEmpty(mDepositAccountLastDigits)) || "account_credit".equals(
                chosenArchticsPayoutMethod) || "check".equals(
                chosenArchticsPayoutMethod))) {
            paymentEnabled = true;
        } else {
            paymentEnabled = false;
        }
        updateNextButton();
    }

    /**
     * Offline, it shows an error and disables the profile button without a request; otherwise it
     * shows progress until the asynchronous callback stores the profile for launchSellerProfile.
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
                    public void onSuccess(SellerProfileModel.SellerProfileInfoBody sellerInfo) {
                        mView.showSellerProfileProgress(false);
                        mSellerProfileInfo = sellerInfo;

                        showSellerProfileShort(sellerInfo);
                    }

                    @Override
                    public void onError(String errorResponse) {
                        mView.showSellerProfileProgress(false);
                        showSellerProfileError();
                    }
                });
    }

    /**
     * For non-host tickets, the button also waits for the seller profile request to finish and the
     * profile data to be complete.
     */
    void updateNextButton() {
        if (mView != null) {
            if (mIsHostTicket) {
                mView.setNextEnabled(paymentEnabled);
            } else {
                mView.setNextEnabled(
                        paymentEnabled && !mView.sellerProfileIsInProgress
                                && sellerProfileDataIsComplete);
            }
        }
    }

    private void showSellerProfileShort(SellerProfileModel.SellerProfileInfoBody sellerInfo) {
        if (mView != null) {
            mView.showSellerProfileInfo(sellerInfo);
        }
        updateNextButton();
    }

    /**
     * Failure still refreshes the forward button, then blocks opening the seller profile screen.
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
     * The label joins the enum name and the display digits with no separator, so ACH with
     * "***5678" shows "ACH***5678".
     */
    void refreshDepositAccountView() {
        if (null == mView) {
            return;
        }
        if (!TextUtils.isEmpty(mDepositAccountLastDigits) && !TextUtils.isEmpty(
                mDepositAccountType.name())) {
            mView.enableShowDepositAccountButton(
                    String.format("%s%s", mDepositAccountType, mDepositAccountLastDigits));
            mDepositAccountReady = true;
        } else {
            mView.enableAddDepositAccountButton();
            mDepositAccountReady = false;
        }
    }

    /**
     * Readiness simply follows whether a refund display string was stored by the policy parsing.
     */
    void refreshRefundAccountView() {
        if (null == mView) {
            return;
        }
        if (!TextUtils.isEmpty(mRefundAccountLastDigits)) {
            mView.enableShowRefundAccountButton(mRefundAccountLastDigits);
            mRefundAccountReady = true;
        } else {
            mView.enableAddRefundAccountButton();
            mRefundAccountReady = false;
        }
    }

    /**
     * The profile JSON is attached only after a successful fetch; otherwise the screen opens
     * without it.
     */
    void launchSellerProfile() {
        if (mView == null || mView.getActivity() == null) {
            return;
        }
        Intent intent = new Intent(mView.getActivity(), SellerProfileView.class);
        if (mSellerProfileInfo != null) {
            intent.putExtra("seller_profile_info",
                    mSellerProfileInfo.toJSON());
        }
        mView.startActivity(intent);
    }

    /**
     * Passes the same ticket file name and the current method; the chosen method comes back
     * through the view's activity result under this request code.
     */
    void launchPayoutMethod() {
        if (mView == null || mView.getActivity() == null) {
            return;
        }
        Intent intent = new Intent(mView.getActivity(), PayoutMethodView.class);
        intent.putExtra("resale_tickets",
                mView.getArguments().getString("resale_tickets"));
        intent.putExtra("payout_method", chosenArchticsPayoutMethod);
        mView.startActivityForResult(intent, 5334);
    }

    /**
     * Copies the current field values into a new result; the non-host account type is not
     * included.
     */
    TmxResaleDialogPresenter.PaymentOptionsResult makeResult() {
        TmxResaleDialogPresenter.PaymentOptionsResult result
                = new TmxResaleDialogPresenter.PaymentOptionsResult();
        result.chosenPayoutMethod = chosenArchticsPayoutMethod;
        result.depositAccountLastDigits = mDepositAccountLastDigits;
        result.refundAccountLastDigits = mRefundAccountLastDigits;
        result.depositAccountType = mDepositAccountType;

        return result;
    }
}
