package com.dranotix.presencesdk.resale;

import static com.dranotix.presencesdk.HostAppExample.textsOn;
import static com.dranotix.presencesdk.HostAppExample.waitFor;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.*;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dranotix.presencesdk.event_tickets.FanOnTickets;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A fan-to-fan exchange event: the fan is told first, then the ticket goes at the policy's fixed price, no keypad. */
@RunWith(RobolectricTestRunner.class)
public class FixedPriceResaleTest {
    @Test
    public void aFanToFanTicketIsListedAtTheFixedPrice() {
        StandInServer server = StandInServer.start(8080);
        try {
            // This event flag is what switches the Sell flow to the fixed-price path.
            server.event("AE1").addProperty("f2f_exchange_enabled", true);
            FanOnTickets fan = FanOnTickets.open("season@example.com", "team-pass-1", "Home Game 1");
            tap(find(fan.screen(), "Sell"));
            // The notice must come before the seat list.
            assertTrue(textsOn(dialog()).contains("Fixed price details"));
            tap(find(dialog(), "Continue"));
            View sheet = dialog();
            tap(find(sheet, "Seat 7"));
            tap(find(sheet, "Set Price"));
            // The price is never typed; the page must show it already set at $60.00.
            assertTrue(waitFor(() -> textsOn(sheet).containsAll(List.of("$60.00", "These tickets sell at a fixed price."))));
            tap(find(sheet, "Payment"));
            tap(find(sheet, "Confirm"));
            // At the fixed price the fan earns the full listed amount: listed at 60, earns 60.
            assertTrue(waitFor(() -> textsOn(sheet).containsAll(List.of("1 ticket listed at $60.00", "You earn $60.00 per ticket"))));
        } finally {
            server.stop();
        }
    }
}
