/*
 * Fetches ticket additional info ahead of time and passes the merged tickets to
 * TmxTicketsPrefetcher's cache service through a file. Once the fetcher returns a non-empty list,
 * processAdditionalInfo writes the price codes into the stored response body. enqueueWork then
 * serializes that body to JSON in prefetch_tickets.ser and queues the service with an intent that
 * names the file. Nothing is queued when the fetch fails or the stored body is null.
 */
package com.dranotix.presencesdk.event_tickets.details.additional_info;

import android.content.Context;
import android.content.Intent;

import androidx.core.util.Consumer;

import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.eventlist.TmxTicketsPrefetcher;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

public class PrefetchAdditionalInfoRepo implements AdditionalInfoRepo {
    private static final String TAG = PrefetchAdditionalInfoRepo.class.getSimpleName();
    private static final String BODY_EXTRA = "body_extra";
    /**
     * The service intent carries only this file name under BODY_EXTRA, not the JSON itself.
     */
    private static final String PRE_FETCH_LATEST_REQUEST_RESPONSE_FILENAME = "prefetch_tickets.ser";
    /**
     * Fixed job ID passed with every enqueue of the cache service from this class.
     */
    private static final int TMX_TICKETS_PREFETCH_JOB_ID = 428482;

    private Context mContext;
    private TmxEventTicketsResponseBody mEventsResponseBody;
    private AdditionalInfoFetcher mAdditionalInfoFetcher;

    public PrefetchAdditionalInfoRepo(Context context,
                                      TmxEventTicketsResponseBody eventsResponseBody,
                                      String eventId,
                                      List<String> ticketIds) {
        mContext = context;
        mEventsResponseBody = eventsResponseBody;
        Consumer<List<AdditionalInfoResponseBody>> consumer = this::processAdditionalInfo;
        mAdditionalInfoFetcher = new AdditionalInfoFetcher(context, eventId, ticketIds, consumer);
    }

    @Override
    public void fetch() {
        mAdditionalInfoFetcher.fetch();
    }

    private void processAdditionalInfo(List<AdditionalInfoResponseBody> additionalInfo) {
        if (mEventsResponseBody == null) {
            return;
        }
        final EventTicketsAdditionalInfo eventTicketsWithAdditionalInfo =
                new EventTicketsAdditionalInfo.Builder(mEventsResponseBody)
                        .setPriceCodes(additionalInfo)
                        .build();
        enqueueWork(eventTicketsWithAdditionalInfo.getResponseBody());
    }

    private void enqueueWork(TmxEventTicketsResponseBody ticketsWithAdditionalInfo) {
        // The file is written before the intent is queued. If writing fails, the failure is only
        // logged and the service is still queued.
        serializeAndWriteToFileWithResponseObject(ticketsWithAdditionalInfo.toJson());
        Intent intent = new Intent(mContext, TmxTicketsPrefetcher.TicketsCacheService.class);
        intent.putExtra(BODY_EXTRA, PRE_FETCH_LATEST_REQUEST_RESPONSE_FILENAME);
        TmxTicketsPrefetcher.TicketsCacheService.enqueueWork(mContext, TmxTicketsPrefetcher.TicketsCacheService.class,
                TMX_TICKETS_PREFETCH_JOB_ID, intent);
    }

    private void serializeAndWriteToFileWithResponseObject(String ticketsWithAdditionalInfo) {
        Log.d(TAG, "serializeAndWriteToFileWithResponseObject() called with: response = [" + ticketsWithAdditionalInfo + "]");
        TmxObjectDataStorage<String> dataStorage = new TmxObjectDataStorage<>(mContext);

        if (!dataStorage.storeLatestDataToLocalFile(ticketsWithAdditionalInfo, PRE_FETCH_LATEST_REQUEST_RESPONSE_FILENAME)) {
            Log.e(TAG, "Failed to cache prefetch response data to file storage.");
        }
    }
}
