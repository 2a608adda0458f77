/*
 * Signs the team fan in, then has the server expire its tokens before the fan taps the Home Game 1
 * row. The tickets activity is built from the intent that tap started. The test waits for the
 * listener to hear one ARCHTICS token refresh and for the Sell button to appear, then checks the
 * seat texts and that no error card shows. After settling, the refresh must have been heard
 * exactly once.
 */
package com.dranotix.presencesdk.event_tickets;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** The team fan's tokens run out on the server before the event opens: its tickets show after one refresh. */
@RunWith(RobolectricTestRunner.class)
public class TicketsAfterTokenRefreshTest {

    private StandInServer mServer;

    @Before
    public void setUp() {
        mServer = EventTicketsScreenTest.startServerAndPicasso();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void ticketsShowAfterTheTokenRefresh() {
        PrintingListener listener = new PrintingListener();
        HostActivity host = EventTicketsScreenTest.signedIn(listener);
        // Expiring after sign-in means the event list has already loaded, so the tickets calls are
        // the first to meet the expired tokens.
        mServer.expireTokens();
        RecyclerView list = (RecyclerView) EventTicketsScreenTest.find(host.findViewById(HostActivity.CONTAINER_ID), v -> v instanceof RecyclerView);
        // Requiring a direct child of the list picks the row itself; the text views inside it
        // would also contain "Home Game 1".
        EventTicketsScreenTest.find(list, v -> v.getParent() == list && textsOn(v).contains("Home Game 1")).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        TmxEventTicketsView tickets = Robolectric.buildActivity(TmxEventTicketsView.class, opened).setup().get();
        // waitFor returns whether the condition came true in time, so a refresh that never happens
        // fails here.
        assertTrue(waitFor(() -> listener.heard.contains("token refreshed ARCHTICS")));
        assertTrue(waitFor(() -> textsOn(tickets.getView()).contains("Sell")));
        assertTrue(textsOn(tickets.getView()).containsAll(List.of("212", "F", "7", "Transfer")));
        // "Try Again" would mean a call failed despite the refresh.
        assertFalse(textsOn(tickets.getView()).contains("Try Again"));
        // Runs queued follow-up calls first, so any second refresh they caused would be counted
        // below.
        FanOnTickets.settle();
        // the postings that follow go with the refreshed token too: no second refresh
        assertEquals(1, Collections.frequency(listener.heard, "token refreshed ARCHTICS"));
    }
}
