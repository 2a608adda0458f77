/*
 * Stand-in for the maker's secure-entry library (com.dranotix.presence), which no registry serves.
 * Own code written from the callers: the clock the rotating entry barcodes are read against. It
 * syncs with the NTP host it was last given (commons-net), reads the device time while no server
 * has answered, and reports each sync's outcome as a local broadcast the program listens for.
 */
package com.dranotix.presence.time;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dranotix.lib.sanetime.Clock;
import com.dranotix.lib.sanetime.NTPHost;

import java.util.Date;

public class SecureEntryClock extends Clock {
    private static final String PREFIX = "com.dranotix.presence.time.SecureEntryClock.";
    static final String ACTION_NTP_SYNC_OFFLINE = PREFIX + "NTP_SYNC_OFFLINE";
    static final String ACTION_NTP_SYNC_FAIL = PREFIX + "NTP_SYNC_FAIL";
    static final String ACTION_NTP_SYNC_COMPLETE = PREFIX + "NTP_SYNC_COMPLETE";
    static final String EXTRA_OFFSET = PREFIX + "Offset";
    /** Sent by the SecureEntryView when it can't show a barcode. */
    public static final String ACTION_SECUREVIEW_NOT_SHOWN = PREFIX + "EVENT_SECUREVIEW_NOT_SHOWN";

    private static SecureEntryClock sInstance;

    private volatile String hostName = NTPHost.GOOGLE.getHostName();

    private SecureEntryClock(Context context) {
        super(context);
    }

    /** The one clock, syncing with the host it was last given (at first the default host). */
    public static synchronized SecureEntryClock getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SecureEntryClock(context);
        }
        return sInstance;
    }

    /** The one clock, from now on syncing with the given NTP host. */
    public static synchronized SecureEntryClock getInstance(Context context, String ntpHost) {
        SecureEntryClock clock = getInstance(context);
        clock.hostName = ntpHost.trim();
        return clock;
    }

    public void syncTime() {
        syncTime(null);
    }

    /**
     * Asks the NTP host in the background. Offline, or with no answer, the clock keeps its offset
     * and the callback gets onError; else the new offset, on the main thread.
     */
    public void syncTime(final Callback callback) {
        if (!isConnected()) {
            finish(new Intent(ACTION_NTP_SYNC_OFFLINE), callback, null);
            return;
        }
        final String host = hostName;
        SYNC_EXECUTOR.execute(() -> {
            Long offset = fetchOffset(host);
            if (offset == null) {
                finish(new Intent(ACTION_NTP_SYNC_FAIL), callback, null);
            } else {
                setOffset(offset);
                finish(new Intent(ACTION_NTP_SYNC_COMPLETE).putExtra(EXTRA_OFFSET, offset.longValue()),
                        callback, offset);
            }
        });
    }

    private void finish(Intent outcome, final Callback callback, final Long offset) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(outcome);
        if (callback == null) {
            return;
        }
        final Date now = now();
        mainHandler.post(() -> {
            if (offset == null) {
                callback.onError();
            } else {
                callback.onComplete(offset, now);
            }
        });
    }

    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public interface Callback {
        void onComplete(long diff, Date compensatingDate);

        void onError();
    }
}
