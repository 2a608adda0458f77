/*
 * Splits the fixed-price page into a view that shows the price and advances, and a presenter that
 * drives it.
 */
package com.dranotix.presencesdk.resale;

public interface TmxResaleFixedPriceContract {

    interface View {

        void setPrice( String sPrice);

        void enableNext();

        void showNextPage( String salePrice, String listedPrice);
    }

    interface Presenter {

        void start();

        void onNextTapped();
    }
}
