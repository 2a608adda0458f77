/*
 * Hosts the screens for choosing, adding, editing and removing payment accounts used in resale,
 * swapping deposit, refund, bank-account and card fragments in one container. Each swap is added
 * to the fragment back stack, and the back-stack count decides whether Up or Back pops a screen or
 * closes the activity with a result. The child fragments call back through the four implemented
 * interfaces, and those callbacks either open another fragment or build a result Intent from the
 * launching Intent's extras. A presenter is created in onCreate, attached to this view, and
 * released in onDestroy. mJustRemovedPayment survives recreation through saved state and controls
 * whether leaving reports a cleared deposit account.
 */
package com.dranotix.presencesdk.resale;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.TmxBaseActivity;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.resale.posting.PostingPolicyCache;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

import java.util.List;

/**
 * This activity hosts all the views involved in adding a payment account:
 * deposit account view, refund account view, bank account view and card view.
 */

public final class TmxSetupPaymentAccountView extends TmxBaseActivity implements TmxAddDepositAccountView.PaymentAccounts, TmxAddRefundAccountView.PaymentAccounts, TmxAddBankAccountView.BankAccountActions, TmxAddCardView.CardAccountActions {
    private static final String TAG = TmxSetupPaymentAccountView.class.getSimpleName();
    /**
     * Fragment tags for the card screen, the deposit or refund screen, and the bank-account
     * screen; deposit and refund screens share FRAG_DEP_ACC.
     */
    private static final String FRAG_CARD = "CardView";
    private static final String FRAG_DEP_ACC = "DepositAccountView";
    private static final String FRAG_BANK_ACC = "BankAccountView";

    /**
     * PAYMENT_CARD_KEY carries a PaymentCard value telling the card screen whether it handles a
     * debit or credit card; CREDIT_CARD and DEBIT_CARD carry the existing card when updating and
     * are removed when adding a new one.
     */
    static final String PAYMENT_CARD_KEY = "payment_card_key";
    static final String CREDIT_CARD = "credit_card";
    static final String DEBIT_CARD = "debit_card";
    public static final String DEPOSIT_ACCOUNT_TYPE = "deposit_account_type";
    /**
     * Extra carrying the id of the clawback card in the refund result.
     */
    static final String CLAWBACK_WALLET_ID = "clawback_wallet_id";
    public static final String DEPOSIT_ACCOUNT_LAST_DIGITS = "deposit_account_last_digits";
    public static final String PAYMENT_REQUEST_CODE = "payment_request_code";
    public static final String DEPOSIT_ACCOUNT_CHANGED = "deposit_account_changed";
    /**
     * Used both as the saved-state key for mJustRemovedPayment and as an argument passed to the
     * card screen.
     */
    static final String JUST_REMOVED_DEPOSIT_ACCOUNT = "just_removed_deposit_account";
    static final String BANK_ACCOUNT_VIEW_ACTION_EDIT = "bank_account_view_action_edit";

    /**
     * Created in onCreate and set to null in onDestroy.
     */
    private TmxSetupPaymentAccountPresenter mPresenter;

    private AppCompatButton mToolbarBtnPaymentEdit;

    /**
     * Set to true when a deposit account is removed; while true, leaving through the deposit path
     * returns an empty last-digits value.
     */
    private boolean mJustRemovedPayment;
    /**
     * Taken from the "resale_tickets" extra and forwarded to every child fragment this activity
     * opens.
     */
    String fileName;

    /**
     * Stored under "deposit_account_type_key" in the deposit result.
     */
    enum PaymentType {
        CREDITCARD,
        DEBITCARD,
        ACH,
        UNKNOWN
    }

    public enum PaymentCard {
        DEBIT,
        CREDIT
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.presence_sdk_activity_deposit_account);
        super.onCreate(savedInstanceState);
        fileName = getIntent().getExtras().getString("resale_tickets");
        // Tinted with the theme color; its visibility is switched by enablePaymentEditButton.
        mToolbarBtnPaymentEdit = findViewById(R.id.presence_sdk_btn_payment_edit);
        mToolbarBtnPaymentEdit.setTextColor(PresenceSdkThemeUtil.getTheme(this).getColor());
        fileName = getIntent().getStringExtra("resale_tickets");

        mPresenter = new TmxSetupPaymentAccountPresenter();
        mPresenter.onTakeView(this);

        // On a first launch there is no saved state, so the flag starts false.
        mJustRemovedPayment = savedInstanceState != null
                && savedInstanceState.getBoolean(JUST_REMOVED_DEPOSIT_ACCOUNT, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(JUST_REMOVED_DEPOSIT_ACCOUNT, mJustRemovedPayment);
    }

    @Override
    protected Toolbar getToolbar() {
        return findViewById(R.id.presence_sdk_tb_deposit_account);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPresenter != null) {
            mPresenter.onDestroy();
        }

        mPresenter = null;
    }

    void setActionBarTitle(String title) {
        setTitle(title);
    }

    void showDepositAccountSetupView() {
        // The deposit screen receives all of the launching extras.
        Fragment fragment = TmxAddDepositAccountView.newInstance(getIntent().getExtras());
        loadPaymentAccountSetupView(fragment);
    }

    void showRefundAccountSetupView() {
        Fragment fragment = TmxAddRefundAccountView.newInstance(getIntent().getExtras());
        loadPaymentAccountSetupView(fragment);
    }

    /**
     * @param fragment payment[deposit|refund] account view
     */
    private void loadPaymentAccountSetupView(Fragment fragment) {
        // Each call adds one back-stack entry, which the Up and Back handlers count to decide
        // whether to pop or finish.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.presence_sdk_fl_content_accounts, fragment, FRAG_DEP_ACC)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(null)
                .commit();
    }

    void enablePaymentEditButton(boolean enable) {
        // GONE rather than INVISIBLE, so the hidden button takes no toolbar space.
        mToolbarBtnPaymentEdit.setVisibility(enable ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Requests a payment certificate on every resume until the presenter reports one is
        // available; the analytics event is also sent on each resume.
        if(!mPresenter.checkCertificateToCreatePayment()) {
            mPresenter.getPaymentCertificate();
        }
        PresenceEventAnalytics presenceEventAnalytics = new PresenceEventAnalytics(this);
        presenceEventAnalytics.sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.ADDPAYMENTINFOSCREENSHOWED");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A count of 1 means only the first screen remains, so Up closes the activity with a
        // flow-specific result. For example, deposit screen then bank screen gives a count of 2,
        // so Up pops back to the deposit screen. A count of 0 falls through to the default
        // handling.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) { // last time back press
            // Unlike onBackPressed, only the DEPOSIT flow sets the deposit result here; any other
            // flow finishes without setting one.
            if (getIntent().getExtras() == null) {
                Log.e(TAG, "onOptionsItemSelected: no result argument");
            } else if (getIntent().getExtras().getSerializable("payment_flow_key")
                    == TmxResaleConfirmationView.PaymentFlow.REFUND) {
                setCreditCardResult();
            } else if (getIntent().getExtras().getSerializable("payment_flow_key")
                    == TmxResaleConfirmationView.PaymentFlow.DEPOSIT) {
                setDepositCardResult();
            }
            // Finishes even when no result was set, in which case the caller receives the default
            // canceled result.
            finish();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) { // last time back press
            if (getIntent().getExtras() == null) {
                Log.e(TAG, "onOptionsItemSelected: no result argument");
            } else if (getIntent().getExtras().getSerializable("payment_flow_key")
                    == TmxResaleConfirmationView.PaymentFlow.REFUND) {
                setCreditCardResult();
            } else {
                setDepositCardResult();
            }
            finish();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Uses only the first cached host policy and takes its first credit card marked as clawback.
     * If none is found, or its type or last four digits are empty, it returns without calling
     * setResult.
     */
    private void setCreditCardResult() {
        Intent paymentDataHint = new Intent();
        Bundle bundle = getIntent().getExtras();

        List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> hostPostingPolicyList = PostingPolicyCache.getInstance().getPostingPolicyHost();

        String lastFour = "";
        String cardType = "";
        String walletId = "";
        if (hostPostingPolicyList != null && !hostPostingPolicyList.isEmpty()) {
            List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCard = hostPostingPolicyList.get(0).mCreditCards;
            if (creditCard != null) {
                for (TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCardObj : creditCard) {
                    if (creditCardObj.mIsClawback) {
                        lastFour = creditCardObj.mLastFour;
                        cardType = creditCardObj.mType;
                        walletId = creditCardObj.mId;
                        break; // break from the loop once we have clawback card
                    }
                }
            }
        }

        if (TextUtils.isEmpty(lastFour) || TextUtils.isEmpty(cardType)) {
            return;
        }

        // The deposit type key is dropped so the refund result carries no deposit type.
        bundle.remove("deposit_account_type_key");
        // For example, type "VISA" and last four "1234" give "VISA****1234".
        bundle.putString("refund_account_last_digits_key", String.format("%s****%s", cardType, lastFour));
        bundle.putString(CLAWBACK_WALLET_ID, walletId);
        paymentDataHint.putExtras(bundle);
        setResult(RESULT_OK, paymentDataHint);
    }

    private void setDepositCardResult() {
        // A result is sent only after a deposit account was removed, and it reports an empty
        // last-digits value; otherwise nothing is set.
        if(this.mJustRemovedPayment){
            Intent paymentDataHint = new Intent();
            Bundle bundle = getIntent().getExtras();

            bundle.putString("deposit_account_last_digits_key", "");

            paymentDataHint.putExtras(bundle);
            setResult(RESULT_OK, paymentDataHint);
        }
    }

    @Override
    public void onClickAddBankAccount() {
        Bundle args = getIntent().getExtras();

        // Without launching extras the host flag is unavailable, so nothing opens.
        if (args == null) {
            return;
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.presence_sdk_fl_content_accounts, TmxAddBankAccountView.newInstance(
                        args.getBoolean("is_host_event"),false,fileName),
                        FRAG_BANK_ACC)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onClickUpdateDebitCard() {
        List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> policyList = PostingPolicyCache.getInstance().getPostingPolicyHost();
        // Without a cached policy the card screen is not opened.
        if (policyList == null || policyList.isEmpty()) {
            return;
        }
        Bundle bundle = getIntent().getExtras();
        bundle.putSerializable(PAYMENT_CARD_KEY, PaymentCard.DEBIT);
        // The debit card shown for updating comes from the first cached policy.
        TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.DepositDebitCardAccount dbcard = policyList.get(0).mDepositDebitCardAccount;
        bundle.putParcelable(DEBIT_CARD, dbcard);
        bundle.putString("resale_tickets",fileName);
        launchAddPaymentCardView(bundle);
    }

    @Override
    public void onClickUpdateBankAccount() {
        Bundle args = getIntent().getExtras();

        if (args == null) {
            return;
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.presence_sdk_fl_content_accounts, TmxAddBankAccountView.newInstance(
                        args.getBoolean("is_host_event"),true,fileName),
                        FRAG_BANK_ACC)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onClickAddDebitCard() {
        Bundle bundle = getIntent().getExtras();
        // Tells the card screen that a deposit account was just removed.
        if(mJustRemovedPayment) {
            bundle.putBoolean(JUST_REMOVED_DEPOSIT_ACCOUNT,true);
        }
        bundle.putSerializable(PAYMENT_CARD_KEY, PaymentCard.DEBIT);
        // Drops any existing debit card so the card screen starts with no card to update.
        bundle.remove(DEBIT_CARD);
        bundle.putString("resale_tickets",fileName);

        launchAddPaymentCardView(bundle);
    }

    private void launchAddPaymentCardView(Bundle args) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.presence_sdk_fl_content_accounts, TmxAddCardView.newInstance(args), FRAG_CARD)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onClickAddCreditCard() {
        Bundle args = getIntent().getExtras();
        args.putSerializable(PAYMENT_CARD_KEY, PaymentCard.CREDIT);
        // Drops any existing credit card so the card screen adds a new one.
        args.remove(CREDIT_CARD);
        args.putString("resale_tickets",fileName);

        launchAddPaymentCardView(args);
    }

    @Override
    public void onClickUpdateCreditCard(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard) {
        Bundle args = getIntent().getExtras();
        args.putSerializable(PAYMENT_CARD_KEY, PaymentCard.CREDIT);
        // The given card is passed so the card screen can update it.
        args.putParcelable(CREDIT_CARD, creditCard);
        args.putString("resale_tickets",fileName);

        launchAddPaymentCardView(args);
    }

    @Override
    public void onAcquireBankAccountDetails(final String lastFourDigits, final PaymentType paymentType) {
        onAddOrEditDepositAccount(lastFourDigits, paymentType);
    }

    @Override
    public void onRemoveBankAccount() {
        onRemoveDepositAccount();
    }

    @Override
    public void onAcquireCardAccountDetails(String lastFourDigits, PaymentCard mPaymentCard) {
        // A saved credit card does not finish directly; it goes through onBackPressed, which pops
        // to the previous screen or, when only one entry remains, finishes with the refund result.
        if (mPaymentCard == PaymentCard.CREDIT) {
            onBackPressed();
        } else {
            // A debit card counts as a deposit account and finishes with a DEBITCARD result.
            onAddOrEditDepositAccount(lastFourDigits, PaymentType.DEBITCARD);
        }
    }

    @Override
    public void onRemoveCardAccount(PaymentCard mPaymentCard) {
        // Removing a credit card goes through the same back handling, while removing a debit card
        // resets the deposit screen.
        if (mPaymentCard == PaymentCard.CREDIT) {
            onBackPressed();
        } else {
            onRemoveDepositAccount();
        }
    }

    /**
     * @param paymentType Credit card, Debit card, Bank account, unknown.
     *                    return last four digits of an account number to listener.
     */
    private void onAddOrEditDepositAccount(String lastDigits, PaymentType paymentType) {
        // Finishes immediately, whatever the back stack holds. For example, lastDigits "6789"
        // gives "****6789" under "deposit_account_last_digits_key".
        Intent paymentDataHint = new Intent();
        Bundle bundle = getIntent().getExtras();
        bundle.putSerializable("deposit_account_type_key", paymentType);
        bundle.putString("deposit_account_last_digits_key", String.format("****%s",lastDigits));
        paymentDataHint.putExtras(bundle);
        setResult(RESULT_OK, paymentDataHint);
        finish();
    }

    private void onRemoveDepositAccount() {
        // Set before the screens are reset so that leaving later reports the cleared deposit
        // account.
        this.mJustRemovedPayment = true;
        // Empties the whole back stack, so the fresh deposit screen below becomes the only entry
        // and the next Back or Up takes the finishing path.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // A new bundle rather than the launching extras: it holds request code 1, the host flag
        // (true when the extra is absent) and the file name.
        Bundle bundle = new Bundle();
        bundle.putInt(PAYMENT_REQUEST_CODE, 1);
        bundle.putBoolean("is_host_event", getIntent().getBooleanExtra("is_host_event", true));
        bundle.putString("resale_tickets",fileName);
        Fragment fragment = TmxAddDepositAccountView.newInstance(bundle);
        loadPaymentAccountSetupView(fragment);
    }
}
