package com.dranotix.presencesdk.resale;

import static com.dranotix.presencesdk.HostAppExample.waitFor;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.*;
import static com.dranotix.presencesdk.resale.FanWalletTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.FanOnTickets;
import com.dranotix.stubserver.StandInServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A refund card picked in the fan wallet page that the cached posting policy does not hold yet is not made the refund card. */
@RunWith(RobolectricTestRunner.class)
public class FanWalletUnknownCardTest {

    @Test
    public void aHostFanPicksACardTheSdkDoesNotKnowYet() throws Exception {
        StandInServer server = StandInServer.start(8080);
        try {
            // Without this flag, tapping the refund card does not lead to the fan wallet page that
            // pickInFanWallet expects.
            server.config().addProperty("fanWalletEnabled", "true");
            FanOnTickets fan = FanOnTickets.open("fan@example.com", "host-pass-1", "Night Concert");
            View sheet = openAddRefundAccount(fan);
            Intent next = shadowOf(fan.tickets).getNextStartedActivity();
            TmxSetupPaymentAccountView setup = Robolectric.buildActivity(TmxSetupPaymentAccountView.class, next).setup().get();
            setup.findViewById(R.id.presence_sdk_btn_refund_add_credit_card).performClick();
            settle();
            typeCard(setup, "4111111111111111", "12/30");
            addAndConfirmCard(fan, sheet, next, setup);

            JsonObject card = server.wallet("fan@example.com").get(0);
            // Cleared so that the last assert can show whether the pick set it again.
            card.addProperty("is_clawback", false);
            // The page offers a card just added there, which the posting policy cached by the SDK does not list.
            FanWalletView wallet = pickInFanWallet(fan, sheet, picked -> picked.replace("\"lastFour\":\"1111\"", "\"lastFour\":\"4242\""));
            // An empty string for the refund card's last digits means the picked card was not
            // matched.
            assertEquals("", shadowOf(wallet).getResultIntent().getStringExtra("refund_account_last_digits_key"));
            // The stored card stays cleared because the SDK did not accept the unknown card.
            assertFalse(card.get("is_clawback").getAsBoolean());
        } finally {
            server.stop();
        }
    }
}
