package com.dranotix.presencesdk.login;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** SportsXR login: the fan signs in on the page in the SDK's WebView; the redirect's state is checked and
 * its code swapped, with the PKCE verifier, for tokens. */
@RunWith(RobolectricTestRunner.class)
public class SportsXRLoginTest {

    /** The redirect as the WebView offers it to the SDK's client. */
    private static WebResourceRequest request(String url) {
        // Only the URL varies. The other answers describe a main-frame GET redirect with no
        // gesture and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void theRedirectWithItsStateSignsTheFanIn() {
        StandInServer server = StandInServer.start(8080);
        try {
            // The SportsXR consumer key is put in the config before the host starts.
            server.config().addProperty("sportXRConsumerKey", "sxr-client");
            PrintingListener listener = new PrintingListener();
            HostActivity host = startHost(CONSUMER_KEY, listener);
            assertTrue(waitFor(() -> host.findViewById(R.id.presence_sdk_btn_host_sign_in) != null));
            host.findViewById(R.id.presence_sdk_btn_host_sign_in).performClick();
            // setup() creates and resumes the activity, so its WebView has a loaded URL for the
            // server to sign in at.
            ActivityController<SportsXRLoginActivity> sxr = Robolectric.buildActivity(SportsXRLoginActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup();
            WebView web = (WebView) EventTicketsScreenTest.find(sxr.get().getWindow().getDecorView(), v -> v instanceof WebView);
            String redirect = server.signIn(shadowOf(web).getLastLoadedUrl(), "fan@example.com", "host-pass-1");

            // A redirect whose state is not the one sent is refused.
            String forged = redirect.replaceFirst("state=[^&]*", "state=forged");
            // The regex replaces the first state value, up to the next & or the end, so
            // "code=c1&state=s1" becomes "code=c1&state=forged". A true result means the client
            // takes the redirect over instead of letting the WebView load it.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(forged)));
            // The client answers by starting an intent. Delivering it to the same activity through
            // newIntent lets it check the state, and idle() runs the posted work that shows the
            // error dialog.
            sxr.newIntent(shadowOf(sxr.get()).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(ShadowDialog.getLatestDialog());
            assertFalse(PresenceSDK.getPresenceSDK(host).isLoggedIntoHost());

            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(redirect)));
            // The real redirect is also sent as an intent aimed at SportsXRLoginActivity itself,
            // which the next line delivers so it can finish the login.
            Intent back = shadowOf(sxr.get()).getNextStartedActivity();
            assertEquals(SportsXRLoginActivity.class.getName(), back.getComponent().getClassName());
            sxr.newIntent(back);
            assertTrue(waitFor(() -> listener.heard.stream().anyMatch(h -> h.startsWith("login successful HOST"))));
            assertTrue(PresenceSDK.getPresenceSDK(host).isLoggedIntoHost());
        } finally {
            server.stop();
        }
    }
}
