package com.dranotix.presencesdk.resale;

import static com.dranotix.presencesdk.HostAppExample.textsOn;
import static com.dranotix.presencesdk.HostAppExample.waitFor;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.*;
import static com.dranotix.presencesdk.resale.FanWalletTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.FanOnTickets;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A host fan removes a stored card from the refund cards: the refund card itself is refused, another goes after the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class RemovePaymentAccountTest {

    @Test
    public void aHostFanRemovesACardThatIsNotTheRefundCard() {
        StandInServer server = StandInServer.start(8080);
        try {
            FanOnTickets fan = FanOnTickets.open("fan@example.com", "host-pass-1", "Night Concert");
            openAddRefundAccount(fan);
            TmxSetupPaymentAccountView setup = Robolectric.buildActivity(TmxSetupPaymentAccountView.class,
                    shadowOf(fan.tickets).getNextStartedActivity()).setup().get();
            View screen = setup.getWindow().getDecorView();
            // Each pass adds one card and waits for it to appear; substring(12) keeps the last
            // four digits, 1111 and then 1881.
            for (String number : List.of("4111111111111111", "4012888888881881")) {
                tap(setup.findViewById(R.id.presence_sdk_btn_refund_add_credit_card));
                typeCard(setup, number, "12/30");
                setup.findViewById(R.id.presence_sdk_btn_add_account).performClick();
                assertTrue(waitFor(() -> textsOn(screen).contains("VISA***" + number.substring(12))));
            }
            // Each card added here becomes the refund card, so the newest can't go and the first can.
            tap(find(screen, "VISA***1881"));
            tap(find(screen, "Remove Account"));
            // The refusal text comes from the SDK's string resources, and the failure message
            // prints every text in the dialog.
            assertTrue(textsOn(dialog()).toString(), textsOn(dialog()).contains(setup.getString(R.string.presence_sdk_remove_clawback_card_message)));
            // OK only closes the refusal; both cards must still be stored.
            tap(find(dialog(), "OK"));
            setup.onBackPressed();
            settle();
            tap(find(screen, "VISA***1111"));
            tap(find(screen, "Remove Account"));
            // A card that is not the refund card gets the plain removal prompt instead.
            assertTrue(textsOn(dialog()).contains("Remove this payment account?"));
            tap(find(dialog(), "Confirm"));
            // Only the newer card is left on the server.
            assertEquals(1, server.wallet("fan@example.com").size());
            assertEquals("1881", server.wallet("fan@example.com").get(0).get("last_digits").getAsString());
            // The screen must drop the removed card and keep the other.
            assertTrue(textsOn(screen).toString(), textsOn(screen).contains("VISA***1881") && !textsOn(screen).contains("VISA***1111"));
        } finally {
            server.stop();
        }
    }
}
