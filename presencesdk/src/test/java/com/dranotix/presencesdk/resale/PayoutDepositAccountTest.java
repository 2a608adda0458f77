/*
 * Lists seat 7 for a fan who has no deposit account and opens the payout method screen from the
 * confirmation page. Choosing a bank account there starts the setup screen, which is filled
 * through AddBankAccountTest.addBankAccount. The setup result is then handed back to the payout
 * screen, and backing out of that screen gives the listing's result extras. Each started activity
 * is taken from the shadow and built by hand, and the server is stopped in finally.
 */
package com.dranotix.presencesdk.resale;

import static com.dranotix.presencesdk.HostAppExample.*;
import static com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A team fan with no deposit account adds a bank account from the payout method screen; the listing gets it. */
@RunWith(RobolectricTestRunner.class)
public class PayoutDepositAccountTest {

    @Test
    public void fanWithNoDepositAccountAddsABankAccountAsPayout() {
        StandInServer server = ResalePaymentTest.startWithSellerProfile();
        try {
            TmxEventTicketsView tickets = ResalePaymentTest.ticketsOfHomeGame1(signedIn(new PrintingListener()));
            View sheet = ResalePaymentTest.listSeat7(tickets);
            // This row on the confirmation page opens the payout method screen.
            sheet.findViewById(R.id.presence_sdk_fl_resale_confirmation_archtics_payout_method).performClick();
            Intent choose = shadowOf(tickets).getNextStartedActivity();
            PayoutMethodView payout = Robolectric.buildActivity(PayoutMethodView.class, choose).setup().get();
            // With no deposit account on file, picking bank account starts the setup screen
            // straight away.
            payout.findViewById(R.id.presence_sdk_rb_payout_bank_account).performClick();
            Intent add = shadowOf(payout).getNextStartedActivity();
            TmxSetupPaymentAccountView setup = Robolectric.buildActivity(TmxSetupPaymentAccountView.class, add).setup().get();
            settle();
            View screen = setup.getWindow().getDecorView();
            AddBankAccountTest.addBankAccount(screen);
            // The setup screen finishes itself once the account is added; only then are its result
            // code and intent read.
            assertTrue(waitFor(setup::isFinishing));
            shadowOf(payout).receiveResult(add, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
            // The new account is shown on the payout screen; the setup screen is not opened again.
            assertNull(shadowOf(payout).getNextStartedActivity());
            // The payout screen must show the new account, masked to its last four digits.
            assertTrue(textsOn(payout.getWindow().getDecorView()).contains("****6789"));
            // Backing out is what sets the payout screen's result for the listing.
            payout.onBackPressed();
            Bundle result = shadowOf(payout).getResultIntent().getExtras();
            assertEquals("****6789", result.getString("deposit_account_last_digits"));
            // The result flags that the deposit account changed, so the listing picks up the new
            // one.
            assertTrue(result.getBoolean("deposit_account_changed"));
        } finally {
            server.stop();
        }
    }
}
