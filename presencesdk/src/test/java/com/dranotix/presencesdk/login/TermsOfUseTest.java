package com.dranotix.presencesdk.login;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import androidx.fragment.app.DialogFragment;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A team fan whose terms of use changed is asked to accept them after signing in; the server records it. */
@RunWith(RobolectricTestRunner.class)
public class TermsOfUseTest {

    private static final String FAN = "season@example.com";
    private StandInServer mServer;

    @Before
    public void setUp() {
        mServer = StandInServer.start(8080);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The terms of use dialog the SDK shows over the host's event list once the fan is signed in. */
    static DialogFragment termsShownTo(HostActivity host) {
        // The SDK asks a second after the event list shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        DialogFragment[] terms = new DialogFragment[1];
        assertTrue(waitFor(() -> (terms[0] = (DialogFragment) PresenceSDK.getPresenceSDK(host).getMainView()
                .getChildFragmentManager().findFragmentByTag("TermsOfUseDialogFragment")) != null && terms[0].getView() != null));
        return terms[0];
    }

    @Test
    public void fanAcceptsTheNewTerms() {
        mServer.member(FAN).getAsJsonObject("details").addProperty("is_terms_of_use_acceptance_required", true);
        DialogFragment terms = termsShownTo(EventTicketsScreenTest.signedIn(new PrintingListener()));
        assertTrue(textsOn(terms.getView()).containsAll(java.util.List.of("Decline", "Accept")));
        // The fan reads the terms once they are loaded, then accepts.
        assertTrue(waitFor(() -> terms.getView().findViewById(R.id.presence_sdk_agreeBtn).isEnabled()));
        terms.getView().findViewById(R.id.presence_sdk_agreeBtn).performClick();
        assertTrue(waitFor(() -> !mServer.member(FAN).getAsJsonObject("details").get("is_terms_of_use_acceptance_required").getAsBoolean()));
    }
}
