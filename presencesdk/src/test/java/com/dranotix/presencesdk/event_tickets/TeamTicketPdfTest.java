package com.dranotix.presencesdk.event_tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.dranotix.presencesdk.R;
import com.dranotix.stubserver.StandInServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Team tickets carry no order id: each PDF, saved under the temp name, still opens for the viewer the chooser starts. */
@RunWith(RobolectricTestRunner.class)
public class TeamTicketPdfTest {
    @Test
    public void eachSeatsPdfOpensThroughTheProvider() throws Exception {
        StandInServer server = StandInServer.start(8080);
        try {
            for (JsonObject ticket : server.tickets("season@example.com")) {
                ticket.addProperty("third_party_resale", true);
                ticket.addProperty("order_status", "COMPLETED");
                ticket.addProperty("third_party", true);
            }
            FanOnTickets fan = FanOnTickets.open("season@example.com", "team-pass-1", "Home Game 1");
            // A third-party card hides its seat behind the info icon; the pager holds seat 7's card, then seat 8's.
            ViewGroup pager = fan.screen().findViewById(R.id.presence_sdk_vp_event_tickets);
            List<String> seats = new ArrayList<>();
            for (int card = 0; card < 2; card++) {
                FanOnTickets.tap(pager.getChildAt(card).findViewById(R.id.presence_sdk_btn_download_pdf));
                String text = new String(fan.pdfTheViewerReads());
                Matcher seat = Pattern.compile("Seat (\\S+) ").matcher(text);
                assertTrue(text, text.startsWith("%PDF-") && seat.find());
                seats.add(seat.group(1));
            }
            assertEquals(List.of("7", "8"), seats);
        } finally {
            server.stop();
        }
    }
}
