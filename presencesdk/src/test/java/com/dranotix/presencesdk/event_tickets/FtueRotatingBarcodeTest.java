/*
 * Signs in, opens Home Game 1's tickets and opens the barcode screen twice. The first opening must
 * start the FtueRotatingBarcodeView explainer with its two texts, and the explainer's button must
 * finish it. The second opening, in the same test, must start no explainer. This relies on the
 * explainer's shown state lasting from one barcode screen to the next.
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rotating barcode's explainer: shown over the first rotating barcode the fan opens, and only that once. */
@RunWith(RobolectricTestRunner.class)
public class FtueRotatingBarcodeTest {
    private StandInServer mServer;

    @Before
    public void setUp() {
        mServer = EventTicketsScreenTest.startServerAndPicasso();
    }

    @After
    public void tearDown() { mServer.stop(); }

    /** Taps View Barcode, opens the barcode screen and returns the explainer it started (null when none). */
    private static Intent openBarcode(TmxEventTicketsView tickets) {
        withText(tickets.getView(), "View Barcode").performClick();
        // The barcode activity is built from the intent the tickets screen started on the View
        // Barcode tap.
        TmxTicketAccessPagerView access = Robolectric.buildActivity(TmxTicketAccessPagerView.class,
                shadowOf(tickets).getNextStartedActivity()).setup().get();
        // Runs the looper for 10 s so the barcode screen can start whatever it starts.
        settle();
        Intent started, ftue = null;
        // Drains this barcode screen's started intents and keeps the last one aimed at the
        // explainer class; ftue stays null when none is.
        while ((started = shadowOf(access).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(FtueRotatingBarcodeView.class.getName())) ftue = started;
        }
        return ftue;
    }

    @Test
    public void explainerShowsOnceOverTheFirstRotatingBarcode() {
        TmxEventTicketsView tickets = ResalePaymentTest.ticketsOfHomeGame1(signedIn(new PrintingListener()));
        Intent ftue = openBarcode(tickets);
        FtueRotatingBarcodeView explainer = Robolectric.buildActivity(FtueRotatingBarcodeView.class, ftue).setup().get();
        View screen = explainer.getWindow().getDecorView();
        assertTrue(textsOn(screen).toString(), textsOn(screen).containsAll(java.util.List.of(
                "The barcode changes every few seconds, so screenshots of it will not get you in.", "How to use your rotating barcode")));
        // The explainer's button must finish it; the null that follows shows a second barcode
        // screen starts no explainer.
        explainer.findViewById(R.id.presence_sdk_ftue_button).performClick();
        assertTrue(explainer.isFinishing());
        assertNull(openBarcode(tickets));
    }
}
