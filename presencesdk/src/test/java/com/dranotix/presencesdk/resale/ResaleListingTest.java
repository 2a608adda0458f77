package com.dranotix.presencesdk.resale;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsView;
import com.dranotix.stubserver.StandInServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.Predicate;

/**
 * Listing tickets for resale: the seat selection with its tip, the posting policy's payout method,
 * the price keypad and what the fan earns, a seller profile made on the way, and the posting.
 */
@RunWith(RobolectricTestRunner.class)
public class ResaleListingTest {

    /**
     * Depth-first, pre-order search. The root is tested before its children and the children in
     * index order, so the outermost match nearest the start wins. Returns null when nothing under
     * root matches; views that are not groups skip the loop through the instanceof check.
     */
    static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Matches only a TextView whose whole text equals the given string, not one that merely
     * contains it.
     */
    static View withText(View root, String text) {
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    @Test
    public void aTeamFanListsTwoSeatsWithASellerProfileMadeOnTheWay() {
        // Stopped in the finally block so a failed assertion does not leave the server running for
        // the next test.
        StandInServer server = EventTicketsScreenTest.startServerAndPicasso();
        try {
            HostActivity host = startHost(CONSUMER_KEY, new PrintingListener());
            // The email and password can be filled only once the login form's sign-in button
            // exists.
            waitFor(() -> host.findViewById(R.id.presence_sdk_fed_login_sign_in) != null);
            ((EditText) host.findViewById(R.id.presence_sdk_fed_login_email)).setText("season@example.com");
            ((EditText) host.findViewById(R.id.presence_sdk_fed_login_password)).setText("team-pass-1");
            host.findViewById(R.id.presence_sdk_fed_login_sign_in).performClick();
            waitFor(() -> textsOn(host.findViewById(HostActivity.CONTAINER_ID)).contains("Home Game 1"));
            RecyclerView list = (RecyclerView) find(host.findViewById(HostActivity.CONTAINER_ID), v -> v instanceof RecyclerView);
            // Requiring the list as parent picks the row itself rather than a text view inside it,
            // so the tap goes to the whole row.
            find(list, v -> v.getParent() == list && textsOn(v).contains("Home Game 1")).performClick();
            // The row tap only records the intent for the tickets screen; building the activity
            // from that intent is what shows it.
            ActivityController<TmxEventTicketsView> tickets = Robolectric.buildActivity(TmxEventTicketsView.class,
                    shadowOf(host).getNextStartedActivity()).setup();
            waitFor(() -> textsOn(tickets.get().getView()).contains("Sell"));

            withText(tickets.get().getView(), "Sell").performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertTrue(waitFor(() -> textsOn(sheet).contains("Seats that sit together are sold together. Pick every seat you want to list.")));
            ((View) withText(sheet, "Seat 7").getParent()).performClick();
            // Seat 8 is looked up only after the list has applied the updates from picking seat 7,
            // so the view found is current.
            waitFor(() -> !((RecyclerView) find(sheet, v -> v instanceof RecyclerView)).hasPendingAdapterUpdates());
            ((View) withText(sheet, "Seat 8").getParent()).performClick();
            withText(sheet, "Set Price").performClick();
            assertTrue(waitFor(() -> textsOn(sheet).contains("Set Price per Ticket")));
            // Keys 9 then 0 build the price 90, which is expected to show as $90.
            sheet.findViewById(R.id.presence_sdk_btn_nine).performClick();
            sheet.findViewById(R.id.presence_sdk_btn_zero).performClick();
            assertTrue(textsOn(sheet).contains("$90"));
            withText(sheet, "Payment").performClick();
            assertTrue(waitFor(() -> textsOn(sheet).contains("Personal Check")));
            withText(sheet, "Confirm").performClick();
            // The expected $81.00 is nine tenths of the $90 price.
            assertTrue(waitFor(() -> textsOn(sheet).contains("You earn $81.00 per ticket")));

            View profileRow = sheet.findViewById(R.id.presence_sdk_fl_resale_confirmation_seller_profile);
            // While no profile exists, the row must show the prompt and must not print the word
            // null; the assertion message is the row's full list of texts.
            assertTrue(textsOn(profileRow).toString(), textsOn(profileRow).contains("Please complete your seller profile before listing tickets.")
                    && !textsOn(profileRow).toString().contains("null"));
            // Forward is disabled while the profile is missing.
            assertFalse(sheet.findViewById(R.id.presence_sdk_tv_forward).isEnabled());
            profileRow.performClick();
            // The tickets screen is paused while the profile screen is in front and resumed once
            // that screen finishes, as the lifecycle would do.
            tickets.pause();
            SellerProfileView profile = Robolectric.buildActivity(SellerProfileView.class, shadowOf(tickets.get()).getNextStartedActivity()).setup().get();
            // The first save runs with every field empty.
            profile.findViewById(R.id.presence_sdk_btn_seller_profile_save).performClick();
            ((EditText) profile.findViewById(R.id.presence_sdk_seller_profile_first_name)).setText("Tom");
            ((EditText) profile.findViewById(R.id.presence_sdk_seller_profile_last_name)).setText("Team");
            ((EditText) profile.findViewById(R.id.presence_sdk_seller_profile_mobile_number)).setText("5550100");
            ((EditText) profile.findViewById(R.id.presence_sdk_seller_profile_address)).setText("1 Main St");
            ((EditText) profile.findViewById(R.id.presence_sdk_seller_profile_city)).setText("Chicago");
            ((EditText) profile.findViewById(R.id.presence_sdk_seller_profile_zip)).setText("60601");
            profile.findViewById(R.id.presence_sdk_btn_seller_profile_save).performClick();
            // After both saves, with the home number still blank, the latest toast repeats the
            // profile prompt.
            assertEquals("Please complete your seller profile before listing tickets.", ShadowToast.getTextOfLatestToast());
            ((EditText) profile.findViewById(R.id.presence_sdk_seller_profile_home_number)).setText("5550101");
            profile.findViewById(R.id.presence_sdk_btn_seller_profile_save).performClick();
            // The profile screen finishes only once the home number is filled and saved again.
            assertTrue(waitFor(profile::isFinishing));
            tickets.resume();

            View payoutRow = sheet.findViewById(R.id.presence_sdk_fl_resale_confirmation_archtics_payout_method);
            payoutRow.performClick();
            // Tapping the payout row starts the payout screen; the same intent is kept so the
            // result can be matched to its request.
            Intent choose = shadowOf(tickets.get()).getNextStartedActivity();
            PayoutMethodView payout = Robolectric.buildActivity(PayoutMethodView.class, choose).setup().get();
            payout.findViewById(R.id.personalCheckRb).performClick();
            // The back press sets the result the payout screen returns, and receiveResult then
            // hands that result code and data to the tickets screen.
            payout.onBackPressed();
            shadowOf(tickets.get()).receiveResult(choose, shadowOf(payout).getResultCode(), shadowOf(payout).getResultIntent());
            // The profile row now shows the saved name and address block and both phone numbers,
            // and the payout row shows the chosen check.
            assertTrue(waitFor(() -> textsOn(profileRow).containsAll(List.of("Tom Team\n1 Main St \nChicago, AL 60601", "5550100", "5550101"))
                    && textsOn(payoutRow).contains("Personal Check")));
            withText(sheet, "Sell 2 Tickets").performClick();
            assertTrue(waitFor(() -> !server.postings("season@example.com").isEmpty()));
            JsonObject posting = server.postings("season@example.com").get(0);
            // Seats 7 and 8 are posted as ticket ids ending in .7 and .8, in that order, and the
            // amount sent is the $81 the fan earns per ticket, not the $90 price.
            assertEquals("[\"AE1.212.F.7\",\"AE1.212.F.8\"]", posting.get("ticket_ids").toString());
            assertEquals("check", posting.get("payout_method").getAsString());
            assertEquals(81.0, posting.get("amount").getAsDouble(), 0.001);
        } finally {
            server.stop();
        }
    }
}
