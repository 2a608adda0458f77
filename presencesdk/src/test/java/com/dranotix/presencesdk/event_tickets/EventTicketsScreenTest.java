package com.dranotix.presencesdk.event_tickets;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranotix.presence.SecureEntryView;
import com.dranotix.presencesdk.R;
import com.dranotix.stubserver.StandInServer;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Predicate;

/** The tickets screen: a fan signs in, taps an event of the list, sees its tickets and a barcode. */
@RunWith(RobolectricTestRunner.class)
public class EventTicketsScreenTest {

    private StandInServer mServer;

    @Before
    public void setUp() {
        mServer = startServerAndPicasso();
    }

    /** Starts the stand-in server and gives Picasso its context, as a host app's merged manifest would. */
    public static StandInServer startServerAndPicasso() {
        StandInServer server = StandInServer.start(8080);
        // A host app gets Picasso's context from its merged manifest; Robolectric starts no providers.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).build());
        } catch (IllegalStateException alreadySet) {
            // set by an earlier test of this JVM
        }
        return server;
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Signs the team fan in on the start screen and returns the host once the event list shows. */
    public static HostActivity signedIn(PrintingListener listener) {
        HostActivity host = startHost(CONSUMER_KEY, listener);
        waitFor(() -> host.findViewById(R.id.presence_sdk_fed_login_sign_in) != null);
        ((EditText) host.findViewById(R.id.presence_sdk_fed_login_email)).setText("season@example.com");
        ((EditText) host.findViewById(R.id.presence_sdk_fed_login_password)).setText("team-pass-1");
        host.findViewById(R.id.presence_sdk_fed_login_sign_in).performClick();
        waitFor(() -> textsOn(host.findViewById(HostActivity.CONTAINER_ID)).contains("Home Game 1"));
        return host;
    }

    /** The first view inside root, itself included, that matches. */
    public static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    public static View withText(View root, String text) {
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    @Test
    public void eventRowOpensItsTicketsAndBarcode() {
        HostActivity host = signedIn(new PrintingListener());
        RecyclerView list = (RecyclerView) find(host.findViewById(HostActivity.CONTAINER_ID), v -> v instanceof RecyclerView);
        find(list, v -> v.getParent() == list && textsOn(v).contains("Home Game 1")).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        TmxEventTicketsView tickets = Robolectric.buildActivity(TmxEventTicketsView.class, opened).setup().get();
        waitFor(() -> textsOn(tickets.getView()).contains("Sell"));
        assertEquals("Home Game 1", tickets.getTitle().toString());
        assertTrue(textsOn(tickets.getView()).containsAll(List.of("212", "F", "7", "8", "Transfer", "Sell")));

        withText(tickets.getView(), "View Barcode").performClick();
        Intent barcode = shadowOf(tickets).getNextStartedActivity();
        TmxTicketAccessPagerView access = Robolectric.buildActivity(TmxTicketAccessPagerView.class, barcode).setup().get();
        View screen = access.getWindow().getDecorView();
        waitFor(() -> find(screen, v -> v instanceof SecureEntryView) != null);
        assertTrue(find(screen, v -> v instanceof SecureEntryView).isShown());
        assertTrue(textsOn(screen).containsAll(List.of("212", "F", "7")));
    }
}
