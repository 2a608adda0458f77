package com.dranotix.presencesdk.eventanalytic;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buffers analytics events and sends them in batches. After a failed send, sending pauses for
 * TEMPORARY_BLOCK_TIME.
 */
class AnalyticsQueue {
    private static final String TAG = AnalyticsQueue.class.getSimpleName();

    // format version of the analytics packets sent to the server
    private static final String ANALYTICS_FORMAT_VERSION = "1.0.0";

    // temporary block lasts for 5 minutes
    private static final long TEMPORARY_BLOCK_TIME = 5 * 60 * 1000;

    private JSONObject mDeviceInfo = null;
    private final Context mContext;

    // events queue
    private Queue<JSONObject> eventsQueue = new ArrayDeque<>();

    // batch size of 1 means that events are sent immediately
    private int batchSize = AnalyticsConstants.DEFAULT_BATCH_SIZE;
    // when events cannot be sent we collect up to this amount of events in memory
    private int maxCacheSize = AnalyticsConstants.DEFAULT_MAX_CACHE_SIZE;

    /**
     * 0 means not blocked; otherwise this is the time of the last failed send, in epoch
     * milliseconds.
     */
    private long temporaryBlockedTime = 0;

    private final TmxAnalyticsSender sender;

    AnalyticsQueue(Context context) {
        mContext = context;
        sender = new TmxAnalyticsSender(context);
    }

    public void setApiKey(String apiKey) {
        sender.setApiKey(apiKey);
    }

    /**
     * Parameters passed as "di" (device info)
     * @param deviceInfo
     */
    void setDeviceInfo(JSONObject deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    JSONObject getDeviceInfo() {
        return mDeviceInfo;
    }

    // possible events types
    enum AnalyticsEventType {
        /**
         * The string, not the constant name, is written as the event's "et" value.
         */
        DATETIME_CHANGED("datetime_changed"),
        NTP_SYNC("Time Sync"),
        PASS_ADD_FAILURE("pass_add_failure"),
        DEVICE_INFO("device_info"),
        LOGIN("login"),
        RENDER_BARCODE("render_barcode"),
        RET_SCREENSHOT("ret_screenshot"),
        SECURE_VIEW_NOT_REFRESHED("secureview_not_refreshed");

        String name;

        AnalyticsEventType(String name) {
            this.name = name;
        }
    }

    /**
     * Create Analytics event object with parameters p and timestamp. Can be used in putEvent to send
     *
     * @param eventType
     * @param params
     * @return event object
     */
    static JSONObject makeAnalyticsEvent(AnalyticsEventType eventType, JSONObject params) {
        JSONObject event = new JSONObject();
        try {
            event.put("ts", System.currentTimeMillis());
            event.put("et", eventType.name);
            // The "p" key is left out entirely when params is null. If put fails, the event is
            // still returned with whatever keys were set.
            if (params != null)
                event.put("p", params);
        } catch (Exception e) {
            Log.e(TAG, "error creating Analytics event");
        }
        return event;
    }

    /**
     * Create Analytics event object with p set to null. Can be used in putEvent to send
     *
     * @param eventType
     * @return event object
     */
    static JSONObject makeAnalyticsEvent(AnalyticsEventType eventType) {
        return makeAnalyticsEvent(eventType, null);
    }

    // data structure of messages sent to the analytics server
    static class AnalyticsEntry {
        @SerializedName("v")
        String v;
        @SerializedName("aid")
        String aid;
        // timestamp of packet creation
        @SerializedName("ts")
        long ts;
        @SerializedName("di")
        private JSONObject di;
        @SerializedName("e")
        List<JSONObject> e;

        static AnalyticsEntry makeEntry(Context context,JSONObject deviceInfo) {
            AnalyticsEntry entry = new AnalyticsEntry();
            entry.v = ANALYTICS_FORMAT_VERSION;
            entry.aid = AnalyticsUtils.getUniqueDeviceId(context);
            entry.ts = System.currentTimeMillis();
            entry.di = deviceInfo;
            return entry;
        }

        /**
         * The list is created lazily, so e stays null until the first event is added.
         */
        void addEvent(JSONObject analyticsEvent) {
            if (e == null) e = new ArrayList<>();
            e.add(analyticsEvent);
        }

        String toJSONString() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("v", v);
                obj.put("aid", aid);
                obj.put("ts", ts);
                obj.put("di", di);
                JSONArray events = new JSONArray();
                // send only builds a packet after finding the queue non-empty, so e is populated
                // before this runs.
                for (JSONObject item : e) {
                    events.put(item);
                }
                obj.put("e", events);
            } catch (Exception e) {
                Log.e(TAG, "error exporting AnalyticsEvents to JSON");
            }
            return obj.toString();
        }
    }

    /**
     * Add single event to events queue. 
     *
     * @param analyticsEvent
     */
    void putEvent(JSONObject analyticsEvent) {
        // While analytics is disabled, events are dropped, not queued.
        if (!ConfigManager.getInstance(mContext).mIsAnalyticsEnabled) {
            return;
        }

        // ArrayDeque rejects null, so a null event throws NullPointerException here.
        eventsQueue.add(analyticsEvent);
        // Sends only when a full batch is queued, an API key is set, the device is online and no
        // block is active.
        if (eventsQueue.size() >= batchSize &&
                sender.getApiKey() != null &&
                TmxNetworkUtil.isDeviceConnected(mContext) &&
                !isTemporaryBlocked()){

            send();
        } else {
            // Trimming drops the oldest events first. With a cap of 500 and 502 queued, the two
            // oldest go.
            Log.d(TAG, "Analytics event is added to queue, size is " + eventsQueue.size() + ", ApiKey=" + sender.getApiKey());
            // check if queue is too big
            while (eventsQueue.size() > maxCacheSize) eventsQueue.poll();
        }
    }

    public void send() {
        if (eventsQueue.size() == 0) {
            Log.d(TAG, "Nothing to send");
            return;
        }
        // pack up to batchSize queued events into a packet
        AnalyticsEntry packet = AnalyticsEntry.makeEntry(mContext, mDeviceInfo);

        // Takes at most batchSize events from the head. With batchSize 1, each packet carries one
        // event.
        for (int count = 0; eventsQueue.size() > 0 && count < batchSize; count++) {
            JSONObject oneEvent = eventsQueue.poll();
            packet.addEvent(oneEvent);
        }

        sender.send(packet.toJSONString(), new TmxAnalyticsSender.AnalyticsResultListener() {
            @Override
            public void onSuccess() {
                temporaryUnblock();
                temporaryBlockedTime = 0;
            }

            @Override
            public void onError() {
                temporaryBlock();
                // Failed events go back at the tail, behind any newer events. They are trimmed
                // only by a later putEvent.
                eventsQueue.addAll(packet.e);
            }
        });
    }

    /**
     * Check if sending is temporary blocked.
     * @return boolean result.
     */
    private boolean isTemporaryBlocked() {
        if (temporaryBlockedTime == 0) return false;
        long now = System.currentTimeMillis();
        // The block lasts 5 × 60 × 1000 = 300000 ms. Blocked at time t, sending resumes from t +
        // 300000.
        if (now - temporaryBlockedTime < TEMPORARY_BLOCK_TIME) {
            Log.d(TAG, "sending Analytics is temporary blocked");
            return true;
        } else {
            // An expired block is cleared here, so later checks return false right away.
            temporaryBlockedTime = 0;
            return false;
        }
    }

    /**
     * Reset temporary block.
     */
    private void temporaryUnblock() {
        temporaryBlockedTime = 0;
    }

    /**
     * Set temporary block.
     */
    private void temporaryBlock() {
        Log.d(TAG, "sending Analytics set blocked for 5 minutes");
        temporaryBlockedTime = System.currentTimeMillis();
    }

    /**
     * Clear analytics events queue.
     */
    void clearCache() {
        eventsQueue.clear();
    }

    /**
     * Set batch size.
     * @param newBatchSize the size of batch.
     */
    void setBatchSize(int newBatchSize) {
        // Takes effect on the next putEvent. For example, 10 makes sending wait until 10 events
        // are queued.
        batchSize = newBatchSize;
    }
}
