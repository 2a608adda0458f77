/*
 * Opens an invite's details screen from its event list row and checks the event name, date, venue
 * and invite message there. It then accepts the invite from that screen. Robolectric records the
 * activity start instead of launching it, so the test builds the details activity from the
 * recorded intent. After accepting, the details screen must finish, the server must hold no invite
 * but ticket AT9-A200, and the list must show Tickets accepted.
 */
package com.dranotix.presencesdk.transfer.inapp;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.eventlist.EventListTest;
import com.dranotix.presencesdk.transfer.inapp.details.TransferInAppDetailsActivity;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** An invite's details screen, opened from the event list, and the invite accepted there. */
@RunWith(RobolectricTestRunner.class)
public class TransferInAppDetailsTest {
    private StandInServer mServer;

    @Before public void setUp() { mServer = StandInServer.start(8080); }
    @After public void tearDown() { mServer.stop(); }

    @Test
    public void inviteAcceptedFromItsDetails() {
        HostActivity activity = startHost(CONSUMER_KEY, new PrintingListener());
        EventListTest.signIn(activity, "season@example.com", "team-pass-1");
        activity.findViewById(R.id.presence_sdk_transfer_inapp_view_details_button).performClick();
        // Idling the main looper for 300 ms lets the work posted by the tap run before the test
        // looks for the started intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        TransferInAppDetailsActivity details = Robolectric.buildActivity(TransferInAppDetailsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        List<String> screen = textsOn(details.getWindow().getDecorView());
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList("Home Game 1", "Sat, Sep 20, 7 PM", "Lakeside Stadium",
                "friend@example.com sent you tickets to Home Game 1. Accept them to add them to your account.")));
        details.findViewById(R.id.presence_sdk_transfer_inapp_details_accept_button).performClick();
        // Accepting closes the details screen, so its finishing state is the sign that the accept
        // went through.
        assertTrue(waitFor(details::isFinishing));
        assertEquals(0, mServer.invites("season@example.com").size());
        assertTrue(mServer.tickets("season@example.com").stream().anyMatch(t -> t.get("ticket_id").getAsString().equals("AT9-A200")));
        // Checked last: the event list behind the details screen must also pick up the accepted
        // invite.
        assertTrue(waitFor(() -> textsOn(activity.findViewById(HostActivity.CONTAINER_ID)).contains("Tickets accepted")));
    }
}
