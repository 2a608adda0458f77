/*
 * Fragment holding a bank account form for resale payouts: it either collects a new account or
 * shows a stored one read-only. onCreate builds the model and presenter and wires the activity's
 * toolbar edit button, onCreateView inflates the form, and onViewCreated starts the presenter. The
 * field mOperation links these steps: the display methods and the toolbar edit action set it, and
 * the single form button reads it to add, edit or ask before removing. Results go to the hosting
 * activity through BankAccountActions, so that activity is expected to implement it.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepo;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepoImpl;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;
import com.dranotix.presencesdk.util.TmxToast;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

public class TmxAddBankAccountView extends Fragment
        implements ToolbarChanger, TmxRemovePaymentConfirmationListener {
    private static final String TAG = TmxAddBankAccountView.class.getSimpleName();
    /**
     * Both codes lead to the same routing-number hint in handlePaymentCreationErrorResult; any
     * other code is ignored there.
     */
    private static final int ROUTING_NUMBER_FAILURE = 130005;
    private static final int ROUTING_NUMBER_FORMAT_FAILURE = 100099;
    private TmxAddBankAccountPresenter mPresenter;
    TextInputEditText mTietRoutingNumber;
    TextInputEditText mTietAccountNumber;
    TextInputEditText mTietFullName;
    AppCompatSpinner mAppCompatSpinner;
    private AppCompatButton mBtnAddRemoveAccount;
    /**
     * ADD from onCreate, REMOVE once a host account is displayed, EDIT after the toolbar edit
     * button is pressed; read by the button listener and by the remove confirmation callback.
     */
    private AccountOperation mOperation;
    /**
     * Assigned in onAttach only when the context implements BankAccountActions; otherwise the cast
     * failure is just logged and this stays null.
     */
    private BankAccountActions mCallback;
    /**
     * Shared by onCreate and onCreateView; onCreateView clears it first so the toolbar button
     * styled in onCreate is not styled again with the form widgets.
     */
    private List<View> widgetsToSetFont = new ArrayList<>();

    /**
     * Implemented by the host activity to receive the outcome of a removal or of a created
     * account.
     */
    interface BankAccountActions {
        void onRemoveBankAccount();

        void onAcquireBankAccountDetails(
                final String last, final TmxSetupPaymentAccountView.PaymentType paymentType);
    }

    enum AccountOperation {
        ADD,
        REMOVE,
        EDIT
    }

    /**
     * The argument keys are not read here; onCreate passes the whole arguments Bundle to the model
     * unchanged.
     */
    public static TmxAddBankAccountView newInstance(
            final boolean isHost, final boolean isEdit, final String resaleFile) {
        final TmxAddBankAccountView fragment = new TmxAddBankAccountView();
        final Bundle args = new Bundle();
        args.putString("resale_tickets", resaleFile);
        args.putBoolean("bank_account_view_action_edit", isEdit);
        args.putBoolean("is_host_event", isHost);
        fragment.setArguments(args);
        return fragment;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (BankAccountActions) context;
        } catch (ClassCastException cce) {
            Log.e(TAG, "Parent must implement the BankAccountActions", cce);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Turns off the toolbar edit button that displayPaymentDetails turned on, so it stays on
        // only while this form is shown.
        if (getActivity() instanceof TmxSetupPaymentAccountView) {
            ((TmxSetupPaymentAccountView) getActivity()).enablePaymentEditButton(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PostingPolicyRepo postingPolicyRepo = new PostingPolicyRepoImpl(getContext());
        final TmxAddBankAccountModel model =
                new TmxAddBankAccountModel(getContext(), getArguments(), postingPolicyRepo);
        mPresenter = new TmxAddBankAccountPresenter(this, model);
        // The button adds an account until payment details arrive and change the mode.
        mOperation = AccountOperation.ADD;
        if (getActivity() instanceof TmxSetupPaymentAccountView) {
            AppCompatButton toolbarBtnPaymentEdit =
                    getActivity().findViewById(R.id.presence_sdk_btn_payment_edit);
            // Without the toolbar button the listener and font setup are skipped; model and
            // presenter are already created by this point.
            if (toolbarBtnPaymentEdit == null) {
                return;
            }
            toolbarBtnPaymentEdit.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "Edit menu is clicked");
                            // Works on the form widgets, which exist only after onCreateView has
                            // run.
                            updateUiForEditPayment();
                        }
                    });
            widgetsToSetFont.add(toolbarBtnPaymentEdit);
            TypeFaceUtil.setTypeFace(widgetsToSetFont);
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view =
                inflater.inflate(
                        R.layout.presence_sdk_fragment_bank_account, container, false);
        mTietAccountNumber = view.findViewById(R.id.presence_sdk_tiet_bank_account_number);
        mTietRoutingNumber = view.findViewById(R.id.presence_sdk_tiet_routing_number);
        mTietFullName = view.findViewById(R.id.presence_sdk_tiet_account_holder_name);
        mAppCompatSpinner = view.findViewById(R.id.presence_sdk_spn_account_type);
        mBtnAddRemoveAccount = view.findViewById(R.id.presence_sdk_btn_add_bank_account);
        mBtnAddRemoveAccount.setOnClickListener(mBtnAddRemoveAccountListener);
        // The add/remove button is tinted with the branding color and given the theme's text
        // color.
        ColorStateList backgroundTintList = ColorStateList.valueOf(
                PresenceSdkBrandingColor.getBrandingColor(getActivity()));
        ViewCompat.setBackgroundTintList(mBtnAddRemoveAccount, backgroundTintList);
        mBtnAddRemoveAccount.setTextColor(PresenceSdkThemeUtil.getTheme(getActivity()).getColor());
        // On focus, text holding any non-digit is cleared, e.g. "**1234" becomes empty, while
        // "12345678" or empty text is kept, so a masked display value is never submitted as a
        // number.
        mTietAccountNumber.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        Editable accountNumberEditable = mTietAccountNumber.getText();
                        if (hasFocus
                                && accountNumberEditable != null
                                && !TextUtils.isDigitsOnly(accountNumberEditable.toString())) {
                            accountNumberEditable.clear();
                        }
                    }
                });
        final AppCompatTextView tvAccountDetails = view.findViewById(R.id.presence_sdk_tv_account_details);
        // Drops the toolbar button added in onCreate so only the form widgets below get the
        // typeface here.
        widgetsToSetFont.clear();
        widgetsToSetFont.add(tvAccountDetails);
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
        // Started after onCreateView has assigned the widgets, so any view method it triggers
        // finds them ready.
        mPresenter.start();
        if (getActivity() instanceof TmxSetupPaymentAccountView) {
            ((TmxSetupPaymentAccountView) getActivity())
                    .setActionBarTitle(getString(R.string.presence_sdk_bank_account_title));
        }
    }

    /**
     * Title and icon for the ToolbarChanger contract; the title matches what onViewCreated puts on
     * the activity's action bar.
     */
    @Override
    public String getTitle() {
        return getString(R.string.presence_sdk_bank_account_title);
    }

    @Override
    public int getIcon() {
        return R.drawable.presence_sdk_ic_arrow_back;
    }

    /**
     * Clears only the account number, because the displayed value is the masked placeholder;
     * routing number, name and account type keep their shown values but become editable, and the
     * button turns into save.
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

    /**
     * Forwards to the host activity via mCallback.
     */
    void onBankAccountRemoved() {
        mCallback.onRemoveBankAccount();
    }

    void handlePaymentCreationResult(
            final String last, final TmxSetupPaymentAccountView.PaymentType paymentType) {
        mCallback.onAcquireBankAccountDetails(last, paymentType);
    }

    /**
     * Codes not listed, including -1, leave the form unchanged and show nothing.
     */
    void handlePaymentCreationErrorResult(final int errorCode) {
        switch (errorCode) {
            case ROUTING_NUMBER_FAILURE:
            case ROUTING_NUMBER_FORMAT_FAILURE:
                // The routing field is emptied so the red error hint becomes visible.
                showValidationError(mTietRoutingNumber, R.string.presence_sdk_error_resale_invalid_routing_number);
                break;
            case -1:
            default:
                break;
        }
    }

    /**
     * Short toast with a caller-provided message; showAddBankAccountError uses a fixed message and
     * a long toast.
     */
    void showError(final String message) {
        TmxToast.showShort(getActivity(), message);
    }

    void showAddBankAccountError() {
        TmxToast.showLong(getActivity(), R.string.presence_sdk_operation_failure_message);
    }

    /**
     * Case-insensitive match against the spinner's string array, e.g. "checking" selects an entry
     * "Checking"; a match also locks the spinner, while no match leaves selection and enabled
     * state as they were.
     */
    private void selectAccountType(final String type) {
        String[] spinnerValues = getResources().getStringArray(R.array.presence_sdk_account_types);
        for (int i = 0; i < spinnerValues.length; i++) {
            if (spinnerValues[i].equalsIgnoreCase(type)) {
                mAppCompatSpinner.setSelection(i);
                mAppCompatSpinner.setEnabled(false);
                break;
            }
        }
    }

    /**
     * Host variant: a null account changes nothing; otherwise all fields are filled and locked,
     * the button becomes remove, mode switches to REMOVE and the toolbar edit button is enabled.
     */
    void displayPaymentDetails(
            TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.DepositBankAccount
                    achAccount) {
        if (achAccount != null) {
            mTietAccountNumber.setText(
                    getString(R.string.presence_sdk_resale_credit_card_placeholder, achAccount.mLastFour));
            mTietAccountNumber.setEnabled(false);
            mTietRoutingNumber.setText(achAccount.mRouting);
            mTietRoutingNumber.setEnabled(false);
            mTietFullName.setText(CommonUtils.getNameString(achAccount.mFirstName, achAccount.mLastName));
            mTietFullName.setEnabled(false);
            selectAccountType(achAccount.mAccountType);
            mBtnAddRemoveAccount.setText(R.string.presence_sdk_remove_account);
            mOperation = AccountOperation.REMOVE;
            if (getActivity() instanceof TmxSetupPaymentAccountView) {
                ((TmxSetupPaymentAccountView) getActivity()).enablePaymentEditButton(true);
            }
        }
    }

    /**
     * Same filling and locking as the host variant, but the button is hidden instead of becoming
     * remove and mOperation is not changed; the toolbar edit action can still make the button
     * visible again.
     */
    void displayPaymentDetails(
            TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy.DepositAccount
                    achAccount) {
        if (achAccount != null) {
            mTietAccountNumber.setText(
                    getString(R.string.presence_sdk_resale_credit_card_placeholder, achAccount.mLastDigits));
            mTietAccountNumber.setEnabled(false);
            mTietRoutingNumber.setText(achAccount.mRouting);
            mTietRoutingNumber.setEnabled(false);
            mTietFullName.setText(CommonUtils.getNameString(achAccount.mFirstName, achAccount.mLastName));
            mTietFullName.setEnabled(false);
            selectAccountType(achAccount.mAccountType);
            mBtnAddRemoveAccount.setVisibility(View.GONE);
            if (getActivity() instanceof TmxSetupPaymentAccountView) {
                ((TmxSetupPaymentAccountView) getActivity()).enablePaymentEditButton(true);
            }
        }
    }

    /**
     * Text is cleared first because a hint is only shown on an empty field.
     */
    private void showValidationError(final TextView view, final int resError) {
        view.setText("");
        view.setHint(resError);
        view.setHintTextColor(Color.RED);
    }

    private View.OnClickListener mBtnAddRemoveAccountListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No operation, not even the remove dialog, runs while the device is offline.
                    if (!TmxNetworkUtil.isDeviceConnected(getContext())) {
                        TmxToast.showLong(
                                getContext(),
                                R.string.presence_sdk_tmx_error_view_offline_error);
                        return;
                    }
                    // Add and edit each reach the presenter only when validatePaymentData returns
                    // true.
                    if (AccountOperation.ADD == mOperation) {
                        if (mPresenter.validatePaymentData()) {
                            mPresenter.addNewBankAccount();
                        }
                    } else if (AccountOperation.REMOVE == mOperation) {
                        // Removal is not done here; the dialog reports back through
                        // onPaymentAccountRemoveConfirmedOkay or
                        // onPaymentAccountRemoveConfirmedCancel on this fragment.
                        Bundle args = new Bundle();
                        args.putString(
                                "cancel_dialog_confirmation_message",
                                getString(R.string.presence_sdk_remove_payment_account_confirmation));
                        TmxRemovePaymentAccountConfirmationView confirmationView =
                                TmxRemovePaymentAccountConfirmationView.newInstance(args);
                        confirmationView.setListener(TmxAddBankAccountView.this);
                        confirmationView.show(getFragmentManager(), "remove_ach_confirmation");
                    } else if (AccountOperation.EDIT == mOperation) {
                        if (mPresenter.validatePaymentData()) {
                            mPresenter.editBankAccount();
                        }
                    }
                }
            };

    @Override
    public void onPaymentAccountRemoveConfirmedOkay() {
        // Mode is checked again, because the confirmation arrives later and deletion is done only
        // while the form is still in REMOVE mode.
        if (AccountOperation.REMOVE == mOperation) {
            mPresenter.deleteBankAccount();
        }
    }

    @Override
    public void onPaymentAccountRemoveConfirmedCancel() {
        // Cancelling only logs; fields and mode stay as they were.
        Log.d(TAG, "user cancelled removing bank account action.");
    }
}
