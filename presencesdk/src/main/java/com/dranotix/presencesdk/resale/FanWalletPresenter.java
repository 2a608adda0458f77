/*
 * Drives the fan wallet web screen. It fetches a wallet token through the model and asks the view
 * to load the wallet with it, together with the host token and the event. It then reads the user's
 * choice out of the page by script. handleResult turns a selected flag and card JSON into a
 * deposit card, clawback card or removed-card result, then closes the view. In refund mode, a card
 * not yet flagged for clawback first goes through the model's server update, and the view finishes
 * from that update's callback.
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

class FanWalletPresenter extends BasePresenter<FanWalletContract.View>
        implements FanWalletContract.Presenter {
    private static final String TAG = FanWalletPresenter.class.getSimpleName();
    private FanWalletModel mModel;

    FanWalletPresenter(FanWalletModel model) {
        mModel = model;
    }

    @Override
    public void fetchFanWalletToken() {
        mModel.fetchFanWalletToken(new TmxNetworkRequestListener() {
            @Override
            public void onResponse(@Nullable String s) {
                // When no view is attached at callback time, the response is dropped.
                if (getView() != null) {
                    Gson gson = new Gson();
                    // The body is parsed as JSON into FanWalletToken. The host token and the event
                    // come from the model.
                    FanWalletToken fanWalletToken = gson.fromJson(s, FanWalletToken.class);
                    getView().loadFanWallet(fanWalletToken.getToken(), mModel.getHostAccessToken(),
                            mModel.getEventInfo());
                }
            }

            @Override
            public void onError(int i, @Nullable String s) {
                if (getView() != null) {
                    getView().showErrorDialog();
                }
            }
        });
    }

    @Override
    public void executeGetSelectedJs(WebView mWebView) {
        // The script works in two steps. If the wallet is not in stored-items mode, it only
        // switches the mode and reports nothing, so a second call is needed to read the choice.
        // Once in that mode, it passes whether stored items exist, plus the selected item as JSON,
        // to the page's Android interface.
        final String javascriptFunc = "var mode = FanWallet.getMode();\n" +
                "if(mode != 'STORED_WALLET_ITEMS_MODE') { \n" +
                "FanWallet.setMode('STORED_WALLET_ITEMS_MODE');\n" +
                "} else {" +
                "var hasStored = FanWallet.hasStoredWalletItems();\n" +
                "var selectedItem = FanWallet.getSelectedWalletItem();\n" +
                "Android.onGettingResult(hasStored, JSON.stringify(selectedItem));\n" +
                "}";
        mWebView.evaluateJavascript(javascriptFunc, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.d(TAG, "Javascript evaluated: " + value);
            }
        });
    }

    @Override
    public void handleResult(String selected, String card) {
        // Boolean.valueOf is true only for "true" in any case, so null or any other text counts as
        // not selected.
        boolean isSelected = Boolean.valueOf(selected);
        FanWalletItem.FundingInfo fundingInfo = FanWalletItem.parseFanWalletCard(card);
        // In refund mode, a card already flagged as clawback is returned as it is. An unflagged
        // card is first made the clawback card on the server.
        if (mModel.isRefund()) {
            if (!isSelected || fundingInfo == null) {
                getView().setJustRemovedCardResult();
                getView().finishView();
            } else if (fundingInfo.getClawback()) {
                getView().setCreditCardResult(fundingInfo);
                getView().finishView();
            } else {
                updateClawbackAndFinish(fundingInfo);
            }
        } else {
            if (!isSelected || fundingInfo == null) {
                getView().setJustRemovedCardResult();
                getView().finishView();
            } else {
                getView().setDepositCardResult(fundingInfo);
                getView().finishView();
            }
        }
    }

    private void updateClawbackAndFinish(final FanWalletItem.FundingInfo selectedCardInfo) {
        // The flag is set before the request, so the funding info returned on success already
        // reads as clawback, since the model stores this same object.
        selectedCardInfo.setClawback(true);

        if (getView() != null) {
            getView().showProgress(true);
        }

        mModel.updateDefaultClawbackCard(selectedCardInfo, new TmxNetworkRequestListener() {
            @Override
            public void onResponse(String s) {
                // getCard() was set by updateDefaultClawbackCard before the request went out, so
                // it names the card just edited.
                mModel.setClawbackFlagInPolicy(mModel.getCard().mId);
                if (getView() != null) {
                    getView().showProgress(false);
                    getView().setCreditCardResult(mModel.getFundingInfo());
                    getView().finishView();
                }
            }

            @Override
            public void onError(int i, @Nullable String s) {
                if (getView() != null) {
                    getView().showProgress(false);
                    // On failure, the view gets a removed-card result instead of the picked card.
                    getView().setJustRemovedCardResult();
                    getView().finishView();
                }
            }
        });
    }
}
