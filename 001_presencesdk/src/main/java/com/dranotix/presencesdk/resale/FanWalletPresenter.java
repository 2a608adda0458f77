/*
 * Drives the FanWallet screen between the web view and FanWalletModel. fetchFanWalletToken
 * requests a wallet token and hands it, with the host access token and event, to the view to load
 * the page. executeGetSelectedJs then queries the page, and handleResult turns the reported wallet
 * state into one card result before finishing the view. In refund mode, a selected card that is
 * not yet the claw-back card first goes through FanWalletModel.updateDefaultClawbackCard, and the
 * cached posting policy is updated before the view gets the result.
 */
package com.dranotix.presencesdk.resale;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.resale.fanwallet.FanWalletItem;
import com.dranotix.presencesdk.resale.fanwallet.FanWalletToken;
import com.dranotix.presencesdk.util.Log;

class FanWalletPresenter extends BasePresenter<FanWalletContract.View> implements FanWalletContract.Presenter {
    private static final String TAG = FanWalletPresenter.class.getSimpleName();
    private FanWalletModel mModel;

    FanWalletPresenter(FanWalletModel model) {
        mModel = model;
    }

    @Override
    public void fetchFanWalletToken() {
        mModel.fetchFanWalletToken(new TmxNetworkRequestListener() {

            @Override
            public void onResponse(@Nullable String response) {
                // The view may be gone when the response arrives, so nothing is parsed or shown
                // without it.
                if (getView() != null) {
                    Gson gson = new Gson();
                    FanWalletToken fanWalletToken = gson.fromJson(response, FanWalletToken.class);
                    getView().loadFanWallet(fanWalletToken.getToken(), mModel.getHostAccessToken(), mModel.getEventInfo());
                }
            }

            @Override
            public void onError(int statusCode, @Nullable String error) {
                if (getView() != null) {
                    getView().showErrorDialog();
                }
            }
        });
    }

    @Override
    public void executeGetSelectedJs(WebView mFanWalletWebView) {
        // While the page is not in stored-items mode, the script only switches the mode and
        // reports nothing, so a later evaluation is needed to get a result. Once in that mode, it
        // passes hasStored and the selected item as JSON to Android.onGettingResult.
        String javascriptCode = "var mode = FanWallet.getMode();\n" +
                "if(mode != 'STORED_WALLET_ITEMS_MODE') { \n" +
                "FanWallet.setMode('STORED_WALLET_ITEMS_MODE');\n" +
                "} else {var hasStored = FanWallet.hasStoredWalletItems();\n" +
                "var selectedItem = FanWallet.getSelectedWalletItem();\n" +
                "Android.onGettingResult(hasStored, JSON.stringify(selectedItem));\n}";
        mFanWalletWebView.evaluateJavascript(javascriptCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d(TAG, "Javascript evaluated: " + s);
            }
        });
    }

    @Override
    public void handleResult(String hasWallet, String selectedCardJson) {
        // Boolean.valueOf is true only for "true" in any letter case, so null or any other text
        // counts as no stored wallet.
        boolean hasSelectedCard = Boolean.valueOf(hasWallet);
        FanWalletItem.FundingInfo selectedCard = FanWalletItem.parseFanWalletCard(selectedCardJson);
        // Every branch finishes the view. A false flag or an unparsed card gives the just-removed
        // result; otherwise refund mode returns the card as the claw-back card and other modes
        // return it as the deposit card.
        if (mModel.isRefund()) {
            if (hasSelectedCard && selectedCard != null) {
                if (selectedCard.getClawback()) {
                    //credit card selected is clawback card, finish this view
                    getView().setCreditCardResult(selectedCard);
                    getView().finishView();
                } else {
                    updateClawbackAndFinish(selectedCard);
                }
            } else {
                getView().setJustRemovedCardResult();
                getView().finishView();
            }
        } else {
            if (hasSelectedCard && selectedCard != null) {
                getView().setDepositCardResult(selectedCard);
                getView().finishView();
            } else {
                getView().setJustRemovedCardResult();
                getView().finishView();
            }
        }
    }

    private void updateClawbackAndFinish(FanWalletItem.FundingInfo selectedCard) {
        // Set before the request, so the FundingInfo returned on success already carries the
        // claw-back flag.
        selectedCard.setClawback(true);
        if (getView() != null) {
            getView().showProgress(true);
        }
        mModel.updateDefaultClawbackCard(selectedCard, new TmxNetworkRequestListener() {
            @Override
            public void onResponse(String response) {
                // Runs before the view check, so the cached policy marks the new claw-back card
                // even if the view is gone. getCard() is the card that updateDefaultClawbackCard
                // matched.
                mModel.setClawbackFlagInPolicy(mModel.getCard().mId);
                if (getView() == null) {
                    return;
                }
                getView().showProgress(false);
                getView().setCreditCardResult(mModel.getFundingInfo());
                getView().finishView();
            }

            @Override
            public void onError(int statusCode, @Nullable String error) {
                if (getView() == null) {
                    return;
                }
                getView().showProgress(false);
                // Reached when the request fails, and also when the model finds no matching cached
                // card, which it reports as onError(-1, null).
                getView().setJustRemovedCardResult();
                getView().finishView();
            }
        });
    }
}
