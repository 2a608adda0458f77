/*
 * Ties clock and config upkeep to a lifecycle owner. On create it registers one system receiver
 * for time and time-zone changes and one in-process receiver for secure-clock sync and secure-view
 * broadcasts, and on destroy it unregisters both. On each start it forces a config refresh. A time
 * change triggers a secure-clock resync and a date-time-changed analytics event, and a failed
 * resync leaves a flag in the "time_changed" preferences. Sync broadcasts are turned into NTP sync
 * analytics that carry the host from TmxConstants, the network state and the offset.
 */
package com.dranotix.presencesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dranotix.presence.time.SecureEntryClock;
import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.CommonUtils;

import java.util.Date;

class TmxAppObserver implements LifecycleObserver {
    private static final String TAG = TmxAppObserver.class.getSimpleName();
    /**
     * Every callback does nothing when this is null. Register and unregister must use this same
     * context, since unregisterReceiver throws IllegalArgumentException for a receiver it never
     * registered.
     */
    private Context context;

    TmxAppObserver(Context context) {
        this.context = context;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onStarted() {
        if (context != null) {
            ConfigManager.getInstance(context).forceRefreshApigeeConfig();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void onCreated() {
        registerTimeChangeReceiver(context);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroyed() {
        // Needs a prior ON_CREATE on this same observer; unregistering without one throws, as
        // noted on the context field.
        unRegisterTimeChangeReceiver(context);
    }

    private void registerTimeChangeReceiver(Context context) {
        if (context != null) {
            final IntentFilter timeIntentFilter = new IntentFilter();
            timeIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            timeIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            // Registered on the Context rather than LocalBroadcastManager because time and
            // time-zone changes are system broadcasts.
            context.registerReceiver(mTimeChangedReceiver, timeIntentFilter);

            final IntentFilter analyticsIntentFilter = new IntentFilter();
            analyticsIntentFilter.addAction("com.dranotix.presence.time.SecureEntryClock.NTP_SYNC_OFFLINE");
            analyticsIntentFilter.addAction("com.dranotix.presence.time.SecureEntryClock.NTP_SYNC_FAIL");
            analyticsIntentFilter.addAction("com.dranotix.presence.time.SecureEntryClock.NTP_SYNC_COMPLETE");
            analyticsIntentFilter.addAction("com.dranotix.presence.time.SecureEntryClock.EVENT_SECUREVIEW_NOT_SHOWN");
            // These four actions are sent inside the process through LocalBroadcastManager, so the
            // Context registration above would not receive them.
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    mAnalyticsReceiver, analyticsIntentFilter);
        }
    }

    private void unRegisterTimeChangeReceiver(Context context) {
        if (context != null) {
            context.unregisterReceiver(mTimeChangedReceiver);
            LocalBroadcastManager.getInstance(context).
                    unregisterReceiver(mAnalyticsReceiver);
        }
    }

    private final BroadcastReceiver mTimeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.d(TAG, "onReceive() called with: context = ["
                    + context + "], intent = [" + intent + "]");
            String action = intent.getAction();
            if (Intent.ACTION_TIME_CHANGED.equals(action)
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                CommonUtils.getSecureEntryClock(context).syncTime(new SecureEntryClock.Callback() {
                    @Override
                    public void onComplete(long diff, Date compensatingDate) {

                    }

                    @Override
                    public void onError() {
                        // Only failure is recorded here: the flag is written true and nothing in
                        // this class resets it. The success callback ignores both the offset and
                        // the corrected date.
                        SharedPreferences preferences = context.getSharedPreferences("time_changed", Context.MODE_PRIVATE);
                        preferences.edit().putBoolean("time_changed_pref", true).apply();
                    }
                });
                // Tracked as soon as the resync is requested, whatever its outcome.
                TmxProxyAnalyticsApi.getInstance(context).trackDatetimeChanged();
            }
        }
    };

    private final BroadcastReceiver mAnalyticsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean devCnxn = TmxNetworkUtil.isDeviceConnected(context);
            if (action != null && action.equals("com.dranotix.presence.time.SecureEntryClock.NTP_SYNC_OFFLINE")) {
                // Offline and failed syncs are reported identically, as unsuccessful with offset
                // -1.
                TmxProxyAnalyticsApi.getInstance(context).trackNtpTimeSync(TmxConstants.sNtpHost,
                        false, devCnxn, -1);
            } else if (action != null && action.equals("com.dranotix.presence.time.SecureEntryClock.NTP_SYNC_FAIL")) {
                TmxProxyAnalyticsApi.getInstance(context).trackNtpTimeSync(TmxConstants.sNtpHost,
                        false, devCnxn, -1);
            } else if (action != null && action.equals("com.dranotix.presence.time.SecureEntryClock.NTP_SYNC_COMPLETE")) {
                // A missing extra also gives -1, so a completed sync reported with -1 cannot be
                // told apart from the failure cases by the offset alone.
                long offset = intent.getLongExtra("com.dranotix.presence.time.SecureEntryClock.Offset", -1);
                TmxProxyAnalyticsApi.getInstance(context).trackNtpTimeSync(TmxConstants.sNtpHost,
                        true, devCnxn, offset);
            } else if (action != null && action.equals("com.dranotix.presence.time.SecureEntryClock.EVENT_SECUREVIEW_NOT_SHOWN")) {
                TmxProxyAnalyticsApi.getInstance(context).trackSecureViewNotRefreshed();
            }
        }
    };

}
