package com.dranotix.presencesdk.eventanalytic;

import com.dranotix.presencesdk.login.TMLoginApi;

/**
 * Analytics tracking calls. Simple events take counts, ids and flags directly. Larger payloads use
 * the detail classes in AnalyticsConstants.
 */
public interface AnalyticsApi {

    void setApiKey(String key);

    void trackDevice();

    void trackLogin(TMLoginApi.BackendName server, String email, boolean success);

    void trackAccountDetails(AnalyticsConstants.AccountDetails details);

    void trackTransferInit(int tickets);

    void trackTransferCancel(int tickets);

    void trackPostingInitiated(AnalyticsConstants.PostingDetails details);

    void trackPostingEdit(AnalyticsConstants.PostingDetails details);

    /**
     * Takes the ticket count and posting id separately, not a PostingDetails object.
     */
    void trackPostingCancelled(int ticketCount, String postingId);

    void trackEventDetails(AnalyticsConstants.EventDetails details);

    void trackWallet(String eventId);

    void trackEntryMethod(String eventId, AnalyticsConstants.EntryType type);

    void trackTicketDetails(String eventId);

    void trackLogout(String server, TMLoginApi.BackendName backendName);

    void renderBarcode(boolean success, String eventId, String type);

    void screenshotTaken();

    void trackDatetimeChanged();

    void trackNtpTimeSync(String serverUrl, boolean setDeviceTime, boolean timeAfterSync, long timeChanged);

    void trackSecureViewNotRefreshed();

    /**
     * Reset local Analytics cache
     */
    void clearCache();

    /**
     * Set number of events that will be packed into one API request.
     * Default value is 1, meaning each event is sent as single request
     * @param batchSize number of events per request
     */
    void setBatchSize(int batchSize);

    /**
     * Force sending Analytics events to server, without waiting for batch size limit
     */
    void forceSend();
}
