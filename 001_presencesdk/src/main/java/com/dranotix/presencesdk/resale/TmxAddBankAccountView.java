/*
 * Fragment that lets a user enter, view, edit or remove a bank (ACH) deposit account for resale
 * payouts; data access and network calls go through a presenter built in onCreate. The presenter's
 * start, called from onViewCreated, fills the fields read-only when an account already exists and
 * edit mode was requested; otherwise the empty form stays in ADD mode. A single button changes
 * role with mOperation: ADD validates and creates, REMOVE opens a confirmation dialog whose OK
 * callback deletes, and EDIT validates and updates. Results come back through presenter calls into
 * this fragment and are passed to the host activity through the BankAccountActions callback
 * captured in onAttach.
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

/**
 * a fragment class to show bank account information in resale.
 */
public class TmxAddBankAccountView extends Fragment implements ToolbarChanger, TmxRemovePaymentConfirmationListener {

    private static final String TAG = TmxAddBankAccountView.class.getSimpleName();

    /**
     * Error codes from a failed create or edit response that are shown to the user as an invalid
     * routing number; see handlePaymentCreationErrorResult.
     */
    private static final int ROUTING_NUMBER_FAILURE = 130005;
    private static final int ROUTING_NUMBER_FORMAT_FAILURE = 100099;

    private TmxAddBankAccountPresenter mPresenter;

    /**
     * Current role of the add/remove button: ADD after onCreate, REMOVE once a host account is
     * displayed, and EDIT after the toolbar edit button is tapped.
     */
    private AccountOperation mOperation;

    /**
     * Host activity captured in onAttach; it stays null when the activity does not implement
     * BankAccountActions, because the cast failure is only logged.
     */
    private BankAccountActions mCallback;

    /**
     * Reused list: it holds the toolbar edit button in onCreate and is then cleared and refilled
     * with the form widgets in onCreateView before fonts are applied again.
     */
    private List<View> widgetsToSetFont = new ArrayList<>();

    /**
     * Package-private so the presenter can read and mark these fields directly during validation
     * and when building the request.
     */
    TextInputEditText mTietRoutingNumber;
    TextInputEditText mTietAccountNumber;
    TextInputEditText mTietFullName;
    AppCompatSpinner mAppCompatSpinner;
    private AppCompatButton mBtnAddRemoveAccount;

    /**
     * Implemented by the host activity to receive outcomes: the last four account digits and the
     * payment type after a create or edit succeeds, or a notice after removal.
     */
    interface BankAccountActions {
        void onAcquireBankAccountDetails(String lastFourDigits, TmxSetupPaymentAccountView.PaymentType paymentType);

        void onRemoveBankAccount();
    }

    enum AccountOperation {
        ADD, REMOVE, EDIT
    }

    /**
     * create an instance of TmxAddBankAccountView.
     *
     * @param resaleTickets resale ticket information.
     * @return TmxAddBankAccountView
     */
    public static TmxAddBankAccountView newInstance(boolean isHost, boolean isEdit, String resaleTickets) {
        // The model reads these arguments: the edit flag decides whether start shows an existing
        // account, and the host flag picks which cached posting policy is used.
        TmxAddBankAccountView fragment = new TmxAddBankAccountView();

        Bundle bundle = new Bundle();
        bundle.putString("resale_tickets", resaleTickets);
        bundle.putBoolean("bank_account_view_action_edit", isEdit);
        bundle.putBoolean("is_host_event", isHost);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A failed cast is logged rather than rethrown, so the fragment still attaches but
        // mCallback stays null.
        try {
            mCallback = (BankAccountActions) context;
        } catch (ClassCastException ex) {
            Log.e(TAG, "Parent must implement the BankAccountActions", ex);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Turns off the toolbar edit button that displayPaymentDetails enabled, so it is not left
        // active after this form's view is gone.
        if (getActivity() instanceof TmxSetupPaymentAccountView) {
            ((TmxSetupPaymentAccountView) getActivity()).enablePaymentEditButton(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is built from the fragment arguments, so isHost and isEdit reflect the flags
        // given to newInstance.
        PostingPolicyRepo postingPolicyRepository = new PostingPolicyRepoImpl(getContext());
        TmxAddBankAccountModel model = new TmxAddBankAccountModel(getContext(), getArguments(), postingPolicyRepository);
        mPresenter = new TmxAddBankAccountPresenter(this, model);
        mOperation = AccountOperation.ADD;

        // The edit button belongs to the activity layout; if it is missing, the early return skips
        // only the listener and font setup, because the presenter already exists.
        if (getActivity() instanceof TmxSetupPaymentAccountView) {
            final AppCompatButton toolbarBtnPaymentEdit = getActivity().findViewById(R.id.presence_sdk_btn_payment_edit);
            if (toolbarBtnPaymentEdit == null) {
                return;
            }
            toolbarBtnPaymentEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Edit menu is clicked");
                    updateUiForEditPayment();
                }
            });
            widgetsToSetFont.add(toolbarBtnPaymentEdit);
            TypeFaceUtil.setTypeFace(widgetsToSetFont);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.presence_sdk_fragment_bank_account, container, false);

        mTietAccountNumber = view.findViewById(R.id.presence_sdk_tiet_bank_account_number);
        mTietRoutingNumber = view.findViewById(R.id.presence_sdk_tiet_routing_number);
        mTietFullName = view.findViewById(R.id.presence_sdk_tiet_account_holder_name);
        mAppCompatSpinner = view.findViewById(R.id.presence_sdk_spn_account_type);

        mBtnAddRemoveAccount = view.findViewById(R.id.presence_sdk_btn_add_bank_account);
        mBtnAddRemoveAccount.setOnClickListener(mBtnAddRemoveAccountListener);

        // The button background is tinted with the branding colour and its text uses the theme
        // colour.
        final ColorStateList strokeColorStateList = ColorStateList.valueOf(PresenceSdkBrandingColor.getBrandingColor(getActivity()));
        ViewCompat.setBackgroundTintList(mBtnAddRemoveAccount, strokeColorStateList);
        mBtnAddRemoveAccount.setTextColor(PresenceSdkThemeUtil.getTheme(getActivity()).getColor());

        mTietAccountNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final Editable editText = mTietAccountNumber.getText();
                // Focusing the account number clears any content that is not all digits, such as
                // the masked placeholder set by displayPaymentDetails, so a fresh number is typed;
                // digit-only text is kept.
                if (hasFocus && editText != null && !TextUtils.isDigitsOnly(editText.toString())) {
                    editText.clear();
                }
            }
        });

        final AppCompatTextView tvAccountDetails = view.findViewById(R.id.presence_sdk_tv_account_details);
        // Cleared so the toolbar button added in onCreate does not get its font applied a second
        // time.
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
        // Runs after onCreateView has bound the fields, because start may fill them through
        // displayPaymentDetails.
        mPresenter.start();
        if (getActivity() instanceof TmxSetupPaymentAccountView) {
            ((TmxSetupPaymentAccountView) getActivity()).setActionBarTitle(getString(R.string.presence_sdk_bank_account_title));
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.presence_sdk_bank_account_title);
    }

    @Override
    public int getIcon() {
        return R.drawable.presence_sdk_ic_arrow_back;
    }

    @Override
    public void onPaymentAccountRemoveConfirmedOkay() {
        // The confirmation is acted on only while the button is in REMOVE mode.
        if (AccountOperation.REMOVE == mOperation) {
            mPresenter.deleteBankAccount();
        }
    }

    @Override
    public void onPaymentAccountRemoveConfirmedCancel() {
        Log.d(TAG, "user cancelled removing bank account action.");
    }

    /**
     * Switches the read-only display to EDIT: the masked number is cleared so validation requires
     * a new one, the fields are enabled, and the button becomes a visible save button, even if it
     * was hidden for a non-host account.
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

    void onBankAccountRemoved() {
        mCallback.onRemoveBankAccount();
    }

    void handlePaymentCreationResult(final String lastFourDigits, final TmxSetupPaymentAccountView.PaymentType paymentType) {
        mCallback.onAcquireBankAccountDetails(lastFourDigits, paymentType);
    }

    /**
     * Only the two routing-number codes produce visible feedback; any other code is silently
     * ignored.
     */
    void handlePaymentCreationErrorResult(int errorCode) {
        switch (errorCode) {
            case ROUTING_NUMBER_FAILURE:
            case ROUTING_NUMBER_FORMAT_FAILURE:
                showValidationError(mTietRoutingNumber, R.string.presence_sdk_error_resale_invalid_routing_number);
                break;

            default:
                break;
        }
    }

    void showError(String errorDescription) {
        TmxToast.showShort(getActivity(), errorDescription);
    }

    void showAddBankAccountError() {
        TmxToast.showLong(getActivity(), R.string.presence_sdk_operation_failure_message);
    }

    /**
     * Compares the account type with the spinner entries case-insensitively and selects and locks
     * the first match; when nothing matches, the spinner keeps its selection and stays enabled.
     */
    private void selectAccountType(String accountType) {
        String[] spinnerValues = getResources().getStringArray(R.array.presence_sdk_account_types);
        for (int i = 0; i < spinnerValues.length; i++) {
            if (spinnerValues[i].equalsIgnoreCase(accountType)) {
                mAppCompatSpinner.setSelection(i);
                mAppCompatSpinner.setEnabled(false);
                break;
            }
        }
    }

    /**
     * Host variant: shows the stored account read-only, with its last four digits inside the
     * placeholder format, and turns the button into a remove action.
     */
    void displayPaymentDetails(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.DepositBankAccount achAccount) {
        if (achAccount != null) {
            mTietAccountNumber.setText(getString(R.string.presence_sdk_resale_credit_card_placeholder, achAccount.mLastFour));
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
     * Non-host variant: same read-only display, but the button is hidden, so this account cannot
     * be removed here; only the toolbar edit path remains.
     */
    void displayPaymentDetails(TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy.DepositAccount achAccount) {
        if (achAccount != null) {
            mTietAccountNumber.setText(getString(R.string.presence_sdk_resale_credit_card_placeholder, achAccount.mLastDigits));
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
     * The text is cleared so that the red hint carrying the error message becomes visible.
     */
    private void showValidationError(TextView view, int resError) {
        view.setText("");
        view.setHint(resError);
        view.setHintTextColor(Color.RED);
    }

    private View.OnClickListener mBtnAddRemoveAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Connectivity is checked first; when offline, a tap only shows a toast and leaves the
            // form and its mode unchanged.
            if (!TmxNetworkUtil.isDeviceConnected(getContext())) {
                TmxToast.showLong(getContext(), R.string.presence_sdk_tmx_error_view_offline_error);
                return;
            }
            if (AccountOperation.ADD == mOperation) {
                if (mPresenter.validatePaymentData()) {
                    mPresenter.addNewBankAccount();
                }
            } else if (AccountOperation.REMOVE == mOperation) {
                // The dialog receives its message through the bundle and reports back to this
                // fragment, where OK leads to onPaymentAccountRemoveConfirmedOkay.
                Bundle bundle = new Bundle();
                bundle.putString("cancel_dialog_confirmation_message",
                        TmxAddBankAccountView.this.getString(R.string.presence_sdk_remove_payment_account_confirmation));
                TmxRemovePaymentAccountConfirmationView removePaymentConfirmation = TmxRemovePaymentAccountConfirmationView.newInstance(bundle);
                removePaymentConfirmation.setListener(TmxAddBankAccountView.this);
                removePaymentConfirmation.show(getFragmentManager(), "remove_ach_confirmation");
            } else if (AccountOperation.EDIT == mOperation) {
                if (mPresenter.validatePaymentData()) {
                    mPresenter.editBankAccount();
                }
            }
        }
    };
}
