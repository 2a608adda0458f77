/*
 * Checks a team member's transfer in two ways. The first test runs against a StandInServer. It
 * opens Home Game 1, sends seats 7 and 8 and waits for the server to record the transfer. It then
 * checks the pending card, cancels through the confirmation dialog and waits until the server
 * shows every ticket available again. The second test needs no server: it parses a transfer that
 * lists no tickets and checks that TmxFakeTicketHelper takes the seat labels from the event
 * tickets linked to it by transfer id.
 */
package com.dranotix.presencesdk.event_tickets;

import static com.dranotix.presencesdk.HostAppExample.textsOn;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.dialog;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.find;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.dranotix.presencesdk.HostAppExample;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;
import com.dranotix.presencesdk.transfer.TmxTransferDetailsResponseBody;
import com.dranotix.stubserver.StandInServer;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A team member's transfer: the pending card stays once the price codes arrive, and cancelling it gives the seats back. */
@RunWith(RobolectricTestRunner.class)
public class TeamTransferCardTest {
    @Test
    public void teamMemberSeesAndCancelsThePendingTransfer() {
        StandInServer server = StandInServer.start(8080);
        try {
            FanOnTickets fan = FanOnTickets.open("season@example.com", "team-pass-1", "Home Game 1");
            // The recipient's first and last names are passed separately; the card later shows
            // them joined as "Jon Park".
            fan.sendTo("Jon", "Park", "jon.park@example.net", "Seat 7", "Seat 8");
            HostAppExample.waitFor(() -> !server.transfers("season@example.com").isEmpty());
            FanOnTickets.settle();
            // The pending card shows the count of seats sent, the recipient's full name and the
            // button that cancels.
            assertTrue(textsOn(fan.screen()).containsAll(List.of("2 tickets sent to", "Jon Park", "Cancel Transfer")));

            tap(find(fan.screen(), "Cancel Transfer"));
            // Cancelling asks for confirmation first; only tapping Okay in that dialog sends the
            // cancel.
            tap(find(dialog(), "Okay"));
            // allMatch waits until every ticket of the account is AVAILABLE, not just the two that
            // were sent.
            HostAppExample.waitFor(() -> server.tickets("season@example.com").stream()
                    .allMatch(t -> t.get("transfer_status").getAsString().equals("AVAILABLE")));
            FanOnTickets.settle();
            assertFalse(textsOn(fan.screen()).contains("Cancel Transfer"));
            // Section 212, row F and seats 7 and 8 show again as the member's own.
            assertTrue(textsOn(fan.screen()).containsAll(List.of("212", "F", "7", "8")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aTransferListingNoTicketsTakesItsSeatsFromTheEventTickets() {
        Gson gson = new Gson();
        // ticket_count 0 and an empty tickets array: the transfer itself names no seats.
        TmxTransferDetailsResponseBody.TmxTransferDetailItem transfer = gson.fromJson(
                "{\"transfer_id\":\"T1\",\"status\":\"pending\",\"ticket_count\":0,\"tickets\":[]}",
                TmxTransferDetailsResponseBody.TmxTransferDetailItem.class);
        // Its transfer block carries the same transfer_id, T1, which ties this ticket to the
        // transfer above.
        TmxEventTicketsResponseBody.EventTicket sent = gson.fromJson(
                "{\"seat_label\":\"7\",\"section_label\":\"212\",\"row_label\":\"F\",\"transfer\":{\"transfer_id\":\"T1\"}}",
                TmxEventTicketsResponseBody.EventTicket.class);
        // A blank TmEvent is enough to build the helper for this check.
        TmxEventListModel.EventInfo event = new TmxEventListModel.EventInfo(new TmxEventListResponseBody.TmEvent());
        TmxEventTicketsResponseBody.EventTicket card = new TmxFakeTicketHelper(RuntimeEnvironment.getApplication(), event)
                .createFakeTicket(transfer, List.of(sent));
        // The single linked ticket gives the single bundled label "7".
        assertEquals(List.of("7"), card.mBundledSeatLabelList);
    }
}
