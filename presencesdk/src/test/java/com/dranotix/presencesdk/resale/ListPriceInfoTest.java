package com.dranotix.presencesdk.resale;

import static com.dranotix.presencesdk.HostAppExample.*;
import static com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The resale price page's info button explains the buyer's fee and the commission. */
@RunWith(RobolectricTestRunner.class)
public class ListPriceInfoTest {
    private StandInServer mServer;

    @Before
    public void setUp() {
        mServer = ResalePaymentTest.startWithSellerProfile();
    }

    @After
    public void tearDown() { mServer.stop(); }

    @Test
    public void pricePageInfoExplainsFeeAndCommission() {
        TmxEventTicketsView tickets = ResalePaymentTest.ticketsOfHomeGame1(signedIn(new PrintingListener()));
        View sheet = ResalePaymentTest.pricePageOfSeat7(tickets);
        // The info button starts a separate activity rather than showing text on the sheet.
        sheet.findViewById(R.id.presence_sdk_tv_listed_price_info).performClick();
        // Robolectric only records the start, so the intent is taken from the shadow and the
        // activity is built and set up by hand.
        TmxListPriceInfoView info = Robolectric.buildActivity(TmxListPriceInfoView.class, shadowOf(tickets).getNextStartedActivity()).setup().get();
        // Lets the activity finish loading before its title and texts are read.
        settle();
        assertEquals("About the ticket sell price", info.getTitle().toString());
        assertTrue(textsOn(info.getWindow().getDecorView()).containsAll(List.of("Buyer's fee and commission",
                "The buyer pays a fee on top of your price, and a commission is taken from your earnings.")));
    }
}
