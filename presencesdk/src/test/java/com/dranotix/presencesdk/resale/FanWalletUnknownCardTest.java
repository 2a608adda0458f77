package com.dranotix.presencesdk.resale;

import static com.dranotix.presencesdk.HostAppExample.textsOn;
import static com.dranotix.presencesdk.HostAppExample.waitFor;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.*;
import static com.dranotix.presencesdk.resale.FanWalletTest.get;
import static com.dranotix.presencesdk.resale.FanWalletTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.FanOnTickets;
import com.dranotix.presencesdk.resale.fanwallet.FanWalletJsInterface;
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
            server.config().addProperty("fanWalletEnabled", "true");
            FanOnTickets fan = FanOnTickets.open("fan@example.com", "host-pass-1", "Night Concert");
            tap(find(fan.screen(), "Sell"));
            View sheet = dialog();
            tap(find(sheet, "Seat 1"));
            tap(find(sheet, "Set Price"));
            tap(sheet.findViewById(R.id.presence_sdk_btn_seven));
            tap(sheet.findViewById(R.id.presence_sdk_btn_five));
            tap(find(sheet, "Payment"));
            tap(find(sheet, "Add Refund Account"));
            Intent next = shadowOf(fan.tickets).getNextStartedActivity();
            TmxSetupPaymentAccountView setup = Robolectric.buildActivity(TmxSetupPaymentAccountView.class, next).setup().get();
            setup.findViewById(R.id.presence_sdk_btn_refund_add_credit_card).performClick();
            settle();
            type(setup, R.id.presence_sdk_tiet_card_number, "4111111111111111");
            type(setup, R.id.presence_sdk_tiet_month_year, "12/30");
            type(setup, R.id.presence_sdk_tiet_cardholder_name, "Hanna Host");
            type(setup, R.id.presence_sdk_tiet_street_address, "1 Main St");
            type(setup, R.id.presence_sdk_tiet_city, "New York");
            type(setup, R.id.presence_sdk_tiet_postcode, "10001");
            type(setup, R.id.presence_sdk_tiet_phone, "5550100");
            setup.findViewById(R.id.presence_sdk_btn_add_account).performClick();
            assertTrue(waitFor(() -> textsOn(setup.getWindow().getDecorView()).contains("VISA***1111")));
            setup.onBackPressed();
            shadowOf(fan.tickets).receiveResult(next, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
            assertTrue(waitFor(() -> textsOn(sheet).contains("VISA****1111")));
            tap(find(sheet, "Confirm"));

            JsonObject card = server.wallet("fan@example.com").get(0);
            card.addProperty("is_clawback", false);
            tap(find(sheet, "Visa***1111"));
            Intent open = shadowOf(fan.tickets).getNextStartedActivity();
            FanWalletView wallet = Robolectric.buildActivity(FanWalletView.class, open).setup().get();
            WebView page = wallet.findViewById(R.id.fan_wallet_web_view);
            waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
            String html = get(shadowOf(page).getLastLoadedUrl());
            // The page offers a card just added there, which the posting policy cached by the SDK does not list.
            String picked = html.substring(html.indexOf("stringify(") + 10, html.indexOf("))'>")).replace("\"lastFour\":\"1111\"", "\"lastFour\":\"4242\"");
            ((FanWalletJsInterface) shadowOf(page).getJavascriptInterface("Android")).onGettingResult("true", picked);
            assertTrue(waitFor(wallet::isFinishing));
            assertEquals("", shadowOf(wallet).getResultIntent().getStringExtra("refund_account_last_digits_key"));
            assertFalse(card.get("is_clawback").getAsBoolean());
        } finally {
            server.stop();
        }
    }
}
