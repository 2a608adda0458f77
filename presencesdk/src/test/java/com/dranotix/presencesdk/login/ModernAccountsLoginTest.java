package com.dranotix.presencesdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dranotix.presencesdk.HostAppExample;
import com.dranotix.presencesdk.HostAppExample.HostActivity;
import com.dranotix.presencesdk.HostAppExample.PrintingListener;
import com.dranotix.presencesdk.R;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Modern Accounts login: the page opens in a browser, whose redirect with ?code= signs the fan in. */
@RunWith(RobolectricTestRunner.class)
public class ModernAccountsLoginTest {

    @Test
    public void theRedirectCodeSignsTheFanIn() throws Exception {
        StandInServer server = StandInServer.start(8080);
        try {
            server.config().addProperty("hostLoginModernAccountsEnabled", "true");
            PrintingListener listener = new PrintingListener();
            HostActivity host = HostAppExample.startHost(HostAppExample.CONSUMER_KEY, listener);
            // The sign-in button exists only once the host's screen is built, so the click waits
            // for it.
            assertTrue(HostAppExample.waitFor(() -> host.findViewById(R.id.presence_sdk_btn_sign_in_ql) != null));

            host.findViewById(R.id.presence_sdk_btn_sign_in_ql).performClick();
            // The activity is built from the intent the host's click started, and only create()
            // runs here.
            ModernAccountsLoginActivity start = Robolectric.buildActivity(ModernAccountsLoginActivity.class,
                    shadowOf(host).getNextStartedActivity()).create().get();
            ShadowDialog.getLatestDialog().dismiss(); // no Custom Tabs browser: the fan reads why, then the page opens
            shadowOf(Looper.getMainLooper()).idle();
            // The activity may start intents without data before the browser one. The loop takes
            // started intents until one carries a URI, which is the page to open.
            Intent tab = shadowOf(start).getNextStartedActivity();
            while (tab.getData() == null) {
                tab = shadowOf(start).getNextStartedActivity();
            }
            String page = tab.getData().toString();
            // signIn returns the redirect URL carrying the code, as the browser would follow it
            // after the fan signs in.
            String redirect = server.signIn(page, "fan@example.com", "host-pass-1");
            // The redirect is wrapped the way a browser hands a link to apps: a VIEW intent in the
            // BROWSABLE category.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE);
            // The package manager must resolve that link to ModernAccountsLoginActivity, which
            // shows the manifest routes the redirect back into the SDK.
            assertEquals(ModernAccountsLoginActivity.class.getName(), host.getPackageManager().resolveActivity(link, 0).activityInfo.name);

            // A new activity instance is created from the redirect, as the system would launch it;
            // the assertions below show that create() alone is enough for it to sign the fan in.
            Robolectric.buildActivity(ModernAccountsLoginActivity.class, link).create();
            assertTrue(HostAppExample.waitFor(() -> listener.heard.stream().anyMatch(h -> h.startsWith("login successful HOST"))));
            assertTrue(listener.heard.contains("member updated HOST"));
        } finally {
            server.stop();
        }
    }
}
