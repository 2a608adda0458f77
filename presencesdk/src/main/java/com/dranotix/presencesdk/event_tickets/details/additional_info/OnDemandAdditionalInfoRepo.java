/*
 * Fetches ticket additional info when fetch is called and delivers the merged result to a
 * caller-supplied consumer. The constructor wires an AdditionalInfoFetcher whose consumer is
 * processAdditionalInfo. That method writes the price codes into the stored response body, then
 * wraps the body with the order ID. The consumer is reached only after a successful, non-empty
 * response.
 */
package com.dranotix.presencesdk.event_tickets.details.additional_info;

import android.content.Context;

import androidx.core.util.Consumer;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;

import java.util.List;

public class OnDemandAdditionalInfoRepo implements AdditionalInfoRepo {
    private TmxEventTicketsResponseBody mEventsResponseBody;
    private AdditionalInfoFetcher mAdditionalInfoFetcher;
    private Consumer<AdditionalInfoWithOrderId> mConsumer;
    private String mOrderId;

    public OnDemandAdditionalInfoRepo(final Context context,
                                      final TmxEventTicketsResponseBody eventsResponseBody,
                                      final String eventId,
                                      final List<String> ticketIds,
                                      final String orderId,
                                      final Consumer<AdditionalInfoWithOrderId> consumer) {
        mEventsResponseBody = eventsResponseBody;
        mOrderId = orderId;
        mConsumer = consumer;
        Consumer<List<AdditionalInfoResponseBody>> additionalInfoListConsumer = this::processAdditionalInfo;
        mAdditionalInfoFetcher = new AdditionalInfoFetcher(context, eventId, ticketIds, additionalInfoListConsumer);
    }

    @Override
    public void fetch() {
        mAdditionalInfoFetcher.fetch();
    }

    private void processAdditionalInfo(List<AdditionalInfoResponseBody> additionalInfo) {
        // A null response body leaves nothing to merge into, so the consumer is not called.
        if (mEventsResponseBody == null) {
            return;
        }
        final EventTicketsAdditionalInfo eventTicketsAdditionalInfo =
                new EventTicketsAdditionalInfo.Builder(mEventsResponseBody)
                        .setPriceCodes(additionalInfo)
                        .build();
        // With a null order ID the price codes are still written into the response body, but the
        // consumer is not notified.
        if (mOrderId == null) {
            return;
        }
        final AdditionalInfoWithOrderId additionalInfoWithOrderId =
                new AdditionalInfoWithOrderId(eventTicketsAdditionalInfo.getResponseBody(), mOrderId);

        mConsumer.accept(additionalInfoWithOrderId);
    }
}
