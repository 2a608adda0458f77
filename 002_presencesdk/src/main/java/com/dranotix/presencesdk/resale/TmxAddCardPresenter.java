/*
 * Drives a payment card form for adding, editing or removing a credit or debit card. The
 * constructor reads the card kind from the argument Bundle, and most later branches depend on that
 * kind. refreshView loads any stored card from the Bundle into creditCard or
 * mDepositDebitCardAccount, and removal and editing read those fields, so refreshView normally
 * runs first. The presenter validates the view's text fields and builds a
 * TmxCreatePaymentRequestBody from them, then hands requests to TmxAddCardModel. The model reports
 * results back through notifyPaymentCreationResult and onRemoveCardAccount, which hide the
 * progress indicator and update the view.
 */
package com.dranotix.presencesdk.resale;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.TextUtils;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class TmxAddCardPresenter {

    private static final String TAG = TmxAddCardPresenter.class.getSimpleName();
    TmxAddCardView mView;
    /**
     * Set only by refreshView from the "credit_card" Bundle entry; editing and removal read its id
     * and clawback flag.
     */
    TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard;
    /**
     * Both tokens are read once, at construction, from the shared TokenManager for the HOST and
     * ARCHTICS backends.
     */
    String mHostAccessToken;
    String mArchticsAccessToken;
    /**
     * Stays null when "payment_card_key" holds neither constant; the title is then empty and every
     * credit-only and debit-only branch is skipped.
     */
    TmxSetupPaymentAccountView.PaymentCard mPaymentCard;
    private TmxAddCardModel mModel;
    /**
     * When non-null, removal uses this account's id instead of the credit card's.
     */
    private TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.DepositDebitCardAccount mDepositDebitCardAccount;
    private Bundle mBundle;

    /**
     * mBundle must be assigned before checkCardType, which reads the card kind from it.
     */
    TmxAddCardPresenter(TmxAddCardView view, Bundle args) {
        this.mView = view;
        TokenManager tokenManager = TokenManager.getInstance(mView.getContext());
        mHostAccessToken = tokenManager.getAccessToken(TMLoginApi.BackendName.HOST);
        mArchticsAccessToken = tokenManager.getAccessToken(TMLoginApi.BackendName.ARCHTICS);
        mBundle = args;
        checkCardType();
        mModel = new TmxAddCardModel(this, mBundle);
    }

    void refreshView() {
        // Only credit cards collect a country and region, so the spinner is shown only for CREDIT.
        mView.showCountriesSpinner(mPaymentCard == TmxSetupPaymentAccountView.PaymentCard.CREDIT);

        // Are we handling credit card already stored?
        if (mPaymentCard == TmxSetupPaymentAccountView.PaymentCard.CREDIT
                && mBundle.containsKey("credit_card")) {
            creditCard = mBundle.getParcelable("credit_card");
            mView.displayCreditCardDetails(creditCard);

            // Are we handling debit card already stored?
        } else if (mPaymentCard == TmxSetupPaymentAccountView.PaymentCard.DEBIT
                && mBundle.containsKey("debit_card")) {
            mDepositDebitCardAccount = mBundle.getParcelable("debit_card");
            // A missing flag defaults to false, so a stored debit card is shown unless the caller
            // marks it as just removed.
            boolean justRemovedDepositAccount = mBundle.getBoolean("just_removed_deposit_account", false);

            // Don't display a deposit account that was just removed.
            if ((mDepositDebitCardAccount != null) && (mDepositDebitCardAccount.mLastFour != null)
                    && !justRemovedDepositAccount) {
                mView.displayDebitPaymentDetails(mDepositDebitCardAccount);
            }
        }
    }

    private void checkCardType() {
        // Comparing with == works because enum constants are singletons; an absent key returns
        // null and matches neither branch.
        if (mBundle.getSerializable("payment_card_key")
                == TmxSetupPaymentAccountView.PaymentCard.CREDIT) {
            mPaymentCard = TmxSetupPaymentAccountView.PaymentCard.CREDIT;
        } else if (mBundle.getSerializable("payment_card_key")
                == TmxSetupPaymentAccountView.PaymentCard.DEBIT) {
            mPaymentCard = TmxSetupPaymentAccountView.PaymentCard.DEBIT;
        }
    }

    void notifyPaymentCreationResult(boolean result, String response) {
        // Dismiss the spinner dialog.
        mView.showProgress(false);
        if (result) {
            // The card number field holds space-separated groups, so "4111 1111 1111 1111" splits
            // into four parts and "1111" is passed on.
            String[] digitGroups = mView.mTietCardNumber.getText().toString().split(" ");
            // Pass on the last group of card digits.
            mView.handlePaymentCreationResult(mPaymentCard, digitGroups[digitGroups.length - 1]);

        } else {
            // Parse error data.
            TmxAddPaymentErrorResponseBody errorBody = TmxAddPaymentErrorResponseBody.fromJson(response);
            // These defaults are reported when the response cannot be parsed or has no error
            // object: code 0 and a null message.
            int errorCode = 0;
            String errorMessage = null;
            if ((errorBody != null) && (errorBody.mError != null)) {
                errorCode = errorBody.mError.mCode;
                errorMessage = errorBody.mError.mMessage;
                if (TextUtils.isEmpty(errorMessage)) {
                    // The user resolution text is shown when the server sends no message.
                    errorMessage = errorBody.mError.mUserResolution;
                }
            }

            mView.handlePaymentCreationErrorResult(errorCode, errorMessage);
        }
    }

    public String getTitle() {
        // Stays empty when the card kind could not be resolved.
        String title = "";
        if (TmxSetupPaymentAccountView.PaymentCard.CREDIT == mPaymentCard) {
            title = mView.getString(R.string.presence_sdk_credit_card_title);
        } else if (TmxSetupPaymentAccountView.PaymentCard.DEBIT == mPaymentCard) {
            title = mView.getString(R.string.presence_sdk_debit_card_title);
        }

        return title;
    }

    /**
     * Supply icon.
     *
     * @return the navigation icon resource
     */
    public int getIcon() {
        return R.drawable.presence_sdk_ic_arrow_back;
    }

    void checkCard(String textToFormat) {
        // Formatting and validity tracking live in the model; the presenter keeps no formatting
        // state of its own.
        mModel.formatCardNumber(textToFormat);
    }

    void removeCardSpaces(String text) {
        mModel.removeCardSpaces(text);
    }

    void onCardChanged(boolean cardValid, String text) {
        mView.setCardText(cardValid, text);
    }

    void checkExpires(String prevText, CharSequence s) {
        mModel.formatExpires(prevText, s);
    }

    void onCardExpiredAlready() {
        mView.setCardExpiryError();
    }

    void onExpiredChanged(String text) {
        mView.setExpires(text);
    }

    /*
       validator check for all the fields in the payment card form.
    */
    boolean validatePaymentData() {
        // Each check is chained with &&, so after the first failure the later checks are skipped
        // and only the first error is shown. For example, an empty expiry field stops validation
        // before the holder name is checked.
        boolean result = true;

        if (mView.mTietCardNumber.getText().toString().isEmpty()) {
            result = result && checkEmptyOrInvalidString(mView.mTietCardNumber,
                    R.string.presence_sdk_payment_validation_card_number);
        } else {
            // Digits entered without spaces, such as pasted text, are formatted first so that the
            // model's validity flag reflects the current number.
            if (!mView.mTietCardNumber.getText().toString().contains(" ")) {
                checkCard(mView.mTietCardNumber.getText().toString());
            }
            if (!mModel.getCardValid()) {
                result = false;
            }
        }

        result = result && checkEmptyOrInvalidString(mView.mTietCardMonthYear,
                R.string.presence_sdk_payment_validation_card_expiration);

        result = result && checkEmptyOrInvalidString(mView.mTietCardHolderName,
                R.string.presence_sdk_payment_validation_card_holder_name);

        // Street address, city and phone number are required only for credit cards; the zip code
        // is required for both kinds.
        if (mPaymentCard == TmxSetupPaymentAccountView.PaymentCard.CREDIT) {
            result = result && checkEmptyOrInvalidString(mView.mTietStreetAddress,
                    R.string.presence_sdk_payment_validation_card_holder_street_address);

            result = result && checkEmptyOrInvalidString(mView.mTietCity,
                    R.string.presence_sdk_payment_validation_card_holder_city);

            result = result && checkEmptyOrInvalidString(mView.mTietPhoneNumber,
                    R.string.presence_sdk_payment_validation_card_phone_number);
        }
        result = result && checkEmptyOrInvalidString(mView.mTietZipcode,
                R.string.presence_sdk_payment_validation_card_zip_code);


        return result;
    }

    /**
     * Returns if the string is empty or invalid.
     *
     * @param view                 the field to check
     * @param resourceErrorMessage the error message shown when the check fails
     * @return true if the field holds a valid value
     */
    private boolean checkEmptyOrInvalidString(TextInputEditText view, int resourceErrorMessage) {
        if (TextUtils.isEmpty((view.getText()).toString())) {
            mView.showValidationError(view, resourceErrorMessage);
            return false;
        } else {
            String[] spaceDividedStrings = (view.getText().toString()).split(" ");
            // String.split drops trailing empty strings, so a value of only spaces like "   "
            // yields an empty array and is rejected like an empty field.
            if (spaceDividedStrings.length == 0) {
                mView.showValidationError(view, resourceErrorMessage);
                return false;
            }
        }
        return true;
    }

    private TmxCreatePaymentRequestBody prepareCardAccountRequestBody(boolean isClawback,
                                                                      boolean isEdit) {
        // Prepare the request body object.
        TmxCreatePaymentRequestBody requestBody = new TmxCreatePaymentRequestBody();

        // Compose and populate body.
        TmxCreatePaymentRequestBody.Address address =
                new TmxCreatePaymentRequestBody.Address();
        if (mPaymentCard == TmxSetupPaymentAccountView.PaymentCard.CREDIT) {
            address.mStreetNumber = mView.mTietStreetAddress.getText().toString();
            address.mCity = mView.mTietCity.getText().toString();
            address.mAptSuiteNumber = mView.mTietStreetAddressTwo.getText().toString();
            // allRegionsList is indexed by country position, so the state spinner's position must
            // refer to the regions of the selected country.
            int regionPos = mView.mSpinnerState.getSelectedItemPosition();
            int countryPosition = mView.mSpinnerCountry.getSelectedItemPosition();
            address.mCountry = mView.countryList.get(countryPosition);
            address.mRegion = mView.allRegionsList.get(countryPosition).get(regionPos);
        }
        // The postal code is sent for both kinds; the other address parts are filled only for
        // credit cards.
        address.mPostalCode = mView.mTietZipcode.getText().toString();
        requestBody.mAddress = address;

        requestBody.mEncryptionCertId = TmxResaleUtil.getEncryptionCertificateId(mView.getContext());

        // Only the first and last words are kept: "Ann Marie Lee" gives first "Ann" and last
        // "Lee", while a single word "Cher" fills both.
        String[] names = mView.mTietCardHolderName.getText().toString().split(" ");
        requestBody.mFirstName = names[0];
        requestBody.mMiddleName = "";
        requestBody.mLastName = names[names.length - 1];

        String[] expiration = mView.mTietCardMonthYear.getText().toString().split("/");
        requestBody.mExpirationMonth = expiration[0];
        // Input such as "07/25" gives month "07" and year "2025"; the two-digit year is prefixed
        // with "20".
        requestBody.mExpirationYear = String.format("20%s", expiration[expiration.length - 1]);


        // Edits do not resend the card number or its last digits; only address, name and expiry
        // are rebuilt.
        if (!isEdit) {
            // Get the last digits of the number.
            // Extract last digits:
            String[] digitGroups = mView.mTietCardNumber.getText().toString().split(" ");
            if (digitGroups.length > 0) {
                // Grab last part.
                String lastDigits = digitGroups[digitGroups.length - 1];

                // Make sure it's not empty
                if (!lastDigits.isEmpty()) {
                    // Keep the last four digits; any other group length is only logged.
                    if (lastDigits.length() == 5) {
                        // A five-character last group keeps its final four characters, so "12345"
                        // becomes "2345".
                        requestBody.mLastDigits = lastDigits.substring(1);
                    } else if (lastDigits.length() == 4){
                        requestBody.mLastDigits = lastDigits;
                    }else {
                        Log.d(TAG, "error in number of last digits.");
                    }
                }
            }

            // Get the full number, stripping white spaces.
            String cardNumber = mView.mTietCardNumber.getText().toString().replace(" ", "");
            // Encrypt the number.
            if (TmxAddCardModel.isNumeric(cardNumber)) {
                try {
                    requestBody.mEncryptedCardNumber = TmxResaleUtil.getEncryptedCreditCardData
                            (TmxResaleUtil.getEncryptionCertificate(mView.getContext()), cardNumber);
                } catch (CertificateException | NoSuchAlgorithmException | NoSuchPaddingException |
                        InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
                    e.printStackTrace();
                }
            }
        }


        if (mPaymentCard == TmxSetupPaymentAccountView.PaymentCard.CREDIT) {
            TmxAddCardModel.CardType cardType = mModel.getCardType();
            if (cardType != null) {
                // The card type name is sent only when the model reports a detected type.
                requestBody.mCardType = mModel.getCardType().cardName;
            }
            requestBody.mPhoneNumber = new TmxCreatePaymentRequestBody.Phone(
                    mView.mTietPhoneNumber.getText().toString());
            // The clawback flag is sent only for credit cards; debit requests omit it.
            requestBody.mIsClawback = isClawback;
        }

        // Return the composed body.
        return requestBody;
    }

    /**
     * Attempt to add a new card account.
     */
    void addNewCardAccount() {
        mView.showProgress(true);
        // New cards are always submitted with clawback set to true and with the full card number.
        mModel.addNewCardAccountRequest(prepareCardAccountRequestBody(true, false));
    }

    void removeExistingCardAccount() {
        mView.showProgress(true);
        // Deposit account.
        if (mDepositDebitCardAccount != null) {
            // A loaded debit account takes precedence; otherwise the stored credit card's id is
            // used, so one of them must have been loaded by refreshView.
            mModel.removeExistingCardAccountRequest(mPaymentCard, mDepositDebitCardAccount.mId);
            // Credit card.
        } else {
            mModel.removeExistingCardAccountRequest(mPaymentCard, creditCard.mId);
        }
    }

    void onRemoveCardAccount(boolean success) {
        // The progress indicator is hidden on both outcomes, but the view is told of the removal
        // only on success.
        mView.showProgress(false);
        if (success) {
            mView.onCardAccountRemoved(mPaymentCard);
        }
    }

    void editCreditCard() {
        if (creditCard != null && null != mModel) {
            mView.showProgress(true);
            // An edit keeps the stored card's clawback setting and identifies the card by its
            // existing id.
            mModel.editCreditCard(prepareCardAccountRequestBody
                    (creditCard.mIsClawback, true), creditCard.mId);
        }
    }

    void onEditStarted() {
        mView.updateUiForEditCreditCard();
        if (creditCard != null) {
            // The stored card's type is handed to the model before any edit request body is built.
            mModel.setCardType(creditCard.mType);
        }
    }

}
