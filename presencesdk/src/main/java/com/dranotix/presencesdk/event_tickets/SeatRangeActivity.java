/*
 * Shows one list row per seat for a single section and row, each reading section, row and seat
 * with their localized labels. The caller passes the section, row and seat array as Intent extras
 * under the three keys below, and the Up button closes the screen.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.TmxBaseActivity;

public class SeatRangeActivity extends TmxBaseActivity {

    public static final String SEC_LABEL = "presence_sdk_extra_section_label";
    public static final String ROW_LABEL = "presence_sdk_extra_row_label";
    public static final String SEATS_ARRAY = "presence_sdk_extra_seats_array";

    /**
     * Three label and value pairs, filled in order by getFullDescription.
     */
    public static final String SEAT_INFO_TEMPLATE = "%s %s, %s %s, %s %s";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the toolbar returned by getToolbar already
        // exists if the base class asks for it during creation.
        setContentView(R.layout.activity_seat_range);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            String sec = intent.getStringExtra(SEC_LABEL);
            String row = intent.getStringExtra(ROW_LABEL);
            String[] seats = intent.getStringArrayExtra(SEATS_ARRAY);

            // All three extras are required; if any is missing, the list gets no adapter and stays
            // empty.
            if (sec != null && row != null && seats != null) {
                // The array is copied so the formatting below writes to a new array, not the one
                // read from the Intent.
                seats = seats.clone();
                for (int i = 0; i < seats.length; i++) {
                    String s = getFullDescription(sec, row, seats[i]);
                    // Overwrites the copied array in place, so the adapter shows the formatted
                    // lines. For example, seats {"5", "6"} give two lines with the same section
                    // and row.
                    seats[i] = s;
                }
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, seats);
                ListView lv = findViewById(R.id.presence_sdk_seat_list);
                if (lv != null) {
                    lv.setAdapter(arrayAdapter);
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
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String getFullDescription(String sec, String row, String seat) {

        String seatLabel = getString(R.string.presence_sdk_transfer_section);
        String rowLabel = getString(R.string.presence_sdk_transfer_row);
        // Quantity 1 selects the singular seat label, since each line names one seat. With section
        // 101, row B and seat 5, the result is the section label, 101, the row label, B, the seat
        // label, 5.
        String seatsLabel = getResources().getQuantityString(R.plurals.presence_sdk_transfer_seat, 1);

        return (String.format(SEAT_INFO_TEMPLATE, seatLabel, sec, rowLabel, row, seatsLabel, seat));
    }

}
