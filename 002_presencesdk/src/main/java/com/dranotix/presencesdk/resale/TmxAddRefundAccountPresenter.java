/*
 * Connects TmxAddRefundAccountView to TmxAddRefundAccountModel and to the shared posting-policy
 * cache. The constructor reads the host and archtics tokens, creates the model, registers for
 * policy events and draws the cached cards. changeClawback sends the edit and shows a spinner.
 * Host-policy callbacks hide the spinner and redraw from the cache, which the model has already
 * updated. After onDestroy clears the view and unregisters, callbacks change nothing on screen.
 */
package com.dranotix.presencesdk.resale;

import android.support.annotation.Nullable;

import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

/**
 * <p>
 * Responsible for keeping track of view and model state and asking
 * to model, if its need to display any card.
 * </p>
 */

public class TmxAddRefundAccountPresenter implements TmxResalePriceModel.PostingPolicyListener {
    private static final String TAG = TmxAddRefundAccountPresenter.class.getSimpleName();
    /**
     * Nullable because onDestroy clears it; every view call checks for null first.
     */
    @Nullable
    private TmxAddRefundAccountView mView;
    private TmxAddRefundAccountModel mModel;
    /**
     * Package-private so the model can read them when building headers and backend flags.
     */
    String mHostAccessToken;
    String mArchticsAccessToken;

    /**
     * Creates instance of presenter
     *
     * @param view whose state is maintained.
     */
    public TmxAddRefundAccountPresenter(TmxAddRefundAccountView view) {
        mView = view;
        // Without an attached activity there is no context for tokens or the model, so setup stops
        // after storing the view.
        if (null == view || view.getActivity() == null) {
            Log.e(TAG, "RefundAccount - is not attached to Activity");
            return;
        }
        TokenManager tokenManager = TokenManager.
                getInstance(view.getActivity().getApplicationContext());
        mHostAccessToken = tokenManager.getAccessToken(TMLoginApi.BackendName.HOST);
        mArchticsAccessToken = tokenManager.getAccessToken(TMLoginApi.BackendName.ARCHTICS);
        mModel = new TmxAddRefundAccountModel(view.getActivity(), this);
        TmxResalePriceModel.addPostingPolicyListener(this);
        // Called after registering, so cached cards appear at once and a refresh already running
        // shows the spinner.
        showCards();
    }

    /**
     * Call to delegate putting creditCard to clawback
     *
     * @param creditCard the card to use as refund account
     */
    void changeClawback(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard) {
        // The spinner shown here is hidden when onReceivedHostPolicy runs after the model's
        // successful update, or onReceivedHostPolicyError after a failed one.
        mModel.editCreditCard(prepareCardAccountRequestBody(creditCard), creditCard.mId);
        if (mView != null) {
            mView.showProgress(true);
        }
    }

    void onDestroy() {
        // Clearing the view makes later callbacks skip UI work, including the response to an edit
        // still in flight.
        mView = null;
        TmxResalePriceModel.removePostingPolicyListener(this);
    }

    private TmxCreatePaymentRequestBody prepareCardAccountRequestBody(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard) {
        TmxCreatePaymentRequestBody requestBody = new TmxCreatePaymentRequestBody();
        if (mView != null) {
            // Certificate id is set only while a view supplies the context.
            requestBody.mEncryptionCertId = TmxResaleUtil.getEncryptionCertificateId(mView.getContext());
        }
        requestBody.mFirstName = creditCard.mFirstName;
        requestBody.mLastName = creditCard.mLastName;
        // Expiry values become strings through String.valueOf, without padding, so 7 becomes "7".
        requestBody.mExpirationMonth = String.valueOf(creditCard.mExpireMonth);
        requestBody.mExpirationYear = String.valueOf(creditCard.mExpireYear);
        requestBody.mLastDigits = creditCard.mLastFour;
        requestBody.mCardType = creditCard.mType;
        requestBody.mPhoneNumber = creditCard.mPhone;
        requestBody.mAddress = convertAddress(creditCard.mBillingAddress);
        // Always true: the request exists to make this card the clawback account.
        requestBody.mIsClawback = true;
        return requestBody;
    }

    private void showCards() {
        if (mView != null) {
            List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> policyList = TmxResalePriceModel.getHostPostingPolicy();
            if (policyList != null && !policyList.isEmpty()) {
                // Only the first host policy's cards are shown, matching the one policy the model
                // updates.
                List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> cardList = TmxResalePriceModel.getHostPostingPolicy().get(0).mCreditCards;
                mView.showCards(cardList);
            }
            // Spinner stays up while a cache refresh runs; onReceivedHostPolicy or its error
            // callback hides it.
            if (TmxResalePriceModel.isRefreshingPostingPolicy()) {
                mView.showProgress(true);
            }
        }
    }

    @Override
    public void onStartLoadingPostingPolicy() {
        if (mView != null) {
            mView.showProgress(true);
        }
    }

    @Override
    public void onReceivedHostPolicy() {
        if (mView != null) {
            mView.showProgress(false);
            showCards();
        }
    }

    @Override
    public void onReceivedHostPolicyError(int statusCode, String errorMessage) {
        if (mView != null) {
            mView.showProgress(false);
        }
    }

    @Override
    public void onReceivedArchticsPolicy() {

    }

    @Override
    public void onReceivedArchticsPolicyError(int statusCode, String errorMessage) {

    }

    /**
     * Always returns a non-null Address. A null input yields an address with no fields set. Region
     * and Country are created only when present in the source, and the country id is copied as is.
     */
    private TmxCreatePaymentRequestBody.Address convertAddress(@Nullable TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.BillingAddress address) {
        TmxCreatePaymentRequestBody.Address validAddress = new TmxCreatePaymentRequestBody.Address();
        if (address != null) {
            //use this utility, since other getters like mLine1 might be null sometimes too
            //and we dont want to have out null objects in request
            validAddress.mStreetNumber = CommonUtils.emptyStringIfNull(address.mLine1);
            validAddress.mCity = CommonUtils.emptyStringIfNull(address.mCity);
            validAddress.mPostalCode = CommonUtils.emptyStringIfNull(address.mPostalCode);
            if (address.mRegion != null) {
                String abbrev = CommonUtils.emptyStringIfNull(address.mRegion.mAbbrev);
                validAddress.mRegion = new TmxCreatePaymentRequestBody.Address.Region(abbrev);
            }
            if (address.mCountry != null) {
                String abbrev = CommonUtils.emptyStringIfNull(address.mCountry.mAbbrev);
                validAddress.mCountry = new TmxCreatePaymentRequestBody.Address.Country(address.mCountry.mId, abbrev);
            }
        }
        return validAddress;
    }
}
