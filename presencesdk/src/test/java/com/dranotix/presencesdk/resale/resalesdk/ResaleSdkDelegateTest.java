/*
 * Checks that, with the server's configuration switching on the resale SDK, both Sell and Edit
 * Listing on the tickets screen start the SDK's ResaleActivity, and that leaving it reloads the
 * tickets. The test edits the server's ticket records itself between opening and closing the SDK
 * screen, so the tickets screen can show the change only by fetching again.
 */
package com.dranotix.presencesdk.resale.resalesdk;

import static com.dranotix.presencesdk.HostAppExample.textsOn;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.find;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import com.dranotix.mobile.resalesdk.ResaleActivity;
import com.dranotix.presencesdk.event_tickets.FanOnTickets;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** With the resale SDK switched on, selling opens its screen and its "done" brings the fan back to reloaded tickets. */
@RunWith(RobolectricTestRunner.class)
public class ResaleSdkDelegateTest {
    private StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start(8080);
        // The flag is set before any screen opens, so the tickets screen sees it from its first
        // load.
        server.config().addProperty("usesResaleSdk", "true");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The resale SDK's screen the tickets screen opened last. */
    private Activity resaleScreen(FanOnTickets fan) {
        // getNextStartedActivity removes the intent it returns, so each call yields the screen
        // started since the previous call. The class name check fails if the tickets screen opened
        // anything else.
        Intent next = shadowOf(fan.tickets).getNextStartedActivity();
        assertEquals(ResaleActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ResaleActivity.class, next).setup().get();
    }

    @Test
    public void postAndEditOpenTheResaleSdkAndItsDoneReloadsTheTickets() {
        FanOnTickets fan = FanOnTickets.open("fan@example.com", "host-pass-1", "Night Concert");
        tap(find(fan.screen(), "Sell"));
        Activity resale = resaleScreen(fan);
        // The SDK screen's heading carries the order id it was opened for.
        assertTrue(textsOn(resale.getWindow().getDecorView()).contains("Sell the tickets of order Ty0xMDAx"));
        // The resale SDK lists the seat through its own pages: the server now holds it posted.
        server.tickets("fan@example.com").get(0).addProperty("posting_status", "POSTED");
        server.tickets("fan@example.com").get(0).addProperty("posting_id", "P-SDK1");
        // Post tickets finishes the SDK screen at once, and the tickets screen then shows the
        // listed state with an Edit Listing button.
        tap(find(resale.getWindow().getDecorView(), "Post tickets"));
        assertTrue(resale.isFinishing());
        assertTrue(textsOn(fan.screen()).containsAll(List.of("1 ticket listed", "Edit Listing")));

        tap(find(fan.screen(), "Edit Listing"));
        resale = resaleScreen(fan);
        // Edit opens the same screen with the posting id set above.
        assertTrue(textsOn(resale.getWindow().getDecorView()).contains("Posting P-SDK1 of order Ty0xMDAx"));
        // Because the ticket is set back to AVAILABLE before Done, the Edit Listing button can
        // disappear only through a reload.
        server.tickets("fan@example.com").get(0).addProperty("posting_status", "AVAILABLE");
        tap(find(resale.getWindow().getDecorView(), "Done"));
        assertTrue(resale.isFinishing());
        assertFalse(textsOn(fan.screen()).contains("Edit Listing"));
    }
}
