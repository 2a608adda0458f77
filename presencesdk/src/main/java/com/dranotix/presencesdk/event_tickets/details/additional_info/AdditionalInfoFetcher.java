/*
 * Requests additional info for a set of tickets of one event and hands the parsed list to a
 * consumer. fetch builds a GET URL from the event ID and ticket IDs, adds an Archtics access-token
 * header, and queues the request on the TmxNetworkRequestQueue instance. The response listener
 * parses the body and calls the consumer only when at least one entry was parsed. Failed requests,
 * empty bodies and unparseable JSON end without any callback.
 */
package com.dranotix.presencesdk.event_tickets.details.additional_info;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.util.Consumer;

import com.android.volley.AuthFailureError;
import com.google.gson.JsonSyntaxException;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@VisibleForTesting
class AdditionalInfoFetcher {

    private Context mContext;
    private String mEventId;
    private List<String> mTicketIds;
    private Consumer<List<AdditionalInfoResponseBody>> mConsumer;

    AdditionalInfoFetcher(Context context,
                          String eventId,
                          List<String> ticketIds,
                          Consumer<List<AdditionalInfoResponseBody>> consumer) {
        this.mContext = context;
        this.mEventId = eventId;
        this.mTicketIds = ticketIds;
        this.mConsumer = consumer;
    }

    void fetch() {
        String url = buildUrl(mEventId, mTicketIds);
        // An empty URL means an input was missing, so no request is made and the consumer is never
        // called.
        if (url.isEmpty()) {
            return;
        }
        TmxNetworkRequest request = new TmxNetworkRequest(mContext,
                com.android.volley.Request.Method.GET, url, "",
                new TmxNetworkResponseListener(mListener),
                new TmxNetworkResponseErrorListener(mListener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers from the base request are kept and the token header is added on top; a
                // null map from the base class is replaced with a new one.
                Map<String, String> params = super.getHeaders();

                if (null == params) {
                    params = new HashMap<>();
                }

                // The token is read from TokenManager each time the headers are built, not when
                // the request is created.
                params.put("Access-Token-Archtics", TokenManager.getInstance(AdditionalInfoFetcher.this.mContext).
                        getAccessToken(TMLoginApi.BackendName.ARCHTICS));
                return params;
            }
        };

        request.enableArchticsRequest(true);
        TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(request);
    }

    @VisibleForTesting
    String buildUrl(String eventId, List<String> ticketIds) {
        // Null or empty ticket IDs, or a null or empty event ID, yield "", which fetch treats as
        // nothing to request.
        if (ticketIds == null || ticketIds.size() == 0 || eventId == null || eventId.isEmpty()) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        final int ticketsSize = ticketIds.size();
        // Joins the IDs with commas: for ["a","b","c"] the loop appends "a,b," and the last ID
        // follows, giving "a,b,c".
        for (int i = 0; i < ticketsSize - 1; i++) {
            sb.append(ticketIds.get(i)).append(",");
        }
        sb.append(ticketIds.get(ticketsSize - 1));

        // "%%5B%%5D" formats to the URL-encoded "[]"; with event "E" and IDs "a,b" the URL ends in
        // "/events/securetickets/E/info.json?ticketIds%5B%5D=a,b".
        return String.format("%s/events/securetickets/%s/info.json?ticketIds%%5B%%5D=%s",
                TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG, eventId, sb.toString());
    }

    /**
     * This is a field initializer, so the listener is set before the constructor body runs and is
     * ready when fetch passes it to both response wrappers.
     */
    private TmxNetworkRequestListener mListener = new TmxNetworkRequestListener() {
        @Override
        public void onResponse(@Nullable final String response) {
            if (response == null || response.isEmpty()) {
                return;
            }
            final List<AdditionalInfoResponseBody> additionalInfo;
            try {
                additionalInfo = AdditionalInfoResponseBody.fromJson(response);
            } catch (JsonSyntaxException e) {
                return;
            }
            if (additionalInfo == null || additionalInfo.size() == 0) {
                return;
            }

            mConsumer.accept(additionalInfo);
        }

        @Override
        public void onError(int errorCode, @Nullable String errorResponse) {
        }
    };
}
