package com.dranotix.presencesdk.resale;

import static com.dranotix.presencesdk.HostAppExample.textsOn;
import static com.dranotix.presencesdk.HostAppExample.waitFor;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.dialog;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.find;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranotix.presencesdk.event_tickets.FanOnTickets;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Reselling a ticket through the SDK's own dialog: list it at a price, change the price, take the listing down. */
@RunWith(RobolectricTestRunner.class)
public class TicketResaleTest {
    private StandInServer server;
    private FanOnTickets fan;

    @Before
    public void startServer() {
        server = StandInServer.start(8080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Types a price on the keypad and goes through payment to the confirmation page's button. */
    private void price(String digits, String confirm) {
        for (char c : digits.toCharArray()) tap(find(dialog(), String.valueOf(c)));
        tap(find(dialog(), "Payment"));
        tap(find(dialog(), "Confirm"));
        waitFor(() -> find(dialog(), confirm).isEnabled()); // the seller profile has come
        tap(find(dialog(), confirm));
    }

    /** The fan opens the event again, as from the list, and sees what the server now holds. */
    private void reopen(String waitingFor) {
        fan.tickets = Robolectric.buildActivity(TmxEventTicketsView.class, fan.tickets.getIntent()).setup().get();
        waitFor(() -> find(fan.screen(), waitingFor) != null);
    }

    private double amount() {
        return server.postings("season@example.com").get(0).get("amount").getAsDouble();
    }

    @Test
    public void postsEditsAndCancelsAListing() {
        fan = FanOnTickets.open("season@example.com", "team-pass-1", "Home Game 1");
        tap(find(fan.screen(), "Sell"));
        tap(find(dialog(), "Seat 7"));
        tap(find(dialog(), "Set Price"));
        price("90", "Sell 1 Ticket");
        assertTrue(waitFor(() -> !server.postings("season@example.com").isEmpty()));
        assertEquals(81.0, amount(), 0.001);
        assertEquals("check", server.postings("season@example.com").get(0).get("payout_method").getAsString());

        reopen("Edit Listing");
        assertTrue(textsOn(fan.screen()).contains("You will receive $81.00 when it sells"));
        tap(find(fan.screen(), "Edit Listing"));
        tap(find(dialog(), "Price per ticket"));
        price("120", "Save");
        assertTrue(waitFor(() -> amount() == 108.0));

        reopen("Cancel Listing");
        tap(find(fan.screen(), "Cancel Listing"));
        tap(find(dialog(), "Okay"));
        assertTrue(waitFor(() -> server.postings("season@example.com").isEmpty()));
        reopen("Sell");
        assertEquals("AVAILABLE", server.tickets("season@example.com").get(0).get("posting_status").getAsString());
        assertTrue(textsOn(fan.screen()).contains("View Barcode"));
    }
}
