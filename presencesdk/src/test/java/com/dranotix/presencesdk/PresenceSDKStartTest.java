/*
 * Runs the host start sequence with the known consumer key and checks what a fan would see. The
 * config listener hears success, and the container shows a heading built from the "Example Team"
 * name that startHost passes to setConfig. Filling in email and password then enables sign-in. The
 * server is stopped in finally so its port is free for the next test.
 */
package com.dranotix.presencesdk;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dranotix.presencesdk.HostAppExample.HostActivity;
import com.dranotix.presencesdk.HostAppExample.PrintingListener;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The host's start sequence: config from the server, then the login choice in the host's container. */
@RunWith(RobolectricTestRunner.class)
public class PresenceSDKStartTest {

    @Test
    public void startOffersTheLoginOnceTheConfigArrives() throws Exception {
        StandInServer server = StandInServer.start(8080);
        try {
            PrintingListener listener = new PrintingListener();
            HostActivity activity = HostAppExample.startHost(HostAppExample.CONSUMER_KEY, listener);

            assertTrue(HostAppExample.waitFor(() -> listener.heard.contains("config successful")));
            List<String> screen = HostAppExample.textsOn(activity.findViewById(HostActivity.CONTAINER_ID));
            // textsOn collects only visible, non-empty TextViews, so the heading must actually be
            // shown; the list itself is the failure message.
            assertTrue(screen.toString(), screen.contains("Get your Example Team tickets"));

            ((EditText) activity.findViewById(R.id.presence_sdk_fed_login_email)).setText("fan@example.com");
            ((EditText) activity.findViewById(R.id.presence_sdk_fed_login_password)).setText("host-pass-1");
            // Checked through waitFor, which idles the main looper between checks, so anything the
            // edited fields post there runs before the assert gives up after 30 s.
            assertTrue(HostAppExample.waitFor(() -> activity.findViewById(R.id.presence_sdk_fed_login_sign_in).isEnabled()));
        } finally {
            server.stop();
        }
    }
}
