/*
 * Covers both ways a session can run out. The first test expires the tokens on the server and
 * pulls to refresh, expecting a refreshed token and the event list. It then swaps in a fresh
 * server, marks the stored token expired and restarts the host, expecting the expiry alert and a
 * logout once the fan taps its positive button. The second test shows the alert on a finished
 * activity first, then checks that the next activity still gets one. tokenOutlivesItsTime is
 * shared with RefreshWithoutAnswerTest.
 */
package com.dranotix.presencesdk.login;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.SDKState;
import com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

/** A signed-in fan's session runs out: the SDK refreshes the token and goes on, or, when the
 * refresh itself fails, tells the host and asks the fan to sign in again. */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest {

    private StandInServer mServer;

    /**
     * Each test gets its own server on port 8080. The first test replaces it midway, and tearDown
     * stops whichever one mServer then holds.
     */
    @Before public void setUp() { mServer = StandInServer.start(8080); }
    @After public void tearDown() { mServer.stop(); }

    @Test
    public void anExpiredTokenIsRefreshedAndARefusedRefreshAsksToSignInAgain() throws Exception {
        PrintingListener listener = new PrintingListener();
        HostActivity host = EventTicketsScreenTest.signedIn(listener);
        mServer.expireTokens();
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener. Reading it
        // by reflection lets the test call onRefresh directly, as a pull on the event list would.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(host.findViewById(R.id.presence_sdk_sw_event_list))).onRefresh();
        assertTrue(waitFor(() -> listener.heard.contains("token refreshed ARCHTICS")));
        assertTrue(waitFor(() -> textsOn(host.findViewById(HostActivity.CONTAINER_ID)).contains("Home Game 1")));
        // A refresh the server accepts must not also be reported as failed.
        assertFalse(listener.heard.contains("refresh failed ARCHTICS"));

        mServer.stop();
        mServer = StandInServer.start(8080); // a server that has forgotten every session
        // The stored expiration is rewritten so the SDK treats the token as expired on the next
        // start and asks the new server, which knows no session.
        tokenOutlivesItsTime(host);
        startHost(CONSUMER_KEY, listener);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(textsOn(alert.getWindow().getDecorView()).containsAll(List.of("Your session has expired.", "Please sign in again.")));
        assertTrue(listener.heard.contains("refresh failed ARCHTICS"));
        // The positive button signs the fan out of the team account. The listener hears this as
        // "logout ARCHTICS", and the stored token is emptied.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> listener.heard.contains("logout ARCHTICS")));
        assertEquals("", TokenManager.getInstance(host).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
    }

    @Test
    public void anExpiryOnAClosingScreenStillLetsTheNextOneAsk() {
        // The first activity is finished before the alert is asked for, so the alert meets a
        // closing screen.
        HostActivity closing = Robolectric.buildActivity(HostActivity.class).setup().get();
        closing.finish();
        TmxSessionExpiredAlert.showFailureAlertDialog(closing, TMLoginApi.BackendName.ARCHTICS, SDKState.EventList);
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The same alert is then asked for on a live activity, and the latest dialog must be that
        // alert, showing its text.
        TmxSessionExpiredAlert.showFailureAlertDialog(host, TMLoginApi.BackendName.ARCHTICS, SDKState.EventList);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(alert);
        assertTrue(textsOn(alert.getWindow().getDecorView()).contains("Your session has expired."));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The time passes by which the SDK itself counts the team token expired. */
    static void tokenOutlivesItsTime(HostActivity host) {
        // Mode 0 is MODE_PRIVATE, and commit() writes synchronously, so the expiration of 1 is
        // stored before the caller restarts the host.
        host.getSharedPreferences(TokenManager.AUTH_TOKENS_SHARED_PREFERENCES_FILE, 0).edit()
                .putLong("archtics_access_token_expiration", 1).commit();
    }
}
