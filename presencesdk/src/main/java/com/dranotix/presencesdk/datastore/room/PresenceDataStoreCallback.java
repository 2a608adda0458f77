package com.dranotix.presencesdk.datastore.room;

import java.util.List;

/**
 * Receives the rows that a MemberDataStore read found, on the store's background thread.
 */
public interface PresenceDataStoreCallback<T> {

    void onComplete(List<T> result);
}
