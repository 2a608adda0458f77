/*
 * Holds the state for picking a fan wallet card in a resale flow: the picked funding info, the
 * host posting-policy card that matches it, the event, and whether the flow is a refund. Matching
 * reads the first entry of the shared PostingPolicyCache, and setClawbackFlagInPolicy writes into
 * that same cached list, so anything else reading the cache sees the new clawback flags and refund
 * account. Network calls go through the injected FanWalletCreditCardRepo. The model builds the
 * URLs and request body, and the caller's listener is passed straight to the repo, so results
 * reach the caller unchanged.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.resale.fanwallet.FanWalletItem;
import com.dranotix.presencesdk.resale.posting.PostingPolicyCache;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.ResaleUrlUtils;

import java.util.List;

class FanWalletModel {
    private static final String TAG = FanWalletModel.class.getSimpleName();

    private Context mContext;
    /**
     * True for a refund flow. The presenter branches on it in handleResult, where a non-refund
     * flow returns the pick as a deposit card.
     */
    private boolean mIsRefund;
    private FanWalletCreditCardRepo mFanWalletCreditCardRepo;
    /**
     * Last card passed to createCreditCard. It is kept even when no cached card matches it.
     */
    private FanWalletItem.FundingInfo mFundingInfo;
    /**
     * Cached host card that matches mFundingInfo, or null. It is reset on every createCreditCard
     * call.
     */
    private TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard mCard;
    private TmxEventListModel.EventInfo mEventInfo;

    FanWalletModel(Context context, FanWalletCreditCardRepo fanWalletCreditCardRepo, boolean isRefund,
                   TmxEventListModel.EventInfo eventInfo) {
        mContext = context;
        mFanWalletCreditCardRepo = fanWalletCreditCardRepo;
        mIsRefund = isRefund;
        mEventInfo = eventInfo;
    }

    public boolean isRefund() {
        return mIsRefund;
    }

    /**
     * Reads the host backend token from the TokenManager singleton on each call, so the value is
     * never cached in this model.
     */
    String getHostAccessToken() {
        return TokenManager
                .getInstance(mContext)
                .getAccessToken(TMLoginApi.BackendName.HOST);
    }

    FanWalletItem.FundingInfo getFundingInfo() {
        return mFundingInfo;
    }

    public TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard getCard() {
        return mCard;
    }

    void updateDefaultClawbackCard(FanWalletItem.FundingInfo selectedCard, final TmxNetworkRequestListener
            callback) {
        Log.d(TAG, "updateDefaultClawbackCard() called with: selectedCard = ["
                + selectedCard + "], callback = [" + callback + "]");

        // Must run first, because it sets mCard, which both cardId and the request body below
        // read. Without a matching card there is nothing to edit, and the request fails.
        createCreditCard(selectedCard);
        // This is null when createCreditCard found no cached policy, no card list, or no card with
        // the same last four, type and expiry. In that case the listener gets error code -1 and no
        // request is sent.
        if (getCard() == null) {
            callback.onError(-1, "No matching card in the cached posting policy");
            return;
        }
        final String cardId = getCard().mId;
        String editCreditCardUrl = ResaleUrlUtils.getEditCreditCardUrl(cardId);
        // The body is built from the cached card rather than from selectedCard, so the request
        // carries the stored name, phone and billing address.
        TmxCreatePaymentRequestBody body = prepareCardAccountRequestBody(getCard());
        mFanWalletCreditCardRepo.editCreditCard(editCreditCardUrl, body, callback);
    }

    private TmxCreatePaymentRequestBody prepareCardAccountRequestBody(TmxResalePostingPolicyHostResponseBody
                                                                              .HostPostingPolicy.CreditCard card) {
        Log.d(TAG, "prepareCardAccountRequestBody() called with: creditCard = [" + card + "]");

        TmxCreatePaymentRequestBody requestBody = new TmxCreatePaymentRequestBody();
        requestBody.mEncryptionCertId =
                TmxResaleUtil.getEncryptionCertificateId(mContext.getApplicationContext());
        requestBody.mFirstName = card.mFirstName;
        requestBody.mLastName = card.mLastName;
        // Expiry parts go out as decimal strings with no padding, so month 5 becomes "5".
        requestBody.mExpirationMonth = String.valueOf(card.mExpireMonth);
        requestBody.mExpirationYear = String.valueOf(card.mExpireYear);
        requestBody.mLastDigits = card.mLastFour;
        requestBody.mCardType = card.mType;
        requestBody.mPhoneNumber = card.mPhone;
        requestBody.mAddress = convertAddress(card.mBillingAddress);
        // Always set to true, because this private builder is only called from
        // updateDefaultClawbackCard.
        requestBody.mIsClawback = true;
        return requestBody;
    }

    /**
     * A null billing address yields an empty Address rather than null, so the body always has an
     * address object. Null strings become empty strings, and region and country are left unset
     * when the source lacks them.
     */
    private TmxCreatePaymentRequestBody.Address convertAddress(
            @Nullable TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.BillingAddress billingAddress) {

        TmxCreatePaymentRequestBody.Address address = new TmxCreatePaymentRequestBody.Address();
        if (billingAddress != null) {
            // Only the first address line is copied, and it goes into the street number field.
            address.mStreetNumber = CommonUtils.emptyStringIfNull(billingAddress.mLine1);
            address.mCity = CommonUtils.emptyStringIfNull(billingAddress.mCity);
            address.mPostalCode = CommonUtils.emptyStringIfNull(billingAddress.mPostalCode);
            if (billingAddress.mRegion != null) {
                String regionName = CommonUtils.emptyStringIfNull(billingAddress.mRegion.mAbbrev);
                address.mRegion = new TmxCreatePaymentRequestBody.Address.Region(regionName);
            }

            if (billingAddress.mCountry != null) {
                String countryName = CommonUtils.emptyStringIfNull(billingAddress.mCountry.mAbbrev);
                // Country carries both its id and its abbreviation, while region carries only its
                // abbreviation.
                address.mCountry = new TmxCreatePaymentRequestBody.Address.Country(
                        billingAddress.mCountry.mId, countryName);
            }
        }

        return address;
    }

    /**
     * Stores the picked card, then searches the first cached host posting policy for a card whose
     * last four, type, expiry year and month all match. The first match wins. With no cached
     * policy or no match, mCard is null.
     */
    void createCreditCard(FanWalletItem.FundingInfo card) {
        mFundingInfo = card;
        // Cleared before the lookup so that a failed search never leaves an earlier match in
        // place.
        mCard = null;
        if (PostingPolicyCache.getInstance().getPostingPolicyHost() != null
                && !PostingPolicyCache.getInstance().getPostingPolicyHost().isEmpty()) {

            List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCards =
                    PostingPolicyCache.getInstance().getPostingPolicyHost().get(0).mCreditCards;
            if (creditCards == null) {
                return;
            }
            for (TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard : creditCards) {
                // Type is compared with the picked card's funding method. For example, a picked
                // card with last four "1234" and month 5 matches only a cached card with that last
                // four, that type, that year and month 5.
                if (creditCard.mLastFour.equals(card.getLastFour())
                        && creditCard.mType.equals(card.getFundingMethod())
                        && creditCard.mExpireYear == card.getExpirationYear()
                        && creditCard.mExpireMonth == card.getExpirationMonth()) {
                    mCard = creditCard;
                    break;
                }
            }
        }
    }

    /**
     * In the first cached policy, sets the clawback flag on each card whose id equals walletId,
     * ignoring case, and clears it on every other card that has an id. Cards with a null id are
     * left as they are.
     */
    void setClawbackFlagInPolicy(String walletId) {
        Log.d(TAG, "setClawbackFlagInPolicy() called with: walletId = [" + walletId + "]");

        List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> postingPolicyHost =
                PostingPolicyCache.getInstance().getPostingPolicyHost();
        if (postingPolicyHost != null && !postingPolicyHost.isEmpty()) {
            List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCards =
                    postingPolicyHost.get(0).mCreditCards;
            if (creditCards != null) {
                for (TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard card : creditCards) {
                    if (card.mId != null) {
                        card.mIsClawback = card.mId.equalsIgnoreCase(walletId);
                        // The refund account stays unchanged unless this card matched. If several
                        // cards match, the last one in list order becomes the refund account.
                        postingPolicyHost.get(0).mRefundAccount = card.mIsClawback
                                ? card : postingPolicyHost.get(0).mRefundAccount;
                    }
                }
            }
        }
    }

    void fetchFanWalletToken(TmxNetworkRequestListener tmxNetworkRequestListener) {
        Log.d(TAG, "fetchFanWalletToken() called");
        // The raw response goes to the listener without parsing; the presenter decodes it as a
        // FanWalletToken.
        String tokenUrl = ResaleUrlUtils.getFanWalletTokenUrl();
        mFanWalletCreditCardRepo.getFanWalletToken(tokenUrl, tmxNetworkRequestListener);
    }

    public TmxEventListModel.EventInfo getEventInfo() {
        return mEventInfo;
    }
}
