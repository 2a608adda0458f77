/*
 * Shows a one-screen introduction to rotating barcodes; it is an activity, not a view. Its button
 * closes the screen, and the second item's text is rendered from an HTML-formatted string
 * resource. The link hands off to TmxTicketBarcodePagerView.startFTUEBarcodeURL, with this
 * activity as the caller.
 */
package com.dranotix.presencesdk.event_tickets;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranotix.presencesdk.R;

public final class FtueRotatingBarcodeView extends AppCompatActivity {
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presence_sdk_activity_ftue_barcode);
		Button gotItButton = findViewById(R.id.presence_sdk_ftue_button);
		gotItButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView text2 = findViewById(R.id.presence_sdk_ftue_item2_text);

		// Html.fromHtml turns the resource's markup into styled text, so the tags are not shown
		// literally.
		text2.setText(Html.fromHtml(getString(R.string.presence_sdk_ftue_barcode_item2_text)));
		TextView link = findViewById(R.id.presence_sdk_ftue_link);
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TmxTicketBarcodePagerView.startFTUEBarcodeURL(FtueRotatingBarcodeView.this);
			}
		});
	}
}
