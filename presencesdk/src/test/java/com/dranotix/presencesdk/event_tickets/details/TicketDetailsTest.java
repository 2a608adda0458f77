package com.dranotix.presencesdk.event_tickets.details;

import static com.dranotix.presencesdk.HostAppExample.textsOn;
import static com.dranotix.presencesdk.HostAppExample.waitFor;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.*;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.FanOnTickets;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A ticket's details: one row a fact, each label with its value (seat, barcode), and at the foot the price codes the
 * additional-info call (a team account's) added to the ticket.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketDetailsTest {
    @Test
    public void ticketDetailsListTheSeatBarcodeAndPriceCode() {
        StandInServer server = StandInServer.start(8080);
        try {
            FanOnTickets fan = FanOnTickets.open("season@example.com", "team-pass-1", "Home Game 1");
            tap(find(fan.screen(), "Ticket Details"));
            assertTrue(waitFor(() -> textsOn(dialog()).containsAll(List.of("Seat Location", "212/F/7", "Barcode Number", "772000000001"))));
            RecyclerView rows = dialog().findViewById(R.id.presence_sdk_ticket_details_list);
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            assertTrue(waitFor(() -> textsOn(dialog()).contains("STD-60")));
        } finally {
            server.stop();
        }
    }
}
