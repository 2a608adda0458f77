/*
 * Shows the payout-method choice (bank account, personal check, seller credit) as radio buttons
 * inside one RadioGroup and hands each user action to a PayoutMethodPresenter built from the
 * launch extras. The presenter calls back through the enableShow* methods to reveal options and
 * through setCheckedMethod to pre-select one. Each option's click listener reports a method string
 * to the presenter and unchecks the other buttons by hand. Adding or viewing a bank account opens
 * TmxSetupPaymentAccountView for a result, which comes back through onActivityResult to
 * presenter.updateAccounts. setDialogResult only stores the result intent, which Android passes to
 * the caller once the activity finishes.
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

/**
 * PayoutMethodView handles the screen where user can make a selection of the payout method
 * The activity starts and finishes with the result associated with the overall Selling flow.
 * Depending on the selected option, this view can be finished with a result associated with the
 * Selling flow, or with a result associated with the screen for setting up the bank account
 */
public class PayoutMethodView extends TmxBaseActivity implements PayoutMethodContract.View {
    private PayoutMethodPresenter mPresenter;

    private RadioGroup mRgAllowedPayoutMethodGroup;
    private LinearLayout mLlBankAccount;
    private AppCompatRadioButton mRbBankAccount;
    private AppCompatRadioButton mRbSellerCredit;
    private AppCompatRadioButton mRbPersonalCheck;
    /**
     * Set by enableShowBankAccount from whether last digits exist; the bank button's
     * checked-change listener reverts any check while this is false.
     */
    private boolean mDepositAccountReady = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is inflated before super.onCreate, so if the base class looks up the toolbar
        // from getToolbar during its own onCreate, the view already exists.
        setContentView(R.layout.presence_sdk_activity_payout_method);
        super.onCreate(savedInstanceState);

        setActionBarTitle(getString(R.string.presence_sdk_resale_payout_method));

        mRgAllowedPayoutMethodGroup = findViewById(R.id.presence_sdk_rg_resale_payout_method_group);
        mLlBankAccount = findViewById(R.id.presence_sdk_ll_payout_bank_account);
        mRbBankAccount = findViewById(R.id.presence_sdk_rb_payout_bank_account);
        mRbSellerCredit = findViewById(R.id.sellerCreditRb);
        mRbPersonalCheck = findViewById(R.id.personalCheckRb);

        Bundle extras = getIntent().getExtras();
        PaymentMethodModel model = new PaymentMethodModel(extras);

        mPresenter = new PayoutMethodPresenter(model);
        // The view is attached before start, so any view callbacks the presenter makes from start
        // have a target.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The presenter is told first so that a setDialogResult it triggers calls setResult before
        // finish, which is when the result is handed to the caller.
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
        //the user interacted or completed with tasks associated with the bank account screen
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing is updated when the setup screen returns without data or extras.
        if (data == null || data.getExtras() == null) {
            return;
        }
        Bundle extras = data.getExtras();
        // Only the two deposit-account request codes are handled; they are the codes used by
        // showDepositAccountScreen and showDepositAccountView.
        if (TmxResaleConfirmationView.ADD_DEPOSIT_ACCOUNT == requestCode || TmxResaleConfirmationView.UPDATE_DEPOSIT_ACCOUNT == requestCode) {
            // Falls back to an empty string when the key is absent, so the presenter receives ""
            // instead of a missing value in that case.
            String newDepositAccountLastDigits = "";
            if (extras != null && extras.containsKey("deposit_account_last_digits_key")) {
                newDepositAccountLastDigits = extras.getString("deposit_account_last_digits_key");
            }
            // getSerializable returns null when the key is absent, and the cast lets that null
            // through to updateAccounts.
            TmxSetupPaymentAccountView.PaymentType depositAccountType = (TmxSetupPaymentAccountView.PaymentType) extras
                    .getSerializable("deposit_account_type_key");

            mPresenter.updateAccounts(newDepositAccountLastDigits, depositAccountType);
        }
    }

    @Override
    public void enableShowBankAccount(final String lastFourDigits) {
        // Builds the bank-account row in one of two modes, depending on whether lastFourDigits is
        // empty.
        mLlBankAccount.setVisibility(View.VISIBLE);
        AppCompatTextView tvLastFourDigits = mLlBankAccount.findViewById(R.id.presence_sdk_tv_payout_bank_last_digits);

        // The button is looked up again inside the bank-account row, and this replaces the
        // reference taken in onCreate.
        mRbBankAccount = mLlBankAccount.findViewById(R.id.presence_sdk_rb_payout_bank_account);

        RadioGroup.LayoutParams lps = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margin and padding values are raw pixels. This same params object is also assigned to
        // the digits label below.
        lps.setMargins(0, 32, 0, 0);
        mRbBankAccount.setLayoutParams(lps);
        mRbBankAccount.setPadding(24, 0, 0, 0);

        // With known digits, tapping the label opens the existing account, and tapping the radio
        // button selects the bank account.
        if (!TextUtils.isEmpty(lastFourDigits)) {
            tvLastFourDigits.setText(lastFourDigits);
            tvLastFourDigits.setVisibility(View.VISIBLE);
            tvLastFourDigits.setLayoutParams(lps);
            tvLastFourDigits.setPadding(0, 0, 10, 0);
            tvLastFourDigits.setTextColor(getResources().getColor(R.color.presence_sdk_tm_brand_blue));
            tvLastFourDigits.setOnClickListener(mShowDepositAccountListener);
            mRbBankAccount.setTextColor(getResources().getColor(R.color.presence_sdk_tm_brand_blue));
            mRbBankAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.updateUserSelectedPayoutMethod("bank_account");
                    if (mRbSellerCredit != null) {
                        mRbSellerCredit.setChecked(false);
                    }
                    if (mRbPersonalCheck != null) {
                        mRbPersonalCheck.setChecked(false);
                    }

                    // clearCheck drops whatever button the group tracks as checked, and
                    // setChecked(true) then leaves this button as the only one selected.
                    mRgAllowedPayoutMethodGroup.clearCheck();
                    mRbBankAccount.setChecked(true);
                }
            });
        } else {
            // With no account on file, a tap starts the add-account flow instead of selecting. The
            // checked-change listener below keeps the button unchecked.
            mRbBankAccount.setOnClickListener(mAddDepositAccountListener);
        }
        mRgAllowedPayoutMethodGroup.setVisibility(View.VISIBLE);

        String text;
        // The label and the readiness flag come from the same emptiness test. For example, "1234"
        // gives the deposit-account label and true, while "" or null gives the add-account label
        // and false.
        if (!TextUtils.isEmpty(lastFourDigits)) {
            text = getString(R.string.presence_sdk_resale_payment_page_deposit_account);
            mDepositAccountReady = true;
        } else {
            text = getString(R.string.presence_sdk_resale_payment_page_add_deposit_account);
            mDepositAccountReady = false;
        }

        mRbBankAccount.setText(text);
        mRbBankAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            /*
             * If user have deposit account, let this one available to select
             * otherwise, show a radio button with "Add a deposit account", uncheck it if is checked
             */
                if (!mDepositAccountReady && compoundButton.isChecked()) {
                    compoundButton.setChecked(false);
                }
            }
        });
    }

    @Override
    public void enableShowPersonalCheck() {
        mRbPersonalCheck.setVisibility(View.VISIBLE);
        RadioGroup.LayoutParams lps = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.setMargins(0, 32, 0, 0);
        mRbPersonalCheck.setLayoutParams(lps);
        mRbPersonalCheck.setPadding(24, 0, 0, 0);

        mRbPersonalCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "check" is the same string setCheckedMethod matches to pre-select this button.
                mPresenter.updateUserSelectedPayoutMethod("check");

                if (mRbSellerCredit != null) {
                    mRbSellerCredit.setChecked(false);
                }
                if (mRbBankAccount != null) {
                    mRbBankAccount.setChecked(false);
                }

                mRgAllowedPayoutMethodGroup.clearCheck();
                mRbPersonalCheck.setChecked(true);
            }
        });

        mRgAllowedPayoutMethodGroup.setVisibility(View.VISIBLE);
        String text = getString(R.string.presence_sdk_resale_payout_method_personal_check);
        mRbPersonalCheck.setText(text);
    }

    @Override
    public void enableShowSellerCredit() {
        mRbSellerCredit.setVisibility(View.VISIBLE);
        // These params are built from the context with no attributes, not with explicit
        // WRAP_CONTENT sizes as the other two options use.
        RadioGroup.LayoutParams lps = new RadioGroup.LayoutParams(this, null);
        lps.setMargins(0, 32, 0, 0);
        mRbSellerCredit.setLayoutParams(lps);
        mRbSellerCredit.setPadding(24, 0, 0, 0);

        mRbSellerCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "account_credit" matches the string setCheckedMethod uses for this button.
                mPresenter.updateUserSelectedPayoutMethod("account_credit");

                if (mRbBankAccount != null) {
                    mRbBankAccount.setChecked(false);
                }
                if (mRbPersonalCheck != null) {
                    mRbPersonalCheck.setChecked(false);
                }

                mRgAllowedPayoutMethodGroup.clearCheck();
                mRbSellerCredit.setChecked(true);
            }
        });

        mRgAllowedPayoutMethodGroup.setVisibility(View.VISIBLE);
        String text = getString(R.string.presence_sdk_resale_payout_method_seller_credit);
        mRbSellerCredit.setText(text);
    }

    @Override
    public void setCheckedMethod(String payoutMethod) {

        // The checks are independent, and a null or unknown string checks nothing. If no deposit
        // account is ready, "bank_account" is undone at once by the bank button's checked-change
        // listener.
        if ("bank_account".equals(payoutMethod)) {
            mRbBankAccount.setChecked(true);
        }

        if ("account_credit".equals(payoutMethod)) {
            mRbSellerCredit.setChecked(true);
        }

        if ("check".equals(payoutMethod)) {
            mRbPersonalCheck.setChecked(true);
        }
    }

    @Override
    public void setDialogResult(boolean didChange, String payoutMethod, String depositAccountLastDigits,
                                TmxSetupPaymentAccountView.PaymentType depositAccountType) {
        Intent intent = new Intent();
        // Starts from the launch extras, so the caller gets back what it passed in plus the four
        // keys below. Nothing here finishes the activity.
        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString("payout_method", payoutMethod);
        extras.putString("deposit_account_last_digits", depositAccountLastDigits);
        extras.putSerializable("deposit_account_type", depositAccountType);
        extras.putBoolean("deposit_account_changed", didChange);
        intent.putExtras(extras);

        setResult(RESULT_OK, intent);
    }


    @Override
    public void showDepositAccountView(String resale_tickets, String depositAccountLastDigits,
                                       TmxSetupPaymentAccountView.PaymentType depositAccountType) {
        Intent intent = new Intent(this, TmxSetupPaymentAccountView.class);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // Passes the current digits and type so the setup screen can show the existing account.
        // The request code goes both into the extras and to startActivityForResult, so
        // onActivityResult can route the reply.
        extras.putString("resale_tickets", resale_tickets);
        extras.putString("deposit_account_last_digits", depositAccountLastDigits);
        extras.putSerializable("deposit_account_type", depositAccountType);
        extras.putInt("payment_request_code", TmxResaleConfirmationView.UPDATE_DEPOSIT_ACCOUNT);
        extras.putSerializable("payment_flow_key", TmxResaleConfirmationView.PaymentFlow.DEPOSIT);


        intent.putExtras(extras);

        startActivityForResult(intent, TmxResaleConfirmationView.UPDATE_DEPOSIT_ACCOUNT);
    }


    @Override
    public void showDepositAccountScreen(final String resale_tickets) {
        Intent intent = new Intent(this, TmxSetupPaymentAccountView.class);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString("resale_tickets", resale_tickets);
        // Unlike showDepositAccountView, no existing account data is sent, because this path adds
        // a new account.
        extras.putInt("payment_request_code", TmxResaleConfirmationView.ADD_DEPOSIT_ACCOUNT);
        extras.putSerializable("payment_flow_key", TmxResaleConfirmationView.PaymentFlow.DEPOSIT);

        intent.putExtras(extras);
        startActivityForResult(intent, TmxResaleConfirmationView.ADD_DEPOSIT_ACCOUNT);
    }


    /**
     * Attached to the bank radio button only when there are no last digits to show.
     */
    private final View.OnClickListener mAddDepositAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mPresenter.addDepositAccountSelected();
        }
    };

    /**
     * Attached to the last-digits label when an account exists, so tapping the digits opens that
     * account.
     */
    private final View.OnClickListener mShowDepositAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mPresenter.depositAccountSelected();
        }
    };
}
