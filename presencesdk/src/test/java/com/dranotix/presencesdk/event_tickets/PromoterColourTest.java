package com.dranotix.presencesdk.event_tickets;

import static com.dranotix.presencesdk.HostAppExample.*;
import static com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest.*;
import static org.junit.Assert.*;

import com.dranotix.presencesdk.resale.ResalePaymentTest;
import com.dranotix.stubserver.StandInServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A streamed event's promoter colour, sent without its '#', on the tickets screen. */
@RunWith(RobolectricTestRunner.class)
public class PromoterColourTest {
    private StandInServer mServer;

    @Before
    public void setUp() {
        mServer = EventTicketsScreenTest.startServerAndPicasso();
    }

    @After
    public void tearDown() { mServer.stop(); }

    @Test
    public void streamedGameWithAColourWithoutHashShowsItsTickets() {
        // "color" holds six hex digits and no '#', the form the tickets screen must accept.
        JsonObject branding = new JsonObject();
        branding.addProperty("color", "0A4D8C");
        mServer.event("AE1").addProperty("streaming_event", true);
        mServer.event("AE1").add("promoter_branding", branding);
        TmxEventTicketsView tickets = ResalePaymentTest.ticketsOfHomeGame1(signedIn(new PrintingListener()));
        assertTrue(textsOn(tickets.getView()).containsAll(List.of("212", "F", "7", "Transfer", "Sell")));
    }
}
