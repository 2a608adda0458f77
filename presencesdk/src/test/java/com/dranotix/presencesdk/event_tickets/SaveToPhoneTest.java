package com.dranotix.presencesdk.event_tickets;

import static com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest.withText;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dranotix.presencesdk.R;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Save to Phone: a ticket whose delivery carries a wallet pass offers it on its card; the tap opens the pass's save URL. */
@RunWith(RobolectricTestRunner.class)
public class SaveToPhoneTest {
    @Test
    public void aTicketWithAWalletPassSavesItToThePhone() {
        StandInServer server = StandInServer.start(8080);
        try {
            // Set before open, which signs in and loads the tickets, so the served ticket already
            // carries the pass.
            server.tickets("fan@example.com").get(0).addProperty("wallet_pass", true);
            FanOnTickets fan = FanOnTickets.open("fan@example.com", "host-pass-1", "Night Concert");
            ViewGroup pager = fan.screen().findViewById(R.id.presence_sdk_vp_event_tickets);
            // FanOnTickets.find matches only shown views, so null means seat 2's card offers no
            // visible Save to Phone.
            assertNull(find(cardOfSeat(pager, "2"), "Save to Phone"));
            tap(find(cardOfSeat(pager, "1"), "Save to Phone"));
            Intent opened = shadowOf(fan.tickets).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            String url = opened.getDataString(), prefix = "https://www.android.com/payapp/savetoandroidpay/";
            assertTrue(url, url.startsWith(prefix));
            // Takes the token after the prefix, splits it on dots and decodes the second segment
            // with the URL-safe Base64 decoder as UTF-8 text.
            String claims = new String(Base64.getUrlDecoder().decode(url.substring(prefix.length()).split("\\.")[1]), StandardCharsets.UTF_8);
            assertTrue(claims, claims.contains("\"id\":\"HT1\""));
        } finally {
            server.stop();
        }
    }

    /**
     * Scans the pager's direct children for the card whose seat view carries the seat text
     * exactly. It throws AssertionError when none matches, so the test fails with the seat named
     * rather than with a null.
     */
    private static View cardOfSeat(ViewGroup pager, String seat) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View seatView = pager.getChildAt(i).findViewById(R.id.presence_sdk_desc_left_bar_seat);
            if (seatView != null && withText(seatView, seat) != null) return pager.getChildAt(i);
        }
        throw new AssertionError("no card of seat " + seat);
    }
}
