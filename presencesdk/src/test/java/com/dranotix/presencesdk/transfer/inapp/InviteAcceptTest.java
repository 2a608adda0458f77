/*
 * Signs the member in, accepts an invite from its row in the event list, and checks the result on
 * both the screen and the server. The list must show Tickets accepted, the server must hold no
 * invites for the member, and ticket AT9-A200 must be owned by A200. After the main looper's clock
 * moves five seconds, the accept button must be gone from the list.
 */
package com.dranotix.presencesdk.transfer.inapp;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.eventlist.EventListTest;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Accepting an invite from its row in the event list. */
@RunWith(RobolectricTestRunner.class)
public class InviteAcceptTest {
    private StandInServer mServer;

    @Before public void setUp() { mServer = StandInServer.start(8080); }
    @After public void tearDown() { mServer.stop(); }

    @Test
    public void acceptedInviteHandsTheTicketsOverAndLeavesTheList() {
        HostActivity activity = startHost(CONSUMER_KEY, new PrintingListener());
        EventListTest.signIn(activity, "season@example.com", "team-pass-1");
        activity.findViewById(R.id.presence_sdk_transfer_inapp_accept_button).performClick();
        assertTrue(waitFor(() -> textsOn(activity.findViewById(HostActivity.CONTAINER_ID)).contains("Tickets accepted")));
        assertEquals(0, mServer.invites("season@example.com").size());
        assertEquals("A200", mServer.tickets("season@example.com").stream()
                .filter(t -> t.get("ticket_id").getAsString().equals("AT9-A200")).findFirst().get().get("owner").getAsString());
        // Posted delayed work on the main thread runs only once the looper's clock is moved. Five
        // seconds is enough here for the accepted row to leave the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(waitFor(() -> activity.findViewById(R.id.presence_sdk_transfer_inapp_accept_button) == null));
    }
}
