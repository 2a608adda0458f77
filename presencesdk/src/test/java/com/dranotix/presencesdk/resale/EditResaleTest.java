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

import java.util.List;


/** Editing a listing from the single ticket's edit button: its options sheet changes the price or deletes the posting. */
@RunWith(RobolectricTestRunner.class)
public class EditResaleTest {
    private StandInServer mServer;

    @Before
    public void setUp() {
        mServer = ResalePaymentTest.startWithSellerProfile();
    }

    @After
    public void tearDown() { mServer.stop(); }

    /** Lists seat 7, opens a fresh tickets screen and taps the listing's Edit Listing; returns the screen. */
    private TmxEventTicketsView editListing() {
        // The first tickets screen is used only to list the seat; the second, built after the
        // posting exists, is the one that shows Edit Listing.
        HostActivity host = signedIn(new PrintingListener());
        View listing = ResalePaymentTest.listSeat7(ResalePaymentTest.ticketsOfHomeGame1(host));
        listing.findViewById(R.id.presence_sdk_tv_forward).performClick();
        // Polls until the server holds the posting, so the second screen loads it.
        waitFor(() -> !mServer.postings("season@example.com").isEmpty());
        TmxEventTicketsView tickets = ResalePaymentTest.ticketsOfHomeGame1(host);
        waitFor(() -> textsOn(tickets.getView()).contains("Edit Listing"));
        assertTrue(textsOn(tickets.getView()).contains("Listed at $75.00"));
        withText(tickets.getView(), "Edit Listing").performClick();
        settle();
        return tickets;
    }

    /**
     * Searches each fragment under the pager for a child edit sheet. It keeps the last match
     * rather than the first, so the newest sheet is taken when more than one is attached; get()
     * throws if none is open.
     */
    private static DialogFragment editSheet(TmxEventTicketsView tickets) {
        return (DialogFragment) tickets.getSupportFragmentManager().findFragmentByTag("TmxTicketsPagerView").getChildFragmentManager().getFragments().stream()
                .flatMap(f -> f.getChildFragmentManager().getFragments().stream()).filter(f -> f instanceof TmxEditResaleView).reduce((first, last) -> last).get();
    }

    /** On the repriced listing's payout page: picks Personal Check and saves the change. */
    static void saveWithPersonalCheck(View sheet) {
        // The payout methods load asynchronously, hence the wait before choosing one.
        waitFor(() -> textsOn(sheet).contains("Personal Check"));
        withText(sheet, "Personal Check").performClick();
        // The first forward tap moves to the review step, and the second, once it reads Save and
        // is enabled, sends the change.
        sheet.findViewById(R.id.presence_sdk_tv_forward).performClick();
        // Clicking the forward button while it is still disabled would not save, so the test waits
        // for both the label and the enabled state.
        waitFor(() -> textsOn(sheet).contains("Save") && sheet.findViewById(R.id.presence_sdk_tv_forward).isEnabled());
        sheet.findViewById(R.id.presence_sdk_tv_forward).performClick();
    }

    @Test
    public void fanChangesThePriceThenDeletesTheListing() {
        TmxEventTicketsView tickets = editListing();
        editSheet(tickets).getDialog().findViewById(R.id.presence_sdk_fl_price_per_ticket).performClick();
        settle();
        View sheet = ((DialogFragment) editSheet(tickets).getParentFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TmxResaleDialogView).findFirst().get()).getDialog().getWindow().getDecorView();
        // The keypad builds whole dollars from digits, so nine then zero shows $90.
        sheet.findViewById(R.id.presence_sdk_btn_nine).performClick();
        sheet.findViewById(R.id.presence_sdk_btn_zero).performClick();
        assertTrue(textsOn(sheet).contains("$90"));
        sheet.findViewById(R.id.presence_sdk_tv_forward).performClick();
        saveWithPersonalCheck(sheet);
        // A price of 90 must post 81.0, nine tenths of the price, as 75 posts 67.5 elsewhere.
        assertTrue(waitFor(() -> mServer.postings("season@example.com").get(0).get("amount").getAsDouble() == 81.0));

        withText(tickets.getView(), "Edit Listing").performClick();
        settle();
        View options = editSheet(tickets).getDialog().getWindow().getDecorView();
        // The options sheet must list exactly these three rows, in this order.
        assertEquals(List.of("Price per ticket", "Payment accounts", "Delete listing"), textsOn(options));
        options.findViewById(R.id.presence_sdk_fl_delete_listing).performClick();
        settle();
        // The delete confirmation is opened as a child of the edit sheet and is its first
        // fragment.
        DialogFragment confirm = (DialogFragment) editSheet(tickets).getChildFragmentManager().getFragments().get(0);
        assertTrue(textsOn(confirm.getDialog().getWindow().getDecorView()).contains("Are you sure you want to cancel this listing?"));
        confirm.getDialog().findViewById(R.id.presence_sdk_btn_okay).performClick();
        // Confirming removes the posting on the server, and the ticket's status goes back to
        // AVAILABLE.
        assertTrue(waitFor(() -> mServer.postings("season@example.com").isEmpty()));
        assertEquals("AVAILABLE", mServer.tickets("season@example.com").get(0).get("posting_status").getAsString());
    }
}
