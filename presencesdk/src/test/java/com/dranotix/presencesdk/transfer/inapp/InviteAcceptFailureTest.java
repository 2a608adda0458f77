package com.dranotix.presencesdk.transfer.inapp;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.eventlist.EventListRefreshTest;
import com.dranotix.presencesdk.eventlist.EventListTest;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** An invite its sender withdrew while it was listed: accepting it fails and the fan is told. */
@RunWith(RobolectricTestRunner.class)
public class InviteAcceptFailureTest {
    private StandInServer mServer;

    @Before public void setUp() { mServer = StandInServer.start(8080); }
    @After public void tearDown() { mServer.stop(); }

    @Test
    public void acceptingAWithdrawnInviteShowsAnError() throws Exception {
        HostActivity activity = startHost(CONSUMER_KEY, new PrintingListener());
        EventListTest.signIn(activity, "season@example.com", "team-pass-1");
        mServer.invites("season@example.com").get(0).addProperty("status", "CANCELLED");
        activity.findViewById(R.id.presence_sdk_transfer_inapp_accept_button).performClick();
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertFalse(mServer.tickets("season@example.com").stream().anyMatch(t -> t.get("ticket_id").getAsString().startsWith("AT9")));
        // Pulling the list to refresh it takes the invite out of its accepting state, so it can be tried again.
        EventListRefreshTest.pullToRefresh(activity).onRefresh();
        assertTrue(waitFor(() -> activity.findViewById(R.id.presence_sdk_transfer_inapp_accept_button).isEnabled()));
    }
}
