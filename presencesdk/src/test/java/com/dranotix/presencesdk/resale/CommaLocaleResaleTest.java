package com.dranotix.presencesdk.resale;

import static com.dranotix.presencesdk.HostAppExample.*;
import static com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest.*;
import static org.junit.Assert.*;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** A device whose locale writes a decimal comma lists a seat and edits its price; the payouts keep their cents. */
@RunWith(RobolectricTestRunner.class)
public class CommaLocaleResaleTest {
    private StandInServer mServer;
    /**
     * Captured when the test instance is built, before setUp changes it, so tearDown can put it
     * back and the German locale does not leak into later tests in the same JVM.
     */
    private final Locale mLocale = Locale.getDefault();

    @Before
    public void setUp() {
        mServer = ResalePaymentTest.startWithSellerProfile();
        Locale.setDefault(Locale.GERMANY);
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
        mServer.stop();
    }

    @Test
    public void fanListsThenRepricesASeatUnderAGermanLocale() {
        HostActivity host = signedIn(new PrintingListener());
        View listing = ResalePaymentTest.listSeat7(ResalePaymentTest.ticketsOfHomeGame1(host));
        listing.findViewById(R.id.presence_sdk_tv_forward).performClick();
        assertTrue(waitFor(() -> !mServer.postings("season@example.com").isEmpty()));
        // The 75 listing must post 67.5; a payout that lost its cents under the comma locale would
        // fail the 0.001 tolerance.
        assertEquals(67.5, mServer.postings("season@example.com").get(0).get("amount").getAsDouble(), 0.001);

        // A second tickets screen is opened so that it loads the new posting and offers Edit
        // Listing.
        TmxEventTicketsView tickets = ResalePaymentTest.ticketsOfHomeGame1(host);
        waitFor(() -> textsOn(tickets.getView()).contains("Edit Listing"));
        withText(tickets.getView(), "Edit Listing").performClick();
        settle();
        // The edit options sheet sits two child fragment managers below the pager fragment found
        // by tag; findFirst().get() throws if it is not shown.
        DialogFragment options = (DialogFragment) tickets.getSupportFragmentManager().findFragmentByTag("TmxTicketsPagerView").getChildFragmentManager()
                .getFragments().stream().flatMap(f -> f.getChildFragmentManager().getFragments().stream()).filter(f -> f instanceof TmxEditResaleView).findFirst().get();
        options.getDialog().findViewById(R.id.presence_sdk_fl_price_per_ticket).performClick();
        settle();
        // The price sheet is added beside the options sheet, so it is looked up in the options
        // sheet's parent fragment manager.
        View sheet = ((DialogFragment) options.getParentFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TmxResaleDialogView).findFirst().get()).getDialog().getWindow().getDecorView();
        sheet.findViewById(R.id.presence_sdk_btn_nine).performClick();
        sheet.findViewById(R.id.presence_sdk_btn_five).performClick();
        sheet.findViewById(R.id.presence_sdk_tv_forward).performClick();
        EditResaleTest.saveWithPersonalCheck(sheet);
        // The edited posting stays at index 0, so the test waits until its amount differs from the
        // first listing's.
        assertTrue(waitFor(() -> mServer.postings("season@example.com").get(0).get("amount").getAsDouble() != 67.5));
        // 95 must post 85.5, the same nine tenths as 75 to 67.5, with the half keeps its cents
        // intact.
        assertEquals(85.5, mServer.postings("season@example.com").get(0).get("amount").getAsDouble(), 0.001);
    }
}
