/*
 * Stand-in for the maker's time library (com.dranotix.lib.sanetime), which no registry serves.
 * Own code written from the callers: a clock that keeps the offset between the device time and an
 * NTP server's time (asked with commons-net's NTP client) and reads the device time plus that offset.
 */
package com.dranotix.lib.sanetime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Clock {
    private static final Duration NTP_TIMEOUT = Duration.ofSeconds(3);
    /** NTP asks go off the main thread, one at a time. */
    protected static final ExecutorService SYNC_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ntp-sync");
        thread.setDaemon(true);
        return thread;
    });

    private static Clock sInstance;

    protected final Context context;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Long offsetMillis;

    protected Clock(Context context) {
        Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
    }

    public static synchronized Clock getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Clock(context);
        }
        return sInstance;
    }

    /** The synced time, or null while no sync has succeeded (callers then use the device time). */
    public Date now() {
        Long offset = offsetMillis;
        return offset == null ? null : new Date(System.currentTimeMillis() + offset);
    }

    /**
     * Asks the host for its time in the background. When it answers, the offset is kept and the
     * callback gets it on the main thread; when no server answers, the clock keeps what it had.
     */
    public void sync(NTPHost host, final Callback callback) {
        final String hostName = host.getHostName();
        SYNC_EXECUTOR.execute(() -> {
            final Long offset = fetchOffset(hostName);
            if (offset != null) {
                offsetMillis = offset;
                final Date now = now();
                if (callback != null) {
                    mainHandler.post(() -> callback.onComplete(offset, now));
                }
            }
        });
    }

    protected void setOffset(long offset) {
        offsetMillis = offset;
    }

    /** Blocking NTP ask: the server's time less the device's, in ms, or null when no answer comes. */
    protected static Long fetchOffset(String hostName) {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(NTP_TIMEOUT);
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(hostName));
            info.computeDetails();
            return info.getOffset();
        } catch (IOException e) {
            return null;
        } finally {
            client.close();
        }
    }

    public interface Callback {
        void onComplete(long offset, Date now);
    }
}
