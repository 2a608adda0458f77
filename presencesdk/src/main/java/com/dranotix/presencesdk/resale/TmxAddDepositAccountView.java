/*
 * Shows the deposit-account screen of the resale payment setup, in one of two modes picked by the
 * "payment_request_code" argument. In add mode the screen offers debit card and bank account
 * buttons. In update mode it shows the current account's type name and last digits, and tapping
 * the digits asks to update that account. Every click goes to the hosting activity through the
 * PaymentAccounts callback, which is captured in onAttach. The arguments are read in onCreate and
 * then used in onCreateView. The debit card option is hidden unless the "is_host_event" argument
 * is true, and onViewCreated needs the activity to be a TmxSetupPaymentAccountView.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the toolbar title and cancel icon through ToolbarChanger; the title is the same in both
 * modes.
 */
public class TmxAddDepositAccountView extends Fragment implements ToolbarChanger {
    private static final String TAG = TmxAddDepositAccountView.class.getSimpleName();

    /**
     * Set in onAttach from the context; it stays null if the context does not implement
     * PaymentAccounts, and all four click listeners call it.
     */
    private PaymentAccounts mCallback;
    /**
     * Arguments captured in onCreate; null when newInstance got no bundle, in which case
     * onCreateView keeps the layout defaults and skips the host check.
     */
    private Bundle mBundle;
    /**
     * Refilled on every onCreateView and cleared first, so a recreated view does not keep widgets
     * from an earlier view.
     */
    private List<View> mWidgetsToSetFonts = new ArrayList<>();

    /**
     * Arguments are set only for a non-null bundle, which is what leaves mBundle null in onCreate
     * otherwise.
     */
    public static TmxAddDepositAccountView newInstance(@Nullable Bundle bundle) {
        TmxAddDepositAccountView tmxAddAccountView = new TmxAddDepositAccountView();
        if (null != bundle) {
            tmxAddAccountView.setArguments(bundle);
        }
        return tmxAddAccountView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBundle = getArguments();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (PaymentAccounts) context;
        } catch (ClassCastException ex) {
            Log.e(TAG, "Parent must implement the PaymentAccountsInterface", ex);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.presence_sdk_fragment_deposit_account, container, false);
        AppCompatButton buttonDebitCard = view.findViewById(R.id.presence_sdk_btn_add_debit_card);
        AppCompatButton buttonBankAccount = view.findViewById(R.id.presence_sdk_btn_add_bank_account);
        LinearLayout linearLayoutCurrentDepositAccount = view.findViewById(R.id.presence_sdk_fl_current_deposit_account);
        AppCompatTextView textViewCurrentDepositAccountName = view.findViewById(R.id.presence_sdk_tv_current_deposit_account_name);
        AppCompatTextView textViewCurrentDepositAccountLastDigits = view.findViewById(R.id.presence_sdk_tv_current_deposit_account_last_digits);
        AppCompatTextView textViewAccountDescription = view.findViewById(R.id.presence_sdk_tv_account_description);
        AppCompatTextView textViewAccountTitle = view.findViewById(R.id.presence_sdk_tv_add_account_title);

        if (null != mBundle) {
            // A missing code gives -1, which matches neither mode, so only the host check below
            // changes the layout.
            int requestCode =
                    mBundle.getInt("payment_request_code", -1);

            // Add mode hides the current-account row and wires both add buttons to their
            // callbacks.
            if (TmxResaleConfirmationView.ADD_DEPOSIT_ACCOUNT == requestCode) { //Add Account
                buttonDebitCard.setVisibility(View.VISIBLE);
                buttonBankAccount.setVisibility(View.VISIBLE);
                buttonDebitCard.setOnClickListener(mAddCardListener);
                buttonBankAccount.setOnClickListener(mAddBankListener);
                linearLayoutCurrentDepositAccount.setVisibility(View.GONE);
                textViewAccountDescription.setVisibility(View.VISIBLE);
                textViewAccountTitle.setText(R.string.presence_sdk_resale_payment_page_add_deposit_account);
                textViewAccountTitle.setVisibility(View.VISIBLE);
            } else if (TmxResaleConfirmationView.UPDATE_DEPOSIT_ACCOUNT == requestCode) { //Change Account
                buttonDebitCard.setVisibility(View.GONE);
                buttonBankAccount.setVisibility(View.GONE);
                linearLayoutCurrentDepositAccount.setVisibility(View.VISIBLE);
                // Stays empty, and no update listener is attached, when the stored type is neither
                // ACH nor DEBITCARD.
                String accountTypeName = "";
                if (mBundle.get("deposit_account_type") == TmxSetupPaymentAccountView.PaymentType.ACH) {
                    accountTypeName = getString(R.string.presence_sdk_bank_account_title);
                } else if (mBundle.get("deposit_account_type") == TmxSetupPaymentAccountView.PaymentType.DEBITCARD) {
                    accountTypeName = getString(R.string.presence_sdk_debit_card_title);
                }
                textViewCurrentDepositAccountName.setText(accountTypeName);
                textViewCurrentDepositAccountLastDigits.setText(mBundle.getString("deposit_account_last_digits"));
                // Reads the same type again as a PaymentType to choose the listener; for example
                // ACH makes a tap on the last digits call onClickUpdateBankAccount.
                TmxSetupPaymentAccountView.PaymentType paymentType = (TmxSetupPaymentAccountView.PaymentType) mBundle.getSerializable("deposit_account_type");
                if (TmxSetupPaymentAccountView.PaymentType.ACH == paymentType) {
                    textViewCurrentDepositAccountLastDigits.setOnClickListener(mUpdateBankAccountListener);
                } else if (TmxSetupPaymentAccountView.PaymentType.DEBITCARD == paymentType) {
                    textViewCurrentDepositAccountLastDigits.setOnClickListener(mUpdateDebitCardAccountListener);
                }
                textViewAccountDescription.setVisibility(View.GONE);
                textViewAccountTitle.setText(R.string.presence_sdk_your_deposit_account);
                textViewAccountTitle.setVisibility(View.VISIBLE);

            }

            // getBoolean defaults to false, so a bundle without "is_host_event" hides the debit
            // card button; in update mode it is already gone.
            boolean isHost = mBundle.getBoolean("is_host_event");
            if (!isHost) {
                buttonDebitCard.setVisibility(View.GONE);
            }
        }
        mWidgetsToSetFonts.clear();
        mWidgetsToSetFonts.add(buttonDebitCard);
        mWidgetsToSetFonts.add(buttonBankAccount);
        mWidgetsToSetFonts.add(textViewCurrentDepositAccountName);
        mWidgetsToSetFonts.add(textViewCurrentDepositAccountLastDigits);
        mWidgetsToSetFonts.add(textViewAccountDescription);
        mWidgetsToSetFonts.add(textViewAccountTitle);
        // Applies the SDK typeface to all six collected widgets at once.
        TypeFaceUtil.setTypeFace(mWidgetsToSetFonts);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TmxSetupPaymentAccountView)getActivity()).setActionBarTitle(getString(R.string.presence_sdk_add_a_deposit_account));
    }

    @Override
    public String getTitle() {
        return getString(R.string.presence_sdk_add_a_deposit_account);
    }

    @Override
    public int getIcon() {
        return R.drawable.presence_sdk_ic_cancel_white;
    }

    /**
     * Interface should be implemented by the Activity to get callbacks to add or update an account
     */
    interface PaymentAccounts {
        /**
         * The two add methods are reached from add mode, and the two update methods from update
         * mode according to the stored account type.
         */
        void onClickAddDebitCard();

        void onClickAddBankAccount();

        void onClickUpdateDebitCard();

        void onClickUpdateBankAccount();
    }

    /**
     * The listeners are final fields created with the fragment, so they already exist when
     * onCreateView attaches them.
     */
    private final View.OnClickListener mAddCardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallback.onClickAddDebitCard();
        }
    };

    private final View.OnClickListener mAddBankListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallback.onClickAddBankAccount();
        }
    };

    private final View.OnClickListener mUpdateBankAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallback.onClickUpdateBankAccount();
        }
    };

    private final View.OnClickListener mUpdateDebitCardAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallback.onClickUpdateDebitCard();
        }
    };
}
