/*
 * Drives the claim of a transfer link. The season member signs in on one host, then a second host
 * activity embeds the accept-transfer fragment with that sign-in's access token and the link, and
 * records the callbacks the fragment sends. pressClaim stops at the claim tap, claim also waits
 * for a callback, and other transfer tests reuse both. The test checks the displayed date format,
 * the success callback, and that the server turned the invite into a ticket.
 */
package com.dranotix.presencesdk.transfer;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.eventlist.EventListTest;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A host embeds the claim screen for a transfer link; the recipient claims the tickets. */
@RunWith(RobolectricTestRunner.class)
public class AcceptTransferTest {
    private StandInServer mServer;

    @Before public void setUp() { mServer = StandInServer.start(8080); }
    @After public void tearDown() { mServer.stop(); }

    /** The host's claim screen: it hears how the claim went. */
    public static class ClaimingHost extends HostActivity implements TmxAcceptTransferView.Callbacks {
        /**
         * Callbacks in order of arrival, stored as "successful" plus the id, or as "failed".
         */
        final List<String> heard = new ArrayList<>();
        @Override public void onTransferSuccessful(String transferId) { heard.add("successful " + transferId); }
        @Override public void onTransferFailed() { heard.add("failed"); }
    }

    /** The season member signs in, opens a transfer's link and presses claim. */
    static ClaimingHost claim(String transferId) {
        ClaimingHost host = pressClaim(transferId);
        // Waits for the first callback of either kind; the caller reads heard to tell which one
        // came.
        waitFor(() -> !host.heard.isEmpty());
        return host;
    }

    static ClaimingHost pressClaim(String transferId) {
        HostActivity activity = startHost(CONSUMER_KEY, new PrintingListener());
        EventListTest.signIn(activity, "season@example.com", "team-pass-1");
        Bundle args = new Bundle();
        // The fragment gets the Archtics token saved by the sign-in above, so signIn must finish
        // first.
        args.putString("archtics_access_token", TokenManager.getInstance(activity).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
        args.putString("action", Intent.ACTION_VIEW);
        args.putParcelable("uri", Uri.parse("http://127.0.0.1:8080/transfer/accept?token=" + transferId));
        ClaimingHost host = Robolectric.buildActivity(ClaimingHost.class).setup().get();
        // commitNow adds the fragment synchronously, so the claim screen's views exist on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(HostActivity.CONTAINER_ID, TmxAcceptTransferView.newInstance(args)).commitNow();
        // The event name must be on screen before the claim button is pressed.
        assertTrue(textsOn(host.findViewById(HostActivity.CONTAINER_ID)).contains("Fitz & The Tantrums"));
        host.findViewById(R.id.presence_sdk_btn_claim_transfer).performClick();
        return host;
    }

    @Test
    public void recipientClaimsTheTransfer() {
        ClaimingHost host = claim("TR-INVITE-1");
        String date = ((TextView) host.findViewById(R.id.presence_sdk_tv_accept_transfer_date)).getText().toString();
        // Expects an abbreviated weekday and month, the day, a four-digit year, a time with AM or
        // PM, a dot operator and then the venue.
        assertTrue(date, date.matches("\\w{3}, \\w{3} \\d+, \\d{4} \\d+:\\d{2} [AP]M \u22c5 Greek Theatre"));
        assertEquals(List.of("successful TR-INVITE-1"), host.heard);
        // The claimed invite is gone from the season member's list, and ticket AT9-A200 is now
        // among their tickets.
        assertEquals(0, mServer.invites("season@example.com").size());
        assertTrue(mServer.tickets("season@example.com").stream().anyMatch(t -> t.get("ticket_id").getAsString().equals("AT9-A200")));
    }
}
