package com.dranotix.presencesdk.eventanalytic;

import com.dranotix.presencesdk.login.TMLoginApi;

/**
 * Interface provides mehtods for tracking different parameters of SDK
 */
public interface AnalyticsApi {
    /**
     * Tracking Device information
     */
    void trackDevice();

    /**
     * Tracking login attempts
     * @param backendName
     * @param email
     * @param message
     * @param success
     */
    void trackLogin(TMLoginApi.BackendName backendName, String email, String message, boolean success);

    /**
     * Track Account
     * @param accountDetails
     */
    void trackAccountDetails(AnalyticsConstants.AccountDetails accountDetails);

    /**
     * Track transfer initiate event
     * @param ticketCount
     */
    void trackTransferInit(int ticketCount);

    /**
     * Track transfer cancel event
     * @param ticketCount
     */
    void trackTransferCancel(int ticketCount);

    /**
     * Tracking Posting initiate event
     * @param postingDetails
     */
    void trackPostingInitiated(AnalyticsConstants.PostingDetails postingDetails);

    /**
     * Tracking Posting Edit
     * @param postingDetails
     */
    void trackPostingEdit(AnalyticsConstants.PostingDetails postingDetails);

    /**
     * Tracking Posting Cancelled
     * @param ticketCount
     * @param postingId
     */
    void trackPostingCancelled(int ticketCount, String postingId);

    /**
     * Tracking Detals for Event
     * @param eventDetails
     */
    void trackEventDetails(AnalyticsConstants.EventDetails eventDetails);

    /**
     * Tracking Wallet
     * @param eventCode
     */
    void trackWallet(String eventCode);

    /**
     * Tracking Entry method
     * @param eventCode
     * @param entryType
     */
    void trackEntryMethod(String eventCode, AnalyticsConstants.EntryType entryType);

    /**
     * Tracking Ticket Details
     * @param eventCode
     */
    void trackTicketDetails(String eventCode);

    /**
     * Tracking Logout
     * @param email
     * @param backendName
     */
    void trackLogout(String email, TMLoginApi.BackendName backendName);
}
