/*
 * Marks the team account's first ticket on the server as a third-party resale whose order is only
 * CONFIRMED. It then opens Home Game 1 and taps the info icon that is shown. The tap starts
 * TmxThirdPartyTicketInfoView, which is built from that intent, and the test checks its
 * explanation texts. Setup starts both the server and Picasso, and teardown stops the server.
 */
package com.dranotix.presencesdk.event_tickets;

import static com.dranotix.presencesdk.HostAppExample.*;
import static com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.resale.ResalePaymentTest;
import com.dranotix.stubserver.StandInServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Third-party tickets: a resale order not yet delivered shows an info icon that tells the fan why no seat shows. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyTicketInfoTest {
    private StandInServer mServer;

    @Before
    public void setUp() {
        mServer = EventTicketsScreenTest.startServerAndPicasso();
    }

    @After
    public void tearDown() { mServer.stop(); }

    @Test
    public void infoIconExplainsTheMissingSeat() {
        JsonObject ticket = mServer.tickets("season@example.com").get(0);
        ticket.addProperty("third_party_resale", true);
        // CONFIRMED rather than COMPLETED, the status the PDF tests use for a delivered order, is
        // what leaves the seat hidden behind the icon.
        ticket.addProperty("order_status", "CONFIRMED");
        TmxEventTicketsView tickets = ResalePaymentTest.ticketsOfHomeGame1(signedIn(new PrintingListener()));
        // Only a shown icon counts, because hidden ones with the same id may sit in other cards.
        find(tickets.getView(), v -> v.getId() == R.id.presence_sdk_ib_info_icon && v.isShown()).performClick();
        Intent info = shadowOf(tickets).getNextStartedActivity();
        View screen = Robolectric.buildActivity(TmxThirdPartyTicketInfoView.class, info).setup().get().getWindow().getDecorView();
        // settle lets queued work on the info screen finish before its texts are read.
        settle();
        assertTrue(textsOn(screen).toString(), textsOn(screen).containsAll(java.util.List.of("Why don't I have a seat?", "Once ready, you can view your seat number on the ticket.")));
    }
}
