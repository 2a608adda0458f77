/*
 * Lists every seat of one section and row as a separate line. The section label, row label and
 * seat array come from the launching intent, and the lines appear in a plain list view. If the
 * intent or any of the three extras is missing, the list gets no adapter and shows nothing.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.TmxBaseActivity;

public class SeatRangeActivity extends TmxBaseActivity {

	public static final String SEC_LABEL = "presence_sdk_extra_section_label";
	public static final String ROW_LABEL = "presence_sdk_extra_row_label";
	public static final String SEATS_ARRAY = "presence_sdk_extra_seats_array";

	/*--------NOTE: THIS IS NOT LOCALIZED----------------*/
	public static final String SEAT_INFO_TEMPLATE = "%s %s, %s %s, %s %s";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so any view lookup made while the base class
		// creates, such as getToolbar, can already find the inflated views.
		setContentView(R.layout.activity_seat_range);
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		if (intent != null) {
			String sec = intent.getStringExtra(SEC_LABEL);
			String row = intent.getStringExtra(ROW_LABEL);
			String[] seats = intent.getStringArrayExtra(SEATS_ARRAY);

			if (sec != null && row != null && seats != null) {
				for (int i = 0; i < seats.length; i++) {
					// Overwrites each entry of the intent's seat array in place. For section
					// "101", row "C" and seat "7", the line holds the section word, "101", the row
					// word, "C", the singular seat word and "7", arranged by SEAT_INFO_TEMPLATE.
					seats[i] = getFullDescription(sec, row, seats[i]);
				}
				ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, seats);
				ListView list = findViewById(R.id.presence_sdk_seat_list);
				if (list != null) {
					list.setAdapter(adapter);
				}
			}
		}
	}

	@Override
	protected Toolbar getToolbar() {
		return findViewById(R.id.presence_sdk_seat_range_toolbar);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's home button closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private String getFullDescription(String sec, String row, String seat) {
		// Quantity 1 selects the singular form of the seat word, since each line names exactly one
		// seat.
		return String.format(SEAT_INFO_TEMPLATE, getString(R.string.presence_sdk_transfer_section), sec,
		                     getString(R.string.presence_sdk_transfer_row), row,
		                     getResources().getQuantityString(R.plurals.presence_sdk_transfer_seat, 1), seat);
	}

}
