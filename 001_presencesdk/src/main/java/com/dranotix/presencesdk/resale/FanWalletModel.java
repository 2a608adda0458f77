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

/**
 * The main business logic class to interact with server to edit/fetch a credit card
 */
class FanWalletModel {
    private static final String TAG = FanWalletModel.class.getSimpleName();

    private Context mContext;
    private FanWalletCreditCardRepo mFanWalletCreditCardRepo;

    /**
     * mFundingInfo is the selection reported by the FanWallet page, and mCard is the matching card
     * from the cached host posting policy. A failed match leaves the previous card, or null, in
     * place; updateDefaultClawbackCard clears mCard before matching.
     */
    private FanWalletItem.FundingInfo mFundingInfo;
    private TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard mCard;
    private boolean mIsRefund;
    private TmxEventListModel.EventInfo mEventInfo;


    FanWalletModel(Context context, FanWalletCreditCardRepo fanWalletCreditCardRepo, boolean isRefund, TmxEventListModel.EventInfo eventInfo) {
        mContext = context;
        mFanWalletCreditCardRepo = fanWalletCreditCardRepo;
        mIsRefund = isRefund;
        mEventInfo = eventInfo;
    }

    public boolean isRefund() {
        return mIsRefund;
    }

    String getHostAccessToken() {
        return TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
    }

    FanWalletItem.FundingInfo getFundingInfo() {
        return mFundingInfo;
    }

    public TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard getCard() {
        return mCard;
    }

    /**
     * Send request to server to update the default claw-back card
     *
     * @param selectedCard the card to be selected
     * @param callback     the network request callback
     */
    void updateDefaultClawbackCard(final FanWalletItem.FundingInfo selectedCard, TmxNetworkRequestListener callback) {
        Log.d(TAG, "updateDefaultClawbackCard() called with: selectedCard = [" + selectedCard + "], callback = [" + callback + "]");
        // Must run first, because it sets mCard. The selection has to match a card in the cached
        // posting policy, otherwise getCard() returns null here, no request is sent and the
        // callback gets an error.
        mCard = null;
        createCreditCard(selectedCard);
        if (getCard() == null) {
            Log.d(TAG, "updateDefaultClawbackCard() no matching card in cached posting policy");
            callback.onError(-1, null);
            return;
        }
        String walletId = getCard().mId;
        String editUrl = ResaleUrlUtils.getEditCreditCardUrl(walletId);

        TmxCreatePaymentRequestBody tmxCreatePaymentRequestBody = prepareCardAccountRequestBody(getCard());

        mFanWalletCreditCardRepo.editCreditCard(editUrl, tmxCreatePaymentRequestBody, callback);
    }

    /**
     * Prepare a request payload to update the default card
     *
     * @param creditCard the card to be updated
     * @return a payload for the card update request
     */
    private TmxCreatePaymentRequestBody prepareCardAccountRequestBody(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard) {
        Log.d(TAG, "prepareCardAccountRequestBody() called with: creditCard = [" + creditCard + "]");
        TmxCreatePaymentRequestBody tmxCreatePaymentRequestBody = new TmxCreatePaymentRequestBody();

        // The certificate id is read via the application context.
        tmxCreatePaymentRequestBody.mEncryptionCertId = TmxResaleUtil.getEncryptionCertificateId(mContext.getApplicationContext());
        tmxCreatePaymentRequestBody.mFirstName = creditCard.mFirstName;
        tmxCreatePaymentRequestBody.mLastName = creditCard.mLastName;
        // Plain number-to-string conversion without padding, so month 7 is sent as "7", not "07".
        tmxCreatePaymentRequestBody.mExpirationMonth = String.valueOf(creditCard.mExpireMonth);
        tmxCreatePaymentRequestBody.mExpirationYear = String.valueOf(creditCard.mExpireYear);
        tmxCreatePaymentRequestBody.mLastDigits = creditCard.mLastFour;
        tmxCreatePaymentRequestBody.mCardType = creditCard.mType;
        tmxCreatePaymentRequestBody.mPhoneNumber = creditCard.mPhone;
        tmxCreatePaymentRequestBody.mAddress = convertAddress(creditCard.mBillingAddress);
        // Every payload built here marks the card as the claw-back card.
        tmxCreatePaymentRequestBody.mIsClawback = true;

        return tmxCreatePaymentRequestBody;
    }

    /**
     * Convert a billing address object into a request address
     *
     * @param billingAddress the billing address object of the selected card
     * @return the converted address
     */
    private TmxCreatePaymentRequestBody.Address convertAddress(@Nullable TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.BillingAddress billingAddress) {
        // A null billing address yields an Address with no fields set. Inside a present address,
        // null strings become "", and region or country stay unset when missing.
        TmxCreatePaymentRequestBody.Address address = new TmxCreatePaymentRequestBody.Address();
        if (billingAddress != null) {
            address.mStreetNumber = CommonUtils.emptyStringIfNull(billingAddress.mLine1);
            address.mCity = CommonUtils.emptyStringIfNull(billingAddress.mCity);
            address.mPostalCode = CommonUtils.emptyStringIfNull(billingAddress.mPostalCode);

            if (billingAddress.mRegion != null) {
                String abbrev = CommonUtils.emptyStringIfNull(billingAddress.mRegion.mAbbrev);
                address.mRegion = new TmxCreatePaymentRequestBody.Address.Region(abbrev);
            }

            if (billingAddress.mCountry != null) {
                String abbrev = CommonUtils.emptyStringIfNull(billingAddress.mCountry.mAbbrev);
                address.mCountry = new TmxCreatePaymentRequestBody.Address.Country(billingAddress.mCountry.mId, abbrev);
            }
        }
        return address;
    }

    /**
     * Compare the list of available cards retrieved from resale policy API and find the selected card
     *
     * @param cachedFundingInfo the selected card returned from FanWallet js
     */
    void createCreditCard(FanWalletItem.FundingInfo cachedFundingInfo) {
        mFundingInfo = cachedFundingInfo;

        // Only the first host posting policy is searched. An empty or absent cache, or a policy
        // without cards, still updates mFundingInfo but leaves mCard unchanged.
        List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> postingPolicyHost = PostingPolicyCache.getInstance().getPostingPolicyHost();

        if (postingPolicyHost != null && !postingPolicyHost.isEmpty()) {
            List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCards =
                    PostingPolicyCache.getInstance().getPostingPolicyHost().get(0).mCreditCards;
            if (creditCards == null) {
                return;
            }
            // A card matches on last four digits, type, expiry year and expiry month together. The
            // first match wins.
            for (TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard : creditCards) {
                if (creditCard.mLastFour.equals(cachedFundingInfo.getLastFour())
                        && creditCard.mType.equals(cachedFundingInfo.getFundingMethod())
                        && creditCard.mExpireYear == cachedFundingInfo.getExpirationYear()
                        && creditCard.mExpireMonth == cachedFundingInfo.getExpirationMonth()) {
                    mCard = creditCard;
                    break;
                }
            }

        }
    }

    /**
     * Mark the card with the given walletId as the claw-back card in the cached PostingPolicy
     *
     * @param walletId the new card walletId
     */
    void setClawbackFlagInPolicy(String walletId) {
        Log.d(TAG, "setClawbackFlagInPolicy() called with: walletId = [" + walletId + "]");
        List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> postingPolicyHost = PostingPolicyCache.getInstance().getPostingPolicyHost();
        if (postingPolicyHost != null && !postingPolicyHost.isEmpty()) {
            List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard> creditCards = postingPolicyHost.get(0).mCreditCards;
            if (creditCards != null) {
                for (TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard : creditCards) {
                    if (creditCard.mId != null) {
                        // The card whose id equals walletId, ignoring case, becomes the claw-back
                        // card and every other card with an id is cleared. Cards with a null id
                        // are left untouched.
                        creditCard.mIsClawback = creditCard.mId.equalsIgnoreCase(walletId);
                        // mRefundAccount moves to the matched card and keeps its old value when no
                        // id matches.
                        postingPolicyHost.get(0).mRefundAccount = creditCard.mIsClawback ? creditCard : postingPolicyHost.get(0).mRefundAccount;
                    }
                }
            }
        }
    }

    /**
     * Send request to server to retrieve FanWallet token
     *
     * @param tmxNetworkRequestListener the network request callback
     */
    void fetchFanWalletToken(TmxNetworkRequestListener tmxNetworkRequestListener) {
        Log.d(TAG, "fetchFanWalletToken() called");
        String fanWalletTokenUrl = ResaleUrlUtils.getFanWalletTokenUrl();
        mFanWalletCreditCardRepo.getFanWalletToken(fanWalletTokenUrl, tmxNetworkRequestListener);
    }

    public TmxEventListModel.EventInfo getEventInfo() {
        return mEventInfo;
    }
}
