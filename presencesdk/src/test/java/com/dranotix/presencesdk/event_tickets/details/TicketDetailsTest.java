package com.dranotix.presencesdk.event_tickets.details;

import static com.dranotix.presencesdk.HostAppExample.textsOn;
import static com.dranotix.presencesdk.HostAppExample.waitFor;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.*;
import static org.junit.Assert.assertTrue;

import com.dranotix.presencesdk.event_tickets.FanOnTickets;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A ticket's details: one row a fact, each label with its value (seat, barcode). */
@RunWith(RobolectricTestRunner.class)
public class TicketDetailsTest {
    @Test
    public void ticketDetailsListTheSeatAndBarcode() {
        StandInServer server = StandInServer.start(8080);
        try {
            FanOnTickets fan = FanOnTickets.open("fan@example.com", "host-pass-1", "Night Concert");
            tap(find(fan.screen(), "Ticket Details"));
            assertTrue(waitFor(() -> textsOn(dialog()).containsAll(List.of("Seat Location", "101/A/1", "Barcode Number", "481000000001"))));
        } finally {
            server.stop();
        }
    }
}
