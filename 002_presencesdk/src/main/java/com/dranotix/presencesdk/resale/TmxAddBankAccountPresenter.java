/*
 * Drives the screen for adding, editing or removing the ACH deposit account used for resale
 * payouts. onTakeView must run first: it reads the host and edit flags from the view's arguments,
 * caches both backend access tokens and creates the model, which needs the view's context. When
 * editing, it pre-fills the view from the first posting policy's deposit account. It also
 * validates the typed fields, builds an encrypted request body for the model and maps the model's
 * results back into view calls.
 */
package com.dranotix.presencesdk.resale;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.common.ErrorResponse;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class TmxAddBankAccountPresenter {

  /**
   * Package-visible so the model can reach the context and the form fields; null until onTakeView.
   */
  TmxAddBankAccountView mView;
  private TmxAddBankAccountModel mModel;
  String mHostAccessToken;
  String mArchticsAccessToken;
  private boolean mIsHost = false;
  private boolean mIsEdit = false;
  private TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.DepositBankAccount mHostDepositBankAccount;
  private TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy.DepositAccount mArchticsDepositBankAccount;

  void onTakeView(TmxAddBankAccountView view){
    // Set before the model is built, because the model constructor reads mView's context.
    this.mView = view;
    Bundle args = mView.getArguments();
    if(args != null) {
      mIsHost = args.getBoolean("is_host_event");
      // Missing arguments leave both flags false, which means an Archtics add.
      mIsEdit = args.getBoolean("bank_account_view_action_edit", false);
    }
    TokenManager mTokenManager = TokenManager.getInstance(mView.getContext());
    mHostAccessToken = mTokenManager.getAccessToken(TMLoginApi.BackendName.HOST);
    mArchticsAccessToken = mTokenManager.getAccessToken(TMLoginApi.BackendName.ARCHTICS);
    mModel = new TmxAddBankAccountModel(this);
    refreshView();
  }

  private void refreshView() {
    if(mIsHost){
      if(TmxResalePriceModel.getHostPostingPolicy() != null && !TmxResalePriceModel.getHostPostingPolicy().isEmpty()) {
        mHostDepositBankAccount = TmxResalePriceModel.getHostPostingPolicy().get(0).mDepositBankAccount;
      }
      // Details are shown only in edit mode and only when the stored account has its last digits;
      // in add mode the form stays blank.
      if(mHostDepositBankAccount != null && mHostDepositBankAccount.mLastFour != null && mIsEdit) {
        mView.displayPaymentDetails(mHostDepositBankAccount);
      }
    } else {
      if(TmxResalePriceModel.getArchticsPostingPolicy() != null && !TmxResalePriceModel.getArchticsPostingPolicy().isEmpty()) {
        mArchticsDepositBankAccount = TmxResalePriceModel.getArchticsPostingPolicy().get(0).mDepositAccount;
      }
      if(mArchticsDepositBankAccount != null && mArchticsDepositBankAccount.mLastDigits != null && mIsEdit) {
        mView.displayPaymentDetails(mArchticsDepositBankAccount);
      }
    }
  }

  public boolean isHost(){
    return mIsHost;
  }

  /**
   * Checks every field instead of stopping at the first failure, so all problems are flagged at
   * once; empty fields get a red hint.
   */
  boolean validatePaymentData(){
    boolean isValid = true;

    if (mView.mTietRoutingNumber.getText().toString().isEmpty()){
      mView.mTietRoutingNumber.setHint(R.string.presence_sdk_payment_validation_ach_routing_number);
      mView.mTietRoutingNumber.setHintTextColor(Color.RED);
      isValid = false;
    }
    if(mView.mTietAccountNumber.getText().toString().isEmpty()){
      mView.mTietAccountNumber.setHint(R.string.presence_sdk_payment_validation_ach_account_number);
      mView.mTietAccountNumber.setHintTextColor(Color.RED);
      isValid = false;
    } else {
      // At least 4 characters are needed because the request body and the success handler take the
      // last four with substring(length - 4), which throws for shorter input.
      if(mView.mTietAccountNumber.getText().toString().length() < 4){
        mView.mTietAccountNumber.setError(mView.getString(R.string.presence_sdk_payment_validation_ach_account_number_invalid));
        isValid = false;
      }
    }
    if(mView.mTietFullName.getText().toString().isEmpty()){
      mView.mTietFullName.setHint(R.string.presence_sdk_payment_validation_ach_name);
      mView.mTietFullName.setHintTextColor(Color.RED);
      isValid = false;
    }
    return isValid;
  }

  void notifyPaymentCreationResult(boolean success, String message) {
    String bankAccountNumberWithSymbol = mView.mTietAccountNumber.getText().toString();
    if(mView == null) {
      return;
    }
    if(success){
      // Shows the last four characters as typed; for example, "1234 5678" gives "5678".
      mView.handlePaymentCreationResult(bankAccountNumberWithSymbol.substring
          (bankAccountNumberWithSymbol.length()-4), TmxSetupPaymentAccountView.PaymentType.ACH);
    } else {
      // Failure text is tried first as an add-payment error with a numeric code, then as a generic
      // error list whose first description is shown. If neither parses, nothing is shown.
      TmxAddPaymentErrorResponseBody addPaymentErrorResponseBody = TmxAddPaymentErrorResponseBody.fromJson(message);
      if(addPaymentErrorResponseBody != null && addPaymentErrorResponseBody.mError != null) {
        int errorCode = addPaymentErrorResponseBody.mError.mCode;
        mView.handlePaymentCreationErrorResult(errorCode);
      } else {
        ErrorResponse errorResponse = ErrorResponse.errorFromJson(message);
        if(errorResponse != null && errorResponse.errors != null && !errorResponse.errors.isEmpty()) {
          String errorMessage = errorResponse.errors.get(0).description;
          if(!TextUtils.isEmpty(errorMessage)) {
            mView.showError(errorMessage);
          }
        }
      }
    }
  }

  private TmxCreatePaymentRequestBody prepareBankAccountRequestBody() {
    TmxCreatePaymentRequestBody requestBody = new TmxCreatePaymentRequestBody();
    String achAccountNumber = mView.mTietAccountNumber.getText().toString();
    requestBody.mRoutingNumber = mView.mTietRoutingNumber.getText().toString();
    try {
      X509Certificate x509cert = TmxResaleUtil.getEncryptionCertificate(mView.getContext());
      // Spaces are stripped before encryption with the resale certificate. If any listed exception
      // occurs, it is printed, the encrypted number stays unset and the body is still built.
      requestBody.mEncryptedAccountNumber = TmxResaleUtil.getEncryptedCreditCardData(x509cert, achAccountNumber.replace(" ", ""));
    } catch (CertificateException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (IllegalBlockSizeException e) {
      e.printStackTrace();
    } catch (BadPaddingException e) {
      e.printStackTrace();
    }
    requestBody.mEncryptionCertId = TmxResaleUtil.getEncryptionCertificateId(mView.getContext());
    String fullName = mView.mTietFullName.getText().toString();
    // Splitting on single spaces leaves empty tokens wherever spaces repeat, and the name helpers
    // skip them. For example, "Ann  Lee" gives first "Ann" and last "Lee", while "Ann" alone gives
    // "Ann" for both.
    String[] names = fullName.split(" ");
    requestBody.mFirstName = retrieveFirstName(names);
    requestBody.mLastName = retrieveLastName(names);
    // Taken from the unstripped text, so spaces count among the last four characters.
    requestBody.mLastDigits =  achAccountNumber.substring(achAccountNumber.length() - 4);
    // The spinner label is lowercased with Locale.ROOT so the value does not change with the
    // device language.
    requestBody.mAccountType = mView.mAppCompatSpinner.getSelectedItem().toString().toLowerCase(Locale.ROOT);
    requestBody.mAchAddress = new TmxCreatePaymentRequestBody.Address();
    return requestBody;
  }

  void addNewBankAccount() {
    mModel.addNewBankAccount(prepareBankAccountRequestBody());
  }

  void deleteBankAccount() {
    // Removal is sent only for host events, using the host deposit account's id.
    if(mIsHost) {
      mModel.deleteBankAccount(mHostDepositBankAccount.mId);
    }
  }

  void onBankAccountRemoved() {
    mView.onBankAccountRemoved();
  }

  void editBankAccount(){
    // Archtics edits send the fixed id "0" in the URL.
    mModel.editBankAccount(prepareBankAccountRequestBody(), mIsHost ? mHostDepositBankAccount.mId : "0");
  }

  private String retrieveFirstName(String[] namesFromTextView){
    for(String name : namesFromTextView){
      if(!TextUtils.isEmpty(name)) {
        return name;
      }
    }
    return "";
  }

  private String retrieveLastName(String [] names){
    int lastNameIndex = names.length-1;
    while (lastNameIndex >= 0) {
      if(!TextUtils.isEmpty(names[lastNameIndex])){
        return names[lastNameIndex];
      }
      lastNameIndex--;
    }
    return "";
  }
}
