package com.dranotix.presencesdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dranotix.presencesdk.HostAppExample.HostActivity;
import com.dranotix.presencesdk.HostAppExample.PrintingListener;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The config check: a consumer key the server does not know gets no config, and no login is offered. */
@RunWith(RobolectricTestRunner.class)
public class ConsumerKeyCheckTest {

    @Test
    public void anUnknownConsumerKeyIsRefusedAndSignInStaysOff() throws Exception {
        StandInServer server = StandInServer.start(8080);
        try {
            PrintingListener listener = new PrintingListener();
            HostActivity activity = HostAppExample.startHost("not-a-known-key", listener);

            // startHost has already waited for the first config answer, so this usually passes at
            // once; otherwise waitFor idles the main looper for up to 30 s (600 steps of 50 ms).
            assertTrue(HostAppExample.waitFor(() -> listener.heard.stream().anyMatch(h -> h.startsWith("config failed"))));
            assertFalse(listener.heard.contains("config successful"));

            ((EditText) activity.findViewById(R.id.presence_sdk_fed_login_email)).setText("fan@example.com");
            ((EditText) activity.findViewById(R.id.presence_sdk_fed_login_password)).setText("host-pass-1");
            assertTrue(HostAppExample.waitFor(() -> HostAppExample.textsOn(activity.findViewById(HostActivity.CONTAINER_ID))
                    .contains(activity.getString(R.string.presence_sdk_error_unknown))));
            // With the known key, the same two entries enable sign-in in the start test, so the
            // disabled button here comes from the refused config.
            assertFalse(activity.findViewById(R.id.presence_sdk_fed_login_sign_in).isEnabled());
        } finally {
            server.stop();
        }
    }
}
