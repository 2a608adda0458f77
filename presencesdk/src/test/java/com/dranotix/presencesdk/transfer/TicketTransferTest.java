/*
 * Sends seat 1 of Night Concert to a friend's email address and checks the transfer the server
 * recorded, the ticket's pending status and the card's sent-to texts.
 */
package com.dranotix.presencesdk.transfer;

import static com.dranotix.presencesdk.HostAppExample.textsOn;
import static org.junit.Assert.assertEquals;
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

/** Sending a ticket to a friend by email from the tickets screen: the server holds it pending and the card says so. */
@RunWith(RobolectricTestRunner.class)
public class TicketTransferTest {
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

    /** The fan sends seat 1 of the concert to Fred, at an email address or a phone number. */
    private FanOnTickets sendSeatOne(String to) {
        fan = FanOnTickets.open("fan@example.com", "host-pass-1", "Night Concert");
        fan.sendTo("Fred", "Friend", to, "Seat 1");
        // Waits for the server to record the transfer, then settles the screen so the card shows
        // the new state.
        HostAppExample.waitFor(() -> !server.transfers("fan@example.com").isEmpty());
        FanOnTickets.settle();
        return fan;
    }

    private JsonObject ticket(String id) {
        // Finds the server's record of one ticket by id; get() throws if it is missing.
        return server.tickets("fan@example.com").stream().filter(t -> t.get("ticket_id").getAsString().equals(id)).findFirst().get();
    }

    @Test
    public void sendsATicketByEmail() {
        FanOnTickets fan = sendSeatOne("friend@example.com");
        JsonObject transfer = server.transfers("fan@example.com").get(0);
        assertEquals("friend@example.com", transfer.getAsJsonObject("recipient").get("email").getAsString());
        // Picking Seat 1 sends only ticket HT1.
        assertEquals("[\"HT1\"]", transfer.get("ticket_ids").toString());
        assertEquals("TRANSFER PENDING", ticket("HT1").get("transfer_status").getAsString());
        // The card names the recipient and offers to cancel the transfer.
        assertTrue(textsOn(fan.screen()).containsAll(java.util.List.of("1 ticket sent to", "Fred Friend", "Cancel Transfer")));
    }
}
