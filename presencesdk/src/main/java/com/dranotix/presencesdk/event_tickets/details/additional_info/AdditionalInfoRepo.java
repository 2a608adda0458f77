package com.dranotix.presencesdk.event_tickets.details.additional_info;

/**
 * Starts fetching the additional info of a set of tickets; each implementation decides where the
 * result goes.
 */
public interface AdditionalInfoRepo {
    void fetch();
}
