package com.dranotix.presencesdk.event_tickets;

import static com.dranotix.presencesdk.HostAppExample.*;
import static com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest.*;
import static org.junit.Assert.*;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.resale.ResalePaymentTest;
import com.dranotix.stubserver.StandInServer;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ticket details: the fan taps a ticket card's caption and reads the ticket's seat, event and barcode number. */
@RunWith(RobolectricTestRunner.class)
public class TicketDetailsTest {
    private StandInServer mServer;

    @Before
    public void setUp() {
        mServer = StandInServer.start(8080);
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).build());
        } catch (IllegalStateException alreadySet) {
            // set by an earlier test of this JVM
        }
    }

    @After
    public void tearDown() { mServer.stop(); }

    @Test
    public void captionOpensTheTicketDetails() {
        TmxEventTicketsView tickets = ResalePaymentTest.ticketsOfHomeGame1(signedIn(new PrintingListener()));
        find(tickets.getView(), v -> v.getId() == R.id.presence_sdk_view_caption_bar && v.isShown()).performClick();
        settle();
        DialogFragment details = (DialogFragment) tickets.getSupportFragmentManager().findFragmentByTag("ticket_details_dialog");
        View screen = details.getDialog().getWindow().getDecorView();
        assertTrue(textsOn(screen).toString(), textsOn(screen).containsAll(java.util.List.of("Seat Location", "212/F/7", "Home Game 1", "Barcode Number", "772000000001")));
    }
}
