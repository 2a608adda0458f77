package com.dranotix.presencesdk.transfer;

import static org.junit.Assert.assertEquals;

import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A claim the server refuses: the host hears the failure and the transfer sent to the fan stays pending. */
@RunWith(RobolectricTestRunner.class)
public class AcceptTransferFailureTest {
    private StandInServer mServer;

    @Before public void setUp() { mServer = StandInServer.start(8080); }
    @After public void tearDown() { mServer.stop(); }

    @Test
    public void claimingATransferNotSentToTheFanFails() {
        assertEquals(List.of("failed"), AcceptTransferTest.claim("TR-NOT-THEIRS").heard);
        assertEquals(1, mServer.invites("season@example.com").size());
    }
}
