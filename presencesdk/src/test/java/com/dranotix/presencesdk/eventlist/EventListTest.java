/*
 * Signs a member in through the SDK's form and checks the event list that follows. The signIn
 * helper is public and static so that EventListRefreshTest can reuse it. It fills email and
 * password, taps sign-in and treats the invite's accept button as the sign that the list has
 * loaded. The test then checks the invite line, the Home Game 1 row with its date, venue and
 * ticket count, and that Home Game 2 is absent.
 */
package com.dranotix.presencesdk.eventlist;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dranotix.presencesdk.R;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The event list a member reaches after signing in, with the pending in-app transfer invites on top. */
@RunWith(RobolectricTestRunner.class)
public class EventListTest {
    private StandInServer mServer;

    @Before public void setUp() { mServer = StandInServer.start(8080); }
    @After public void tearDown() { mServer.stop(); }

    /** Signs a member in on the SDK's sign-in form and waits for the event list. */
    public static void signIn(HostActivity activity, String user, String password) {
        // The form may not exist yet right after the host starts, so the helper waits for it
        // instead of risking a null view.
        waitFor(() -> activity.findViewById(R.id.presence_sdk_fed_login_email) != null);
        ((EditText) activity.findViewById(R.id.presence_sdk_fed_login_email)).setText(user);
        ((EditText) activity.findViewById(R.id.presence_sdk_fed_login_password)).setText(password);
        activity.findViewById(R.id.presence_sdk_fed_login_sign_in).performClick();
        // Waiting on the accept button only ends well for accounts with a pending invite; for
        // others waitFor runs out instead.
        waitFor(() -> activity.findViewById(R.id.presence_sdk_transfer_inapp_accept_button) != null);
    }

    @Test
    public void signedInMemberSeesEventsAndInvites() {
        HostActivity activity = startHost(CONSUMER_KEY, new PrintingListener());
        signIn(activity, "season@example.com", "team-pass-1");
        List<String> screen = textsOn(activity.findViewById(HostActivity.CONTAINER_ID));
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList("friend@example.com sent you tickets",
                "Home Game 1", "Sat, Sep 20, 7 PM • Lakeside Stadium", "2 Tickets")));
        // Home Game 2 is absent while the server's tickets are unchanged; EventListRefreshTest
        // changes one to make it appear.
        assertFalse(screen.contains("Home Game 2"));
    }
}
