/*
 * Shows one of two deposit-account layouts, picked by the "payment_request_code" argument: add
 * buttons for a debit card or bank account, or the saved account with a tappable last-digits field
 * that starts an update. Every tap goes to the hosting activity through the PaymentAccounts
 * callback bound in onAttach. The fragment listens for posting-policy events from onCreate until
 * onDestroy. If an update is tapped while the policy is still refreshing, it records the account
 * type and shows a spinner. A later policy-received callback then resumes that update through
 * continueFlow, while an error callback only drops it.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment that displays information about
 * the deposit account entered by the user
 */
public class TmxAddDepositAccountView extends Fragment implements ToolbarChanger,
       TmxResalePriceModel.PostingPolicyListener {

    private static final String TAG = TmxAddDepositAccountView.class.getSimpleName();

    /**
     * Which update the user tapped while the policy was refreshing; UNKNOWN means no update is
     * waiting.
     */
    enum DepositAccountType {
        BANK_ACCOUNT,
        DEBIT_CARD_ACCOUNT,
        UNKNOWN
    }

    private AppCompatButton mBtnAddDebitCard;
    private AppCompatButton mBtnAddBankAccount;

    private LinearLayout mFlCurrentDepositAccount;
    private AppCompatTextView mTvCurrentDepositAccountName;
    private AppCompatTextView mTvCurrentDepositAccountLastDigits;
    private AppCompatTextView mTvAccountDescription;
    private AppCompatTextView mTvAccountTitle;

    private ProgressBar mPbDepositAccount;

    /**
     * Set by the two update listeners and reset to UNKNOWN by continueFlow or the error handler,
     * so at most one update waits at a time.
     */
    private DepositAccountType mWaitOnAccountType;

    /**
     * Hosting activity, cast in onAttach; a failed cast is only logged.
     */
    private PaymentAccounts mCallback;
    private Bundle mBundle;

    /**
     * Callbacks the hosting activity implements; the add methods are fired by the add buttons, the
     * update methods by the last-digits field.
     */
    interface PaymentAccounts {
        void onClickAddDebitCard();
        void onClickAddBankAccount();
        void onClickUpdateDebitCard();
        void onClickUpdateBankAccount();
    }

    /**
     * Arguments are set only when the bundle is non-null; otherwise onCreateView skips all
     * mode-specific setup and the inflated layout keeps its default visibility.
     */
    public static TmxAddDepositAccountView newInstance(Bundle bundle) {
        TmxAddDepositAccountView fragment = new TmxAddDepositAccountView();
        if(bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * Override this method in order to get context from the parent
     *
     * @param context The context used passed from parent
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (PaymentAccounts) context;
        } catch (ClassCastException ex) {
            Log.e(TAG, "Parent must implement the PaymentAccountsInterface", ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so that onCreateView, which runs after onCreate, already has the arguments.
        mBundle = getArguments();
        mWaitOnAccountType = DepositAccountType.UNKNOWN;
        // Registration lasts for the whole fragment lifetime, matched by the removal in onDestroy.
        // Policy events can therefore arrive while no update is waiting; continueFlow then only
        // hides the spinner.
        TmxResalePriceModel.addPostingPolicyListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TmxResalePriceModel.removePostingPolicyListener(this);
    }

    private void enableDepositAccountProgressBar(boolean enable) {
        // INVISIBLE rather than GONE, so the layout does not shift when the spinner toggles.
        mPbDepositAccount.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Cleared on every onCreateView, so a recreated view does not keep widgets from an earlier
     * inflation.
     */
    List<View> widgetsToSetFonts = new ArrayList<>();
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_deposit_account, container, false);
        mBtnAddDebitCard = (AppCompatButton)view.findViewById(R.id.presence_sdk_btn_add_debit_card);
        mBtnAddBankAccount = (AppCompatButton)view.findViewById(R.id.presence_sdk_btn_add_bank_account);

        mFlCurrentDepositAccount = (LinearLayout)view.findViewById(R.id.presence_sdk_fl_current_deposit_account);
        mTvCurrentDepositAccountName = (AppCompatTextView)view.findViewById(R.id.presence_sdk_tv_current_deposit_account_name);
        mTvCurrentDepositAccountLastDigits = (AppCompatTextView)view.findViewById(R.id.presence_sdk_tv_current_deposit_account_last_digits);
        mTvAccountDescription = (AppCompatTextView)view.findViewById(R.id.presence_sdk_tv_account_description);
        mTvAccountTitle = (AppCompatTextView)view.findViewById(R.id.presence_sdk_tv_add_account_title);

        mPbDepositAccount = (ProgressBar)view.findViewById(R.id.presence_sdk_pb_deposit_account);

        if (mBundle != null) {
            // Code 1 shows the add buttons and code 3 shows the current account. Any other value,
            // including the default -1 for a missing key, leaves the layout as inflated apart from
            // the host check below.
            int code = mBundle.getInt("payment_request_code", -1);
            if (1 == code) {
                mBtnAddDebitCard.setVisibility(View.VISIBLE);
                mBtnAddBankAccount.setVisibility(View.VISIBLE);

                mBtnAddDebitCard.setOnClickListener(AddCardListener);
                mBtnAddBankAccount.setOnClickListener(AddBankListener);

                mFlCurrentDepositAccount.setVisibility(View.GONE);
                mTvAccountDescription.setVisibility(View.VISIBLE);
                mTvAccountTitle.setText(R.string.presence_sdk_resale_payment_page_add_deposit_account);
                mTvAccountTitle.setVisibility(View.VISIBLE);

            } else if (3 == code) {
                mBtnAddDebitCard.setVisibility(View.GONE);
                mBtnAddBankAccount.setVisibility(View.GONE);

                mFlCurrentDepositAccount.setVisibility(View.VISIBLE);
                //Set the type of deposit account.
                String accoutType = "";
                // Title follows the stored type: ACH gives the bank-account title, DEBITCARD the
                // debit-card title, and anything else leaves empty text.
                if(mBundle.get("deposit_account_type") == TmxSetupPaymentAccountView.PaymentType.ACH) {
                    accoutType = getString(R.string.presence_sdk_bank_account_title);
                }else if(mBundle.get("deposit_account_type") == TmxSetupPaymentAccountView.PaymentType.DEBITCARD) {
                    accoutType = getString(R.string.presence_sdk_debit_card_title);
                }
                mTvCurrentDepositAccountName.setText(accoutType);

                //Set the clickable last 4 digits
                String lastFourDigits = mBundle.getString("deposit_account_last_digits");
                mTvCurrentDepositAccountLastDigits.setText(lastFourDigits);
                // Same type decides the click action; with any other or missing type the digits
                // field gets no click listener.
                TmxSetupPaymentAccountView.PaymentType paymentType = (TmxSetupPaymentAccountView.PaymentType)mBundle.getSerializable("deposit_account_type");
                if(TmxSetupPaymentAccountView.PaymentType.ACH == paymentType) {
                    mTvCurrentDepositAccountLastDigits.setOnClickListener(UpdateBankAccountListener);
                }else if (TmxSetupPaymentAccountView.PaymentType.DEBITCARD == paymentType) {
                    mTvCurrentDepositAccountLastDigits.setOnClickListener(UpdateDebitCardAccountListener);
                }

                mTvAccountDescription.setVisibility(View.GONE);
                mTvAccountTitle.setText(R.string.presence_sdk_your_deposit_account);
                mTvAccountTitle.setVisibility(View.VISIBLE);
            }

            // Applied after either mode. For a non-host event the debit-card button is hidden even
            // in mode 1, so only a bank account can be added; a missing key reads as false and
            // also hides it.
            boolean isHost = mBundle.getBoolean("is_host_event");
            if (!isHost) {
                mBtnAddDebitCard.setVisibility(View.GONE);
            }
        }
        widgetsToSetFonts.clear();
        widgetsToSetFonts.add(mBtnAddDebitCard);
        widgetsToSetFonts.add(mBtnAddBankAccount);
        widgetsToSetFonts.add(mTvCurrentDepositAccountName);
        widgetsToSetFonts.add(mTvCurrentDepositAccountLastDigits);
        widgetsToSetFonts.add(mTvAccountDescription);
        widgetsToSetFonts.add(mTvAccountTitle);

        TypeFaceUtil.setTypeFace(widgetsToSetFonts);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Requires the hosting activity to be a TmxSetupPaymentAccountView; the title set here is
        // the same one getTitle returns.
        super.onViewCreated(view, savedInstanceState);
        ((TmxSetupPaymentAccountView) getActivity()).setActionBarTitle(getString(R.string.presence_sdk_add_a_deposit_account));
    }

    @Override
    public String getTitle() {
        return getString(R.string.presence_sdk_add_a_deposit_account);
    }

    @Override
    public int getIcon() {
        return R.drawable.presence_sdk_ic_cancel_white;
    }

    private final View.OnClickListener AddCardListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            mCallback.onClickAddDebitCard();
        }
    };

    private final View.OnClickListener AddBankListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            mCallback.onClickAddBankAccount();
        }
    };

    private final View.OnClickListener UpdateBankAccountListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            //While the posting policy refreshes, wait and continue once it arrives.
            if(TmxResalePriceModel.isRefreshingPostingPolicy()) {
                // Tap is deferred: with the type recorded, a later onReceivedHostPolicy or
                // onReceivedArchticsPolicy calls onClickUpdateBankAccount through continueFlow.
                enableDepositAccountProgressBar(true);
                mWaitOnAccountType =  DepositAccountType.BANK_ACCOUNT;
            } else {
                mCallback.onClickUpdateBankAccount();
            }
        }
    };

    private final View.OnClickListener UpdateDebitCardAccountListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            //While the posting policy refreshes, wait and continue once it arrives.
            if(TmxResalePriceModel.isRefreshingPostingPolicy()) {
                enableDepositAccountProgressBar(true);
                // Same deferral as the bank listener, resumed as onClickUpdateDebitCard.
                mWaitOnAccountType =  DepositAccountType.DEBIT_CARD_ACCOUNT;
            } else {
                mCallback.onClickUpdateDebitCard();
            }
        }
    };

    /**
     * Example: tapping the debit digits during a refresh stores DEBIT_CARD_ACCOUNT. The first
     * policy event then calls onClickUpdateDebitCard once and resets to UNKNOWN, so a second event
     * (host, then archtics) does not repeat the call.
     */
    private void continueFlow() {
        enableDepositAccountProgressBar(false);
        if (DepositAccountType.DEBIT_CARD_ACCOUNT == mWaitOnAccountType) {
            mCallback.onClickUpdateDebitCard();
        } else if (DepositAccountType.BANK_ACCOUNT == mWaitOnAccountType) {
            mCallback.onClickUpdateBankAccount();
        }
        mWaitOnAccountType = DepositAccountType.UNKNOWN;
    }

    /**
     * Drops the waiting update, so the user has to tap again after a failed refresh.
     */
    private void handleRefreshPostingPolicyError() {
        enableDepositAccountProgressBar(false);
        mWaitOnAccountType = DepositAccountType.UNKNOWN;
        Log.e(TAG, "Failed to refresh posting policy");
    }

    @Override
    public void onStartLoadingPostingPolicy() {
        // noop
    }

    @Override
    public void onReceivedHostPolicy() {
        // Arrival of either the host or the archtics policy resumes the waiting update.
        continueFlow();
    }

    @Override
    public void onReceivedHostPolicyError(int statusCode, String errorMessage) {
        handleRefreshPostingPolicyError();
    }

    @Override
    public void onReceivedArchticsPolicy() {
        continueFlow();
    }

    @Override
    public void onReceivedArchticsPolicyError(int statusCode, String errorMessage) {
        handleRefreshPostingPolicyError();
    }
}
