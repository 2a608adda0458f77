package com.dranotix.presencesdk.login;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

/** Identity (web) login for the host account: the page's script hands the SDK the login info. */
@RunWith(RobolectricTestRunner.class)
public class IdentityLoginTest {

    /** Opens the web login the host's start launched, signs in there, and calls the page script's callbacks
     * with what the page hands on (first argument; any other is empty). */
    static <T extends Activity> T signInOnPage(HostActivity host, Class<T> page, StandInServer server,
            String user, String password, String... callbacks) throws Exception {
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it
        // with getNextStartedActivity; this wait's result is not asserted.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        // setup() takes the activity through create, start and resume, so its views, the WebView
        // included, exist when the next line searches them.
        T view = Robolectric.buildActivity(page, shadowOf(host).getNextStartedActivity()).setup().get();
        // The first view under the decor view that is a WebView is taken; the cast assumes the
        // page has one.
        ShadowWebView web = shadowOf((WebView) EventTicketsScreenTest.find(view.getWindow().getDecorView(), v -> v instanceof WebView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the page loads a second after the view opens
        // The server signs in at the URL the WebView last loaded and returns the text the page
        // would hand on. That text becomes the first argument of every callback.
        String handed = server.signIn(web.getLastLoadedUrl(), user, password);
        Object js = web.getJavascriptInterface("AndroidFunction");
        for (String callback : callbacks) {
            // Methods are matched by name only and the first match wins; a name the interface
            // lacks makes get() throw NoSuchElementException.
            Method m = Arrays.stream(js.getClass().getMethods()).filter(c -> c.getName().equals(callback)).findFirst().get();
            // Every parameter gets an empty string and then the first is replaced. So each
            // callback must take at least one parameter and accept a String in all of them.
            Object[] args = new Object[m.getParameterCount()];
            Arrays.fill(args, "");
            args[0] = handed;
            m.invoke(js, args);
        }
        return view;
    }

    @Test
    public void theHostFanSignsInOnTheIdentityPage() throws Exception {
        StandInServer server = StandInServer.start(8080);
        try {
            // The config's locale is set to es-MX before the host starts.
            server.config().addProperty("locale", "es-MX");
            PrintingListener listener = new PrintingListener();
            HostActivity host = startHost(CONSUMER_KEY, listener);
            IdentityLoginView page = signInOnPage(host, IdentityLoginView.class, server, "fan@example.com", "host-pass-1", "aIdentityLoginComplete");
            // The message is matched by prefix, so whatever follows "login successful HOST" does
            // not matter.
            assertTrue(waitFor(() -> listener.heard.stream().anyMatch(h -> h.startsWith("login successful HOST"))));
            assertTrue(page.isFinishing());
            assertTrue(listener.heard.contains("member updated HOST"));
            assertTrue(PresenceSDK.getPresenceSDK(host).isLoggedIntoHost());
        } finally {
            server.stop();
        }
    }
}
