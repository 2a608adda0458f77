/*
 * Empties the team API key in the server config, starts the host and signs in, then checks that
 * the event still lists but no invite row appears.
 */
package com.dranotix.presencesdk.transfer.inapp;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranotix.presencesdk.eventlist.EventListTest;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Invites are asked for only when the team's API key is configured. */
@RunWith(RobolectricTestRunner.class)
public class InvitesGateTest {
    private StandInServer mServer;

    @Before public void setUp() { mServer = StandInServer.start(8080); }
    @After public void tearDown() { mServer.stop(); }

    @Test
    public void withoutTheTeamApiKeyNoInviteIsListed() {
        // The config is changed before startHost, so the host starts with an empty key.
        mServer.config().addProperty("teamApiKey", "");
        HostActivity activity = startHost(CONSUMER_KEY, new PrintingListener());
        EventListTest.signIn(activity, "season@example.com", "team-pass-1");
        List<String> screen = textsOn(activity.findViewById(HostActivity.CONTAINER_ID));
        // Seeing the event first proves the list has loaded, so the missing invite line is not
        // just an empty list. The screen's texts become the failure message.
        assertTrue(screen.toString(), screen.contains("Home Game 1"));
        assertFalse(screen.contains("friend@example.com sent you tickets"));
    }
}
