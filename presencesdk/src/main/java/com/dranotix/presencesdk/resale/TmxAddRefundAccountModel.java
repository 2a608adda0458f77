/*
 * Edits a saved credit card on the server so that it becomes the clawback card, then mirrors that
 * choice in the cached host posting policy. The Host and Archtics access tokens are read once when
 * the model is built. Every edit request adds a header for each token that is not empty and
 * enables the matching backend flag. Callers first build the body with
 * prepareCardAccountRequestBody, then send it with editCreditCard, and on a successful response
 * call onUpdateClawbackSuccess with the same wallet id.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.resale.posting.PostingPolicyCache;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.ResaleUrlUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TmxAddRefundAccountModel {
    private static final String TAG = TmxAddRefundAccountModel.class.getSimpleName();
    private Context mContext;
    private TmxNetworkRequestQueue mRequestQueue;
    /**
     * Both tokens are captured in the constructor, so a token that TokenManager refreshes later is
     * not seen by this instance.
     */
    private String mHostAccessToken;
    private String mArchticsAccessToken;

    TmxAddRefundAccountModel(Context context) {
        mRequestQueue = TmxNetworkRequestQueue.getInstance(context);
        mContext = context;
        mHostAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
        mArchticsAccessToken =
                TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);
    }

    /**
     * Sends a PUT with the body's JSON to the edit URL built from walletId; the caller's listener
     * is wrapped for both the success path and the error path.
     */
    void editCreditCard(TmxCreatePaymentRequestBody bodyRequest,
                               final String walletId,
                               TmxNetworkRequestListener listener) {

        Log.d(TAG, "editCreditCard() called with: body = [" + bodyRequest + "], walletId = ["
                + walletId + "]");
        String url = ResaleUrlUtils.getEditCreditCardUrl(walletId);

        final TmxNetworkRequest tmxEditBankAccountRequest =
                new TmxNetworkRequest(
                        mContext,
                        Request.Method.PUT, //EDIT
                        url,
                        bodyRequest.toJson(),
                        new TmxNetworkResponseListener(listener),
                        new TmxNetworkResponseErrorListener(listener)) {
                    @Override
                    public Map<String, String> getHeaders()
                            throws AuthFailureError {
                        // The inherited headers may be null, so a new map is created before the
                        // tokens are added.
                        Map<String, String> params = super.getHeaders();
                        if (null == params) {
                            params = new HashMap<>();
                        }
                        // A header is added only for a non-empty token, so a missing token sends
                        // no header at all rather than an empty value.
                        if (!TextUtils.isEmpty(mHostAccessToken)) {
                            params.put("Access-Token-Host", mHostAccessToken);
                        }
                        if (!TextUtils.isEmpty(mArchticsAccessToken)) {
                            params.put("Access-Token-Archtics", mArchticsAccessToken);
                        }
                        return params;
                    }
                };

        // The backend flags follow the same emptiness checks as the headers, so each flag is on
        // exactly when its header is sent.
        tmxEditBankAccountRequest.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        tmxEditBankAccountRequest.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));
        tmxEditBankAccountRequest.setTag(RequestTag.EDIT_BANK_ACCOUNT);
        mRequestQueue.addNewRequest(tmxEditBankAccountRequest);
    }

    /**
     * Only the first host policy is touched. For each card with an id, the clawback flag becomes
     * true only for the card whose id matches walletId (ignoring case), and that card becomes the
     * refund account. For example, with cards "A" and "B" and walletId "b", A is cleared, B is
     * set, and the refund account is B. If nothing matches, every card with an id is cleared but
     * the refund account keeps its old value. Cards with a null id are left unchanged.
     */
    void onUpdateClawbackSuccess(String walletId) {
        Log.d(TAG, "onUpdateClawbackSuccess() called with: walletId = [" + walletId + "]");
        List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> postingPolicy =
                PostingPolicyCache.getInstance().getPostingPolicyHost();
        if (postingPolicy == null || postingPolicy.isEmpty()) {
            return;
        }
        List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCards =
                postingPolicy.get(0).mCreditCards;
        if (creditCards != null) {
            for (TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard card : creditCards) {
                if (card.mId != null){
                    card.mIsClawback = card.mId.equalsIgnoreCase(walletId);
                    postingPolicy.get(0).mRefundAccount =
                            card.mIsClawback ? card : postingPolicy.get(0).mRefundAccount;
                }
            }
        }
    }

    /**
     * Copies the card's holder, expiry, last four, type, phone and billing address into a new
     * body; the expiry values go through String.valueOf, so a numeric month 3 is sent as "3".
     */
    TmxCreatePaymentRequestBody prepareCardAccountRequestBody(Context context, TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard card) {
        TmxCreatePaymentRequestBody requestBody = new TmxCreatePaymentRequestBody();
        requestBody.mEncryptionCertId =
                TmxResaleUtil.getEncryptionCertificateId(context);
        requestBody.mFirstName = card.mFirstName;
        requestBody.mLastName = card.mLastName;
        requestBody.mExpirationMonth = String.valueOf(card.mExpireMonth);
        requestBody.mExpirationYear = String.valueOf(card.mExpireYear);
        requestBody.mLastDigits = card.mLastFour;
        requestBody.mCardType = card.mType;
        requestBody.mPhoneNumber = card.mPhone;
        requestBody.mAddress = convertAddress(card.mBillingAddress);
        // Always marks the edited card as the clawback card, which is what the edit request is
        // used for.
        requestBody.mIsClawback = true;
        return requestBody;
    }

    /**
     * Always returns an Address. A null address gives one with no fields set, while null strings
     * inside a present address become empty strings.
     */
    private TmxCreatePaymentRequestBody.Address convertAddress(@Nullable TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.BillingAddress address) {
        TmxCreatePaymentRequestBody.Address paymentAddress = new TmxCreatePaymentRequestBody.Address();
        if (address != null) {
            // The first address line is sent as the street number field.
            paymentAddress.mStreetNumber = CommonUtils.emptyStringIfNull(address.mLine1);
            paymentAddress.mCity = CommonUtils.emptyStringIfNull(address.mCity);
            paymentAddress.mPostalCode = CommonUtils.emptyStringIfNull(address.mPostalCode);
            // Region and country objects are created only when present, and their abbreviations
            // default to empty strings.
            if (address.mRegion != null) {
                String abbrev =
                        CommonUtils.emptyStringIfNull(address.mRegion.mAbbrev);
                paymentAddress.mRegion = new TmxCreatePaymentRequestBody.Address.Region(abbrev);
            }
            if (address.mCountry != null) {
                String code =
                        CommonUtils.emptyStringIfNull(address.mCountry.mAbbrev);
                paymentAddress.mCountry = new TmxCreatePaymentRequestBody.Address.Country(address.mCountry.mId, code);
            }
        }
        return paymentAddress;
    }
}
