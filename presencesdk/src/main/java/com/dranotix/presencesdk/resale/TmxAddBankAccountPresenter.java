/*
 * Presenter for the bank account form: it reads existing deposit accounts from the shared posting
 * policy cache, validates and reads form fields directly from the view, and sends create, edit and
 * delete requests through the model. start must run before deleteBankAccount or a host
 * editBankAccount, because it stores the cached host account whose id those calls use. Each
 * success listener reports back to the view and then asks the model to refresh posting policy
 * data. Failures are parsed into an error code or a description for the view.
 */
package com.dranotix.presencesdk.resale;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.common.ErrorResponse;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.resale.posting.PostingPolicyCache;
import com.dranotix.presencesdk.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * presenter class for TmxAddBankAccountView.
 */
class TmxAddBankAccountPresenter {

    private static final String TAG = TmxAddBankAccountPresenter.class.getSimpleName();

    private TmxAddBankAccountView mView;

    private TmxAddBankAccountModel mModel;

    /**
     * Accounts taken from the first cached policy entry in start; the host account's id is reused
     * by delete and edit.
     */
    private TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.DepositBankAccount mHostDepositBankAccount;

    private TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy.DepositAccount mArchticsDepositBankAccount;

    /**
     * Constructor of presenter class for TmxAddBankAccountView.
     *
     * @param view  view of bank account setup.
     * @param model model of bank account setup.
     */
    TmxAddBankAccountPresenter(TmxAddBankAccountView view, TmxAddBankAccountModel model) {
        this.mView = view;
        this.mModel = model;
    }

    void start() {
        if (mModel.isHost()) {
            // Only the first cached policy is used, and an account is displayed only in edit mode
            // and only when its last digits are present.
            if (PostingPolicyCache.getInstance().getPostingPolicyHost() != null && !PostingPolicyCache.getInstance().getPostingPolicyHost().isEmpty()) {
                mHostDepositBankAccount = PostingPolicyCache.getInstance().getPostingPolicyHost().get(0).mDepositBankAccount;
            }
            if (mHostDepositBankAccount != null && mHostDepositBankAccount.mLastFour != null && mModel.isEdit()) {
                mView.displayPaymentDetails(mHostDepositBankAccount);
            }
        } else {
            if (PostingPolicyCache.getInstance().getPostingPolicyArchtics() != null && !PostingPolicyCache.getInstance().getPostingPolicyArchtics().isEmpty()) {
                mArchticsDepositBankAccount = PostingPolicyCache.getInstance().getPostingPolicyArchtics().get(0).mDepositAccount;
            }
            if (mArchticsDepositBankAccount != null && mArchticsDepositBankAccount.mLastDigits != null && mModel.isEdit()) {
                mView.displayPaymentDetails(mArchticsDepositBankAccount);
            }
        }
    }

    public boolean isHost() {
        return mModel.isHost();
    }

    /**
     * validate bank account credential.
     */
    boolean validatePaymentData() {
        // Every field is checked rather than stopping at the first failure, so each problem gets
        // marked. For example, an empty routing number with a three-character account number marks
        // both fields and returns false.
        boolean status = true;

        if (mView.mTietRoutingNumber.getText().toString().isEmpty()) {
            mView.mTietRoutingNumber.setHint(R.string.presence_sdk_payment_validation_ach_routing_number);
            mView.mTietRoutingNumber.setHintTextColor(Color.RED);
            status = false;
        }

        if (mView.mTietAccountNumber.getText().toString().isEmpty()) {
            mView.mTietAccountNumber.setHint(R.string.presence_sdk_payment_validation_ach_account_number);
            mView.mTietAccountNumber.setHintTextColor(Color.RED);
            status = false;
        } else if (mView.mTietAccountNumber.getText().toString().length() < 4) {
            mView.mTietAccountNumber.setError(mView.getString(R.string.presence_sdk_payment_validation_ach_account_number_invalid));
            status = false;
        }

        if (mView.mTietFullName.getText().toString().isEmpty()) {
            mView.mTietFullName.setHint(R.string.presence_sdk_payment_validation_ach_name);
            mView.mTietFullName.setHintTextColor(Color.RED);
            status = false;
        }

        return status;
    }

    /**
     * prepare data to send.
     *
     * @return request body data as bank account
     */
    private TmxCreatePaymentRequestBody prepareBankAccountRequestBody() {
        final TmxCreatePaymentRequestBody model = new TmxCreatePaymentRequestBody();

        final String accountNumber = mView.mTietAccountNumber.getText().toString();
        model.mAccountNumber = accountNumber;
        model.mRoutingNumber = mView.mTietRoutingNumber.getText().toString();
        // Encryption failures are only logged and the request is still built. In that case
        // mEncryptedAccountNumber is not assigned here. Spaces are stripped for encryption and
        // for the last digits.
        try {
            model.mEncryptedAccountNumber =
                    TmxResaleUtil.getEncryptedCreditCardData(TmxResaleUtil.getEncryptionCertificate(mView.getContext()),
                            accountNumber.replace(" ", ""));
        } catch (CertificateException e) {
            Log.e(TAG, "prepareBankAccountRequestBody CertificateException: " + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "prepareBankAccountRequestBody NoSuchAlgorithmException: " + e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, "prepareBankAccountRequestBody NoSuchPaddingException: " + e.getMessage(), e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "prepareBankAccountRequestBody InvalidKeyException: " + e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "prepareBankAccountRequestBody IllegalBlockSizeException: " + e.getMessage(), e);
        } catch (BadPaddingException e) {
            Log.e(TAG, "prepareBankAccountRequestBody BadPaddingException: " + e.getMessage(), e);
        }

        model.mEncryptionCertId = TmxResaleUtil.getEncryptionCertificateId(mView.getContext());

        // The name is split on single spaces, and the first and last non-empty pieces become first
        // and last name. For example, "Ann  Lee Smith" gives Ann and Smith, dropping Lee; a single
        // word fills both names, and empty input gives two empty strings.
        final String[] names = mView.mTietFullName.getText().toString().split(" ");
        model.mFirstName = retrieveFirstName(names);
        model.mLastName = retrieveLastName(names);
        final String accountDigits = accountNumber.replace(" ", "");
        // Keeps the last four digits after spaces are removed, or all of them when there are
        // fewer: "1234 5678" gives "5678", and "12" gives "12".
        model.mLastDigits = accountDigits.substring(Math.max(0, accountDigits.length() - 4));
        // The spinner label is lowercased with Locale.ROOT, so the account type text does not
        // depend on the device language.
        model.mAccountType = mView.mAppCompatSpinner.getSelectedItem().toString().toLowerCase(Locale.ROOT);
        model.mAchAddress = new TmxCreatePaymentRequestBody.Address();

        return model;
    }

    /**
     * send new bank account information through the model.
     */
    void addNewBankAccount() {
        mModel.addNewBankAccount(prepareBankAccountRequestBody(), mAddBankAccountListener);
    }

    /**
     * delete bank account
     */
    void deleteBankAccount() {
        // Only a host account is deleted; in non-host mode no request is sent and no listener
        // fires.
        if (mModel.isHost()) {
            mModel.deleteBankAccount(mHostDepositBankAccount.mId, mDeleteBankAccountListener);
        }
    }

    /**
     * edit existing bank account.
     */
    void editBankAccount() {
        // Non-host edits pass the fixed id "0", while host edits reuse the id captured in start.
        mModel.editBankAccount(prepareBankAccountRequestBody(), mModel.isHost() ? mHostDepositBankAccount.mId
                : "0", mEditBankAccountListener);
    }

    /**
     * Skips the empty pieces left by repeated spaces and returns the first real word, or "" if
     * there is none.
     */
    private String retrieveFirstName(String[] names) {
        for (String name : names) {
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return "";
    }

    /**
     * Scans from the end so the last real word becomes the last name, or "" if there is none.
     */
    private String retrieveLastName(String[] names) {
        for (int i = names.length - 1; i >= 0; i--) {
            if (!TextUtils.isEmpty(names[i])) {
                return names[i];
            }
        }
        return "";
    }

    private void notifyPaymentCreationResult(boolean status, String result) {

        // The digits reported on success come from the form field, not from the server response.
        final String fullBankDigits = mView.mTietAccountNumber.getText().toString().replace(" ", "");

        if (mView == null) {
            return;
        }

        if (status) {
            // Success passes up to the last four digits to the host activity, with the type fixed
            // as ACH.
            mView.handlePaymentCreationResult(fullBankDigits.substring(Math.max(0, fullBankDigits.length() - 4)), TmxSetupPaymentAccountView.PaymentType.ACH);
        } else {
            // Error bodies are tried in order: first a structured error with a numeric code, which
            // the view maps to field hints; then the first description of a generic error list,
            // shown as a toast. If neither parses, nothing is shown.
            final TmxAddPaymentErrorResponseBody errorResponseBody = TmxAddPaymentErrorResponseBody.fromJson(result);
            if (errorResponseBody != null && errorResponseBody.mError != null) {
                final int errorCode = errorResponseBody.mError.mCode;
                mView.handlePaymentCreationErrorResult(errorCode);
            } else {
                final ErrorResponse errorResponse = ErrorResponse.errorFromJson(result);
                if (errorResponse != null && errorResponse.errors != null && !errorResponse.errors.isEmpty()) {
                    final String errorDescription = errorResponse.errors.get(0).description;
                    if (!TextUtils.isEmpty(errorDescription)) {
                        mView.showError(errorDescription);
                    }
                }
            }
        }
    }

    private final TmxNetworkRequestListener mAddBankAccountListener = new TmxNetworkRequestListener() {
        @Override
        public void onResponse(@Nullable String response) {
            // The view is notified before the model refreshes its cached posting policy data.
            notifyPaymentCreationResult(true, response);
            mModel.refreshPostingPolicyData();
        }

        @Override
        public void onError(int statusCode, @Nullable String errorResponse) {
            // An empty or null error body falls back to the generic failure toast, since there is
            // nothing to parse.
            if (!TextUtils.isEmpty(errorResponse)) {
                notifyPaymentCreationResult(false, errorResponse);
            } else {
                mView.showAddBankAccountError();
            }
        }
    };

    private final TmxNetworkRequestListener mEditBankAccountListener = new TmxNetworkRequestListener() {
        @Override
        public void onResponse(@Nullable String response) {
            notifyPaymentCreationResult(true, response);
            mModel.refreshPostingPolicyData();
        }

        @Override
        public void onError(int statusCode, @Nullable String errorResponse) {
            // Unlike the add listener, a null body becomes empty text and goes through the parsing
            // path instead of the generic failure toast.
            String error = errorResponse != null ? errorResponse : "";
            notifyPaymentCreationResult(false, error);
        }
    };

    private final TmxNetworkRequestListener mDeleteBankAccountListener = new TmxNetworkRequestListener() {
        @Override
        public void onResponse(@Nullable String response) {
            // The view forwards the removal to the host activity, and the cached policy data is
            // then refreshed.
            mView.onBankAccountRemoved();
            mModel.refreshPostingPolicyData();
        }

        @Override
        public void onError(int statusCode, @Nullable String errorResponse) {
            // A failed delete is only logged; the view gets no feedback.
            Log.d(TAG, "failed to delete existing ach account.");
        }
    };
}
