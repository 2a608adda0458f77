/*
 * Fetches the resale posting policy for a set of event tickets from one of two backends and stores
 * the parsed result in the shared PostingPolicyCache singleton. For the Host backend it POSTs a
 * JSON array built from the tickets; for Archtics it sends a GET with an empty body. Each backend
 * gets its own access-token header. The request goes through the shared network queue, and a
 * single inner listener parses the reply, clears the cache's dirty flag on success, and reports
 * progress to TmxResalePriceModel.POSTING_POLICY_PROGRESS and to a weakly held caller listener.
 */
package com.dranotix.presencesdk.resale.posting;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.resale.TmxResalePostingPolicyArchticsResponseBody;
import com.dranotix.presencesdk.resale.TmxResalePostingPolicyHostResponseBody;
import com.dranotix.presencesdk.resale.TmxResalePriceModel;
import com.dranotix.presencesdk.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostingPolicyRepoImpl implements PostingPolicyRepo {

    private static final String TAG = PostingPolicyRepoImpl.class.getSimpleName();
    /**
     * Written on every getPostingPolicy call and read by the response listener when the reply
     * arrives, so it holds the backend of the latest call.
     */
    private boolean mIsHostEvent;
    private PostingPolicyHelper mPostingPolicyHelper = new PostingPolicyHelper();
    private Context mContext;
    private TmxNetworkRequestQueue mRequestQueue;

    /**
     * Held weakly, so a caller that has been garbage collected gets no callbacks; only the global
     * progress object is still notified.
     */
    private WeakReference<PostingPolicyListener> mCallback;

    public PostingPolicyRepoImpl(Context context) {
        mContext = context;
        mRequestQueue = TmxNetworkRequestQueue.getInstance(context);
    }

    /**
     * Passing null makes the weak reference empty, so only
     * TmxResalePriceModel.POSTING_POLICY_PROGRESS hears about this request.
     */
    @Override
    public void getPostingPolicy(boolean isHostEvent, List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        getPostingPolicy(isHostEvent, eventTickets, null);
    }

    @Override
    public void getPostingPolicy(final boolean isHostEvent, List<TmxEventTicketsResponseBody.EventTicket> eventTicketList,
                                 PostingPolicyRepo.PostingPolicyListener postingPolicyListener) {

        mIsHostEvent = isHostEvent;
        mCallback = new WeakReference<>(postingPolicyListener);
        String url = mPostingPolicyHelper.getUrl(isHostEvent, eventTicketList);
        String body = "";
        // Archtics keeps GET with the empty body; Host switches to POST below and sends the ticket
        // array.
        int requestMethod = Request.Method.GET;

        if (isHostEvent) {
            requestMethod = Request.Method.POST;
            body = createRequestBody(eventTicketList);
        }

        TmxNetworkRequest tmxNetworkRequest = new TmxNetworkRequest(mContext, requestMethod, url, body, isHostEvent, !isHostEvent,
                new TmxNetworkResponseListener(mNetworkRequestListener),
                new TmxNetworkResponseErrorListener(mNetworkRequestListener)) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The parent may return null, so a fresh map is created before the token is added.
                Map<String, String> params = super.getHeaders();

                if (null == params) {
                    params = new HashMap<>();
                }

                // The token is read from TokenManager when headers are built, not when the request
                // is created, so it reflects the current login state.
                if (isHostEvent) {
                    params.put("Access-Token-Host", TokenManager.getInstance(PostingPolicyRepoImpl.this.mContext).getAccessToken(TMLoginApi.BackendName.HOST));
                } else {
                    params.put("Access-Token-Archtics", TokenManager.getInstance(PostingPolicyRepoImpl.this.mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
                }

                return params;
            }
        };

        // Exactly one backend is enabled per request, matching the header chosen in getHeaders.
        tmxNetworkRequest.enableHostRequest(isHostEvent);
        tmxNetworkRequest.enableArchticsRequest(!isHostEvent);
        tmxNetworkRequest.setTag(RequestTag.GET_RESELL_POLICY);
        mRequestQueue.addNewRequest(tmxNetworkRequest);
        // Listeners are told the policy was requested only after the request is queued, and the
        // global progress object is told before the caller.
        TmxResalePriceModel.POSTING_POLICY_PROGRESS.onPostingPolicyRequested();

        PostingPolicyListener callback = mCallback.get();
        if (callback != null) {
            callback.onPostingPolicyRequested();
        }
    }

    @Override
    public boolean isPostingPolicyLoaded() {
        // Each list must be non-null and non-empty to count as loaded.
        boolean isHostPolicyLoaded = PostingPolicyCache.getInstance().getPostingPolicyHost() != null && !PostingPolicyCache.getInstance().getPostingPolicyHost().isEmpty();
        boolean isArchticsPolicyLoaded = PostingPolicyCache.getInstance().getPostingPolicyArchtics() != null && !PostingPolicyCache.getInstance().getPostingPolicyArchtics().isEmpty();

        // For example, after a successful Host fetch the dirty flag is false and the Host list has
        // entries, so this returns true; setPolicyDirty(true) makes it false again until the next
        // successful response.
        return !PostingPolicyCache.getInstance().getIsDirty() && (isHostPolicyLoaded || isArchticsPolicyLoaded);
    }

    @Override
    public void setPolicyDirty(boolean isDirty) {
        PostingPolicyCache.getInstance().setIsDirty(isDirty);
    }

    /**
     * With a null list this returns "[]". A ticket with three posting-policy entries and another
     * with none give an array of four objects: three from the entries and one from
     * toPostingPolicyBody.
     */
    private String createRequestBody(List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        JSONArray bodyObj = new JSONArray();
        if (eventTickets != null) {
            for (TmxEventTicketsResponseBody.EventTicket eventTicket : eventTickets) {

                if (eventTicket.getPostingPolicyTickets().size() > 0) {

                    for (TmxEventTicketsResponseBody.EventTicket.PostingPolicyBody postingPolicyBody : eventTicket.getPostingPolicyTickets()) {
                        JSONObject item = buildJSONObject(postingPolicyBody);
                        bodyObj.put(item);
                    }
                } else {
                    JSONObject item = buildJSONObject(eventTicket.toPostingPolicyBody());
                    bodyObj.put(item);
                }

            }
        }
        Log.d(TAG, "Body: " + bodyObj.toString());
        return bodyObj.toString();
    }

    /**
     * Copies one seat's posting data into the JSON keys the Host request uses.
     */
    private JSONObject buildJSONObject(TmxEventTicketsResponseBody.EventTicket.PostingPolicyBody postingPolicyBody) {

        JSONObject item = new JSONObject();
        try {
            item.put("seat_posting_id", postingPolicyBody.getSeatPostingId());
            item.put("section", postingPolicyBody.getSectionLabel());
            item.put("row", postingPolicyBody.getRowLabel());
            item.put("seat", postingPolicyBody.getSeatLabel());
            item.put("barcode", postingPolicyBody.getBarcode());
            item.put("isGA", postingPolicyBody.isGeneralAdmision());

            TmxEventTicketsResponseBody.Price faceValue = postingPolicyBody.getOriginalFaceValue();
            if (faceValue != null) {
                // Both originalFaceValue and lastSoldValue get the same face value; when there is
                // no face value, both keys are left out.
                item.put("originalFaceValue", faceValue.toJSON());
                item.put("lastSoldValue", faceValue.toJSON());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Creating request body for HOST Posting Policy: Error " + e.getMessage());
        }

        return item;
    }


    /**
     * One listener instance serves every request from this repo, so its state and the mIsHostEvent
     * flag are shared across calls.
     */
    private final TmxNetworkRequestListener mNetworkRequestListener = new TmxNetworkRequestListener() {
        // Set by parseResponse so onResponse can stop after parseResponse has already reported an
        // error.
        private boolean mParseFailed;

        @Override
        public void onResponse(@Nullable String response) {
            if (!TextUtils.isEmpty(response)) {
                Log.d(TAG, "Policy -> " + response);
                parseResponse(response);
                // Without this return a failed parse would clear the dirty flag and also report
                // success after the error.
                if (mParseFailed) {
                    return;
                }
                // Clearing the dirty flag here is what lets isPostingPolicyLoaded return true.
                setPolicyDirty(false);
                if (mIsHostEvent) {
                    TmxResalePriceModel.POSTING_POLICY_PROGRESS.onHostPolicyReceived();
                } else {
                    TmxResalePriceModel.POSTING_POLICY_PROGRESS.onArchticsPolicyReceived();
                }
                PostingPolicyListener callback = mCallback.get();
                if (callback == null) {
                    return;
                }
                if (mIsHostEvent) {
                    callback.onHostPolicyReceived();
                } else {
                    callback.onArchticsPolicyReceived();
                }

            } else {
                // A null or empty body is reported as an error with code -1, the same code used
                // for parse failures.
                onError(-1, "Posting Policy response is empty");
            }
        }

        @Override
        public void onError(int statusCode, @Nullable String error) {
            // The global progress object is always notified first; the weak caller listener only
            // if it is still alive.
            if (mIsHostEvent) {
                TmxResalePriceModel.POSTING_POLICY_PROGRESS.onHostPolicyError(statusCode, error);
            } else {
                TmxResalePriceModel.POSTING_POLICY_PROGRESS.onArchticsPolicyError(statusCode, error);
            }
            PostingPolicyListener callback = mCallback.get();
            if (callback == null) {
                return;
            }
            if (mIsHostEvent) {
                callback.onHostPolicyError(statusCode, error);
            } else {
                callback.onArchticsPolicyError(statusCode, error);
            }
        }

        private void parseResponse(@Nullable String response) {
            if (response == null) {
                return;
            }

            // Reset on each parse, so a failure from an earlier response does not block a later
            // one.
            mParseFailed = false;
            if (mIsHostEvent) {
                try {
                    // Any exception from parsing or from storing into the cache is caught below,
                    // so the cache may already hold the policy when the pricing step fails.
                    List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> hostBody = TmxResalePostingPolicyHostResponseBody.fromJson(response);
                    PostingPolicyCache.getInstance().setHostPostingPolicy(hostBody);
                    PostingPolicyCache.getInstance().setHostPricing(hostBody);
                } catch (Exception e) {
                    mParseFailed = true;
                    onError(-1, "Posting Policy response is not valid: " + e.getMessage());
                }
            } else {
                try {
                    // Archtics replies also fill the price-guidance entries in the cache, which
                    // Host replies do not.
                    List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> archticsBody = TmxResalePostingPolicyArchticsResponseBody.fromJson(response);
                    PostingPolicyCache.getInstance().setArchticsPostingPolicy(archticsBody);
                    PostingPolicyCache.getInstance().setArchticsPricing(archticsBody);
                    PostingPolicyCache.getInstance().setArchticsPricesGuidance(archticsBody);
                } catch (Exception e) {
                    mParseFailed = true;
                    onError(-1, "Posting Policy response is not valid: " + e.getMessage());
                }

            }
        }
    };
}
