package com.dranotix.presencesdk.device;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.util.DeviceIdUtils;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

/** The device id the SDK sends: encrypted by the server at start, the plain one while that can't be had. */
// ConfigManager keeps the context of the test that first makes it, so the start test runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class DeviceIdEncryptionTest {
    private StandInServer mServer;

    @Before public void setUp() { mServer = StandInServer.start(8080); }
    @After public void tearDown() { mServer.stop(); }

    @Test
    public void encryptedIdReplacesTheDeviceIdAtStart() throws Exception {
        HostActivity activity = startHost(CONSUMER_KEY, new PrintingListener());
        String uuid = DeviceIdUtils.getUniqueUserId(activity);
        ConfigManager config = ConfigManager.getInstance(activity);
        // The advertiser id starts as the plain uuid; waiting until it differs means the encrypted
        // id has replaced it.
        assertTrue(waitFor(() -> !config.getAdvertiserId().equals(uuid)));
        // The expected id is SHA-256 of "<consumer key>:<uuid>" in UTF-8, encoded as URL-safe
        // Base64 without padding: the 32-byte digest gives 43 characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((CONSUMER_KEY + ":" + uuid).getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), config.getAdvertiserId());
    }

    /**
     * Builds a repo over the application with uuid "uuid-1", the shared request queue and a
     * single-thread executor. It records each callback as "encrypted <id>" or "plain <id>". The
     * list is returned at once, so a caller expecting a later answer must wait on it.
     */
    private static List<String> deviceId(boolean online) {
        List<String> heard = new ArrayList<>();
        new IdEncryptionRepoImpl(RuntimeEnvironment.getApplication(), "uuid-1",
                TmxNetworkRequestQueue.getInstance(RuntimeEnvironment.getApplication()), Executors.newSingleThreadExecutor())
                .getDeviceId(online, new IdEncryptionRepoImpl.Callback() {
                    @Override public void onAdvertiserIdRetrieved(String id) { heard.add("encrypted " + id); }
                    @Override public void onFallbackToDeviceId(String id) { heard.add("plain " + id); }
                });
        return heard;
    }

    @Test
    public void offlineTheDeviceIdStaysPlain() {
        // Offline, the plain id is already in the list when deviceId returns, with no looper run.
        assertEquals(List.of("plain uuid-1"), deviceId(false));
    }

    @Test
    public void inTheUkNoIdIsEncrypted() {
        // Changes the ConfigManager instance shared across tests, which the repo built next is
        // expected to consult.
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).setHostEnvironment(PresenceSDK.HostEnvironment.UK);
        List<String> heard = deviceId(true);
        // Waits up to 30 s for a first callback; the equality check then also proves there was
        // exactly one, carrying the plain id.
        assertTrue(waitFor(() -> !heard.isEmpty()));
        assertEquals(List.of("plain uuid-1"), heard);
    }
}
