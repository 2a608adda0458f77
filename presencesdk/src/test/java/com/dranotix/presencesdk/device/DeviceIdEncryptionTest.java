package com.dranotix.presencesdk.device;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.util.DeviceIdUtils;
import com.dranotix.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The device id the SDK sends: encrypted by the server at start, the plain one while that can't be had. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdEncryptionTest {
    private StandInServer mServer;

    @Before public void setUp() { mServer = StandInServer.start(8080); }
    @After public void tearDown() { mServer.stop(); }

    @Test
    public void startReplacesTheDeviceIdWithTheServersEncryptedOne() throws Exception {
        HostActivity activity = startHost(CONSUMER_KEY, new PrintingListener());
        String uuid = DeviceIdUtils.getUniqueUserId(activity);
        ConfigManager config = ConfigManager.getInstance(activity);
        assertTrue(waitFor(() -> !config.getAdvertiserId().equals(uuid)));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((CONSUMER_KEY + ":" + uuid).getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), config.getAdvertiserId());
    }

    @Test
    public void offlineTheDeviceIdStaysPlain() {
        List<String> heard = new ArrayList<>();
        new IdEncryptionRepoImpl(RuntimeEnvironment.getApplication(), "uuid-1",
                TmxNetworkRequestQueue.getInstance(RuntimeEnvironment.getApplication()), Runnable::run)
                .getDeviceId(false, new IdEncryptionRepoImpl.Callback() {
                    @Override public void onAdvertiserIdRetrieved(String id) { heard.add("encrypted " + id); }
                    @Override public void onFallbackToDeviceId(String id) { heard.add("plain " + id); }
                });
        assertEquals(List.of("plain uuid-1"), heard);
    }
}
