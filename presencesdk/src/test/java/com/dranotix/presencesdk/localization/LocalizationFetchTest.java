/*
 * Starts the host and waits for the MODIFIED_SINCE preference, which appears once the fetched
 * translations are stored. It then reads the stored model to check a French string. Next it
 * overwrites the local store with an empty model and fetches again. Because the server file is
 * unchanged, nothing is written back, and the French strings stay empty.
 */
package com.dranotix.presencesdk.localization;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The translations fetched at start, and the Last-Modified date that spares fetching them again. */
@RunWith(RobolectricTestRunner.class)
public class LocalizationFetchTest {
    private StandInServer mServer;

    @Before public void setUp() { mServer = StandInServer.start(8080); }
    @After public void tearDown() { mServer.stop(); }

    @Test
    public void startStoresTheTranslationsAndAnUnchangedFileIsNotFetchedAgain() {
        HostActivity activity = startHost(CONSUMER_KEY, new PrintingListener());
        SharedPreferences prefs = activity.getSharedPreferences(RemoteLocalizationRepository.PREFERENCES, 0);
        // waitFor returns false if the key never appears, failing the test.
        assertTrue(waitFor(() -> prefs.contains("MODIFIED_SINCE")));
        LocalLocalizationRepository local = new LocalLocalizationRepository(new TmxObjectDataStorage<>(activity));
        assertEquals("Mes billets", local.fetch().getStrings("fr").get("presence_sdk_my_tickets"));

        // The empty model acts as a marker: a real second download would bring the French strings
        // back.
        local.write(new LocalizationModel());
        new RemoteLocalizationRepository(local, activity).fetch();
        settle();
        // An empty French map proves that the second fetch stored nothing.
        assertTrue(local.fetch().getStrings("fr").isEmpty());
    }
}
