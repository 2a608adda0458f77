/*
 * Sends seat 1 to a phone number instead of an email address. It checks the recipient's phone
 * field on the recorded transfer, the ticket's pending status and the name shown on the card.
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

/** Sending a ticket to a friend's phone number: the server gets the phone field of the recipient. */
@RunWith(RobolectricTestRunner.class)
public class TicketTransferBySmsTest {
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
        // Returns only once the server has recorded a transfer, so the test can read it at index
        // 0.
        HostAppExample.waitFor(() -> !server.transfers("fan@example.com").isEmpty());
        FanOnTickets.settle();
        return fan;
    }

    private JsonObject ticket(String id) {
        // Finds the server's record of one ticket by id; get() throws if it is missing.
        return server.tickets("fan@example.com").stream().filter(t -> t.get("ticket_id").getAsString().equals(id)).findFirst().get();
    }

    @Test
    public void sendsATicketToAPhoneNumber() {
        FanOnTickets fan = sendSeatOne("2125550123");
        JsonObject recipient = server.transfers("fan@example.com").get(0).getAsJsonObject("recipient");
        // A recipient given as digits only is sent, unchanged, as the phone field.
        assertEquals("2125550123", recipient.get("phone").getAsString());
        assertEquals("TRANSFER PENDING", ticket("HT1").get("transfer_status").getAsString());
        assertTrue(textsOn(fan.screen()).contains("Fred Friend"));
    }
}
