/*
 * A horizontal row that shows a label and a formatted amount, for one line of a price breakdown.
 * The constructor inflates the layout and caches both text views, bind fills them in, and
 * setTotalStyle bolds both for a total row.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.CurrencyExtKt;

import java.util.Locale;

public class PriceBreakdownItemView extends LinearLayout {
    private TextView priceDescription;
    private TextView priceValue;

    public PriceBreakdownItemView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);

        View root = inflate(getContext(), R.layout.presence_sdk_fragment_ticketdetailsitem_price_item, this);
        priceDescription = root.findViewById(R.id.presence_sdk_tv_price_description);
        priceValue = root.findViewById(R.id.presence_sdk_tv_price_value);
    }

    public void bind(String description, String currency, double price) {
        priceDescription.setText(description);
        // Two decimals in the device locale: 12.5 becomes "12.50" in English but "12,50" in a
        // comma-decimal locale, and that string goes to the currency formatter.
        String tmpPrice = String.format(Locale.getDefault(),"%.2f",price);
        String ticketPriceWithUnit = CurrencyExtKt.getFormattedPriceWithCurrencyByLocale(tmpPrice, currency);
        priceValue.setText(ticketPriceWithUnit);
    }

    public void bind(String description, double value) {
        priceDescription.setText(description);

        // This overload ignores currency and always prefixes "$", so a value of 3 shows as
        // "$3.00".
        String currencySymbol = "$";

        String ticketPriceWithUnit = String.format("%s%s", currencySymbol,
                                                   String.format(Locale.getDefault(), "%.2f", value));
        priceValue.setText(ticketPriceWithUnit);
    }

    public void setTotalStyle() {
        // Passing the current typeface keeps its family and only adds bold.
        priceDescription.setTypeface(priceDescription.getTypeface(), Typeface.BOLD);
        priceValue.setTypeface(priceValue.getTypeface(), Typeface.BOLD);
    }
}
