/*
 * Activity where the user chooses how resale proceeds are paid out: a bank deposit account, seller
 * credit or a personal check. onCreate wraps the launch extras in a PaymentMethodModel, builds the
 * presenter, attaches this view and starts it. The presenter then calls the enable and
 * setCheckedMethod methods to reveal and preselect options. Each radio click reports a method key
 * ("bank_account", "check" or "account_credit") to the presenter. Deposit-account actions open
 * TmxSetupPaymentAccountView with request code 1 (add) or 3 (view existing), and its result
 * returns through onActivityResult to presenter.updateAccounts.
 */
package com.dranotix.presencesdk.resale;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.TmxBaseActivity;

public class PayoutMethodView extends TmxBaseActivity implements PayoutMethodContract.View {

    /**
     * Created in onCreate; every click listener and lifecycle callback here forwards to it, so
     * none of them may run before onCreate finishes.
     */
    private PayoutMethodPresenter mPresenter;
    private RadioGroup mRgAllowedPayoutMethodGroup;
    private LinearLayout mLlBankAccount;
    private AppCompatRadioButton mRbBankAccount;
    private AppCompatRadioButton mRbSellerCredit;
    private AppCompatRadioButton mRbPersonalCheck;
    /**
     * Set to true only by enableShowBankAccount when it gets non-empty last digits. The bank
     * radio's checked-change listener reads it to refuse being checked while no account exists.
     */
    private boolean mDepositAccountReady = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is inflated before super.onCreate, so the view that getToolbar() looks up
        // already exists while the base class's onCreate runs.
        setContentView(R.layout.presence_sdk_activity_payout_method);
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.presence_sdk_resale_payout_method));

        mRgAllowedPayoutMethodGroup = findViewById(R.id.presence_sdk_rg_resale_payout_method_group);
        mLlBankAccount = findViewById(R.id.presence_sdk_ll_payout_bank_account);
        mRbBankAccount = findViewById(R.id.presence_sdk_rb_payout_bank_account);
        mRbSellerCredit = findViewById(R.id.sellerCreditRb);
        mRbPersonalCheck = findViewById(R.id.personalCheckRb);

        // The extras may be null when the activity was started without any, and they are passed to
        // PaymentMethodModel as they are.
        Bundle args = getIntent().getExtras();
        PaymentMethodModel methodModel = new PaymentMethodModel(args);
        mPresenter = new PayoutMethodPresenter(methodModel);
        // The view is attached before start(), so the callbacks the presenter makes from start()
        // land on this activity.
        mPresenter.setView(this);
        mPresenter.start();
    }

    @Override
    protected Toolbar getToolbar() {
        return findViewById(R.id.presence_sdk_tb_payout_method);
    }

    void setActionBarTitle(String title) {
        setTitle(title);
    }


    /**
     * Every menu item, not only the home arrow, is treated as back: the presenter is told first,
     * then the screen closes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mPresenter.onBackPressed();
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        mPresenter.onBackPressed();
        finish();
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A sub-screen that returns no data or no extras changes nothing here.
        if (data == null || data.getExtras() == null) {
            return;
        }

        Bundle args = data.getExtras();
        // Codes 1 and 3 are the ones passed by showDepositAccountScreen (add) and
        // showDepositAccountView (view existing). Any other code is ignored.
        if (1 == requestCode
                || 3 == requestCode) {
            // Defaults to "" when the key is missing. The account type is null when its key is
            // absent, since getSerializable returns null for a missing key.
            String newDepositAccountLastDigits = "";
            if (args != null && args.containsKey("deposit_account_last_digits_key")) {
                newDepositAccountLastDigits = args.getString("deposit_account_last_digits_key");
            }
            TmxSetupPaymentAccountView.PaymentType depositAccountType =
                    (TmxSetupPaymentAccountView.PaymentType) args.getSerializable("deposit_account_type_key");
            mPresenter.updateAccounts(newDepositAccountLastDigits, depositAccountType);
        }
    }

    /**
     * Runs in one of two modes, chosen by whether lastFourDigits is empty: show an existing
     * account, or offer to add one.
     */
    @Override
    public void enableShowBankAccount(String lastFourDigits) {
        mLlBankAccount.setVisibility(View.VISIBLE);
        AppCompatTextView tvLastFourDigits = mLlBankAccount.findViewById(R.id.presence_sdk_tv_payout_bank_last_digits);
        // Replaces the button found in onCreate with the one inside the bank-account container, so
        // later calls use that instance.
        mRbBankAccount = mLlBankAccount.findViewById(R.id.presence_sdk_rb_payout_bank_account);

        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                .LayoutParams.WRAP_CONTENT);
        // setMargins and setPadding take raw pixels, so these spacings are not scaled for screen
        // density.
        params.setMargins(0, 32, 0, 0);

        mRbBankAccount.setLayoutParams(params);
        mRbBankAccount.setPadding(24, 0, 0, 0);

        // With known digits, tapping the digits opens the existing account, and tapping the radio
        // selects bank payout.
        if (!TextUtils.isEmpty(lastFourDigits)) {
            tvLastFourDigits.setText(lastFourDigits);
            tvLastFourDigits.setVisibility(View.VISIBLE);
            tvLastFourDigits.setLayoutParams(params);
            tvLastFourDigits.setPadding(0, 0, 10, 0);
            tvLastFourDigits.setTextColor(getResources().getColor(R.color.presence_sdk_tm_brand_blue));
            tvLastFourDigits.setOnClickListener(mShowDepositAccountListener);

            mRbBankAccount.setTextColor(getResources().getColor(R.color.presence_sdk_tm_brand_blue));
            mRbBankAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exclusivity is enforced by hand. The other two buttons are unchecked, the
                    // group's check is cleared, and this button is checked last, so clearCheck
                    // cannot leave it unchecked.
                    mPresenter.updateUserSelectedPayoutMethod("bank_account");
                    if (null != mRbSellerCredit) {
                        mRbSellerCredit.setChecked(false);
                    }
                    if (null != mRbPersonalCheck) {
                        mRbPersonalCheck.setChecked(false);
                    }
                    mRgAllowedPayoutMethodGroup.clearCheck();
                    mRbBankAccount.setChecked(true);
                }
            });

        } else {
            // With no account, tapping the radio starts the add-account flow through the presenter
            // instead of selecting bank payout.
            mRbBankAccount.setOnClickListener(mAddDepositAccountListener);
        }

        mRgAllowedPayoutMethodGroup.setVisibility(View.VISIBLE);
        String bankAccount;
        if (!TextUtils.isEmpty(lastFourDigits)) {
            bankAccount = getString(R.string.presence_sdk_resale_payment_page_deposit_account);
            mDepositAccountReady = true;
        } else {
            bankAccount = getString(R.string.presence_sdk_resale_payment_page_add_deposit_account);
            mDepositAccountReady = false;
        }
        mRbBankAccount.setText(bankAccount);
        // While mDepositAccountReady is false, any attempt to check this button, including from
        // setCheckedMethod("bank_account"), is undone at once.
        mRbBankAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!mDepositAccountReady && compoundButton.isChecked()) {
                    compoundButton.setChecked(false);
                }
            }
        });
    }

    @Override
    public void enableShowPersonalCheck() {
        mRbPersonalCheck.setVisibility(View.VISIBLE);

        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                .LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 32, 0, 0);
        mRbPersonalCheck.setLayoutParams(params);
        mRbPersonalCheck.setPadding(24, 0, 0, 0);
        // Same hand-made exclusivity as the bank button: report "check", uncheck the others, clear
        // the group, then check this one.
        mRbPersonalCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.updateUserSelectedPayoutMethod("check");
                if (null != mRbSellerCredit) {
                    mRbSellerCredit.setChecked(false);
                }
                if (null != mRbBankAccount) {
                    mRbBankAccount.setChecked(false);
                }
                mRgAllowedPayoutMethodGroup.clearCheck();
                mRbPersonalCheck.setChecked(true);
            }
        });
        mRgAllowedPayoutMethodGroup.setVisibility(View.VISIBLE);
        mRbPersonalCheck.setText(getString(R.string.presence_sdk_resale_payout_method_personal_check));
    }

    @Override
    public void enableShowSellerCredit() {
        mRbSellerCredit.setVisibility(View.VISIBLE);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(this, null);
        params.setMargins(0, 32, 0, 0);
        mRbSellerCredit.setLayoutParams(params);
        mRbSellerCredit.setPadding(24, 0, 0, 0);
        // Reports "account_credit", then clears the other two buttons and the group before
        // checking this one.
        mRbSellerCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.updateUserSelectedPayoutMethod("account_credit");
                if (null != mRbBankAccount) {
                    mRbBankAccount.setChecked(false);
                }
                if (null != mRbPersonalCheck) {
                    mRbPersonalCheck.setChecked(false);
                }
                mRgAllowedPayoutMethodGroup.clearCheck();
                mRbSellerCredit.setChecked(true);
            }
        });
        mRgAllowedPayoutMethodGroup.setVisibility(View.VISIBLE);
        mRbSellerCredit.setText(getString(R.string.presence_sdk_resale_payout_method_seller_credit));
    }

    /**
     * Each key is tested on its own, with the constant on the left, so a null or unknown method
     * checks nothing.
     */
    @Override
    public void setCheckedMethod(String method) {
        if ("bank_account".equals(method)) {
            mRbBankAccount.setChecked(true);
        }

        if ("account_credit".equals(method)) {
            mRbSellerCredit.setChecked(true);
        }

        if ("check".equals(method)) {
            mRbPersonalCheck.setChecked(true);
        }

    }

    /**
     * Builds the result from the launch extras plus four keys for the chosen method and account
     * details. It only calls setResult, so the caller sees it once the activity finishes.
     */
    @Override
    public void setDialogResult(boolean resultChanged,
                                String chosenPayoutMethod,
                                String depositAccountLastDigits,
                                TmxSetupPaymentAccountView.PaymentType depositAccountType) {

        Intent intent = new Intent();
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("payout_method", chosenPayoutMethod);
        bundle.putString("deposit_account_last_digits", depositAccountLastDigits);
        bundle.putSerializable("deposit_account_type", depositAccountType);
        bundle.putBoolean("deposit_account_changed", resultChanged);

        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
    }

    /**
     * Opens the setup screen for an existing account, passing its digits and type. Request code 3
     * is stored in the extras and also used for the result, where onActivityResult expects it.
     */
    @Override
    public void showDepositAccountView(String fileName, String depositAccountLastDigits,
                                       TmxSetupPaymentAccountView.PaymentType depositAccountType) {
        Intent depositAccount = new Intent(this, TmxSetupPaymentAccountView.class);
        Bundle bundle = getIntent().getExtras();

        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putString("resale_tickets", fileName);
        bundle.putString("deposit_account_last_digits", depositAccountLastDigits);
        bundle.putSerializable("deposit_account_type", depositAccountType);
        bundle.putInt("payment_request_code", 3);
        bundle.putSerializable("payment_flow_key", TmxResaleConfirmationView.PaymentFlow.DEPOSIT);
        depositAccount.putExtras(bundle);

        startActivityForResult(depositAccount, 3);

    }

    /**
     * Opens the setup screen to add a new account, with request code 1 both in the extras and for
     * the result. No current account details are sent.
     */
    @Override
    public void showDepositAccountScreen(String fileName) {
        Intent depositAccount = new Intent(this, TmxSetupPaymentAccountView.class);
        Bundle bundle = getIntent().getExtras();

        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putString("resale_tickets", fileName);
        bundle.putInt("payment_request_code", 1);
        bundle.putSerializable("payment_flow_key", TmxResaleConfirmationView.PaymentFlow.DEPOSIT);
        depositAccount.putExtras(bundle);

        startActivityForResult(depositAccount, 1);
    }

    /**
     * Used as the bank radio's click listener when no account exists yet.
     */
    private final View.OnClickListener mAddDepositAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mPresenter.addDepositAccountSelected();
        }
    };
    /**
     * Used on the last-digits label when an account exists.
     */
    private final View.OnClickListener mShowDepositAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mPresenter.depositAccountSelected();
        }
    };
}
