/*
 * Runs a ticket transfer through the transfer sheet for a member whose server record forbids
 * transfers, then checks the refusal in three places. The sheet must show Retry, the server must
 * record no transfer for that member, and the ticket screen must still offer View Barcode. JUnit
 * starts a fresh server and edits the member before every test method, so the account never has
 * transfer allowed.
 */
package com.dranotix.presencesdk.transfer;

import static com.dranotix.presencesdk.HostAppExample.textsOn;
import static com.dranotix.presencesdk.HostAppExample.waitFor;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.dialog;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.find;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.tap;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.FanOnTickets;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A season member whose account may not transfer (can_transfer false) is refused: the sheet offers Retry, the server holds nothing. */
@RunWith(RobolectricTestRunner.class)
public class TransferPermissionTest {
    private StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start(8080);
        // The flag is set in setup, before FanOnTickets.open signs in, so the member's details
        // already say no transfer when the app first loads them.
        server.member("season@example.com").getAsJsonObject("details").addProperty("can_transfer", false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aMemberWithoutTransferRightsIsRefused() {
        FanOnTickets fan = FanOnTickets.open("season@example.com", "team-pass-1", "Home Game 1");
        tap(find(fan.screen(), "Transfer"));
        tap(find(dialog(), "Seat 7"));
        tap(find(dialog(), "Send To"));
        tap(find(dialog(), "Enter Recipient"));
        ((TextView) dialog().findViewById(R.id.presence_sdk_send_first_name)).setText("Fred");
        ((TextView) dialog().findViewById(R.id.presence_sdk_send_last_name)).setText("Friend");
        ((TextView) dialog().findViewById(R.id.presence_sdk_send_mail_or_mobile)).setText("friend@example.com");
        tap(find(dialog(), "Send 1 Ticket"));
        // The refusal comes back some time after the send is tapped, so the dialog is polled with
        // waitFor instead of read once.
        assertTrue(waitFor(() -> textsOn(dialog()).contains("Retry")));
        assertTrue(server.transfers("season@example.com").isEmpty());
        assertTrue(textsOn(fan.screen()).contains("View Barcode"));
    }
}
