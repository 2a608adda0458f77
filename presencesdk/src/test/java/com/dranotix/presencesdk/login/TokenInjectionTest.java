/*
 * Checks that this host, with the example consumer key, is refused the SDK's token injection and
 * headless calls. Injecting tokens through logIn must answer once with a refusal and store
 * nothing. The headless getEvents and getOrderTickets calls, made while signed in, must call none
 * of their listeners. Each test starts and stops its own server on port 8080.
 */
package com.dranotix.presencesdk.login;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.*;

import com.dranotix.presencesdk.EventTicketsConfiguration;
import com.dranotix.presencesdk.EventTicketsListener;
import com.dranotix.presencesdk.EventsConfiguration;
import com.dranotix.presencesdk.EventsListener;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Token injection and the headless calls serve the maker's own apps only: this host is refused. */
@RunWith(RobolectricTestRunner.class)
public class TokenInjectionTest {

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
    public void injectedTokensAreRefusedAndNotStored() {
        PrintingListener listener = new PrintingListener();
        HostActivity host = startHost(CONSUMER_KEY, listener);
        // Waiting for "config successful" puts the logIn call after the config has loaded.
        waitFor(() -> listener.heard.contains("config successful"));
        List<String> answers = new ArrayList<>();
        // The access token, refresh token and 3600 go in as the three values. The callback records
        // each answer as "success message".
        PresenceSDK.getPresenceSDK(host).logIn("at-injected", "rt-injected", 3600, (success, message) -> answers.add(success + " " + message));
        // Exactly one answer is expected: false, with the eligibility message.
        assertEquals(List.of("false This client is not eligible to call this API."), answers);
        assertFalse(PresenceSDK.getPresenceSDK(host).isLoggedIntoHost());
        // The refused access token must not have been saved for the host backend.
        assertEquals("", TokenManager.getInstance(host).getAccessToken(TMLoginApi.BackendName.HOST));
    }

    @Test
    public void headlessEventsAndTicketsAnswerNothing() {
        PrintingListener listener = new PrintingListener();
        HostActivity host = EventTicketsScreenTest.signedIn(listener);
        List<String> answers = new ArrayList<>();
        PresenceSDK.getPresenceSDK(host).getEvents(new EventsConfiguration.Builder().context(host).eventsListener(new EventsListener() {
            @Override public void onEventsSuccess(List<com.dranotix.presencesdk.eventlist.PSDKEvent> events) { answers.add("events"); }
            @Override public void onEventsFailure(String error) { answers.add("events failed"); }
        }).build());
        PresenceSDK.getPresenceSDK(host).getOrderTickets(new EventTicketsConfiguration.Builder().orderId("ORD-1").eventTicketsListener(new EventTicketsListener() {
            @Override public void onEventTicketsSuccess(List<com.dranotix.presencesdk.event_tickets.PSDKEventTicket> tickets) { answers.add("tickets"); }
            @Override public void onEventTicketsFailure(String error) { answers.add("tickets failed"); }
        }).build());
        // This wait is not asserted and gives a late answer time to arrive. The list must still be
        // empty, so neither success nor failure may be called on either listener.
        waitFor(() -> !answers.isEmpty());
        assertEquals(List.of(), answers);
    }
}
