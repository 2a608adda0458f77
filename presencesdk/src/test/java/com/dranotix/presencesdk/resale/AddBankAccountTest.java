package com.dranotix.presencesdk.resale;

import static com.dranotix.presencesdk.HostAppExample.*;
import static com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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

/** A bank deposit account added from the resale payment page: the server holds it and the page shows it. */
@RunWith(RobolectricTestRunner.class)
public class AddBankAccountTest {
    private StandInServer mServer;

    @Before
    public void setUp() {
        // Each test gets its own server; stopping it in tearDown lets the next test start a fresh
        // one.
        mServer = ResalePaymentTest.startWithSellerProfile();
    }

    @After
    public void tearDown() { mServer.stop(); }

    /** Adds Tom Team's bank account 000123456789, routing 021000021, on the payment account screen. */
    static void addBankAccount(View screen) {
        // The same button id both opens the bank form and submits it, so it is clicked once here
        // and once after the fields are filled.
        screen.findViewById(R.id.presence_sdk_btn_add_bank_account).performClick();
        // Runs pending work so the form's fields exist before findViewById looks them up; without
        // it the casts below would get null views.
        settle();
        ((TextView) screen.findViewById(R.id.presence_sdk_tiet_bank_account_number)).setText("000123456789");
        ((TextView) screen.findViewById(R.id.presence_sdk_tiet_routing_number)).setText("021000021");
        ((TextView) screen.findViewById(R.id.presence_sdk_tiet_account_holder_name)).setText("Tom Team");
        // This second click submits the filled form.
        screen.findViewById(R.id.presence_sdk_btn_add_bank_account).performClick();
    }

    @Test
    public void fanAddsABankDepositAccount() {
        TmxEventTicketsView tickets = ResalePaymentTest.ticketsOfHomeGame1(signedIn(new PrintingListener()));
        View sheet = ResalePaymentTest.pricePageOfSeat7(tickets);
        sheet.findViewById(R.id.presence_sdk_btn_seven).performClick();
        sheet.findViewById(R.id.presence_sdk_btn_five).performClick();
        sheet.findViewById(R.id.presence_sdk_tv_forward).performClick();
        // The payment page loads asynchronously, so the test polls for its text instead of reading
        // it at once.
        waitFor(() -> textsOn(sheet).contains("Add Deposit Account"));
        withText(sheet, "Add Deposit Account").performClick();
        // Robolectric records started activities rather than launching them, so the intent is
        // taken from the shadow and built into an activity below.
        Intent started = shadowOf(tickets).getNextStartedActivity();
        TmxSetupPaymentAccountView setup = Robolectric.buildActivity(TmxSetupPaymentAccountView.class, started).setup().get();
        settle();
        View screen = setup.getWindow().getDecorView();
        addBankAccount(screen);
        // Waits until the server holds the account; reading get(0) of an empty wallet would throw.
        waitFor(() -> !mServer.wallet("season@example.com").isEmpty());
        settle();
        com.google.gson.JsonObject ach = mServer.wallet("season@example.com").get(0);
        assertTrue(setup.isFinishing());
        // The finished setup screen's result is delivered by hand, as Robolectric would not route
        // it to the tickets screen on its own.
        shadowOf(tickets).receiveResult(started, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        settle();
        // The failure message prints every text on the sheet; the account must appear under its
        // label with only its last four digits shown.
        assertTrue(textsOn(sheet).toString(), textsOn(sheet).containsAll(List.of("Deposit Account", "****6789")));
        // No account type is typed on the form, yet the stored account must be a checking one.
        assertEquals("checking", ach.get("account_type").getAsString());
        assertEquals("021000021", ach.get("routing_number").getAsString());
    }
}
