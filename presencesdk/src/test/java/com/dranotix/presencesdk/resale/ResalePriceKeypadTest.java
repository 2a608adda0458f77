/*
 * Checks that typing all nine digit keys on the resale price keypad shows the whole number grouped
 * in thousands. It reuses the shared resale helpers to reach the price page for seat 7, on a
 * server started without a seller profile.
 */
package com.dranotix.presencesdk.resale;

import static com.dranotix.presencesdk.HostAppExample.*;
import static com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest.*;
import static com.dranotix.presencesdk.resale.ResalePaymentTest.pricePageOfSeat7;
import static com.dranotix.presencesdk.resale.ResalePaymentTest.ticketsOfHomeGame1;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resale price keypad shows the price as the fan types it, up to its nine digits. */
@RunWith(RobolectricTestRunner.class)
public class ResalePriceKeypadTest {
    @Test
    public void aNineDigitPriceShowsAsTyped() {
        StandInServer server = EventTicketsScreenTest.startServerAndPicasso();
        try {
            TmxEventTicketsView tickets = ticketsOfHomeGame1(signedIn(new PrintingListener()));
            View sheet = pricePageOfSeat7(tickets);
            // Digits 1 through 9 in order give 123456789, which is expected as $123,456,789 with
            // comma separators.
            for (int id : new int[]{R.id.presence_sdk_btn_one, R.id.presence_sdk_btn_two, R.id.presence_sdk_btn_three,
                    R.id.presence_sdk_btn_four, R.id.presence_sdk_btn_five, R.id.presence_sdk_btn_six,
                    R.id.presence_sdk_btn_seven, R.id.presence_sdk_btn_eight, R.id.presence_sdk_btn_nine}) {
                sheet.findViewById(id).performClick();
            }
            assertTrue(textsOn(sheet).toString(), textsOn(sheet).contains("$123,456,789"));
        } finally {
            // Stopped in finally so a failing assertion still frees the server.
            server.stop();
        }
    }
}
