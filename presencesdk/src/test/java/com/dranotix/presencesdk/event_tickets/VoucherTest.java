/*
 * Adds a parking item to the added values of the fan's first ticket on the server, then opens
 * Night Concert. It taps View Barcode and builds TmxTicketAccessPagerView from the intent that tap
 * started. It waits for the Vouchers tab, taps it and checks that the parking label and the
 * voucher view show.
 */
package com.dranotix.presencesdk.event_tickets;

import static com.dranotix.presencesdk.HostAppExample.waitFor;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.dranotix.presencesdk.R;
import com.dranotix.stubserver.StandInServer;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ticket access: an added-value item of a ticket (parking) shows on the Vouchers tab beside the tickets. */
@RunWith(RobolectricTestRunner.class)
public class VoucherTest {
    @Test
    public void aTicketsAddedValueShowsAsAVoucher() {
        StandInServer server = StandInServer.start(8080);
        try {
            // The server-side ticket is changed before the screen opens, so the added value
            // arrives with the first load.
            server.tickets("fan@example.com").get(0).add("added_values", JsonParser.parseString(
                    "[{\"type\":\"PARKING\",\"label\":\"Parking Lot B\",\"barcode\":\"PK-481\"}]"));
            FanOnTickets fan = FanOnTickets.open("fan@example.com", "host-pass-1", "Night Concert");
            tap(find(fan.screen(), "View Barcode"));
            TmxTicketAccessPagerView access = Robolectric.buildActivity(TmxTicketAccessPagerView.class,
                    shadowOf(fan.tickets).getNextStartedActivity()).setup().get();
            View screen = access.getWindow().getDecorView();
            // The tab appears only once loading ends, so find is polled until it returns a view.
            assertTrue(waitFor(() -> find(screen, "Vouchers") != null));
            tap(find(screen, "Vouchers"));
            assertTrue(find(screen, "Parking Lot B") != null);
            // isShown also requires every ancestor to be visible, so this checks that the Vouchers
            // page is the one on screen.
            assertTrue(screen.findViewById(R.id.presence_sdk_voucher_view).isShown());
        } finally {
            server.stop();
        }
    }
}
