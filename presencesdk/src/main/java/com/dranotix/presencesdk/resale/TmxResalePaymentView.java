/*
 * Shows the payment page of the resale flow inside a TmxResaleDialogView parent, where the seller
 * sets up a deposit account and a refund account and picks a payout method: bank account, personal
 * check or seller credit. A TmxResalePaymentPresenter holds the account digits and type, and it is
 * handed this view in onCreateView. The package-private enable methods decide which controls show
 * and what each one launches. Adding or viewing an account starts TmxSetupPaymentAccountView for a
 * result, and onActivityResult copies the returned values into the presenter and asks it to
 * refresh. The parent's Next button is switched on from account readiness and the checked buttons.
 * Pressing it hands a PaymentOptionsResult to the parent, then moves on at once or waits for
 * TmxResalePriceModel's posting-policy callbacks.
 */
package com.dranotix.presencesdk.resale;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as a posting-policy listener only between a Next press made while the policy is refreshing
 * and the first success or error callback, which unregisters it.
 */
public final class TmxResalePaymentView extends Fragment implements
        TmxResalePriceModel.PostingPolicyListener {
    private static final String TAG = TmxResalePaymentView.class.getSimpleName();
    /**
     * Created in onCreate rather than onCreateView, so the account digits and type it holds
     * outlive a rebuilt view of the same fragment instance.
     */
    private TmxResalePaymentPresenter mPresenter;
    /**
     * Key under which the deposit or refund flow value is put into the extras sent to
     * TmxSetupPaymentAccountView.
     */
    static final String PAYMENT_FLOW_KEY = "payment_flow_key";
    // flag for whether this payment page contains deposit account
    private boolean mDepositAccountReady = false;
    // flag for whether this payment page contains refund account
    private boolean mRefundAccountReady = false;
    // the payment method user chose on bottom list
    private String chosenPayoutMethod;
    // view of payment page
    private View mView;
    // container of the deposit account
    private FrameLayout mFlDepositAccount;
    // container of the refund account
    private FrameLayout mFlRefundAccount;
    // icon of displaying account method
    private AppCompatImageView mIvDepositAccount;
    // action notification
    private AppCompatTextView mTvDepositAccountAction;
    // account info display
    private AppCompatTextView mTvCurrentDepositAccountInfo;
    // container of payout methods
    private RadioGroup mRgAllowedPayoutMethodGroup;
    // bank account radio button
    private AppCompatRadioButton mRbBankAccount;
    // a linear layout related to rb_bank_account
    private LinearLayout mLlBankAccount;
    // refund account
    private AppCompatTextView mTvCurrentRefundAccountInfo;
    private AppCompatTextView mTvRefundAccountAction;
    private AppCompatImageView mIvRefundAccount;

    /**
     * Set in onCreateView only when the parent fragment is a TmxResaleDialogView, and cleared in
     * onDestroyView; most callbacks below return early when it is null.
     */
    private TmxResaleDialogView parentFragment;

    /**
     * The host flag chooses how updatePaymentViewUI decides whether Next is enabled, and the
     * bundle is reused as the extras of every setup-account launch from this page.
     */
    public static TmxResalePaymentView newInstance(boolean isHost) {
        TmxResalePaymentView fragment =  new TmxResalePaymentView();
        Bundle args = new Bundle();
        args.putBoolean("is_host_event", isHost);
        args.putString("resale_tickets", "presence_sdk_tickets_store_for_selected_ticket_in_resell_flow.ser");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The presenter exists before onCreateView runs, which hands it this view.
        mPresenter = new TmxResalePaymentPresenter();
    }

    // deposit account add listener
    private final View.OnClickListener mAddDepositAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flag is read from the arguments on each click rather than cached in a field.
            boolean mIsHostTicket = getArguments().getBoolean("is_host_event");
            // archtics ticket
            if (!mIsHostTicket) {
                // For non-host tickets, the other payout buttons are unchecked because the user is
                // now taking the bank-account path.
                if (null != mRbSellerCredit) {
                    mRbSellerCredit.setChecked(false);
                }
                if (null != mRbPersonalCheck) {
                    mRbPersonalCheck.setChecked(false);
                }
            }
            final Intent depositAccount =
                    new Intent(getContext(), TmxSetupPaymentAccountView.class);
            // getArguments returns the fragment's own Bundle, so the keys written here stay in it
            // and travel with later launches from this page as well.
            final Bundle bundle = getArguments();
            bundle.putInt("payment_request_code", ADD_DEPOSIT_ACCOUNT);
            bundle.putSerializable(PAYMENT_FLOW_KEY, TmxResaleConfirmationView.PaymentFlow.DEPOSIT);
            depositAccount.putExtras(bundle);
            // The result comes back to onActivityResult under ADD_DEPOSIT_ACCOUNT, which reads the
            // deposit digits and type.
            startActivityForResult(depositAccount, ADD_DEPOSIT_ACCOUNT);
            return;
        }
    };

    // refund account add listener
    private final View.OnClickListener mAddRefundAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent refundAccount =
                    new Intent(getContext(), TmxSetupPaymentAccountView.class);
            Bundle bundle = getArguments();
            // Only the flow value is added here, and no payment_request_code of its own is set for
            // the refund launch.
            bundle.putSerializable(PAYMENT_FLOW_KEY, TmxResaleConfirmationView.PaymentFlow.REFUND);
            refundAccount.putExtras(bundle);
            // onActivityResult treats ADD_REFUND_ACCOUNT like UPDATE_REFUND_ACCOUNT and reads only
            // the refund digits.
            startActivityForResult(refundAccount, ADD_REFUND_ACCOUNT);
            return;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without extras, such as a cancelled screen that set no data, leaves the
        // presenter unchanged. resultCode is not consulted, so any result that carries extras is
        // applied.
        if (null == data || null == data.getExtras()) {
            return;
        }
        final Bundle args = data.getExtras();
        // Codes 1 and 3 both land here, so adding and updating a deposit account refresh the same
        // way.
        if (ADD_DEPOSIT_ACCOUNT == requestCode || UPDATE_DEPOSIT_ACCOUNT == requestCode) {
            this.mPresenter.mDepositAccountLastDigits =
                    args.getString("deposit_account_last_digits_key");
            // getSerializable gives null when the key is absent, and the cast accepts null, so the
            // stored type can become null.
            this.mPresenter.mDepositAccountType =
                    (TmxSetupPaymentAccountView.PaymentType)
                            args.getSerializable("deposit_account_type_key");
            this.mPresenter.refreshDepositAccount();
        } else if (ADD_REFUND_ACCOUNT == requestCode || UPDATE_REFUND_ACCOUNT == requestCode) {
            // For refunds only the last digits come back; no account type is read.
            this.mPresenter.mRefundAccountLastDigits =
                    args.getString("refund_account_last_digits_key");;
            this.mPresenter.refreshRefundAccount();
        }
        return;
    }

    // deposit account display listener
    private final View.OnClickListener mShowDepositAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent depositAccount =
                    new Intent(getContext(), TmxSetupPaymentAccountView.class);
            final Bundle bundle = getArguments();
            // The current digits and type from the presenter ride along so the update launch
            // carries the account already on file.
            bundle.putString("deposit_account_last_digits",
                    mPresenter.mDepositAccountLastDigits);
            bundle.putSerializable("deposit_account_type",
                    mPresenter.mDepositAccountType);
            bundle.putInt("payment_request_code", UPDATE_DEPOSIT_ACCOUNT);
            bundle.putSerializable(PAYMENT_FLOW_KEY, TmxResaleConfirmationView.PaymentFlow.DEPOSIT);
            depositAccount.putExtras(bundle);
            startActivityForResult(depositAccount, UPDATE_DEPOSIT_ACCOUNT);
            return;
        }
    };

    private final View.OnClickListener mShowRefundAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent refundAccount =
                    new Intent(getContext(), TmxSetupPaymentAccountView.class);
            Bundle bundle = getArguments();
            // Unlike the deposit update, no digits or request code are added for the refund
            // update.
            bundle.putSerializable(PAYMENT_FLOW_KEY, TmxResaleConfirmationView.PaymentFlow.REFUND);
            refundAccount.putExtras(bundle);
            startActivityForResult(refundAccount, UPDATE_REFUND_ACCOUNT);
            return;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.presence_sdk_fragment_resale_payment,
                container, false);

        // The bank-account row is looked up here but stays as laid out until enableShowBankAccount
        // makes it visible.
        mLlBankAccount = mView.findViewById(R.id.presence_sdk_ll_payout_bank_account);

        mRbSellerCredit = mView.findViewById(R.id.sellerCreditRb);
        mRbPersonalCheck = mView.findViewById(R.id.personalCheckRb);

        mRgAllowedPayoutMethodGroup = mView.findViewById(R.id.presence_sdk_rg_resale_payout_method_group);
        mRgAllowedPayoutMethodGroup.setOrientation(RadioGroup.VERTICAL);

        mFlRefundAccount = mView.findViewById(R.id.presence_sdk_fl_resale_payment_refund_account);
        mFlDepositAccount = mView.findViewById(R.id.presence_sdk_fl_resale_payment_deposit_account);

        // This comes after the lookups above because the enable methods dereference the radio
        // buttons, the group and both frame layouts.
        mPresenter.onTakeView(this);

        if (null != getParentFragment() && getParentFragment() instanceof TmxResaleDialogView) {
            this.parentFragment = (TmxResaleDialogView) getParentFragment();
            // These calls point the parent's forward button at this page: its label, the height
            // value and onNextClickListener.
            this.parentFragment.setForwardText(getString(R.string.presence_sdk_confirm));
            this.parentFragment.setHeight(240.0F);
            this.parentFragment.setOnNextClickListener(onNextClickListener);
        }

        AppCompatTextView tvPaymentViewTitle = mView.findViewById(R.id.presence_sdk_resale_payment_view_title);
        // Each TypeFaceUtil call re-applies the font to every view added so far, including
        // repeats; a new view starts the list again.
        widgetsToSetFont.clear();
        widgetsToSetFont.add(tvPaymentViewTitle);
        widgetsToSetFont.add(mRbSellerCredit);
        widgetsToSetFont.add(mRbPersonalCheck);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);

        return mView;
    }

    enum PaymentFlow {
        DEPOSIT, REFUND
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The Next callback is left to the page that follows, which sets its own before this
        // view is destroyed.
        this.parentFragment = null;
    }

    // enables the next button and remembers the chosen payout method
    private void updateUserSelectedPayoutMethod(final String selectedMethod) {
        // Expects parentFragment to be set, which happens in onCreateView only when the parent is
        // a TmxResaleDialogView. It is reached only from payout radio-button clicks.
        this.parentFragment.setNextBtnEnabled(true);
        this.chosenPayoutMethod = selectedMethod;
        return;
    }

    // enables showing bank account button
    void enableShowBankAccount(final String lastFourDigits) {
        // Shows the bank payout row. With digits, tapping the button selects bank_account and
        // tapping the digits opens the update flow. With empty or null digits, tapping the button
        // opens the add-deposit flow instead.
        mLlBankAccount.setVisibility(View.VISIBLE);
        final AppCompatTextView tvLastFourDigits =
                (AppCompatTextView) mLlBankAccount
                        .findViewById(R.id.presence_sdk_tv_payout_bank_last_digits);
        // mRbBankAccount stays null until this method runs, which is why the other click handlers
        // and updatePaymentViewUI null-check it.
        mRbBankAccount =  (AppCompatRadioButton) mLlBankAccount
                        .findViewById(R.id.presence_sdk_rb_payout_bank_account);

        RadioGroup.LayoutParams params =
                new RadioGroup.LayoutParams
                        (RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);

        // setMargins and setPadding take raw pixel values, so the 32 and 24 here are pixels rather
        // than dp.
        params.setMargins(0, 32, 0, 0);

        mRbBankAccount.setLayoutParams(params);
        mRbBankAccount.setPadding(24, 0, 0, 0);
        // Example: "1234" shows the digits, makes them open the update flow and sets the selecting
        // click handler. "" skips all of that and takes the else branch.
        if (!TextUtils.isEmpty(lastFourDigits)) {
            tvLastFourDigits.setText(lastFourDigits);
            tvLastFourDigits.setVisibility(View.VISIBLE);
            tvLastFourDigits.setLayoutParams(params);
            tvLastFourDigits.setPadding(0, 0, 10, 0);
            tvLastFourDigits.setTextColor(getResources().getColor(R.color.presence_sdk_tm_brand_blue));
            // Tapping the digits reuses the same update-deposit listener as the deposit frame, so
            // both start UPDATE_DEPOSIT_ACCOUNT.
            tvLastFourDigits.setOnClickListener(mShowDepositAccountListener);
            mRbBankAccount.setTextColor(getResources().getColor(R.color.presence_sdk_tm_brand_blue));
            mRbBankAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateUserSelectedPayoutMethod("bank_account");
                    if (mRbSellerCredit != null) {
                        mRbSellerCredit.setChecked(false);
                    }
                    if (mRbPersonalCheck != null) {
                        mRbPersonalCheck.setChecked(false);
                    }
                    // clearCheck runs before setChecked(true), so the group-wide clear cannot
                    // leave the chosen button unchecked.
                    mRgAllowedPayoutMethodGroup.clearCheck();
                    mRbBankAccount.setChecked(true);
                }
            });
        } else {
            mRbBankAccount.setTextColor(getResources().getColor(R.color.presence_sdk_tm_brand_blue));
            // Without a deposit account, a tap on the bank button launches the add flow instead of
            // recording a payout choice.
            mRbBankAccount.setOnClickListener(mAddDepositAccountListener);
        }

        mRgAllowedPayoutMethodGroup.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(lastFourDigits)) {
            // BANK_ACCOUNT is static, so the label last set here is shared by every instance of
            // this class.
            BANK_ACCOUNT = (null != getText(R.string.presence_sdk_resale_payment_page_deposit_account))
                    ? getText(R.string.presence_sdk_resale_payment_page_deposit_account).toString() : "";
            // mDepositAccountReady is set in this same branch as the label, so the text and the
            // checked-change guard below agree.
            mDepositAccountReady = true;
        } else {
            BANK_ACCOUNT = (null != getText(R.string.presence_sdk_resale_payment_page_add_deposit_account))
                    ? getText(R.string.presence_sdk_resale_payment_page_add_deposit_account).toString() : "";
            mDepositAccountReady = false;
        }

        mRbBankAccount.setText(BANK_ACCOUNT);

        // The guard reads mDepositAccountReady at the moment of each change. After a later call
        // with digits sets it true, checking is allowed again without a new listener.
        mRbBankAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // deny to set it check if payment method is not set
                if (!mDepositAccountReady && compoundButton.isChecked()) {
                    compoundButton.setChecked(false);
                }
            }
        });
        return;
    }

    // enables showing personal check button
    void enableShowPersonalCheck() {
        // Same layout and selection pattern as the bank button, but with no account check: a tap
        // always records "check" and enables Next.
        mRbPersonalCheck.setVisibility(View.VISIBLE);

        RadioGroup.LayoutParams params =
                new RadioGroup.LayoutParams
                        (RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);

        params.setMargins(0, 32, 0, 0);
        mRbPersonalCheck.setLayoutParams(params);
        mRbPersonalCheck.setPadding(24, 0, 0, 0);
        mRbPersonalCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateUserSelectedPayoutMethod("check");
                if (mRbSellerCredit != null) {
                    mRbSellerCredit.setChecked(false);
                }
                if (mRbBankAccount != null) {
                    mRbBankAccount.setChecked(false);
                }
                // As with the bank button, clearing the group first and then checking this button
                // leaves exactly this payout choice checked among the three.
                mRgAllowedPayoutMethodGroup.clearCheck();
                mRbPersonalCheck.setChecked(true);
            }
        });

        mRgAllowedPayoutMethodGroup.setVisibility(View.VISIBLE);

        // PERSONAL_CHECK is a static field, so its value is shared across instances and
        // overwritten on each call.
        PERSONAL_CHECK = (null != getText(R.string.presence_sdk_resale_payout_method_personal_check))
                ? getText(R.string.presence_sdk_resale_payout_method_personal_check).toString() : "";

        mRbPersonalCheck.setText(PERSONAL_CHECK);
        return;
    }

    // enables showing credit_account button
    void enableShowSellerCredit() {
        mRbSellerCredit.setVisibility(View.VISIBLE);

        // Unlike the other two buttons, these params are built from the context with no attribute
        // set rather than from explicit sizes. Only the margin is then set on them.
        RadioGroup.LayoutParams params =
                new RadioGroup.LayoutParams
                        (TmxResalePaymentView.this.getContext(), null);

        params.setMargins(0, 32, 0, 0);
        mRbSellerCredit.setLayoutParams(params);
        mRbSellerCredit.setPadding(24, 0, 0, 0);
        mRbSellerCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records "account_credit" as the payout method; onNextClickListener passes it to
                // the parent as chosenPayoutMethod.
                updateUserSelectedPayoutMethod("account_credit");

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

        // SELLER_CREDIT is static, like the other label fields, and is refreshed from resources on
        // each call.
        SELLER_CREDIT = (null != getText(R.string.presence_sdk_resale_payout_method_seller_credit))
                ? getText(R.string.presence_sdk_resale_payout_method_seller_credit).toString() : "";

        mRbSellerCredit.setText(SELLER_CREDIT);
        return;
    }



    // gone the refund account
    void enableHideRefundAccountButton() {
        mFlRefundAccount.setVisibility(View.GONE);
        return;
    }

    // gone the deposit account
    void enableHideDepositAccountButton() {
        mFlDepositAccount.setVisibility(View.GONE);
        return;
    }

    // enable showing current refund account
    void enableShowRefundAccountButton(final String refundAccountInfo,
                                            TmxSetupPaymentAccountView.PaymentType paymentType) {
        // Views are looked up again on each call rather than in onCreateView, so the fields are
        // valid only after one of the two refund methods has run.
        mIvRefundAccount =
                mView.findViewById(R.id.presence_sdk_iv_resale_payment_refund_account);
        mIvRefundAccount.setImageDrawable(
                ContextCompat.getDrawable(getContext(), R.drawable.presence_sdk_ic_paymentcard_colored));
        mTvRefundAccountAction =
                mView.findViewById(R.id.presence_sdk_tv_resale_payment_refund_account_action);
        mTvRefundAccountAction.setText(getString(R.string.presence_sdk_resale_payment_page_refund_account));
        mTvRefundAccountAction.setTextColor(
                ContextCompat.getColor(getContext(), R.color.presence_sdk_gray_1));
        mTvCurrentRefundAccountInfo =
                mView.findViewById(R.id.presence_sdk_tv_resale_payment_refund_account_info);
        mTvCurrentRefundAccountInfo.setVisibility(View.VISIBLE);
        mTvCurrentRefundAccountInfo.setText(refundAccountInfo);
        // With an account on file, tapping the refund frame opens the update flow instead of the
        // add flow.
        mFlRefundAccount.setOnClickListener(mShowRefundAccountListener);
        // For host tickets this flag alone decides whether Next is enabled, once a deposit account
        // or checked group button exists.
        this.mRefundAccountReady = true;
        // Appending and reapplying the font here means the list grows each time the refund state
        // changes.
        widgetsToSetFont.add(mTvCurrentRefundAccountInfo);
        widgetsToSetFont.add(mTvRefundAccountAction);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);
        return;
    }

    // add a refund account button
    void enableAddRefundAccountButton() {
        mIvRefundAccount =
                mView.findViewById(R.id.presence_sdk_iv_resale_payment_refund_account);
        mIvRefundAccount.setImageDrawable(
                ContextCompat.getDrawable(getContext(), R.drawable.presence_sdk_ic_plus_colored));
        mTvRefundAccountAction =
                mView.findViewById(R.id.presence_sdk_tv_resale_payment_refund_account_action);
        mTvRefundAccountAction.setText(getString(R.string.presence_sdk_resale_payment_page_add_refund_account));
        mTvRefundAccountAction.setTextColor(
                ContextCompat.getColor(getContext(), R.color.presence_sdk_subtitle_blue));
        mTvCurrentRefundAccountInfo =
                mView.findViewById(R.id.presence_sdk_tv_resale_payment_refund_account_info);
        // Hidden rather than cleared, so any earlier account text stays in the view but is not
        // shown.
        mTvCurrentRefundAccountInfo.setVisibility(View.GONE);
        // Tapping the frame now starts ADD_REFUND_ACCOUNT, and onActivityResult stores the
        // returned digits in the presenter.
        mFlRefundAccount.setOnClickListener(mAddRefundAccountListener);
        this.mRefundAccountReady = false;
        widgetsToSetFont.add(mTvCurrentRefundAccountInfo);
        widgetsToSetFont.add(mTvRefundAccountAction);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);
    }

    // enable showing current deposit account
    void enableShowDepositAccountButton(final String depositAccountInfo,
                        TmxSetupPaymentAccountView.PaymentType paymentType) {
        mIvDepositAccount =
                mView.findViewById(R.id.presence_sdk_iv_resale_payment_deposit_account);
        // ACH gets the bank icon, credit or debit card gets the card icon, and any other type,
        // including null, keeps whatever drawable the view already had.
        if (TmxSetupPaymentAccountView.PaymentType.ACH == paymentType) {
            mIvDepositAccount.setImageDrawable(
                    ContextCompat.getDrawable(getContext(), R.drawable.presence_sdk_ic_bankaccount_colored));
        } else  if (TmxSetupPaymentAccountView.PaymentType.CREDITCARD == paymentType
                || TmxSetupPaymentAccountView.PaymentType.DEBITCARD == paymentType) {
            mIvDepositAccount.setImageDrawable(
                    ContextCompat.getDrawable(getContext(), R.drawable.presence_sdk_ic_paymentcard_colored));
        }
        mTvDepositAccountAction =
                mView.findViewById(R.id.presence_sdk_tv_resale_payment_deposit_account_action);
        mTvDepositAccountAction.setText(getString(R.string.presence_sdk_resale_payment_page_deposit_account));
        mTvDepositAccountAction.setTextColor(
                ContextCompat.getColor(getContext(), R.color.presence_sdk_gray_1));
        mTvCurrentDepositAccountInfo =
                mView.findViewById(R.id.presence_sdk_tv_resale_payment_deposit_account_info);
        mTvCurrentDepositAccountInfo.setText(depositAccountInfo);
        mTvCurrentDepositAccountInfo.setVisibility(View.VISIBLE);
        // Both this frame and the bank digits open the same update-deposit flow.
        mFlDepositAccount.setOnClickListener(mShowDepositAccountListener);
        // Lets the bank radio button be checked and counts toward enabling Next in
        // updatePaymentViewUI.
        this.mDepositAccountReady = true;
        widgetsToSetFont.add(mTvDepositAccountAction);
        widgetsToSetFont.add(mTvCurrentDepositAccountInfo);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);
    }

    // add a deposit account button
    void enableAddDepositAccountButton() {
        mIvDepositAccount =
                mView.findViewById(R.id.presence_sdk_iv_resale_payment_deposit_account);
        mIvDepositAccount.setImageDrawable(
                ContextCompat.getDrawable(getContext(), R.drawable.presence_sdk_ic_plus_colored));
        mTvDepositAccountAction =
                mView.findViewById(R.id.presence_sdk_tv_resale_payment_deposit_account_action);
        mTvDepositAccountAction.setText(getString(R.string.presence_sdk_resale_payment_page_add_deposit_account));
        mTvDepositAccountAction.setTextColor(
                ContextCompat.getColor(getContext(), R.color.presence_sdk_subtitle_blue));
        mTvCurrentDepositAccountInfo =
                mView.findViewById(R.id.presence_sdk_tv_resale_payment_deposit_account_info);
        mTvCurrentDepositAccountInfo.setVisibility(View.GONE);
        // Tapping the frame now starts ADD_DEPOSIT_ACCOUNT. On non-host tickets that first
        // unchecks the check and seller-credit buttons.
        mFlDepositAccount.setOnClickListener(mAddDepositAccountListener);
        this.mDepositAccountReady = false;
        widgetsToSetFont.add(mTvDepositAccountAction);
        widgetsToSetFont.add(mTvCurrentDepositAccountInfo);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);
    }

    // update UI when on resumed
    private void updatePaymentViewUI() {
        // Runs only while the page is resumed, visible and attached to its dialog parent;
        // otherwise the Next button is left as it was.
        if (!this.isVisible() || !this.isResumed()) {
            return;
        }
        if (null == this.parentFragment) {
            return;
        }
        // getCheckedRadioButtonId returns -1 when no button in the group is checked. Example: no
        // deposit account and nothing checked disables Next whatever the ticket type.
        if (!this.mDepositAccountReady &&
                mRgAllowedPayoutMethodGroup.getCheckedRadioButtonId() == -1) {
            this.parentFragment.setNextBtnEnabled(false);
        } else {
            // Example: a host ticket with a deposit account but no refund account disables Next,
            // and adding the refund account enables it on the next resume.
            boolean mIsHostTicket = getArguments().getBoolean("is_host_event");
            if (mIsHostTicket) {
                // host ticket
                this.parentFragment.setNextBtnEnabled(mRefundAccountReady);
            } else {
                // Archtics ticket
                boolean checked = false;
                // Each button may still be null if its enable method never ran, so only existing
                // buttons are checked; Next is enabled if any one of them is checked.
                if (null != mRbBankAccount) {
                    checked = (checked || mRbBankAccount.isChecked());
                }
                if (null != mRbPersonalCheck) {
                    checked = (checked || mRbPersonalCheck.isChecked());
                }
                if (null != mRbSellerCredit) {
                    checked = (checked || mRbSellerCredit.isChecked());
                }
                this.parentFragment.setNextBtnEnabled(checked);
            }
        }
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the Next state on each resume, which includes coming back from the
        // setup-account screen.
        updatePaymentViewUI();
    }



    /****************************
     * callback from next button*
     ****************************/
    private View.OnClickListener onNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Presses after onDestroyView has cleared parentFragment do nothing.
            if (null == TmxResalePaymentView.this.parentFragment) {
                return;
            }

            // notify deposit account or refund account to dialog frame
            TmxResaleDialogPresenter.PaymentOptionsResult result =
                    new TmxResaleDialogPresenter.PaymentOptionsResult();
            // These values come from the presenter, so they reflect the last values stored by
            // onActivityResult; a field never filled is passed as null.
            result.depositAccountLastDigits = mPresenter.mDepositAccountLastDigits;
            result.refundAccountLastDigits = mPresenter.mRefundAccountLastDigits;
            result.depositAccountType = mPresenter.mDepositAccountType;
            result.chosenPayoutMethod = chosenPayoutMethod;
            // The result is handed to the parent before the page changes, in both branches below.
            parentFragment.setPaymentPageResult(result);
            // When the posting policy is still loading, this page registers as a listener and
            // shows progress. One of the four callbacks below then finishes the move.
            if (TmxResalePriceModel.isRefreshingPostingPolicy()) {
                TmxResalePriceModel.addPostingPolicyListener(TmxResalePaymentView.this);
                parentFragment.showProgress(true);
            } else {
                parentFragment.showNextPage();
            }
            return;
        }
    };

    /**
     * Loading start needs no action, because progress is already shown when the listener is
     * registered.
     */
    @Override
    public void onStartLoadingPostingPolicy() {

    }

    @Override
    public void onReceivedHostPolicy() {
        // The listener is removed before the null check, so the model stops calling this page even
        // when it is no longer attached.
        TmxResalePriceModel.removePostingPolicyListener(this);
        if (null == parentFragment) {
            return;
        }
        parentFragment.showProgress(false);
        parentFragment.showNextPage();
    }

    @Override
    public void onReceivedHostPolicyError(int statusCode, String error) {
        // On a policy error, progress is hidden and the page stays put, so the user can press Next
        // again.
        TmxResalePriceModel.removePostingPolicyListener(this);
        if (null == parentFragment) {
            return;
        }
        parentFragment.showProgress(false);
    }

    @Override
    public void onReceivedArchticsPolicy() {
        // The Archtics success path mirrors the host one: unregister, hide progress, then advance.
        TmxResalePriceModel.removePostingPolicyListener(this);
        if (null == parentFragment) {
            return;
        }
        parentFragment.showProgress(false);
        parentFragment.showNextPage();
    }

    @Override
    public void onReceivedArchticsPolicyError(int statusCode, String error) {
        // As with the host error, this stays on the payment page after hiding progress.
        TmxResalePriceModel.removePostingPolicyListener(this);
        if (null == parentFragment) {
            return;
        }
        parentFragment.showProgress(false);
    }

    // PERSONAL CHECK rb
    private AppCompatRadioButton mRbPersonalCheck;
    /**
     * Label shared by all instances, overwritten from resources by enableShowPersonalCheck.
     */
    private static String PERSONAL_CHECK = "";

    // SELLER CREDIT rb
    private AppCompatRadioButton mRbSellerCredit;
    /**
     * Label shared by all instances, overwritten from resources by enableShowSellerCredit.
     */
    private static String SELLER_CREDIT = "";

    // BANK ACCOUNT
    private static String BANK_ACCOUNT = "";

    // add deposit account activity result code
    static final int ADD_DEPOSIT_ACCOUNT = 1;
    // add refund account activity result code
    private static final int ADD_REFUND_ACCOUNT = 2;
    // update deposit account activity result code
    static final int UPDATE_DEPOSIT_ACCOUNT = 3;
    // update refund account activity result code
    private static final int UPDATE_REFUND_ACCOUNT = 4;

    // fragment bundle clawback wallet id
    static final String CLAWBACK_WALLET_ID = "clawback_wallet_id";

    /**
     * TypeFaceUtil restyles every view in this list. It is cleared and refilled in onCreateView,
     * and each enable method that sets account text appends to it and reapplies the font.
     */
    List<View> widgetsToSetFont=new ArrayList<>();
}
