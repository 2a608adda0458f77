package com.dranotix.presencesdk.eventanalytic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dranotix.presencesdk.entry.PresenceEntry;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import org.json.JSONObject;

/**
 * Device-level and security events are queued into AnalyticsQueue, which batches and sends them.
 * Most business-flow track methods are deliberately empty here.
 */
public class TmxProxyAnalyticsApi implements AnalyticsApi {
    private static final String TAG = AnalyticsQueue.class.getSimpleName();
    private final Context mContext;
    private final AnalyticsQueue queue;
    /**
     * Lazily created single instance. Later getInstance calls return the first instance and ignore
     * the context they pass.
     */
    private static AnalyticsApi mAnalyticsApi;

    public static AnalyticsApi getInstance(Context context) {
        if (mAnalyticsApi == null) {
            mAnalyticsApi = new TmxProxyAnalyticsApi(context, "");
        }
        return mAnalyticsApi;
    }

    //preventing direct instantiation from TmxProxyAnalytics API
    private TmxProxyAnalyticsApi(Context context, String projectTokenTm) {
        // Keeps the application context so the instance does not hold on to an Activity.
        mContext = context.getApplicationContext();
        queue = new AnalyticsQueue(context);
        TokenManager tokenManager = TokenManager.getInstance(context);
        String hmacId = tokenManager.getHmacId();
        // Device info, including the hmac id, is captured once at construction. Later token
        // changes are not reflected until the process restarts.
        JSONObject deviceInfo = prepareDeviceInfo(hmacId);
        queue.setDeviceInfo(deviceInfo);
    }

    /**
     * Any exception stops filling at that point. The keys after the failure are missing, but a
     * non-null, possibly partial object is still returned.
     */
    private JSONObject prepareDeviceInfo(String hmacId) {
        final JSONObject deviceInfo = new JSONObject();
        //block responsible for building majority part of Device Info object
        try {
            final String uniqueDeviceId = AnalyticsUtils.getUniqueDeviceId(mContext);
            deviceInfo.put("did", uniqueDeviceId);
            deviceInfo.put("db", Build.BRAND);
            deviceInfo.put("dm", Build.MODEL);
            deviceInfo.put("ot", "Android");
            deviceInfo.put("ov", Build.VERSION.RELEASE);
            //Pull application name and application package from app context
            deviceInfo.put("apn", mContext.getPackageManager().getApplicationLabel(mContext.getApplicationInfo()).toString());
            deviceInfo.put("apid", mContext.getPackageName());
            deviceInfo.put("hhmac", hmacId);
            //application version pulled using package info
            final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            deviceInfo.put("apv", pInfo.versionName);
            deviceInfo.put("sv", CommonUtils.getPsdkVersionString());

            //screen resolution block, implemented using system resources and display metrics
            final WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                // Sizes come from system resources, not the window, so rpx is "height x width" in
                // pixels. For example, 2400x1080 at density 2.625 gives rdp "914x411", truncated
                // by the int cast.
                final DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
                final int realHeight = dm.heightPixels;
                final int realWidth = dm.widthPixels;
                final int realHeightDp = (int) (realHeight / dm.density);
                final int realWidthDp = (int) (realWidth / dm.density);
                deviceInfo.put("rpx", String.valueOf(realHeight) + "x" + String.valueOf(realWidth));
                deviceInfo.put("rdp", String.valueOf(realHeightDp) + "x" + String.valueOf(realWidthDp));
            }
            //Using PresenceEntry class util to check if device supports NFC
            deviceInfo.put("nfc", PresenceEntry.shared.isNfcSupported(mContext));
        } catch (Exception e) {
            Log.e(TAG, "Error building analytics Event for DEVICE_INFO type");
        }

        return deviceInfo;
    }

    @Override
    public void setApiKey(String consumerKey){
        queue.setApiKey(consumerKey);
    }

    /**
     * trackDevice - used to collect device information
     */
    @Override
    public void trackDevice() {
        // Reuses the device info built in the constructor rather than rebuilding it.
        final JSONObject analyticsEvent = AnalyticsQueue.makeAnalyticsEvent(AnalyticsQueue.AnalyticsEventType.DEVICE_INFO, queue.getDeviceInfo());
        queue.putEvent(analyticsEvent);
    }

    /**
     * trackDatetimeChanged - used to collect timestamp information
     */
    @Override
    public void trackDatetimeChanged() {
        final JSONObject analyticsEvent = AnalyticsQueue.makeAnalyticsEvent(AnalyticsQueue.AnalyticsEventType.DATETIME_CHANGED);
        queue.putEvent(analyticsEvent);
    }

    /**
     * trackNtpTimeSync - used to collect timestamp and ntp information
     *
     * @param serverPool         - NTP server pool used for the time sync
     * @param isSyncSuccessful   - did the time synchronization take place, as boolean value
     * @param hasNetworkAccess   - did the devices had network access during the time sync, as boolean value
     * @param offsetSyncRequests - time sync requests offset, provided as long
     */
    @Override
    public void trackNtpTimeSync(String serverPool, boolean isSyncSuccessful, boolean hasNetworkAccess, long offsetSyncRequests) {
        final JSONObject eventData = new JSONObject();
        try {
            // Pipe-joined label in the order pool|success|network|offset, for example
            // "pool|true|true|42".
            eventData.put("el", serverPool + "|" + isSyncSuccessful + "|" + hasNetworkAccess + "|" + offsetSyncRequests);
        } catch (Exception e) {
            Log.e(TAG, "Error building analytics Event for DEVICE_INFO type");
        }
        final JSONObject analyticsEvent = AnalyticsQueue.makeAnalyticsEvent(AnalyticsQueue.AnalyticsEventType.NTP_SYNC, eventData);
        queue.putEvent(analyticsEvent);
    }

    @Override
    public void trackSecureViewNotRefreshed() {
        final JSONObject analyticsEvent = AnalyticsQueue.makeAnalyticsEvent(AnalyticsQueue.AnalyticsEventType.SECURE_VIEW_NOT_REFRESHED);
        queue.putEvent(analyticsEvent);
    }

    @Override
    public void trackLogin(TMLoginApi.BackendName type, String teamClientId, boolean status) {
        final JSONObject eventData = new JSONObject();
        try {
            eventData.put("el", teamClientId);
        } catch (Exception e) {
            Log.e(TAG, "Error building analytics Event");
        }
        final JSONObject analyticsEvent = AnalyticsQueue.makeAnalyticsEvent(AnalyticsQueue.AnalyticsEventType.LOGIN, eventData);
        queue.putEvent(analyticsEvent);
    }

    @Override
    public void trackAccountDetails(AnalyticsConstants.AccountDetails accountDetails) {
        //not tracked by this implementation
    }

    @Override
    public void trackTransferInit(int ticketsNumber) {
        //not tracked by this implementation
    }

    @Override
    public void trackTransferCancel(int ticketsNumber) {
        //not tracked by this implementation
    }

    @Override
    public void trackPostingInitiated(AnalyticsConstants.PostingDetails postingDetails) {
        //not tracked by this implementation
    }

    @Override
    public void trackPostingEdit(AnalyticsConstants.PostingDetails postingDetails) {
        //not tracked by this implementation
    }

    @Override
    public void trackPostingCancelled(int ticketsNumber , String postingId) {
        //not tracked by this implementation
    }

    @Override
    public void trackEventDetails(AnalyticsConstants.EventDetails eventDetails) {
        //not tracked by this implementation
    }

    @Override
    public void trackWallet(String eventId) {
        //not tracked by this implementation
    }

    @Override
    public void trackEntryMethod(String eventId, AnalyticsConstants.EntryType entryType) {
        //not tracked by this implementation
    }

    @Override
    public void trackTicketDetails(String eventId) {
        //not tracked by this implementation
    }

    @Override
    public void trackLogout(String email, TMLoginApi.BackendName backendName) {
        //not tracked by this implementation
    }

    /**
     * renderBarcode - used to collect barcode related analytics information
     *
     * @param isFirstTime - whether the barcode is rendered for the first time
     * @param ticketId    - ticket identifier, "-1" is sent when missing
     * @param eventId     - event identifier, "-1" is sent when missing
     */

    @Override
    public void renderBarcode(boolean isFirstTime, String ticketId, String eventId) {
        final JSONObject data = new JSONObject();
        try {
            // Nulls become "-1" so the pipe label always has three fields, for example
            // "true|-1|-1".
            if (ticketId == null) {
                ticketId = "-1";
            }
            if (eventId == null) {
                eventId = "-1";
            }
            data.put("el", isFirstTime + "|" + ticketId + "|" + eventId);
        } catch (Exception e) {
            Log.e(TAG, "Error building analytics Event");
        }
        final JSONObject analyticsEvent = AnalyticsQueue.makeAnalyticsEvent(AnalyticsQueue.AnalyticsEventType.RENDER_BARCODE, data);
        queue.putEvent(analyticsEvent);
    }

    /**
     * screenshotTaken - used to collect information about user attempt to take a screenshot
     */
    @Override
    public void screenshotTaken() {
        final JSONObject analyticsEvent = AnalyticsQueue.makeAnalyticsEvent(AnalyticsQueue.AnalyticsEventType.RET_SCREENSHOT);
        queue.putEvent(analyticsEvent);
    }

    /**
     * clearCache - used for clearing the events collection batch containing details
     */
    @Override
    public void clearCache() {
        // Discards queued events that have not been sent yet.
        queue.clearCache();
    }

    /**
     * setBatchSize - used for capping the number of analytics per request
     *
     * @param value - the new size of batch valuable
     */
    @Override
    public void setBatchSize(int value) {
        queue.setBatchSize(value);
    }

    /**
     * forceSend - used to enforce send-out process
     */
    @Override
    public void forceSend() {
        // Sends whatever is queued now, without waiting for the batch to fill.
        queue.send();
    }
}
