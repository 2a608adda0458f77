/*
 * Tests device verification after a host login. setUp enables MFA on the server, signs the fan in
 * through the federated email and password form and starts MFA validation. It then waits for the
 * MfaDialog fragment, reports its widget page loaded and pulls the client token out of the script
 * the dialog ran. The test drives the dialog's bridge methods with the server's answers for a
 * wrong and a right code, then checks what the listener heard and what was stored.
 */
package com.dranotix.presencesdk.mfa;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** MFA: the host asks to verify the device; the code the fan was sent gives a verified token the SDK keeps. */
@RunWith(RobolectricTestRunner.class)
public class MultiFactorAuthTest {
    private StandInServer mServer;
    /**
     * Listener outcomes in arrival order, as "failed" plus the error's name or "verified" plus the
     * token.
     */
    private final List<String> mHeard = new ArrayList<>();
    private MultiFactorAuthentication mMfa;
    /**
     * The token the dialog handed to its widget script, used to ask the server to verify codes.
     */
    private String mClientToken;
    private HostActivity mHost;

    @Before
    public void setUp() {
        mServer = StandInServer.start(8080);
        mServer.config().addProperty("mfaHostEnabled", "true");
        PrintingListener listener = new PrintingListener();
        // Kept in mHost so the test can later read the host's preferences.
        HostActivity host = mHost = startHost(CONSUMER_KEY, listener);
        waitFor(() -> host.findViewById(R.id.presence_sdk_fed_login_sign_in) != null);
        ((EditText) host.findViewById(R.id.presence_sdk_fed_login_email)).setText("fan@example.com");
        ((EditText) host.findViewById(R.id.presence_sdk_fed_login_password)).setText("host-pass-1");
        host.findViewById(R.id.presence_sdk_fed_login_sign_in).performClick();
        // MFA is started only after the host login has succeeded.
        assertTrue(waitFor(() -> listener.heard.stream().anyMatch(h -> h.startsWith("login successful HOST"))));

        // startMfaValidation gets null and false as its second and third arguments; the listener
        // records each outcome in mHeard.
        PresenceSDK.getPresenceSDK(host).startMfaValidation(host, null, false, new MultiFactorAuthListener() {
            @Override public void onSuccess(String token) { mHeard.add("verified " + token); }
            @Override public void onFailure(MultiFactorAuthError error) { mHeard.add("failed " + error.name()); }
        });
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("MfaDialog") != null);
        mMfa = (MultiFactorAuthentication) host.getSupportFragmentManager().findFragmentByTag("MfaDialog");
        WebView web = mMfa.getView().findViewById(R.id.presence_sdk_mfa_webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://base.localhost:8080"); // the widget page has loaded
        // After onPageFinished the dialog runs script in the WebView, and the last evaluated
        // script is the one carrying the client token.
        assertTrue(waitFor(() -> shadowOf(web).getLastEvaluatedJavascript() != null));
        // The pattern takes "clientToken", then a run of non-word characters such as quotes,
        // colons or spaces, then a token starting with mfa made of word characters and hyphens.
        // For clientToken: 'mfa-ab1' the group is mfa-ab1.
        Matcher token = Pattern.compile("clientToken\\W+(mfa[\\w-]+)").matcher(shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(token.find());
        mClientToken = token.group(1);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void aWrongCodeIsReportedAndTheCodeSentToTheFanVerifiesTheDevice() throws Exception {
        Executors.newSingleThreadExecutor().submit(mMfa::onWidgetLoaded).get(); // the page script calls the bridge on a WebView thread
        // The progress indicator must be gone before the widget callbacks below are sent.
        assertTrue(waitFor(() -> mMfa.getView().findViewById(R.id.presence_sdk_mfa_progress).getVisibility() == View.GONE));
        // The server's answer to a wrong code goes to onError, which the listener hears as "failed
        // UNKNOWN".
        mMfa.onError(mServer.verifyDevice(mClientToken, "000000x"));
        // lastCode gives the code the server sent the fan, and the server's answer for it goes to
        // onDeviceVerified.
        mMfa.onDeviceVerified(mServer.verifyDevice(mClientToken, mServer.lastCode("fan@example.com")));
        // This wait is not asserted; the assertions below read both entries and fail if one is
        // missing.
        waitFor(() -> mHeard.size() == 2);
        assertEquals("failed UNKNOWN", mHeard.get(0));
        assertTrue(mHeard.toString(), mHeard.get(1).startsWith("verified dvt"));
        // The token reported to the listener must equal the one the SDK stored in its own
        // preferences, read back through VerifiedLocalStorageApiIml.
        assertEquals(mHeard.get(1).substring("verified ".length()), new VerifiedLocalStorageApiIml(
                mHost.getSharedPreferences(VerifiedLocalStorageApiIml.SHARED_PREFERENCES, 0)).readDvt());
        // After success the dialog is on its way out, either still being removed or already
        // detached.
        assertTrue(mMfa.isRemoving() || !mMfa.isAdded());
    }
}
