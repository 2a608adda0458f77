/*
 * Hosts the resale payment-account setup screens: it shows a deposit or refund account fragment,
 * swaps in bank-account or card fragments when those fragments call back, and hands the outcome to
 * the caller through setResult before finishing. Most methods read getIntent().getExtras(), add or
 * remove keys on that bundle, and pass it to the next fragment or into the result intent. Back
 * handling depends on the fragment back stack: with one entry it builds a result from the posting
 * policy cache or from the removal flag and finishes, and with more it pops one level. The
 * presenter is created in onCreate, asked for a payment certificate in onResume and released in
 * onDestroy.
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

public final class TmxSetupPaymentAccountView extends TmxBaseActivity
        implements TmxAddDepositAccountView.PaymentAccounts,
        TmxAddRefundAccountView.PaymentAccounts,
        TmxAddBankAccountView.BankAccountActions,
        TmxAddCardView.CardAccountActions {

    /**
     * Key under which setCreditCardResult returns the id of the clawback credit card it found.
     */
    static final String CLAWBACK_WALLET_ID = "clawback_wallet_id";
    private static final String TAG = TmxSetupPaymentAccountView.class.getSimpleName();
    private static final String FRAG_CARD = "CardView";
    private static final String FRAG_DEP_ACC = "DepositAccountView";
    private static final String FRAG_BANK_ACC = "BankAccountView";
    public static final String DEPOSIT_ACCOUNT_TYPE = "deposit_account_type";
    public static final String DEPOSIT_ACCOUNT_LAST_DIGITS = "deposit_account_last_digits";
    public static final String PAYMENT_REQUEST_CODE = "payment_request_code";
    public static final String DEPOSIT_ACCOUNT_CHANGED = "deposit_account_changed";
    static final String PAYMENT_CARD_KEY = "payment_card_key";
    static final String CREDIT_CARD = "credit_card";
    static final String DEBIT_CARD = "debit_card";
    /**
     * Used both as the saved-state key for mJustRemovedPayment and as the bundle flag passed to
     * the card fragment in onClickAddDebitCard.
     */
    static final String JUST_REMOVED_DEPOSIT_ACCOUNT = "just_removed_deposit_account";
    static final String BANK_ACCOUNT_VIEW_ACTION_EDIT = "bank_account_view_action_edit";

    /**
     * Read from the "resale_tickets" extra and forwarded under that same key to every bank and
     * card fragment this activity opens.
     */
    String fileName;

    private TmxSetupPaymentAccountPresenter mPresenter;
    private AppCompatButton mToolbarBtnPaymentEdit;

    /**
     * Set to true only by onRemoveDepositAccount. It decides whether setDepositCardResult sets any
     * result and survives recreation through onSaveInstanceState.
     */
    private boolean mJustRemovedPayment;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        setContentView(R.layout.presence_sdk_activity_deposit_account);
        super.onCreate(savedInstanceState);
        fileName = getIntent().getExtras().getString("resale_tickets");
        mToolbarBtnPaymentEdit = findViewById(R.id.presence_sdk_btn_payment_edit);
        mToolbarBtnPaymentEdit.setTextColor(PresenceSdkThemeUtil.getTheme(this).getColor());
        // Reads the same extra again through getStringExtra, which leaves fileName null when the
        // extra is absent.
        fileName = getIntent().getStringExtra("resale_tickets");
        mPresenter = new TmxSetupPaymentAccountPresenter();
        mPresenter.onTakeView(this);
        // A fresh launch has no saved state, so the flag starts false.
        mJustRemovedPayment = savedInstanceState != null
                && savedInstanceState.getBoolean(JUST_REMOVED_DEPOSIT_ACCOUNT, false);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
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
        final Fragment fragment = TmxAddDepositAccountView.newInstance(
                getIntent().getExtras());

        loadPaymentAccountSetupView(fragment);
    }

    void showRefundAccountSetupView() {
        final Fragment fragment = TmxAddRefundAccountView.newInstance(
                getIntent().getExtras());

        loadPaymentAccountSetupView(fragment);
    }

    /**
     * Every deposit or refund setup fragment goes on the back stack under FRAG_DEP_ACC, so the
     * back-stack count that the back handlers test includes it.
     */
    private void loadPaymentAccountSetupView(final Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.presence_sdk_fl_content_accounts, fragment, FRAG_DEP_ACC)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(null)
                .commit();
    }

    void enablePaymentEditButton(final boolean enable) {
        // GONE rather than INVISIBLE, so the hidden button takes no toolbar space.
        mToolbarBtnPaymentEdit.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A certificate is requested only when the presenter reports none usable. The analytics
        // event is sent on every resume, including the return from another screen.
        if (!mPresenter.checkCertificateToCreatePayment()) {
            mPresenter.getPaymentCertificate();
        }

        PresenceEventAnalytics eventAnalytic = new PresenceEventAnalytics(this);
        eventAnalytic.sendAnalyticEvent("com.dranotix.presencesdk.eventanalytic.action.ADDPAYMENTINFOSCREENSHOWED");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //handle home button click
        if(getSupportFragmentManager().getBackStackEntryCount() == 1) {
            // With exactly one back-stack entry, leaving the first setup page finishes the
            // activity after choosing a result from payment_flow_key: REFUND returns the clawback
            // card and DEPOSIT returns the removal state. Any other value, or no extras, finishes
            // without setting a result.
            if (getIntent().getExtras() == null) {
                Log.e(TAG, "onOptionsItemSelected: no result argument");
            } else
            if (getIntent().getExtras().getSerializable("payment_flow_key") ==
                    TmxResaleConfirmationView.PaymentFlow.REFUND) {
                setCreditCardResult();
            } else if (getIntent().getExtras().getSerializable("payment_flow_key") ==
                    TmxResaleConfirmationView.PaymentFlow.DEPOSIT) {
                setDepositCardResult();
            }
            finish();
            return true;
        }else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStackImmediate();
            return true;
        }
        // An empty back stack falls through to the default menu handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        //handle phone back key click
        if(getSupportFragmentManager().getBackStackEntryCount() == 1){
            if (getIntent().getExtras() == null) {
                Log.e(TAG, "onOptionsItemSelected: no result argument");
            } else
            if (getIntent().getExtras().getSerializable("payment_flow_key") ==
                    TmxResaleConfirmationView.PaymentFlow.REFUND) {
                setCreditCardResult();
            } else {
                // Unlike the toolbar path, any flow other than REFUND, including a missing key,
                // takes the deposit result here.
                setDepositCardResult();
            }
            finish();
        }else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            // With an empty back stack the system back behaviour applies.
            super.onBackPressed();
        }
    }

    /**
     * Uses only the first cached host posting policy and takes the first credit card flagged as
     * clawback. If no card matches, or its type or last four is empty, no result is set and the
     * caller receives whatever result was set before.
     */
    private void setCreditCardResult() {
        String lastFour = "";
        String cardType = "";
        String clawbackWalletId = "";

        final Intent dataIntent = new Intent();
        Bundle bundle = getIntent().getExtras();

        final List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> postingPolicies =
                PostingPolicyCache.getInstance().getPostingPolicyHost();
        if (postingPolicies != null && !postingPolicies.isEmpty()) {
            final List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCards =
                    postingPolicies.get(0).mCreditCards;
            if (creditCards != null) {
                for (TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard card : creditCards) {
                    if (card.mIsClawback == true) {
                        lastFour = card.mLastFour;
                        cardType = card.mType;
                        clawbackWalletId = card.mId;
                        break;
                    }
                }
            }
        }

        // Example: cardType "X" and lastFour "1234" give "X****1234" under
        // refund_account_last_digits_key.
        if (!TextUtils.isEmpty(lastFour) && !TextUtils.isEmpty(cardType)) {
            // Removing the deposit type keeps the refund result bundle from carrying a deposit
            // account type.
            bundle.remove("deposit_account_type_key");

            bundle.putString("refund_account_last_digits_key", String.format("%s****%s", cardType, lastFour));

            bundle.putString(CLAWBACK_WALLET_ID, clawbackWalletId);

            dataIntent.putExtras(bundle);
            setResult(RESULT_OK, dataIntent);
        }
    }

    /**
     * Sets a result only after an account was removed during this activity's life. In that case it
     * returns an empty last-digits value in place of the old account.
     */
    private void setDepositCardResult() {
        if (mJustRemovedPayment) {
            final Intent dataIntent = new Intent();
            Bundle bundle = getIntent().getExtras();
            bundle.putString("deposit_account_last_digits_key", "");

            dataIntent.putExtras(bundle);
            setResult(RESULT_OK, dataIntent);
        }
    }

    /**
     * Does nothing when the activity was started without extras. getBoolean gives false when
     * is_host_event is missing, and the false argument is what separates adding from
     * onClickUpdateBankAccount.
     */
    @Override
    public void onClickAddBankAccount() {
        final Bundle args = getIntent().getExtras();
        if (args == null) {
            return;
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.presence_sdk_fl_content_accounts,
                        TmxAddBankAccountView.newInstance(
                                args.getBoolean(
                                        "is_host_event"
                                ),
                                false,
                                fileName
                        ),
                        FRAG_BANK_ACC)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Without a cached host posting policy nothing opens. Otherwise the first policy's debit card
     * account goes to the card fragment under DEBIT_CARD, together with the DEBIT card kind.
     */
    @Override
    public void onClickUpdateDebitCard() {
        final List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> postingPolicies =
                PostingPolicyCache.getInstance().getPostingPolicyHost();
        if (postingPolicies == null || postingPolicies.isEmpty()) {
            return;
        }

        final Bundle bundle = getIntent().getExtras();
        bundle.putSerializable(PAYMENT_CARD_KEY, PaymentCard.DEBIT);
        TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.DepositDebitCardAccount depositDebitCardAccount = postingPolicies.get(0).mDepositDebitCardAccount;
        bundle.putParcelable(DEBIT_CARD, depositDebitCardAccount);
        bundle.putString("resale_tickets", fileName);
        launchAddPaymentCardView(bundle);
    }

    /**
     * Same fragment and arguments as onClickAddBankAccount, except the second argument is true.
     */
    @Override
    public void onClickUpdateBankAccount() {
        final Bundle args = getIntent().getExtras();
        if (args == null) {
            return;
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.presence_sdk_fl_content_accounts,
                        TmxAddBankAccountView.newInstance(
                                args.getBoolean(
                                        "is_host_event"
                                ),
                                true,
                                fileName
                        ),
                        FRAG_BANK_ACC)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onClickAddDebitCard() {
        // After a removal, the card fragment receives the just_removed_deposit_account flag.
        // DEBIT_CARD is removed so an account put there by an earlier update does not reach this
        // add flow.
        final Bundle bundle = getIntent().getExtras();
        if (mJustRemovedPayment) {
            bundle.putBoolean("just_removed_deposit_account", true);
        }
        bundle.putSerializable(PAYMENT_CARD_KEY, PaymentCard.DEBIT);
        bundle.remove(DEBIT_CARD);
        bundle.putString("resale_tickets", fileName);

        launchAddPaymentCardView(bundle);
    }

    /**
     * Card fragments go on the back stack under FRAG_CARD, so back from a card page returns to the
     * fragment below it.
     */
    private void launchAddPaymentCardView(final Bundle bundle) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.presence_sdk_fl_content_accounts, TmxAddCardView.newInstance(bundle), FRAG_CARD)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onClickAddCreditCard() {
        final Bundle bundle = getIntent().getExtras();
        bundle.putSerializable(PAYMENT_CARD_KEY, PaymentCard.CREDIT);
        //in contrast to the onClickUpdateCreditCard(), this method only add the credit card, instead of updating it.
        bundle.remove(CREDIT_CARD);
        bundle.putString("resale_tickets", fileName);
        launchAddPaymentCardView(bundle);
    }

    @Override
    public void onClickUpdateCreditCard(final TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard) {
        // The given card travels under CREDIT_CARD with the CREDIT kind, which is the difference
        // from onClickAddCreditCard.
        final Bundle bundle = getIntent().getExtras();
        bundle.putSerializable(PAYMENT_CARD_KEY, PaymentCard.CREDIT);
        bundle.putParcelable(CREDIT_CARD, creditCard);
        bundle.putString("resale_tickets", fileName);
        launchAddPaymentCardView(bundle);
    }

    @Override
    public void onAcquireBankAccountDetails(String lastFourDigits, PaymentType paymentType) {
        onAddOrEditDepositAccount(lastFourDigits, paymentType);
    }

    @Override
    public void onRemoveBankAccount() {
        onRemoveDepositAccount();
    }

    @Override
    public void onAcquireCardAccountDetails(String lastFourDigits, PaymentCard mPaymentCard) {
        // A credit card result runs the back handling: with one back-stack entry this builds the
        // refund result from the cache and finishes, otherwise it pops back. A debit card is
        // returned as a deposit account of type DEBITCARD.
        if (mPaymentCard == PaymentCard.CREDIT) {
            onBackPressed();
        } else {
            onAddOrEditDepositAccount(lastFourDigits, PaymentType.DEBITCARD);
        }
    }

    @Override
    public void onRemoveCardAccount(PaymentCard mPaymentCard) {
        // Removing a credit card only navigates back. Removing a debit card follows the same path
        // as removing a bank account.
        if (mPaymentCard == PaymentCard.CREDIT) {
            onBackPressed();
        } else {
            onRemoveDepositAccount();
        }
    }

    /**
     * Finishes at once whatever the back stack holds. Example: lastDigits "1234" is returned as
     * "****1234" with the given PaymentType.
     */
    private void onAddOrEditDepositAccount(String lastDigits, PaymentType paymentType) {
        final Intent dataIntent = new Intent();
        final Bundle bundle = getIntent().getExtras();
        bundle.putSerializable("deposit_account_type_key", paymentType);
        bundle.putString("deposit_account_last_digits_key", String.format("****%s", lastDigits));
        dataIntent.putExtras(bundle);
        setResult(RESULT_OK, dataIntent);
        finish();
    }

    private void onRemoveDepositAccount() {
        // The flag is set before navigation so that back from the new page returns the removal
        // result.
        mJustRemovedPayment = true;

        // Clears every back-stack entry and then pushes a fresh deposit setup fragment, leaving
        // exactly one entry so the next back goes through the finishing branch. The new bundle is
        // built from scratch instead of from the intent extras: its request code is 1 and
        // is_host_event defaults to true.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        final Bundle bundle = new Bundle();
        bundle.putInt(TmxSetupPaymentAccountView.PAYMENT_REQUEST_CODE, 1);
        bundle.putBoolean("is_host_event", getIntent().getBooleanExtra("is_host_event", true));
        bundle.putString("resale_tickets", fileName);
        final Fragment fragment = TmxAddDepositAccountView.newInstance(bundle);
        loadPaymentAccountSetupView(fragment);
    }

    /**
     * Stored under PAYMENT_CARD_KEY so the card fragment knows which kind it handles. Card
     * callbacks use it to route credit cards back and debit cards into the deposit result.
     */
    public enum PaymentCard {
        DEBIT, CREDIT
    }

    /**
     * Returned to the caller under deposit_account_type_key by onAddOrEditDepositAccount.
     */
    enum PaymentType {
        CREDITCARD(), DEBITCARD(), ACH(), UNKNOWN();
    }

}
