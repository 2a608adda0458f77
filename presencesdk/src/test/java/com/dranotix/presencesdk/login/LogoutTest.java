package com.dranotix.presencesdk.login;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.*;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host logs the fan out: tokens go, and the host hears it. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private StandInServer mServer;

    @Before
    public void setUp() {
        mServer = StandInServer.start(8080);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void logOutForgetsTheFan() {
        PrintingListener listener = new PrintingListener();
        HostActivity host = EventTicketsScreenTest.signedIn(listener);
        PresenceSDK.getPresenceSDK(host).logOut();
        // This wait is not asserted; the next line checks both messages at once, so a missing one
        // fails there.
        waitFor(() -> listener.heard.contains("logout all"));
        assertTrue(listener.heard.containsAll(java.util.List.of("cache cleared", "logout all")));
        assertFalse(PresenceSDK.getPresenceSDK(host).isLoggedIn());
        // The stored ARCHTICS access token must read back as an empty string after logout.
        assertEquals("", TokenManager.getInstance(host).getAccessToken(TMLoginApi.BackendName.ARCHTICS));

    }
}
