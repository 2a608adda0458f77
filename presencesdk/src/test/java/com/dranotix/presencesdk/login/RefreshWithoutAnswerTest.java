/*
 * Signs a fan in, stops the server, marks the team token expired and restarts the host, so the
 * SDK's refresh gets no answer. The listener must then hear "refresh failed ARCHTICS" at least
 * once and no more than three times.
 */
package com.dranotix.presencesdk.login;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.assertTrue;

import com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** A token refresh that no server answers is reported, and not tried again and again. */
@RunWith(RobolectricTestRunner.class)
public class RefreshWithoutAnswerTest {

    @Test
    public void aFailedRefreshIsReportedABoundedNumberOfTimes() {
        StandInServer server = StandInServer.start(8080);
        PrintingListener listener = new PrintingListener();
        HostActivity host = EventTicketsScreenTest.signedIn(listener);
        // The server is stopped here, before the refresh, so nothing answers on the port and no
        // finally is needed.
        server.stop();
        SessionExpiryTest.tokenOutlivesItsTime(host);
        startHost(CONSUMER_KEY, listener);
        assertTrue(waitFor(() -> listener.heard.contains("refresh failed ARCHTICS")));
        // This wait gives extra reports time to arrive and is not asserted; the test passes only
        // if the count stays at three or fewer within it.
        waitFor(() -> Collections.frequency(listener.heard, "refresh failed ARCHTICS") > 3);
        assertTrue(Collections.frequency(listener.heard, "refresh failed ARCHTICS") <= 3);
    }
}
