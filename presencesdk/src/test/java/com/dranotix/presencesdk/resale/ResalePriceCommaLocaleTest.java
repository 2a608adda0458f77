/*
 * Types the price 75.5 under the German locale, opens the payout figure, moves to the payment page
 * and back, then finishes the listing. It checks that the price and the earnings stay the same
 * each time. The default locale is swapped only for the price steps and is restored, along with
 * stopping the server, in the finally block.
 */
package com.dranotix.presencesdk.resale;

import static com.dranotix.presencesdk.HostAppExample.*;
import static com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest.*;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** On a device that writes decimals with a comma, the typed price keeps its value however often the payout is asked. */
@RunWith(RobolectricTestRunner.class)
public class ResalePriceCommaLocaleTest {
    @Test
    public void aDecimalPriceKeepsItsValueAfterViewingThePayoutAndGoingBack() {
        StandInServer server = ResalePaymentTest.startWithSellerProfile();
        // The previous default locale is kept so the finally block can restore it for later tests.
        Locale before = Locale.getDefault();
        try {
            TmxEventTicketsView tickets = ResalePaymentTest.ticketsOfHomeGame1(signedIn(new PrintingListener()));
            // Set only after the tickets screen opens, so signing in and the event list run under
            // the previous locale.
            Locale.setDefault(Locale.GERMANY);
            View sheet = ResalePaymentTest.pricePageOfSeat7(tickets);
            // Keys 7, 5, decimal and 5 type 75.5.
            for (int id : new int[]{R.id.presence_sdk_btn_seven, R.id.presence_sdk_btn_five, R.id.presence_sdk_btn_decimal, R.id.presence_sdk_btn_five}) {
                sheet.findViewById(id).performClick();
            }
            sheet.findViewById(R.id.presence_sdk_tv_price_description).performClick();
            // The expected 67.95 is nine tenths of 75.5.
            waitFor(() -> textsOn(sheet).contains("You receive 67.95"));
            sheet.findViewById(R.id.presence_sdk_tv_forward).performClick();
            waitFor(() -> textsOn(sheet).contains("Personal Check"));
            sheet.findViewById(R.id.presence_sdk_tv_back).performClick();
            waitFor(() -> textsOn(sheet).contains("Set Ticket Price"));
            // Back on the price page, the entry still reads with the German decimal comma.
            assertTrue(textsOn(sheet).toString(), textsOn(sheet).contains("$75,5"));
            sheet.findViewById(R.id.presence_sdk_tv_forward).performClick();
            waitFor(() -> textsOn(sheet).contains("Personal Check"));
            withText(sheet, "Personal Check").performClick();
            sheet.findViewById(R.id.presence_sdk_tv_forward).performClick();
            waitFor(() -> textsOn(sheet).toString().contains("You earn"));
            // After the round trip the earnings are still 67.95, so the typed value kept its
            // amount.
            assertTrue(textsOn(sheet).toString(), textsOn(sheet).contains("You earn $67.95 per ticket"));
        } finally {
            Locale.setDefault(before);
            server.stop();
        }
    }
}
