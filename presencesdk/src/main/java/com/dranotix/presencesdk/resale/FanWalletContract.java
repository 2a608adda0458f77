/*
 * Declares both sides of the FanWallet screen. The presenter fetches the token, queries the wallet
 * page and interprets its result; the view loads the page, shows progress or errors and finishes
 * with one card result.
 */
package com.dranotix.presencesdk.resale;

import android.webkit.WebView;

import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.resale.fanwallet.FanWalletItem;

interface FanWalletContract {
    interface View {
        void showProgress(boolean isShow);

        void finishView();

        void loadFanWallet(String token, String hostAccessToken, TmxEventListModel.EventInfo event);

        void showErrorDialog();

        void setCreditCardResult(FanWalletItem.FundingInfo selectedCard);

        void setDepositCardResult(FanWalletItem.FundingInfo selectedCard);

        void setJustRemovedCardResult();
    }

    interface Presenter {
        void fetchFanWalletToken();

        void executeGetSelectedJs(WebView mFanWalletWebView);

        void handleResult(String hasWallet, String selectedCardJson);
    }
}
