/*
 * Defines the contract for the resale price screen. The Presenter handles lifecycle,
 * instance-state saving, keypad button and delete input, and listed-price lookups. The View shows
 * prices, guidance, payout and descriptions, turns the next step on or off, and shows errors using
 * TmxResalePriceModel.TmxPostingPriceError. showNextPage receives the saved ticket file name and
 * the chosen price.
 */
package com.dranotix.presencesdk.resale;

import android.os.Bundle;

public interface TmxResalePriceContract {

    interface Presenter {

        void start();

        void saveInstanceState(Bundle outState);

        boolean isHost();

        void handleButtonPress(int buttonId);

        void handleDelete();

        boolean getListedPrice(boolean getValue);
    }

    interface View {

        void setupView();

        void setOriginalTicketPrice(String originalTicketPrice);

        void setPriceTitle(boolean isHost);

        void setPriceGuidance(String maxPrice);

        void setPrice(String price);

        void setPriceDescription(int minPrice,
                                 boolean isHost);

        void setPayoutPrice(String payoutPrice,
                            int price,
                            boolean isHost);

        void setPriceDescription(float maxPrice,
                                 float minPrice,
                                 int stringResId,
                                 boolean isHost);

        void enableNext(boolean isEnabled);

        void setEnabledPriceDescription(boolean isEnabled);

        void showNextPage(String fileName, String price);

        void showError(TmxResalePriceModel.TmxPostingPriceError error);
    }
}
