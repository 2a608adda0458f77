/*
 * Runs the tickets screen under Robolectric against a StandInServer on port 8080, which is started
 * before and stopped after each test. The first test lengthens every seat label on the server and
 * sends two seats to a friend. Once the server records the transfer, it taps the card's shown info
 * icon and builds the seat list from the intent that tap started. The second test builds the same
 * seat list straight from extras, then recreates it to check that its lines survive a rotation.
 */
package com.dranotix.presencesdk.event_tickets;

import static com.dranotix.presencesdk.HostAppExample.textsOn;
import static com.dranotix.presencesdk.HostAppExample.waitFor;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.find;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dranotix.presencesdk.R;
import com.dranotix.stubserver.StandInServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** A sent pair of seats whose range doesn't fit on its card: the card's info icon opens the list of those seats. */
@RunWith(RobolectricTestRunner.class)
public class SeatRangeTest {
    // Robolectric's text layout measures no widths, so it cuts a line only where the text breaks: the long labels break too.
    private static final String LABEL = "Lower Level Box along the Left Aisle\nSeat ";
    /**
     * Each test gets its own instance, since a fresh one is started in startServer and stopped in
     * stopServer on the fixed port.
     */
    private StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start(8080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aCutOffSeatRangeOpensTheSeatList() {
        for (JsonObject ticket : server.tickets("fan@example.com")) {
            // The server's ticket objects are changed in place before the fan opens the screen, so
            // the cards load the longer labels; seat "1" becomes LABEL + "1", which holds a line
            // break.
            ticket.addProperty("seat_label", LABEL + ticket.get("seat_label").getAsString());
        }
        FanOnTickets fan = FanOnTickets.open("fan@example.com", "host-pass-1", "Night Concert");
        // The seat texts passed here must match what the cards now show, "Seat " followed by the
        // lengthened label.
        fan.sendTo("Fred", "Friend", "friend@example.com", "Seat " + LABEL + "1", "Seat " + LABEL + "2");
        // Polls until the server lists at least one transfer from the sender; settle then lets the
        // screen redraw the sent card.
        waitFor(() -> !server.transfers("fan@example.com").isEmpty());
        FanOnTickets.settle();

        // Matching on isShown as well as the id skips info icons that exist in other cards but are
        // hidden.
        View icon = EventTicketsScreenTest.find(fan.screen(), v -> v.getId() == R.id.presence_sdk_ib_info_icon && v.isShown());
        assertNotNull("a cut-off range shows the info icon", icon);
        tap(icon);
        // The tap starts an activity, so its intent is taken from the shadow and the activity is
        // built by hand on the next line.
        Intent next = shadowOf(fan.tickets).getNextStartedActivity();
        assertEquals(SeatRangeActivity.class.getName(), next.getComponent().getClassName());
        View seats = Robolectric.buildActivity(SeatRangeActivity.class, next).setup().get().getWindow().getDecorView();
        FanOnTickets.settle();
        List<String> texts = textsOn(seats);
        // Each line joins section, row and the full label, for example "Sec 101, Row A, Seat " +
        // LABEL + "1", so both seats must appear uncut.
        assertTrue(texts.toString(), texts.containsAll(List.of("Sec 101, Row A, Seat " + LABEL + "1", "Sec 101, Row A, Seat " + LABEL + "2")));
    }

    @Test
    public void theSeatListKeepsItsLinesWhenTurned() {
        // Section, row and seats go in as separate extras, and the activity assembles the "Sec
        // 101, Row A, Seat 1" lines from them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeatRangeActivity.class)
                .putExtra(SeatRangeActivity.SEC_LABEL, "101").putExtra(SeatRangeActivity.ROW_LABEL, "A")
                .putExtra(SeatRangeActivity.SEATS_ARRAY, new String[]{"1", "2"});
        ActivityController<SeatRangeActivity> seats = Robolectric.buildActivity(SeatRangeActivity.class, intent).setup();
        // recreate destroys the activity and rebuilds it from its saved state, as turning the
        // device would.
        seats.recreate();
        List<String> texts = textsOn(seats.get().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Sec 101, Row A, Seat 1", "Sec 101, Row A, Seat 2")));
    }
}
