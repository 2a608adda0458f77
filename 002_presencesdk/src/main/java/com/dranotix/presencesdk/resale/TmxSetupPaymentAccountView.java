package com.dranotix.presencesdk.resale;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.TmxBaseActivity;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

import java.util.List;

/**
 * TmxSetupPaymentAccountView class responsible for the view given to the user to set up a deposit
 * or refund payment account.
 */

public final class TmxSetupPaymentAccountView extends TmxBaseActivity implements
    TmxAddDepositAccountView.PaymentAccounts, TmxAddRefundAccountView.PaymentAccounts,
    TmxAddBankAccountView.BankAccountActions, TmxAddCardView.CardAccountActions {

  private static final String TAG = TmxSetupPaymentAccountView.class.getSimpleName();

  enum PaymentCard {
    DEBIT, CREDIT
  }

  enum PaymentType {
    CREDITCARD,
    DEBITCARD,
    ACH,
    UNKNOWN
  }

//Fragment Tags

  private static final String FRAG_CARD = "CardView";
  private static final String FRAG_DEP_ACC = "DepositAccountView";
  private static final String FRAG_BANK_ACC = "BankAccountView";

//Keys for data transfer between views
  static final String PAYMENT_CARD_KEY = "payment_card_key";
  static final String CREDIT_CARD = "credit_card";
  static final String DEBIT_CARD = "debit_card";
  static final String DEPOSIT_ACCOUNT_TYPE = "deposit_account_type";
  static final String DEPOSIT_ACCOUNT_LAST_DIGITS = "deposit_account_last_digits";
  static final String PAYMENT_REQUEST_CODE = "payment_request_code";

//Keys used in add deposit account view
  static final String JUST_REMOVED_DEPOSIT_ACCOUNT = "just_removed_deposit_account";

//Keys used in bank account view
  static final String BANK_ACCOUNT_VIEW_ACTION_EDIT = "bank_account_view_action_edit";

  private TmxSetupPaymentAccountPresenter mPresenter;
  private AppCompatButton mToolbarBtnPaymentEdit;
  private boolean mJustRemovedPayment;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    // The layout is set before super.onCreate, so the toolbar that getToolbar finds by id already
    // exists if the base setup asks for it.
    setContentView(R.layout.presence_sdk_activity_deposit_account);
    super.onCreate(savedInstanceState);

    mToolbarBtnPaymentEdit = findViewById(R.id.presence_sdk_btn_payment_edit);
    mToolbarBtnPaymentEdit.setTextColor(PresenceSdkThemeUtil.getTheme(this).getColor());

    mPresenter = new TmxSetupPaymentAccountPresenter();
    mPresenter.onTakeView(this);
    mJustRemovedPayment = false;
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
    // Cleared after destroy so the presenter is not reused once its view is gone.
    mPresenter = null;
  }

  void setActionBarTitle(String title) {
    setTitle(title);
  }


  /**
   * @brief prepare the fragment for adding a deposit account
   */
  void showDepositAccountSetupView() {
    Fragment addFragment = TmxAddDepositAccountView.newInstance(getIntent().getExtras());
    loadPaymentAccountSetupView(addFragment);
  }

  /**
   * @brief prepare the fragment for adding a refund account
   */
  void showRefundAccountSetupView() {
    Fragment addFragment = TmxAddRefundAccountView.newInstance(getIntent().getExtras());
    loadPaymentAccountSetupView(addFragment);
  }

  private void loadPaymentAccountSetupView(Fragment addFragment) {
    // Replace whatever is in the content view with this fragment,
    // and add the transaction to the back stack so the user can navigate back
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.presence_sdk_fl_content_accounts, addFragment, FRAG_DEP_ACC)
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        .addToBackStack(null)
        .commit();
  }

  void enablePaymentEditButton(boolean enable) {
    mToolbarBtnPaymentEdit.setVisibility(enable ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs on every resume, so a certificate is requested again whenever the presenter reports
    // none.
    if (!this.mPresenter.checkCertificateToCreatePayment()) {
      this.mPresenter.getPaymentCertificate();
    }
    PresenceEventAnalytics
        .sendAnalyticEvent(this, "com.dranotix.presencesdk.eventanalytic.action.ADDPAYMENTINFOSCREENSHOWED");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up mirrors onBackPressed, except that the deposit result is set only when the flow is
    // DEPOSIT; with an empty back stack the base class handles the item.
    if (getSupportFragmentManager().getBackStackEntryCount() == 1) {

      if (getIntent().getExtras().getSerializable("payment_flow_key")
          == TmxResalePaymentView.PaymentFlow.REFUND) {
        setCreditCardResult();
      } else if (getIntent().getExtras().getSerializable("payment_flow_key")
          == TmxResalePaymentView.PaymentFlow.DEPOSIT) {
        setDepositCardResult();
      }
      finish();
      return true;
    } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
      getSupportFragmentManager().popBackStackImmediate();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // Back stack depth 1 means only the first account fragment is showing, so back finishes the
    // activity with a result instead of popping to an empty container. Any flow other than REFUND
    // goes through setDepositCardResult, which differs from the Up button, where only DEPOSIT
    // does. Assumes the launching intent carries extras.
    if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
      if (getIntent().getExtras().getSerializable("payment_flow_key")
          == TmxResalePaymentView.PaymentFlow.REFUND) {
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

  private void setCreditCardResult() {
    Intent data = new Intent();
    Bundle bundle = getIntent().getExtras();
    String lastFour = "";
    String clawbackWalletId = "";
    // Only the first host posting policy and its first clawback card are used. With no such card,
    // no result is set and the caller sees the default cancelled result.
    if (TmxResalePriceModel.getHostPostingPolicy() != null &&
        !TmxResalePriceModel.getHostPostingPolicy().isEmpty()) {
      List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCards
            = TmxResalePriceModel.getHostPostingPolicy().get(0).mCreditCards;
      if (creditCards != null) {
        for (TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard : creditCards) {
          if (creditCard.mIsClawback) {
            lastFour = creditCard.mLastFour;
            clawbackWalletId = creditCard.mId;
            break;
          }
        }
      }
    }

    // Example: lastFour "1234" becomes "****1234". The deposit type is removed so the caller does
    // not read a deposit account from a refund result.
    if (!TextUtils.isEmpty(lastFour)) {
      bundle.remove("deposit_account_type_key");
      bundle.putString("refund_account_last_digits_key",
          String.format("****%s", lastFour));
      bundle.putString("clawback_wallet_id", clawbackWalletId);
      data.putExtras(bundle);
      setResult(RESULT_OK, data);
    }
  }

  private void setDepositCardResult() {
    // An empty last-digits string tells the caller the deposit account was removed. Without a
    // removal no result is set.
    if (mJustRemovedPayment) {
      Intent data = new Intent();
      Bundle bundle = getIntent().getExtras();
      bundle.putString("deposit_account_last_digits_key", "");
      data.putExtras(bundle);
      setResult(RESULT_OK, data);
    }
  }

  /**
   * @brief initiate the process from add deposit account page to the page to provide bank account
   * details.
   */
  @Override
  public void onClickAddBankAccount() {
    Bundle bundle = getIntent().getExtras();
    if (bundle == null) return;

    TmxAddBankAccountView addBankView = TmxAddBankAccountView
        .newInstance(bundle.getBoolean("is_host_event"), false);
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.presence_sdk_fl_content_accounts, addBankView, FRAG_BANK_ACC)
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        .addToBackStack(null)
        .commit();
  }

  /**
   * @brief initiate the process to update entered debit card details.
   */
  @Override
  public void onClickUpdateDebitCard() {
    List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> hostPostingPolicies =
            TmxResalePriceModel.getHostPostingPolicy();
    // Without a host posting policy there is no card on file to edit, so nothing is opened.
    if (hostPostingPolicies == null || hostPostingPolicies.isEmpty()) {
      return;
    }
    Bundle bundle = getIntent().getExtras();
    bundle.putSerializable(PAYMENT_CARD_KEY, PaymentCard.DEBIT);
    TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.DepositDebitCardAccount depositDebitCardAccount
        = hostPostingPolicies.get(0).mDepositDebitCardAccount;
    bundle.putParcelable(DEBIT_CARD, depositDebitCardAccount);
    launchAddPaymentCardView(bundle);
  }

  /**
   * @brief initiate the process to update the bank account details on file.
   */
  @Override
  public void onClickUpdateBankAccount() {
    Bundle bundle = getIntent().getExtras();
    if (bundle == null) return;

    TmxAddBankAccountView addBankView = TmxAddBankAccountView
        .newInstance(bundle.getBoolean("is_host_event"), true);
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.presence_sdk_fl_content_accounts, addBankView, FRAG_BANK_ACC)
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        .addToBackStack(null)
        .commit();
  }

  /**
   * @brief initiate the process from add deposit account page to the page to provide debit card
   * details.
   */
  @Override
  public void onClickAddDebitCard() {

    Bundle bundle = getIntent().getExtras();
    // The flag stays set for the rest of the activity once a deposit account has been removed.
    if (mJustRemovedPayment) {
      bundle.putBoolean(JUST_REMOVED_DEPOSIT_ACCOUNT, true);
    }
    bundle.putSerializable(PAYMENT_CARD_KEY, PaymentCard.DEBIT);
    // Any debit card left in the extras by an earlier update is removed, so the card view is given
    // none.
    bundle.remove(DEBIT_CARD);
    launchAddPaymentCardView(bundle);
  }

  private void launchAddPaymentCardView(Bundle bundle) {
    TmxAddCardView addCardView = TmxAddCardView.newInstance(bundle);
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.presence_sdk_fl_content_accounts, addCardView, FRAG_CARD)
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        .addToBackStack(null)
        .commit();
  }

  /**
   * @brief initiate the process to provide new credit card details.
   */
  @Override
  public void onClickAddCreditCard() {
    final Bundle bundle = getIntent().getExtras();
    bundle.putSerializable(PAYMENT_CARD_KEY, PaymentCard.CREDIT);
    bundle.remove(CREDIT_CARD);
    launchAddPaymentCardView(bundle);
  }

  /**
   * @brief initiate the process to update the credit card details on file.
   * @param creditCard the credit card details on file
   */
  @Override
  public void onClickUpdateCreditCard(
      TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard) {
    Bundle bundle = getIntent().getExtras();
    bundle.putSerializable(PAYMENT_CARD_KEY, PaymentCard.CREDIT);
    bundle.putParcelable(CREDIT_CARD, creditCard);
    launchAddPaymentCardView(bundle);
  }

  /**
   * @brief the processed result from the bank account view; returns it as the deposit account.
   * @param paymentMask last digits of the account
   * @param paymentType type of the added account
   */
  @Override
  public void onAcquireBankAccountDetails(String paymentMask,
      PaymentType paymentType) {
    onAddOrEditDepositAccount(paymentMask, paymentType);
  }

  /**
   * @brief the event captured when user decides to remove Bank account details while Edit Payment
   * screen is displayed.
   */
  @Override
  public void onRemoveBankAccount() {
    onRemoveDepositAccount();
  }

  /**
   * @brief the processed result from the card view. A credit card goes back, a debit card is
   * returned as the deposit account.
   * @param paymentMask last digits of the card
   * @param mPaymentCard the kind of card
   */
  @Override
  public void onAcquireCardAccountDetails(String paymentMask,
      PaymentCard mPaymentCard) {
    if (mPaymentCard == PaymentCard.CREDIT) {
      // A credit card result is not taken from paymentMask. At depth 1 in the refund flow,
      // onBackPressed rereads the clawback card from TmxResalePriceModel.
      onBackPressed();
    } else {
      onAddOrEditDepositAccount(paymentMask, PaymentType.DEBITCARD);
    }
  }

  /**
   * @brief the event captured when user decides to remove card details while Edit Payment
   * screen is displayed.
   *
   * @param mPaymentCard the kind of card removed
   */
  @Override
  public void onRemoveCardAccount(PaymentCard mPaymentCard) {
    if (mPaymentCard == PaymentCard.CREDIT) {
      onBackPressed();
    } else {
      onRemoveDepositAccount();
    }
  }

  private void onAddOrEditDepositAccount(String paymentIdMask, PaymentType paymentType) {
    Intent data = new Intent();
    Bundle bundle = getIntent().getExtras();
    // Example: mask "6789" is returned as "****6789". The activity finishes here whatever the back
    // stack depth.
    bundle.putSerializable("deposit_account_type_key", paymentType);
    bundle
        .putString("deposit_account_last_digits_key",
            String.format("****%s", paymentIdMask));
    data.putExtras(bundle);
    setResult(RESULT_OK, data);
    finish(); // return payment information to the caller

  }

  private void onRemoveDepositAccount() {
    mJustRemovedPayment = true;
    //take user back to Add View
    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    // A new bundle rather than the intent extras: the add view gets only the request code and the
    // host flag, which defaults to true when absent.
    Bundle bundle = new Bundle();
    bundle.putInt(PAYMENT_REQUEST_CODE, 1);
    bundle.putBoolean("is_host_event", getIntent()
        .getBooleanExtra("is_host_event", true));
    Fragment addFragment = TmxAddDepositAccountView.newInstance(bundle);
    loadPaymentAccountSetupView(addFragment);
  }
}
