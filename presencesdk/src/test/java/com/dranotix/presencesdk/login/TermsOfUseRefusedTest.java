package com.dranotix.presencesdk.login;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import androidx.fragment.app.DialogFragment;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.entrance.TermsOfUseDialogFragment;
import com.dranotix.presencesdk.event_tickets.EventTicketsScreenTest;
import com.dranotix.stubserver.StandInServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A fan accepts the new terms of use, but the server refuses the acceptance: the fan is signed out, not let in. */
@RunWith(RobolectricTestRunner.class)
public class TermsOfUseRefusedTest {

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

    @Test
    public void aRefusedAcceptanceSignsTheFanOut() throws Exception {
        mServer.member(FAN).getAsJsonObject("details").addProperty("is_terms_of_use_acceptance_required", true);
        PrintingListener listener = new PrintingListener();
        DialogFragment terms = TermsOfUseTest.termsShownTo(EventTicketsScreenTest.signedIn(listener));
        assertTrue(waitFor(() -> terms.getView().findViewById(R.id.presence_sdk_agreeBtn).isEnabled()));
        // The terms change on the server while the fan reads, so it refuses the version the fan accepts.
        Field current = StandInServer.class.getDeclaredField("mTerms");
        current.setAccessible(true);
        ((JsonObject) current.get(mServer)).addProperty("version", "newer");
        terms.getView().findViewById(R.id.presence_sdk_agreeBtn).performClick();
        assertTrue(waitFor(() -> listener.heard.stream().anyMatch(h -> h.startsWith("logout"))));
        assertTrue(mServer.member(FAN).getAsJsonObject("details").get("is_terms_of_use_acceptance_required").getAsBoolean());
        // Refused terms do not count as just accepted, so the next sign-in asks again.
        assertFalse(TermsOfUseDialogFragment.justAccepted);
    }
}
