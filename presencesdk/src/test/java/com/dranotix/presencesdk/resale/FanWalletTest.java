package com.dranotix.presencesdk.resale;

import static com.dranotix.presencesdk.HostAppExample.textsOn;
import static com.dranotix.presencesdk.HostAppExample.waitFor;
import static com.dranotix.presencesdk.event_tickets.FanOnTickets.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.FanOnTickets;
import com.dranotix.presencesdk.resale.fanwallet.FanWalletJsInterface;
import com.dranotix.stubserver.StandInServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.UnaryOperator;

/**
 * Payment cards while listing a host ticket: a refund card added on the payment page (an expired one refused),
 * then picked in the fan wallet page, which makes it the refund card again.
 */
@RunWith(RobolectricTestRunner.class)
public class FanWalletTest {

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** What a browser reads at the page's address, its launch properties sent encoded. */
    static String get(String url) throws Exception {
        int props = url.indexOf('=') + 1;
        try (InputStream in = new URL(url.substring(0, props) + URLEncoder.encode(url.substring(props), "UTF-8")).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Lists Night Concert's seat 1 at 75 and taps Add Refund Account on its payment page; returns the sheet. */
    static View openAddRefundAccount(FanOnTickets fan) {
        tap(find(fan.screen(), "Sell"));
        View sheet = dialog();
        tap(find(sheet, "Seat 1"));
        tap(find(sheet, "Set Price"));
        tap(sheet.findViewById(R.id.presence_sdk_btn_seven));
        tap(sheet.findViewById(R.id.presence_sdk_btn_five));
        tap(find(sheet, "Payment"));
        tap(find(sheet, "Add Refund Account"));
        return sheet;
    }

    /** Fills the card form: the given number and expiry, and the fan's name, address and phone. */
    static void typeCard(Activity setup, String number, String expiry) {
        type(setup, R.id.presence_sdk_tiet_card_number, number);
        type(setup, R.id.presence_sdk_tiet_month_year, expiry);
        type(setup, R.id.presence_sdk_tiet_cardholder_name, "Hanna Host");
        type(setup, R.id.presence_sdk_tiet_street_address, "1 Main St");
        type(setup, R.id.presence_sdk_tiet_city, "New York");
        type(setup, R.id.presence_sdk_tiet_postcode, "10001");
        type(setup, R.id.presence_sdk_tiet_phone, "5550100");
    }

    /** Adds the card typed on the setup screen, brings it back to the payment page and confirms it there. */
    static void addAndConfirmCard(FanOnTickets fan, View sheet, Intent next, TmxSetupPaymentAccountView setup) {
        setup.findViewById(R.id.presence_sdk_btn_add_account).performClick();
        assertTrue(waitFor(() -> textsOn(setup.getWindow().getDecorView()).contains("VISA***1111")));
        setup.onBackPressed();
        shadowOf(fan.tickets).receiveResult(next, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        assertTrue(waitFor(() -> textsOn(sheet).contains("VISA****1111")));
        tap(find(sheet, "Confirm"));
    }

    /** Opens the fan wallet page from the refund card and picks the card it offers, as {@code offered} gives it; the page closes. */
    static FanWalletView pickInFanWallet(FanOnTickets fan, View sheet, UnaryOperator<String> offered) throws Exception {
        tap(find(sheet, "Visa***1111"));
        FanWalletView wallet = Robolectric.buildActivity(FanWalletView.class, shadowOf(fan.tickets).getNextStartedActivity()).setup().get();
        WebView page = wallet.findViewById(R.id.fan_wallet_web_view);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        String html = get(shadowOf(page).getLastLoadedUrl());
        String picked = offered.apply(html.substring(html.indexOf("stringify(") + 10, html.indexOf("))'>")));
        ((FanWalletJsInterface) shadowOf(page).getJavascriptInterface("Android")).onGettingResult("true", picked);
        assertTrue(waitFor(wallet::isFinishing));
        return wallet;
    }

    @Test
    public void aHostFanAddsARefundCardAndPicksItInTheFanWallet() throws Exception {
        StandInServer server = StandInServer.start(8080);
        try {
            server.config().addProperty("fanWalletEnabled", "true");
            FanOnTickets fan = FanOnTickets.open("fan@example.com", "host-pass-1", "Night Concert");
            View sheet = openAddRefundAccount(fan);
            Intent next = shadowOf(fan.tickets).getNextStartedActivity();
            TmxSetupPaymentAccountView setup = Robolectric.buildActivity(TmxSetupPaymentAccountView.class, next).setup().get();
            setup.findViewById(R.id.presence_sdk_btn_refund_add_credit_card).performClick();
            settle();
            typeCard(setup, "4111111111111111", "01/20");
            assertEquals("This card has expired.", ((TextView) setup.findViewById(R.id.presence_sdk_tiet_month_year)).getError().toString());
            setup.findViewById(R.id.presence_sdk_btn_add_account).performClick();
            assertTrue(waitFor(() -> "The card has expired".equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(server.wallet("fan@example.com").isEmpty());
            type(setup, R.id.presence_sdk_tiet_month_year, "12/30");
            addAndConfirmCard(fan, sheet, next, setup);

            // The card stops being the refund card elsewhere; the fan picks it again in the fan wallet.
            JsonObject card = server.wallet("fan@example.com").get(0);
            card.addProperty("is_clawback", false);
            FanWalletView wallet = pickInFanWallet(fan, sheet, UnaryOperator.identity());
            assertTrue(card.get("is_clawback").getAsBoolean());
            shadowOf(fan.tickets).receiveResult(wallet.getIntent(), shadowOf(wallet).getResultCode(), shadowOf(wallet).getResultIntent());
            assertTrue(waitFor(() -> textsOn(sheet).contains("VISA***1111")));
        } finally {
            server.stop();
        }
    }
}
