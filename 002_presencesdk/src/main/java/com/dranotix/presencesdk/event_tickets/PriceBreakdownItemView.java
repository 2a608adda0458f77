/*
 * One horizontal row of the price breakdown, pairing a description with a dollar amount. bind
 * fills in the row, and setTotalStyle bolds it for the total line.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranotix.presencesdk.R;

import java.util.Locale;

/**
 * A custom view representing a price item used in the price breakdown section inside the Ticket Details screen.
 */
public class PriceBreakdownItemView extends LinearLayout {

	private TextView priceDescription;
	private TextView priceValue;

	public PriceBreakdownItemView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
		View view = inflate(getContext(), R.layout.presence_sdk_fragment_ticketdetailsitem_price_item, this);
		priceDescription = view.findViewById(R.id.presence_sdk_tv_price_description);
		priceValue = view.findViewById(R.id.presence_sdk_tv_price_value);
	}

	public void bind(String description, double value) {
		priceDescription.setText(description);

		String currencySymbol = "$";

		// The amount is rounded to two decimals in the device locale and prefixed with a fixed
		// "$". For example, 12.5 gives "$12.50", or "$12,50" where the locale uses a decimal
		// comma.
		String ticketPriceWithUnit = String.format("%s%s", currencySymbol,
		                                           String.format(Locale.getDefault(), "%.2f", value));
		priceValue.setText(ticketPriceWithUnit);
	}

	/**
	 * Applying 'total price' styling to the current view.
	 */
	public void setTotalStyle() {
		// Keeps the current typeface and only adds bold.
		priceDescription.setTypeface(priceDescription.getTypeface(), Typeface.BOLD);
		priceValue.setTypeface(priceValue.getTypeface(), Typeface.BOLD);
	}
}
