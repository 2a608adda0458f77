/*
 * Drives a screen that adds, edits and removes credit or debit payment cards. It reads input
 * straight from the view's text fields and spinners, formats and validates it through the model,
 * and builds a payment request body that carries an encrypted card number. Network calls go
 * through the model. After a successful add, edit or remove, the presenter refreshes posting
 * policy data and tells the view only once a host or Archtics policy arrives. Progress is shown
 * when a request starts, and each error or policy-received callback hides it again. The model's
 * card kind, credit or debit, decides which address fields are validated and sent.
 */
package com.dranotix.presencesdk.resale;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepo;
import com.dranotix.presencesdk.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class TmxAddCardPresenter {

    /**
     * Package-visible, and the presenter reads the view's input fields and lists directly, so
     * renaming or replacing those view fields breaks this class.
     */
    TmxAddCardView mView;
    private static final String TAG = TmxAddCardPresenter.class.getSimpleName();
    private TmxAddCardModel mModel;

    TmxAddCardPresenter(TmxAddCardView view, TmxAddCardModel model) {
        mView = view;
        mModel = model;
        // The card type is checked once here, before refreshView or any validation reads it.
        mModel.checkCardType();
    }

    /**
     * The countries spinner shows only for credit cards. Debit details show only when a stored
     * debit account with last four digits exists and the model is not in its just-removed state.
     * Debit views show whenever the card kind is DEBIT, even with no stored details.
     */
    void refreshView() {
        mView.showCountriesSpinner(mModel.isCreditCard());
        if (mModel.isCreditCard()) {
            mView.displayCreditCardDetails(mModel.getCreditCard());
        } else if (mModel.isDebitCard() && mModel.getDepositDebitCardAccount() != null && mModel.getDepositDebitCardAccount().mLastFour != null && !mModel.justRemovedAccount()) {
            mView.displayDebitPaymentDetails(mModel.getDepositDebitCardAccount());
        }
        if (mModel.getPaymentCard() == TmxSetupPaymentAccountView.PaymentCard.DEBIT) {
            mView.showDebitCardViews();
        }
    }

    /**
     * If the JSON can't be parsed or has no error object, the view gets code 0 and a null message.
     * An empty message falls back to the user resolution text.
     */
    private void onPaymentCreationFailed(String response) {
        mView.showProgress(false);
        int errorCode = 0;
        String errorMessage = null;
        TmxAddPaymentErrorResponseBody errorBody = TmxAddPaymentErrorResponseBody.fromJson(response);
        if (errorBody != null && errorBody.mError != null) {
            errorCode = errorBody.mError.mCode;
            errorMessage = errorBody.mError.mMessage;
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = errorBody.mError.mUserResolution;
            }
        }
        mView.handlePaymentCreationErrorResult(errorCode, errorMessage);
    }

    /**
     * The last space-separated group of the typed number goes to the view as the trailing digits,
     * e.g. "1111" from "4111 1111 1111 1111". This relies on the field still holding the formatted
     * number.
     */
    private void onPaymentCreationSuccess() {
        mView.showProgress(false);
        String[] digitGroups = mView.mTietCardNumber.getText().toString().split(" ");
        mView.handlePaymentCreationResult(mModel.getPaymentCard(), digitGroups[digitGroups.length - 1]);
    }

    /**
     * Returns an empty string when the card kind is neither credit nor debit.
     */
    public String getTitle() {
        String title = "";
        if (TmxSetupPaymentAccountView.PaymentCard.CREDIT == mModel.getPaymentCard()) {
            title = mView.getString(R.string.presence_sdk_credit_card_title);
        } else if (TmxSetupPaymentAccountView.PaymentCard.DEBIT == mModel.getPaymentCard()) {
            title = mView.getString(R.string.presence_sdk_debit_card_title);
        }
        return title;
    }

    public int getIcon() {
        return R.drawable.presence_sdk_ic_arrow_back;
    }

    /**
     * The model formats the text and then reports validity. The view gets both, so the flag
     * matches the formatted text.
     */
    void checkCard(String textToFormat) {
        String text = mModel.formatCardNumber(textToFormat);
        mView.setCardText(mModel.isValidCard(), text);
    }

    /**
     * Only strips spaces, e.g. "4111 1111" becomes "41111111". The validity flag is the one left
     * by the model's last check; it is not recomputed.
     */
    void removeCardSpaces(String text) {
        mView.setCardText(mModel.isValidCard(), text.replaceAll(" ", ""));
    }

    /**
     * A null from the model means nothing changes. The model's "expired" result, in any case,
     * shows an expiry error instead of setting the text.
     */
    void checkExpires(String prevText, CharSequence s) {
        String expires = mModel.formatExpires(prevText, s);
        if (expires == null) {
            return;
        }

        if (expires.equalsIgnoreCase("expired")) {
            mView.setCardExpiryError();
        } else {
            mView.setExpires(expires);
        }
    }

    /**
     * Because && short-circuits, checks stop at the first failure and only that field shows an
     * error. An unspaced card number is first formatted through checkCard, so validity reflects
     * the formatted text. Street, city and phone are checked only for credit cards; the zip code
     * is always checked.
     */
    boolean validatePaymentData() {
        boolean result = true;
        if (mView.mTietCardNumber.getText().toString().isEmpty()) {
            result = checkEmptyOrInvalidString(mView.mTietCardNumber, R.string.presence_sdk_payment_validation_card_number);
        } else {
            if (!mView.mTietCardNumber.getText().toString().contains(" ")) {
                checkCard(mView.mTietCardNumber.getText().toString());
            }
            if (!mModel.isValidCard()) {
                result = false;
            }
        }
        result = result && checkEmptyOrInvalidString(mView.mTietCardMonthYear, R.string.presence_sdk_payment_validation_card_expiration);
        result = result && checkEmptyOrInvalidString(mView.mTietCardHolderName, R.string.presence_sdk_payment_validation_card_holder_name);

        if (mModel.getPaymentCard() == TmxSetupPaymentAccountView.PaymentCard.CREDIT) {
            result = result && checkEmptyOrInvalidString(mView.mTietStreetAddress, R.string.presence_sdk_payment_validation_card_holder_street_address);
            result = result && checkEmptyOrInvalidString(mView.mTietCity, R.string.presence_sdk_payment_validation_card_holder_city);
            result = result && checkEmptyOrInvalidString(mView.mTietPhoneNumber, R.string.presence_sdk_payment_validation_card_phone_number);
        }
        result = result && checkEmptyOrInvalidString(mView.mTietZipcode, R.string.presence_sdk_payment_validation_card_zip_code);
        return result;
    }

    /**
     * Empty text fails. Text made only of spaces also fails, because String.split drops trailing
     * empty strings, so "   ".split(" ") has length 0. Text such as " a" passes.
     */
    private boolean checkEmptyOrInvalidString(TextInputEditText view, int resourceErrorMessage) {
        if (TextUtils.isEmpty(view.getText().toString())) {
            mView.showValidationError(view, resourceErrorMessage);
            return false;
        }
        String[] spaceDividedStrings = view.getText().toString().split(" ");
        if (spaceDividedStrings.length == 0) {
            mView.showValidationError(view, resourceErrorMessage);
            return false;
        }
        return true;
    }

    /**
     * isClawback is used only for credit cards. isEdit skips the last digits and the card number.
     * With isEdit false, null is returned if encryption throws.
     */
    private TmxCreatePaymentRequestBody prepareCardAccountRequestBody(boolean isClawback, boolean isEdit) {
        TmxCreatePaymentRequestBody requestBody = new TmxCreatePaymentRequestBody();
        TmxCreatePaymentRequestBody.Address address = new TmxCreatePaymentRequestBody.Address();
        if (mModel.getPaymentCard() == TmxSetupPaymentAccountView.PaymentCard.CREDIT) {
            address.mStreetNumber = mView.mTietStreetAddress.getText().toString();
            address.mCity = mView.mTietCity.getText().toString();
            address.mAptSuiteNumber = mView.mTietStreetAddressTwo.getText().toString();
            int regionPos = mView.mSpinnerState.getSelectedItemPosition();
            int countryPosition = mView.mSpinnerCountry.getSelectedItemPosition();
            // Regions are looked up by country position first, so mAllRegionsList must be in the
            // same order as mCountryList.
            address.mCountry = mView.mCountryList.get(countryPosition);
            address.mRegion = mView.mAllRegionsList.get(countryPosition).get(regionPos);
        }
        address.mPostalCode = mView.mTietZipcode.getText().toString();
        requestBody.mAddress = address;

        requestBody.mEncryptionCertId = TmxResaleUtil.getEncryptionCertificateId(mView.getContext());

        // "Ann Marie Lee" gives first name "Ann", last name "Lee" and an empty middle name. A
        // single word fills both the first and last name.
        String[] names = mView.mTietCardHolderName.getText().toString().split(" ");
        requestBody.mFirstName = names[0];
        requestBody.mMiddleName = "";
        requestBody.mLastName = names[names.length - 1];

        // "07/27" gives month "07" and year "2027". The year always gets a "20" prefix.
        String[] expiration = mView.mTietCardMonthYear.getText().toString().split("/");
        requestBody.mExpirationMonth = expiration[0];
        requestBody.mExpirationYear = String.format("20%s", expiration[expiration.length - 1]);

        // Only new cards send last digits and an encrypted number; an edit request carries
        // neither.
        if (!isEdit) {
            String[] digitGroups = mView.mTietCardNumber.getText().toString().split(" ");

            if (digitGroups.length > 0) {
                String lastDigits = digitGroups[digitGroups.length - 1];
                if (!lastDigits.isEmpty()) {
                    // A four-character group is used as is. A five-character group drops its first
                    // character, e.g. "12345" becomes "2345". Any other length is only logged, and
                    // mLastDigits stays unset.
                    if (lastDigits.length() == 5) {
                        requestBody.mLastDigits = lastDigits.substring(1);
                    } else if (lastDigits.length() == 4){
                        requestBody.mLastDigits = lastDigits;
                    } else {
                        Log.d(TAG, "error in number of last digits.");
                    }
                }
            }

            String cardNumber = mView.mTietCardNumber.getText().toString().replace(" ", "");
            // Only an all-digit number is encrypted. If it is not all digits, mEncryptedCardNumber
            // stays unset and the request is still sent. If encryption throws, no body is built.
            if (mModel.isNumeric(cardNumber)) {
                try {
                    requestBody.mEncryptedCardNumber = TmxResaleUtil.getEncryptedCreditCardData(TmxResaleUtil.getEncryptionCertificate(mView.getContext()), cardNumber);
                } catch (CertificateException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
                    Log.e(TAG, "Error encrypting card number : " + e.getMessage(), e);
                    return null;
                }
            }
        }

        // Card type, phone and the clawback flag are set only for credit requests. The card type
        // stays unset if the model has none.
        if (mModel.getPaymentCard() == TmxSetupPaymentAccountView.PaymentCard.CREDIT) {
            TmxAddCardModel.CardType cardType = mModel.getCardType();
            if (cardType != null) {
                requestBody.mCardType = mModel.getCardType().cardName;
            }

            requestBody.mPhoneNumber = new TmxCreatePaymentRequestBody.Phone(mView.mTietPhoneNumber.getText().toString());
            requestBody.mIsClawback = isClawback;
        }
        return requestBody;
    }

    /**
     * New cards are always sent with isClawback true. A null body ends with progress hidden and a
     * generic code 0 error. A successful response is not reported directly; success waits for the
     * posting policy refresh.
     */
    void addNewCardAccount() {
        mView.showProgress(true);
        TmxCreatePaymentRequestBody requestBody = prepareCardAccountRequestBody(true, false);
        if (requestBody == null) {
            mView.showProgress(false);
            mView.handlePaymentCreationErrorResult(0, null);
            return;
        }
        mModel.addNewCardAccountRequest(requestBody, new TmxNetworkRequestListener() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse() called with: response = [" + response + "]");
                mModel.refreshPostingPolicyData(mEditPostingPolicyListener);
            }

            @Override
            public void onError(int statusCode, String error) {
                Log.d(TAG, "onError() called with: statusCode = [" + statusCode + "], error = [" + error + "]");
                onPaymentCreationFailed(error);
            }
        });
    }

    /**
     * If no stored card of the current kind exists, an empty wallet id is sent.
     */
    void removeExistingCardAccount() {
        mView.showProgress(true);
        String walletId;
        if (mModel.getPaymentCard() == TmxSetupPaymentAccountView.PaymentCard.CREDIT) {
            walletId = mModel.getCreditCard() != null ? mModel.getCreditCard().mId : "";
        } else {
            walletId = mModel.getDepositDebitCardAccount() != null ? mModel.getDepositDebitCardAccount().mId : "";
        }
        mModel.removeExistingCardAccountRequest(mModel.getPaymentCard(), walletId, mRemoveAccountListener);
    }

    /**
     * On failure, progress is hidden and the view is not called again.
     */
    void onRemoveCardAccount(boolean success) {
        mView.showProgress(false);
        if (success) {
            mView.onCardAccountRemoved(mModel.getPaymentCard());
        }
    }

    /**
     * Does nothing, and shows no progress, when there is no stored credit card. The stored card's
     * clawback flag is reused. With isEdit true the encryption branch is skipped, so the body
     * passed here is never null.
     */
    void editCreditCard() {
        if (mModel.getCreditCard() != null) {
            mView.showProgress(true);
            mModel.editCreditCard(prepareCardAccountRequestBody(mModel.getCreditCard().mIsClawback, true), mModel.getCreditCard().mId, mEditCardListener);
        }
    }

    /**
     * Copies the stored card's type into the model, so the edit request's mCardType matches the
     * saved card.
     */
    void onEditStarted() {
        mView.updateUiForEditCreditCard();
        if (mModel.getCreditCard() != null) {
            mModel.setCardType(mModel.getCreditCard().mType);
        }
    }

    /**
     * The dialog gets true only when a stored credit card exists and is marked clawback.
     */
    void showDeleteDialog() {
        mView.showDeleteDialog(mModel.getCreditCard() != null && mModel.getCreditCard().mIsClawback);
    }

    /**
     * A null error body skips JSON parsing and gives the generic code 0 result directly.
     */
    private final TmxNetworkRequestListener mEditCardListener = new TmxNetworkRequestListener() {
        @Override
        public void onResponse(@Nullable String response) {
            mModel.refreshPostingPolicyData(mEditPostingPolicyListener);
        }

        @Override
        public void onError(int statusCode, @Nullable String error) {
            if (error != null) {
                onPaymentCreationFailed(error);
            } else {
                mView.showProgress(false);
                mView.handlePaymentCreationErrorResult(0, null);
            }
        }
    };

    /**
     * Removal is reported only after the follow-up posting policy refresh delivers a policy. A
     * failed delete hides progress through onRemoveCardAccount(false).
     */
    private final TmxNetworkRequestListener mRemoveAccountListener = new TmxNetworkRequestListener() {
        @Override
        public void onResponse(@Nullable String response) {
            mModel.refreshPostingPolicyData(mRemoveCardPostingPolicyListener);
        }

        @Override
        public void onError(int statusCode, @Nullable String error) {
            onRemoveCardAccount(false);
            Log.d(TAG, "failed to delete existing ach account.");
        }
    };

    /**
     * Shared by add and edit. Either received callback counts as success, and
     * onPaymentCreationSuccess runs once per received callback. Both error callbacks only hide
     * progress and pass no error to the view. onPostingPolicyRequested does nothing.
     */
    private final PostingPolicyRepo.PostingPolicyListener mEditPostingPolicyListener = new PostingPolicyRepo.PostingPolicyListener() {
        @Override
        public void onPostingPolicyRequested() {
        }

        @Override
        public void onArchticsPolicyError(int statusCode, String error) {
            mView.showProgress(false);
        }

        @Override
        public void onHostPolicyError(int statusCode, String error) {
            Log.d(TAG, "onHostPolicyError() called with: statusCode = [" + statusCode + "], error = [" + error + "]");
            mView.showProgress(false);
        }

        @Override
        public void onHostPolicyReceived() {
            Log.d(TAG, "onHostPolicyReceived() called");
            onPaymentCreationSuccess();
        }

        @Override
        public void onArchticsPolicyReceived() {
            Log.d(TAG, "onArchticsPolicyReceived() called");
            onPaymentCreationSuccess();
        }
    };

    /**
     * Same pattern for removal: either received callback reports the removal, while a policy error
     * hides progress without calling onCardAccountRemoved.
     */
    private final PostingPolicyRepo.PostingPolicyListener mRemoveCardPostingPolicyListener = new PostingPolicyRepo.PostingPolicyListener() {
        @Override
        public void onPostingPolicyRequested() {

        }

        @Override
        public void onHostPolicyReceived() {
            Log.d(TAG, "onHostPolicyReceived() called");
            onRemoveCardAccount(true);
        }

        @Override
        public void onHostPolicyError(int statusCode, String error) {
            mView.showProgress(false);
        }

        @Override
        public void onArchticsPolicyReceived() {
            Log.d(TAG, "onArchticsPolicyReceived() called");
            onRemoveCardAccount(true);
        }

        @Override
        public void onArchticsPolicyError(int statusCode, String error) {
            mView.showProgress(false);
        }
    };
}
