/*
 * Tests a one-seat listing paid by personal check and holds the steps the other resale tests
 * share. startWithSellerProfile prepares a server that already has the seller profile,
 * ticketsOfHomeGame1 opens the tickets screen from a signed-in host, pricePageOfSeat7 reaches the
 * price keypad, and listSeat7 carries on through the payment page to the confirmation page. Each
 * helper expects the screen left by the one before it, and sheet finds the open dialog through the
 * fragment tree. The test checks the confirmation texts and the posting the server recorded.
 */
package com.dranotix.presencesdk.resale;

import static com.dranotix.presencesdk.HostAppExample.*;
import static com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.stubserver.StandInServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A new listing: seat, price, payment page with its payout choice, confirmation, and the posting on the server. */
@RunWith(RobolectricTestRunner.class)
public class ResalePaymentTest {
    private StandInServer mServer;

    @Before
    public void setUp() {
        // Each test gets a fresh server with the profile already on file, so the listing needs no
        // profile step; tearDown stops it.
        mServer = startWithSellerProfile();
    }

    /** Starts the stand-in server and Picasso, with the team fan's seller profile on file. */
    public static StandInServer startWithSellerProfile() {
        StandInServer server = EventTicketsScreenTest.startServerAndPicasso();
        // The profile JSON uses unquoted names and single-quoted values, which Gson's JsonParser
        // accepts because it parses leniently.
        server.sellerProfile("season@example.com", JsonParser.parseString("{first_name:Tom,last_name:Team,address:{line_1:'1 Main St',"
                + "line_2:'',city:Springfield,region:NY,postal_code:'10002',country:US,mobile_phone:'555-0100',home_phone:'555-0101'}}").getAsJsonObject());
        return server;
    }

    @After
    public void tearDown() { mServer.stop(); }

    /** The team fan's tickets screen of Home Game 1. */
    public static TmxEventTicketsView ticketsOfHomeGame1(HostActivity host) {
        RecyclerView list = (RecyclerView) find(host.findViewById(HostActivity.CONTAINER_ID), v -> v instanceof RecyclerView);
        find(list, v -> v.getParent() == list && textsOn(v).contains("Home Game 1")).performClick();
        // The row tap only records an intent, so the tickets activity is built from it, and the
        // helper waits until Sell appears.
        TmxEventTicketsView tickets = Robolectric.buildActivity(TmxEventTicketsView.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(() -> textsOn(tickets.getView()).contains("Sell"));
        return tickets;
    }

    /** The sheet of the resale dialog (or of another dialog) open over the tickets. */
    public static View sheet(TmxEventTicketsView tickets, Class<?> type) {
        // Walks from the fragment tagged TmxTicketsPagerView to its child fragments and takes the
        // first of the given type. The final get() throws if no such dialog is open, so call it
        // only once the dialog has been shown.
        return tickets.getSupportFragmentManager().findFragmentByTag("TmxTicketsPagerView").getChildFragmentManager().getFragments().stream()
                .filter(type::isInstance).map(f -> ((DialogFragment) f).getDialog().getWindow().getDecorView()).findFirst().get();
    }

    /** Taps Sell, picks seat 7 and goes on to the price page; returns the sheet. */
    public static View pricePageOfSeat7(TmxEventTicketsView tickets) {
        withText(tickets.getView(), "Sell").performClick();
        // sheet throws when no dialog is open, so it runs after settle rather than straight after
        // the tap.
        settle();
        View sheet = sheet(tickets, TmxResaleDialogView.class);
        // The pre-order search returns the outermost clickable view whose texts include Seat 7.
        find(sheet, v -> v.hasOnClickListeners() && textsOn(v).contains("Seat 7")).performClick();
        sheet.findViewById(R.id.presence_sdk_tv_forward).performClick();
        waitFor(() -> textsOn(sheet).contains("Set Ticket Price"));
        return sheet;
    }

    /** Lists seat 7 for a $75 buyer price through the payment page's personal-check choice; returns the sheet. */
    public static View listSeat7(TmxEventTicketsView tickets) {
        View sheet = pricePageOfSeat7(tickets);
        // Keys 7 and 5 give a $75 buyer price; forward then moves to the payment page.
        sheet.findViewById(R.id.presence_sdk_btn_seven).performClick();
        sheet.findViewById(R.id.presence_sdk_btn_five).performClick();
        sheet.findViewById(R.id.presence_sdk_tv_forward).performClick();
        waitFor(() -> textsOn(sheet).contains("Personal Check"));
        assertTrue(textsOn(sheet).toString(), textsOn(sheet).containsAll(List.of("Personal Check", "Add Deposit Account")));
        withText(sheet, "Personal Check").performClick();
        sheet.findViewById(R.id.presence_sdk_tv_forward).performClick();
        // Waiting until forward is enabled marks the confirmation page as ready to post.
        waitFor(() -> sheet.findViewById(R.id.presence_sdk_tv_forward).isEnabled());
        return sheet;
    }

    @Test
    public void fanListsASeatPaidByCheck() {
        TmxEventTicketsView tickets = ticketsOfHomeGame1(signedIn(new PrintingListener()));
        View sheet = listSeat7(tickets);
        // The expected $67.50 is nine tenths of the $75 price.
        assertTrue(textsOn(sheet).toString(), textsOn(sheet).containsAll(List.of("Sell 1 Ticket", "1 ticket listed at $75",
                "You earn $67.50 per ticket", "Personal Check")));
        sheet.findViewById(R.id.presence_sdk_tv_forward).performClick();
        // Forward on the confirmation page posts the listing. The recorded posting carries the
        // check payout, the amount earned per ticket rather than the price, and only seat 7's
        // ticket id.
        waitFor(() -> !mServer.postings("season@example.com").isEmpty());
        JsonObject posting = mServer.postings("season@example.com").get(0);
        assertEquals("check", posting.get("payout_method").getAsString());
        assertEquals(67.5, posting.get("amount").getAsDouble(), 0.001);
        assertEquals("[\"AE1.212.F.7\"]", posting.get("ticket_ids").toString());
        // The result of waitFor is ignored here, so the assertion after it is what fails if the
        // card never shows the listing.
        waitFor(() -> textsOn(tickets.getView()).contains("1 ticket listed"));
        assertTrue(textsOn(tickets.getView()).contains("1 ticket listed"));
    }
}
