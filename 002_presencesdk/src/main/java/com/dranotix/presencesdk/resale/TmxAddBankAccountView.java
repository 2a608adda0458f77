/*
 * A fragment that shows a bank-account form and reuses one action button for three modes kept in
 * mOperation: adding a new account, removing a shown one after confirmation, or saving edits.
 * onCreate builds the presenter, starts in ADD mode and wires the host activity's toolbar edit
 * button. onCreateView binds the form fields, and onViewCreated then hands this view to the
 * presenter. Package-private methods such as displayPaymentDetails and
 * handlePaymentCreationErrorResult fill, lock or flag the form and switch the mode. Successful
 * additions and removals are passed to the host activity through BankAccountActions.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;
import com.dranotix.presencesdk.util.TmxToast;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for the removal confirmation dialog and supplies a toolbar title and icon
 * through ToolbarChanger.
 */
public class TmxAddBankAccountView extends Fragment implements
                                                   ToolbarChanger,
                                                   TmxRemovePaymentConfirmationListener {
    private static final String TAG = TmxAddBankAccountView.class.getSimpleName();

    private TmxAddBankAccountPresenter mPresenter;
    List<View> widgetsToSetFont = new ArrayList<>();
    TextInputEditText mTietRoutingNumber;
    TextInputEditText mTietAccountNumber;
    TextInputEditText mTietFullName;
    AppCompatSpinner mAppCompatSpinner;

    private BankAccountActions mCallback;
    private AppCompatButton mToolbarBtnPaymentEdit;
    private AppCompatButton mBtnAddRemoveAccount;
    /**
     * Starts as ADD in onCreate, becomes REMOVE when host account details are displayed, and
     * becomes EDIT when the toolbar edit button is pressed; the action button's click handler
     * branches on it.
     */
    private AccountOperation mOperation;

    enum AccountOperation {
        ADD,
        REMOVE,
        EDIT

    }


    @Override
    public void onPaymentAccountRemoveConfirmedOkay() {
        // The dialog is only opened in REMOVE mode, but the mode is checked again: if it changed
        // to EDIT while the dialog was open, confirming deletes nothing.
        if (AccountOperation.REMOVE == mOperation) {
            mPresenter.deleteBankAccount();
        }
    }

    @Override
    public void onPaymentAccountRemoveConfirmedCancel() {
        Log.d(TAG, "user cancelled removing bank account action.");
    }

    interface BankAccountActions {
        void onAcquireBankAccountDetails(String fourLastDigits, TmxSetupPaymentAccountView.PaymentType paymentType);

        void onRemoveBankAccount();
    }

    /**
     * Stores both flags in the fragment arguments under fixed keys so they survive fragment
     * re-creation.
     */
    public static TmxAddBankAccountView
    newInstance(boolean isHostEvent, boolean isEditMode) {
        TmxAddBankAccountView fragment = new TmxAddBankAccountView();
        Bundle args = new Bundle();
        args.putBoolean("bank_account_view_action_edit", isEditMode);
        args.putBoolean("is_host_event", isHostEvent);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement BankAccountActions, the error is only logged and
            // mCallback stays null. onBankAccountRemoved and handlePaymentCreationResult call it
            // without a null check, so the host must implement it before they run.
            mCallback = (BankAccountActions) context;
        } catch (ClassCastException ex) {
            Log.e(TAG, "Parent must implement the BankAccountActions", ex);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the enabling done in displayPaymentDetails, so the toolbar edit button is not
        // left active for a form that is gone.
        if (getActivity() instanceof TmxSetupPaymentAccountView) {
            ((TmxSetupPaymentAccountView) getActivity()).enablePaymentEditButton(false);
        }
    }

    private View.OnClickListener mBtnAddRemoveAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A connectivity check comes before any mode handling, so when offline only a toast is
            // shown and the presenter is never reached.
            if (!TmxNetworkUtil.isDeviceConnected(getContext())) {
                TmxToast.showLong(getContext(), R.string.presence_sdk_tmx_error_view_offline_error);
                return;
            }

            if (AccountOperation.ADD == mOperation) {
                // ADD and EDIT submit only when validation passes. REMOVE never calls the
                // presenter directly: it opens a confirmation dialog whose answer comes back to
                // onPaymentAccountRemoveConfirmedOkay.
                if (mPresenter.validatePaymentData()) {
                    mPresenter.addNewBankAccount();
                }
            } else if (AccountOperation.REMOVE == mOperation) {
                Bundle args = new Bundle();
                args.putString("cancel_dialog_confirmation_message",
                               getString(R.string.presence_sdk_remove_payment_account_confirmation));
                TmxRemovePaymentAccountConfirmationView removePaymentAccountConfirmationView =
                    TmxRemovePaymentAccountConfirmationView.newInstance(args);
                removePaymentAccountConfirmationView.setListener(TmxAddBankAccountView.this);
                removePaymentAccountConfirmationView.show(getFragmentManager(), "remove_ach_confirmation");
            } else if (AccountOperation.EDIT == mOperation) {
                if (mPresenter.validatePaymentData()) {
                    mPresenter.editBankAccount();
                }
            }
        }
    };

    void onBankAccountRemoved() {
        mCallback.onRemoveBankAccount();
    }

    void handlePaymentCreationResult(String fourlastDigits, TmxSetupPaymentAccountView.PaymentType type) {
        mCallback.onAcquireBankAccountDetails(fourlastDigits, type);
    }

    /**
     * Both codes are treated the same way: the routing-number field is flagged as invalid.
     */
    private static final int ROUTING_NUMBER_FAILURE = 130005;
    private static final int ROUTING_NUMBER_FORMAT_FAILURE = 100099;

    /**
     * Codes other than the two routing-number codes, including -1, leave the form unchanged.
     */
    void handlePaymentCreationErrorResult(int error) {
        switch (error) {
            case ROUTING_NUMBER_FORMAT_FAILURE:
            case ROUTING_NUMBER_FAILURE:
                showValidationError(mTietRoutingNumber,
                                    R.string.presence_sdk_error_resale_invalid_routing_number);
                break;
            case -1:
                break;
        }
    }

    void showError(String msg) {
        TmxToast.showShort(getActivity(), msg);
    }

    /**
     * Compares case-insensitively against the account-type array, then selects and locks the
     * spinner on the first match. If nothing matches, or accountType is null
     * (equalsIgnoreCase(null) is false), the spinner keeps its current selection and stays
     * enabled.
     */
    private void selectAccountType(String accountType) {
        String[] accountTypes = getResources().getStringArray(R.array.presence_sdk_account_types);
        for (int i = 0; i < accountTypes.length; i++) {
            if (accountTypes[i].equalsIgnoreCase(accountType)) {
                mAppCompatSpinner.setSelection(i);
                mAppCompatSpinner.setEnabled(false);
                break;
            }
        }
    }

    /**
     * Host-account variant: shows only the last four digits through the placeholder string and
     * locks every field. It relabels the button to remove and switches to REMOVE mode. A null
     * account leaves the form, the mode and the toolbar button as they were.
     */
    void displayPaymentDetails(
            TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.DepositBankAccount
                    depositBankAccount) {
        if (null != depositBankAccount) {
            mTietAccountNumber.setText(getString(R.string.presence_sdk_resale_credit_card_placeholder,
                                                 depositBankAccount.mLastFour));
            mTietAccountNumber.setEnabled(false);

            mTietRoutingNumber.setText(depositBankAccount.mRouting);
            mTietRoutingNumber.setEnabled(false);

            mTietFullName.setText(CommonUtils.getNameString(depositBankAccount.mFirstName,
                                                            depositBankAccount.mLastName));
            mTietFullName.setEnabled(false);
            selectAccountType(depositBankAccount.mAccountType);
            mBtnAddRemoveAccount.setText(R.string.presence_sdk_remove_account);

            mOperation = AccountOperation.REMOVE;

            if (getActivity() instanceof TmxSetupPaymentAccountView) {
                ((TmxSetupPaymentAccountView) getActivity()).enablePaymentEditButton(true);
            }
        }
    }

    /**
     * Archtics variant: fills and locks the form like the host variant but hides the action button
     * and does not change mOperation. The toolbar edit button is still enabled, and pressing it
     * makes the action button visible again in EDIT mode.
     */
    void displayPaymentDetails(
            TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy.DepositAccount
                    depositBankAccount) {
        if (null != depositBankAccount) {
            mTietAccountNumber.setText(getString(R.string.presence_sdk_resale_credit_card_placeholder,
                                                 depositBankAccount.mLastDigits));
            mTietAccountNumber.setEnabled(false);

            mTietRoutingNumber.setText(depositBankAccount.mRouting);
            mTietRoutingNumber.setEnabled(false);

            mTietFullName.setText(CommonUtils.getNameString(depositBankAccount.mFirstName,
                                                            depositBankAccount.mLastName));
            mTietFullName.setEnabled(false);
            selectAccountType(depositBankAccount.mAccountType);
            mBtnAddRemoveAccount.setVisibility(View.GONE);

            if (getActivity() instanceof TmxSetupPaymentAccountView) {
                ((TmxSetupPaymentAccountView) getActivity()).enablePaymentEditButton(true);
            }
        }
    }


    /**
     * Clearing the text makes the red error hint visible in place of the rejected value, so the
     * user has to type the value again.
     */
    private void showValidationError(TextView textView, int resourceId) {
        textView.setText("");
        textView.setHint(resourceId);
        textView.setHintTextColor(Color.RED);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new TmxAddBankAccountPresenter();
        mOperation = AccountOperation.ADD;

        // The edit button lives in the activity's layout, not the fragment's, so it is looked up
        // on the activity. If it is absent, the listener and font setup are skipped and
        // mToolbarBtnPaymentEdit stays null, which onCreateView checks.
        if (getActivity() instanceof TmxSetupPaymentAccountView) {
            mToolbarBtnPaymentEdit = (AppCompatButton) getActivity().findViewById(R.id.presence_sdk_btn_payment_edit);
            if (null == mToolbarBtnPaymentEdit) {
                return;
            }
            mToolbarBtnPaymentEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Edit menu is clicked");
                    updateUiForEditPayment();
                }
            });
            widgetsToSetFont.add(mToolbarBtnPaymentEdit);

            TypeFaceUtil.setTypeFace(widgetsToSetFont);
        }
    }

    /**
     * Clears only the account number, because it holds the masked last digits, not a real number.
     * Routing number and name keep their text for editing. This method uses the view fields, so it
     * only works once onCreateView has bound them.
     */
    private void updateUiForEditPayment() {
        mTietAccountNumber.setText("");
        mTietAccountNumber.setEnabled(true);

        mTietRoutingNumber.setEnabled(true);

        mTietFullName.setEnabled(true);

        mOperation = AccountOperation.EDIT;

        mBtnAddRemoveAccount.setText(R.string.presence_sdk_resale_edit_save);
        mBtnAddRemoveAccount.setVisibility(View.VISIBLE);
        mAppCompatSpinner.setEnabled(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_bank_account, container, false);
        mTietAccountNumber = (TextInputEditText) view.findViewById(
            R.id.presence_sdk_tiet_bank_account_number);
        mTietRoutingNumber = (TextInputEditText) view.findViewById(R.id.presence_sdk_tiet_routing_number);
        mTietFullName = (TextInputEditText) view.findViewById(R.id.presence_sdk_tiet_account_holder_name);
        mAppCompatSpinner = (AppCompatSpinner) view.findViewById(R.id.presence_sdk_spn_account_type);
        mBtnAddRemoveAccount = (AppCompatButton) view.findViewById(R.id.presence_sdk_btn_add_bank_account);
        mBtnAddRemoveAccount.setOnClickListener(mBtnAddRemoveAccountListener);
        // apply branding color
        ColorStateList backgroundTintList =
            ColorStateList.valueOf(PresenceSdkBrandingColor.getBrandingColor(getActivity()));
        ViewCompat.setBackgroundTintList(mBtnAddRemoveAccount, backgroundTintList);
        mBtnAddRemoveAccount.setTextColor(PresenceSdkThemeUtil.getTheme(getActivity()).getColor());

        // clear the masked account number when the field gets focus
        mTietAccountNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Any value with a non-digit character is cleared on focus, while a digits-only
                // entry such as 123456 is kept. An empty field is also left alone, because
                // isDigitsOnly returns true for an empty string.
                Editable field = mTietAccountNumber.getText();
                if (hasFocus && null != field) {
                    if (!TextUtils.isDigitsOnly(field.toString())) {
                        field.clear();
                    }
                }
            }
        });
        AppCompatTextView textView =
            (AppCompatTextView) view.findViewById(R.id.presence_sdk_tv_account_details);
        // onCreateView can run again on the same instance while the fields list persists, so it is
        // cleared and rebuilt to avoid applying fonts to stale or duplicate views. The toolbar
        // button added in onCreate is put back when it exists.
        widgetsToSetFont.clear();
        if (null != mToolbarBtnPaymentEdit) {
            widgetsToSetFont.add(mToolbarBtnPaymentEdit);
        }
        widgetsToSetFont.add(textView);

        widgetsToSetFont.add(mTietAccountNumber);
        widgetsToSetFont.add(mTietRoutingNumber);
        widgetsToSetFont.add(mTietFullName);
        widgetsToSetFont.add(mBtnAddRemoveAccount);

        TypeFaceUtil.setTypeFace(widgetsToSetFont);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter gets the view only after onCreateView has bound every field, so updates it
        // triggers through this fragment's methods find the widgets set.
        mPresenter.onTakeView(this);
        if (getActivity() instanceof TmxSetupPaymentAccountView) {
            ((TmxSetupPaymentAccountView) getActivity()).setActionBarTitle(
                getString(R.string.presence_sdk_bank_account_title));
        }
    }

    @Override
    public String getTitle() {
        // Uses the same string resource as the action bar title set in onViewCreated.
        return getString(R.string.presence_sdk_bank_account_title);
    }

    @Override
    public int getIcon() {
        // Gives the host a back arrow as this screen's toolbar icon.
        return R.drawable.presence_sdk_ic_arrow_back;
    }
}
