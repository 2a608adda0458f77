/*
 * Sends seat 1 of Night Concert to a friend, cancels the transfer from the ticket card, and checks
 * three things: the server marks the transfer canceled, the ticket is available again, and the
 * card no longer offers the cancel.
 */
package com.dranotix.presencesdk.transfer;

import static com.dranotix.presencesdk.HostAppExample.textsOn;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.dialog;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.find;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.dranotix.presencesdk.HostAppExample;
import com.dranotix.presencesdk.event_tickets.FanOnTickets;
import com.dranotix.stubserver.StandInServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Taking back a ticket sent to a friend: the server cancels the transfer and the ticket is the fan's again. */
@RunWith(RobolectricTestRunner.class)
public class CancelTransferTest {
    private StandInServer server;
    /**
     * Set by sendSeatOne; the test also keeps the returned value in a local of the same name.
     */
    private FanOnTickets fan;

    @Before
    public void startServer() {
        server = StandInServer.start(8080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The fan sends seat 1 of the concert to Fred, at an email address or a phone number. */
    private FanOnTickets sendSeatOne(String to) {
        fan = FanOnTickets.open("fan@example.com", "host-pass-1", "Night Concert");
        fan.sendTo("Fred", "Friend", to, "Seat 1");
        // Returns only after the server has recorded a transfer, and lets the screen settle before
        // handing it back.
        HostAppExample.waitFor(() -> !server.transfers("fan@example.com").isEmpty());
        FanOnTickets.settle();
        return fan;
    }

    private JsonObject ticket(String id) {
        // get() throws if the fan holds no ticket with that id.
        return server.tickets("fan@example.com").stream().filter(t -> t.get("ticket_id").getAsString().equals(id)).findFirst().get();
    }

    @Test
    public void cancellingATransferGivesTheTicketBack() {
        FanOnTickets fan = sendSeatOne("friend@example.com");
        tap(find(fan.screen(), "Cancel Transfer"));
        // The cancel must be confirmed in the dialog that opens.
        tap(find(dialog(), "Okay"));
        // Waits on the ticket's state on the server, not on the screen; settle then lets the card
        // refresh before it is checked.
        HostAppExample.waitFor(() -> ticket("HT1").get("transfer_status").getAsString().equals("AVAILABLE"));
        FanOnTickets.settle();
        assertEquals("CANCELED", server.transfers("fan@example.com").get(0).get("status").getAsString());
        assertFalse(textsOn(fan.screen()).contains("Cancel Transfer"));
    }
}
