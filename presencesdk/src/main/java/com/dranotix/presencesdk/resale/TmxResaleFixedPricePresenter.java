/*
 * Reads the fixed listing price from the posting policy cache, shows it formatted in the device's
 * currency, and passes the raw value on when Next is tapped.
 */
package com.dranotix.presencesdk.resale;

import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.resale.posting.PostingPolicyCache;

import java.text.NumberFormat;
import java.util.Locale;

class TmxResaleFixedPricePresenter extends BasePresenter<TmxResaleFixedPriceContract.View> implements TmxResaleFixedPriceContract.Presenter {
    /**
     * Used when the cache has no fixed price, so the page then shows zero.
     */
    private String mPrice = "0";

    @Override
    public void start() {
        String fixedPrice = PostingPolicyCache.getInstance().getFixedPriceListing();
        if ( fixedPrice != null) {
            mPrice = fixedPrice;
        }
        getView().setPrice(formatPrice(mPrice));
        getView().enableNext();
    }

    @Override
    public void onNextTapped() {
        getView().showNextPage( mPrice, mPrice );
    }

    /**
     * Formats with the default locale's currency, so in a US locale "25" becomes "$25.00". A value
     * that does not parse as a double gives null instead.
     */
    private String formatPrice(String price) {
        NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
        String formattedPrice = price ;
        try {
            double parsedPrice = Double.parseDouble(price);
            formattedPrice = formatter.format(parsedPrice);
        } catch (Exception e) { //NOSONAR
            formattedPrice = null;
        }
        return formattedPrice;
    }
}
