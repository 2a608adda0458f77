package com.dranotix.presencesdk.event_tickets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranotix.presencesdk.HostAppExample;
import com.dranotix.presencesdk.R;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;

/**
 * A fan's hands for the ticket jobs' tests: sign in on the SDK's form, open an event's tickets, find and tap
 * what shows. The SDK's singletons keep a session for the JVM, so a class opens the tickets once.
 */
public final class FanOnTickets {
    public final HostAppExample.PrintingListener listener = new HostAppExample.PrintingListener();
    public HostAppExample.HostActivity host;
    public Activity tickets;

    /** Starts the host, signs in with the SDK's own form and opens the tickets of the event named. */
    public static FanOnTickets open(String user, String password, String event) {
        FanOnTickets fan = new FanOnTickets();
        fan.host = HostAppExample.startHost(HostAppExample.CONSUMER_KEY, fan.listener);
        // Picasso's provider comes with the host's merged manifest, which Robolectric doesn't start.
        Picasso.setSingletonInstance(new Picasso.Builder(fan.host).build());
        View root = fan.host.findViewById(HostAppExample.HostActivity.CONTAINER_ID);
        HostAppExample.waitFor(() -> root.findViewById(R.id.presence_sdk_fed_login_email) != null);
        ((TextView) root.findViewById(R.id.presence_sdk_fed_login_email)).setText(user);
        ((TextView) root.findViewById(R.id.presence_sdk_fed_login_password)).setText(password);
        tap(find(root, "Sign in"));
        HostAppExample.waitFor(() -> find(root, event) != null);
        tap(find(root, event));
        Intent next = shadowOf(fan.host.getApplication()).getNextStartedActivity();
        fan.tickets = Robolectric.buildActivity(TmxEventTicketsView.class, next).setup().get();
        HostAppExample.waitFor(() -> find(fan.screen(), "Transfer") != null);
        return fan;
    }

    public View screen() {
        return tickets.getWindow().getDecorView();
    }

    /** The dialog on top (bottom sheet, confirmation). */
    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    public static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a view, or the row it sits in when the row takes the tap; then lets the answers come back. */
    public static void tap(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    /** Taps Transfer, picks the seats named and sends them to the recipient given, on the SDK's transfer sheet. */
    public void sendTo(String firstName, String lastName, String to, String... seats) {
        tap(find(screen(), "Transfer"));
        for (String seat : seats) tap(find(dialog(), seat));
        tap(find(dialog(), "Send To"));
        tap(find(dialog(), "Enter Recipient"));
        ((TextView) dialog().findViewById(R.id.presence_sdk_send_first_name)).setText(firstName);
        ((TextView) dialog().findViewById(R.id.presence_sdk_send_last_name)).setText(lastName);
        ((TextView) dialog().findViewById(R.id.presence_sdk_send_mail_or_mobile)).setText(to);
        tap(find(dialog(), "Send " + seats.length + (seats.length == 1 ? " Ticket" : " Tickets")));
    }

    /** Reads the file that the chooser a PDF tap started names, through its content URI, as the chosen viewer would. */
    public byte[] pdfTheViewerReads() throws IOException {
        HostAppExample.waitFor(() -> shadowOf(tickets.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(tickets.getApplication()).getNextStartedActivity();
        try (InputStream viewer = tickets.getContentResolver().openInputStream(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData())) {
            return viewer.readAllBytes();
        }
    }

    /** Lets the main looper run for a moment while the stand-in server's answers come back. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1500;
        HostAppExample.waitFor(() -> System.currentTimeMillis() > end);
    }
}
