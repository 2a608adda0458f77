package com.dranotix.presencesdk.eventlist;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.transfer.inapp.common.cache.InvitesLocalStorage;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** Pulling the event list to refresh it: the first refresh loads (events and invites, rows added or gone),
 * one within a minute of it, or one without a connection, is refused with a banner and the list stays. */
@RunWith(RobolectricTestRunner.class)
public class EventListRefreshTest {
    private StandInServer mServer;

    @Before public void setUp() { mServer = StandInServer.start(8080); }
    @After public void tearDown() { mServer.stop(); }

    @Test
    public void aSecondRefreshWithinAMinuteOrOfflineIsRefused() throws Exception {
        HostActivity activity = startHost(CONSUMER_KEY, new PrintingListener());
        EventListTest.signIn(activity, "season@example.com", "team-pass-1");
        SwipeRefreshLayout.OnRefreshListener pull = pullToRefresh(activity);
        String quota = activity.getString(R.string.presence_sdk_refresh_quota_line_2);
        // Meanwhile a second event comes to the account and the invite is withdrawn (its cache aged out).
        mServer.tickets("season@example.com").stream().filter(t -> t.get("ticket_id").getAsString().equals("AT3"))
                .forEach(t -> t.addProperty("owner", "A200"));
        mServer.invites("season@example.com").get(0).addProperty("status", "CANCELED");
        InvitesLocalStorage.INSTANCE.setLastCacheTime(0);
        pull.onRefresh();
        waitFor(() -> !textsOn(activity.getWindow().getDecorView()).contains("friend@example.com sent you tickets"));
        List<String> rows = textsOn(activity.getWindow().getDecorView());
        assertTrue(rows.toString(), rows.contains("Home Game 1") && rows.contains("Home Game 2"));
        assertFalse(textsOn(activity.getWindow().getDecorView()).contains(quota));
        pull.onRefresh();
        assertTrue(waitFor(() -> textsOn(activity.getWindow().getDecorView()).contains(quota)));

        String offline = activity.getString(R.string.presence_sdk_banner_no_connection);
        TmxNetworkUtil.testDisableNetwork(true);
        pull.onRefresh();
        assertTrue(waitFor(() -> textsOn(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith(offline))));
        assertTrue(textsOn(activity.getWindow().getDecorView()).contains("Home Game 1"));
        TmxNetworkUtil.testDisableNetwork(false);
    }

    /** What the event list does when the fan pulls it down. */
    public static SwipeRefreshLayout.OnRefreshListener pullToRefresh(HostActivity activity) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.presence_sdk_sw_event_list));
    }
}
