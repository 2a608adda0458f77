/*
 * Fetches resale posting policy for a set of event tickets from one of two backends and reports
 * the outcome to a listener. getPostingPolicy stores the backend flag and a weak reference to the
 * listener in fields. It then has PostingPolicyHelper build the URL and queues either a GET
 * (Archtics) or a POST with a JSON body (host), with that backend's access token in the headers.
 * The shared mNetworkRequestListener later parses the reply into the PostingPolicyCache singleton
 * and clears its dirty flag. It then calls the listener's received or error method, chosen by the
 * stored flag.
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
import com.dranotix.presencesdk.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostingPolicyRepoImpl implements PostingPolicyRepo {
    private final static String TAG = PostingPolicyRepoImpl.class.getSimpleName();
    private Context mContext;
    private PostingPolicyHelper mPostingPolicyHelper;
    private TmxNetworkRequestQueue mRequestQueue;
    /**
     * Flag and listener from the most recent getPostingPolicy call. The shared response listener
     * reads both, so when calls overlap, a reply is reported using whichever call came last.
     */
    private boolean mIsHostEvent;
    /**
     * Held weakly, so a listener referenced only here may be collected, and then its callbacks are
     * skipped. A null listener gives a reference whose get() returns null.
     */
    private WeakReference<PostingPolicyListener> mCallback;

    public PostingPolicyRepoImpl(Context context) {
        mPostingPolicyHelper = new PostingPolicyHelper();
        mContext = context;
        mRequestQueue = TmxNetworkRequestQueue.getInstance(context);
    }

    @Override
    public void getPostingPolicy(final boolean isHostEvent, final List<TmxEventTicketsResponseBody.EventTicket> eventTicketList) {
        // Delegates with a null listener, so the request still fills the cache but no callback
        // runs.
        getPostingPolicy(isHostEvent, eventTicketList, null);
    }

    @Override
    public void getPostingPolicy(final boolean isHostEvent, final List<TmxEventTicketsResponseBody.EventTicket> eventTicketList, final PostingPolicyListener postingPolicyListener) {
        mIsHostEvent = isHostEvent;
        mCallback = new WeakReference<>(postingPolicyListener);
        String url = mPostingPolicyHelper.getUrl(isHostEvent, eventTicketList);
        // Archtics requests are GETs whose ticket ids are already in the URL, so only the host
        // branch builds a body.
        String body = "";
        int requestMethod = Request.Method.GET;
        if (isHostEvent) {
            requestMethod = Request.Method.POST;
            body = createRequestBody(eventTicketList);
        }
        final TmxNetworkRequest tmxNetworkRequest = new TmxNetworkRequest(
                mContext,
                requestMethod,
                url,
                body,
                isHostEvent,
                !isHostEvent,
                new TmxNetworkResponseListener(mNetworkRequestListener),
                new TmxNetworkResponseErrorListener(mNetworkRequestListener)
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The parent may return null, hence the fallback to an empty map before the token
                // header is added.
                Map<String, String> params = super.getHeaders();
                if (null == params) {
                    params = new HashMap<>();
                }
                // Only one token header is sent, named and looked up for the backend this request
                // targets.
                if (isHostEvent) {
                    params.put("Access-Token-Host",
                            TokenManager.getInstance(PostingPolicyRepoImpl.this.mContext).getAccessToken(TMLoginApi.BackendName.HOST));
                } else {
                    params.put("Access-Token-Archtics",
                            TokenManager.getInstance(PostingPolicyRepoImpl.this.mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
                }
                return params;
            }
        };
        // The backend choice is applied again after construction, using the same two flags given
        // to the constructor.
        tmxNetworkRequest.enableHostRequest(isHostEvent);
        tmxNetworkRequest.enableArchticsRequest(!isHostEvent);
        tmxNetworkRequest.setTag(RequestTag.GET_RESELL_POLICY);
        mRequestQueue.addNewRequest(tmxNetworkRequest);
        // Fired once the request is queued, not when it completes. get() is checked first because
        // the listener may be null or already collected.
        if (mCallback.get() != null) {
            mCallback.get().onPostingPolicyRequested();
        }
    }

    @Override
    public boolean isPostingPolicyLoaded() {
        // Loaded means the cache is not dirty and at least one backend list is non-null and
        // non-empty. For example, not dirty with an empty host list and one Archtics entry gives
        // true, while any dirty cache gives false.
        boolean isHostPolicyLoaded = (PostingPolicyCache.getInstance().getPostingPolicyHost() != null
                && !PostingPolicyCache.getInstance().getPostingPolicyHost().isEmpty());
        boolean isArchticsPolicyLoaded = (PostingPolicyCache.getInstance().getPostingPolicyArchtics() != null
                && !PostingPolicyCache.getInstance().getPostingPolicyArchtics().isEmpty());
        if (!PostingPolicyCache.getInstance().getIsDirty() && (isHostPolicyLoaded || isArchticsPolicyLoaded)) {
            return true;
        }
        return false;
    }

    @Override
    public void setPolicyDirty(boolean isDirty) {
        PostingPolicyCache.getInstance().setIsDirty(isDirty);
    }

    /**
     * Builds the host POST body as a JSON array with one object per posting-policy entry, or one
     * object from toPostingPolicyBody for a ticket that has no entries. For example, two tickets
     * with 3 and 0 entries give 4 objects; a null list gives an empty array.
     */
    private String createRequestBody(final List<TmxEventTicketsResponseBody.EventTicket> eventTickets) {
        JSONArray bodyObj = new JSONArray();
        if (eventTickets != null) {
            for (TmxEventTicketsResponseBody.EventTicket eventTicket : eventTickets) {
                if (eventTicket.getPostingPolicyTickets().size() > 0) {
                    for (TmxEventTicketsResponseBody.EventTicket.PostingPolicyBody postingPolicyBody : eventTicket.getPostingPolicyTickets()) {
                        JSONObject item = buildJSONArray(postingPolicyBody);
                        bodyObj.put(item);
                    }
                } else {
                    JSONObject item = buildJSONArray(eventTicket.toPostingPolicyBody());
                    bodyObj.put(item);
                }
            }
        }
        Log.d(TAG, "Body: " + bodyObj.toString());
        return bodyObj.toString();
    }

    /**
     * Returns one JSON object (not an array) for a single entry. A JSONException is logged, and
     * whatever fields were put so far are still returned. A null face value leaves out both price
     * keys; otherwise both carry the face value's JSON.
     */
    private JSONObject buildJSONArray(final TmxEventTicketsResponseBody.EventTicket.PostingPolicyBody postingPolicyBody) {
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
                item.put("originalFaceValue", faceValue.toJSON());
                item.put("lastSoldValue", faceValue.toJSON());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Creating request body for HOST Posting Policy: Error " + e.getMessage());
        }
        return item;
    }

    /**
     * Shared by every request this repo queues; both network wrappers are built on it, so success
     * and error paths end in the same callbacks.
     */
    private final TmxNetworkRequestListener mNetworkRequestListener = new TmxNetworkRequestListener() {
        // Set true only by a failed parse and reset at the start of each parse. It is read right
        // after parseResponse to skip the success callback when onError has already fired.
        private boolean mParseFailed;

        @Override
        public void onResponse(@Nullable String response) {
            // A null or empty body is not parsed; it is reported as an error with code -1.
            if (!TextUtils.isEmpty(response)) {
                Log.d(TAG, "Policy -> " + response);
                parseResponse(response);
                if (mParseFailed || mCallback.get() == null) {
                    return;
                } else if (mIsHostEvent) {
                    mCallback.get().onHostPolicyReceived();
                } else {
                    mCallback.get().onArchticsPolicyReceived();
                }
            } else {
                onError(-1, "Posting Policy response is empty");
            }
        }

        @Override
        public void onError(int statusCode, @Nullable String error) {
            // Errors go to the host or the Archtics callback according to mIsHostEvent, not
            // according to which request failed.
            if (mCallback.get() == null) {
                return;
            } else if (mIsHostEvent) {
                mCallback.get().onHostPolicyError(statusCode, error);
            } else {
                mCallback.get().onArchticsPolicyError(statusCode, error);
            }
        }

        // Parses the body with the parser for the stored backend, then replaces that backend's
        // list and the shared price fields in the cache. It then clears the dirty flag so
        // isPostingPolicyLoaded can report true. Any exception, including one from the cache
        // setters, marks the parse as failed and reports code -1.
        private void parseResponse(@Nullable String response) {
            if (response == null) {
                return;
            }
            mParseFailed = false;
            if (mIsHostEvent) {
                try {
                    List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> hostBody = TmxResalePostingPolicyHostResponseBody.fromJson(response);
                    PostingPolicyCache.getInstance().setHostPostingPolicy(hostBody);
                    PostingPolicyCache.getInstance().setHostPricing(hostBody);
                    setPolicyDirty(false);
                } catch (Exception e) {
                    mParseFailed = true;
                    onError(-1, "Posting Policy response is not valid: " + e.getMessage());
                }
            } else {
                try {
                    List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> archticsBody = TmxResalePostingPolicyArchticsResponseBody.fromJson(response);
                    PostingPolicyCache.getInstance().setArchticsPostingPolicy(archticsBody);
                    PostingPolicyCache.getInstance().setArchticsPricing(archticsBody);
                    PostingPolicyCache.getInstance().setArchticsPricesGuidance(archticsBody);
                    setPolicyDirty(false);
                } catch (Exception e) {
                    mParseFailed = true;
                    onError(-1, "Posting Policy response is not valid: " + e.getMessage());
                }
            }
        }
    };
}
