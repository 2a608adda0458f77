/*
 * Presses claim, then removes the claim fragment at once while the request is in flight. It checks
 * that the request still completes on the server and that no callback reaches the host.
 */
package com.dranotix.presencesdk.transfer;

import static com.dranotix.presencesdk.HostAppExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranotix.presencesdk.HostAppExample.HostActivity;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recipient leaves the claim screen before the server answers: the claim still goes through and the app runs on. */
@RunWith(RobolectricTestRunner.class)
public class AcceptTransferLeftScreenTest {
    private StandInServer mServer;

    @Before public void setUp() { mServer = StandInServer.start(8080); }
    @After public void tearDown() { mServer.stop(); }

    @Test
    public void leavingTheClaimScreenBeforeTheAnswer() {
        AcceptTransferTest.ClaimingHost host = AcceptTransferTest.pressClaim("TR-INVITE-1");
        host.getSupportFragmentManager().beginTransaction()
                .remove(host.getSupportFragmentManager().findFragmentById(HostActivity.CONTAINER_ID)).commitNow();
        // An empty request queue means the claim request has finished.
        assertTrue(waitFor(() -> TmxNetworkRequestQueue.getInstance(host).getNumberOfRequests() == 0));
        assertEquals(0, mServer.invites("season@example.com").size());
        // Once the fragment is gone, neither success nor failure is delivered to the host.
        assertTrue(host.heard.isEmpty());
    }
}
