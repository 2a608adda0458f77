package com.dranotix.presencesdk.login;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.*;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dual (host and team) web login: the page hands the SDK the team account's tokens, and the list opens. */
@RunWith(RobolectricTestRunner.class)
public class DualLoginTest {

    @Test
    public void theTeamFanSignsInOnTheDualLoginPage() throws Exception {
        StandInServer server = StandInServer.start(8080);
        try {
            // The flag is set before startHost, so the host starts with it already in the server's
            // config.
            server.config().addProperty("dualLoginIdentityEnabled", "true");
            PrintingListener listener = new PrintingListener();
            HostActivity host = startHost(CONSUMER_KEY, listener);
            // The two callbacks run in this order, and each gets the string that the server's
            // signIn returned as its first argument.
            DualLoginView page = IdentityLoginTest.signInOnPage(host, DualLoginView.class, server, "season@example.com", "team-pass-1",
                    "exposedDualLoginComplete", "exposedDualLoginFinished");
            assertTrue(waitFor(() -> textsOn(host.findViewById(HostActivity.CONTAINER_ID)).contains("Home Game 1")));
            assertTrue(page.isFinishing());
            assertTrue(listener.heard.contains("member updated ARCHTICS"));
            assertTrue(PresenceSDK.getPresenceSDK(host).isLoggedIntoTeam());
            // Only the team state is expected to change: the host account stays signed out after a
            // dual login.
            assertFalse(PresenceSDK.getPresenceSDK(host).isLoggedIntoHost());
        } finally {
            // Stopping in finally frees port 8080 even when an assertion fails, so the next test
            // can start its own server.
            server.stop();
        }
    }
}
