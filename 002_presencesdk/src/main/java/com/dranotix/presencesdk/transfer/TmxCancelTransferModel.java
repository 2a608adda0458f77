/*
 * Sends a DELETE that cancels a ticket transfer and reports start, parsed response or error to an
 * optional TmxCancelTransferListener. cancelTransfer builds the URL from the transfer and order
 * ids and enqueues a request whose headers carry either the host or the Archtics access token. It
 * then fires the start callback, and the network layer later calls onResponse or onError on this
 * object. Tokens are snapshotted in the constructor and serve as a fallback once clearState has
 * dropped the context. Call setListener before cancelTransfer, or the start callback is missed.
 */
package com.dranotix.presencesdk.transfer;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class TmxCancelTransferModel
        implements TmxNetworkRequestListener {
    private static final String TAG = TmxCancelTransferModel.class.getSimpleName();
    private Context mContext;
    private TmxNetworkRequestQueue mRequestQueue;
    @Nullable
    private TmxCancelTransferListener mListener;
    /**
     * Snapshots taken at construction; the headers use them only when mContext is null, which
     * happens after clearState.
     */
    private String hostAccessToken;
    private String archticsAccessToken;

    TmxCancelTransferModel(Context context) {
        mContext = context;
        mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);
        hostAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
        archticsAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);

    }


    void setListener(TmxCancelTransferListener listener) {
        // A null argument is ignored, so once a listener is set it stays set; passing null cannot
        // detach it.
        if (listener != null) this.mListener = listener;
    }

    /**
     * Cancel Transfer
     *
     * @param transferId    Ticket to be canceled.
     * @param eventId       associated order or event.
     * @param isHostTicket  true for host, false for archtics.
     */
    void cancelTransfer(String transferId, String eventId, final boolean isHostTicket) {

        // With an empty transfer id or event id nothing is enqueued and no listener callback
        // fires, so the caller sees no outcome.
        if (TextUtils.isEmpty(transferId) || TextUtils.isEmpty(eventId)) {
            Log.e(TAG, "Transfer id is missing.");
            return;
        }

        final String url = createUrl(transferId, eventId);

        Log.d("Url", "Cancel -> " + url);

        final TmxNetworkRequest cancelTransferRequest = new TmxNetworkRequest(
                mContext, Request.Method.DELETE, url, "", new TmxNetworkResponseListener(this),
                new TmxNetworkResponseErrorListener(this)){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (null == params) {
                    params = new HashMap<>();
                }

                // Backend calls are to append appropriate access token based on API Type.
                if (isHostTicket) {
                    if (mContext != null) {
                        params.put("Access-Token-Host", TokenManager
                                .getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST));
                    } else {
                        params.put("Access-Token-Host", hostAccessToken);
                    }
                } else {
                    if (mContext != null) {
                        params.put("Access-Token-Archtics", TokenManager
                                .getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
                    } else {
                        params.put("Access-Token-Archtics", archticsAccessToken);
                    }
                }
                return params;
            }
        };

        // The two flags mirror the header choice, so a host ticket is enabled for host and
        // disabled for Archtics, and the reverse for an Archtics ticket.
        cancelTransferRequest.enableHostRequest(isHostTicket);
        cancelTransferRequest.enableArchticsRequest(!isHostTicket);
        cancelTransferRequest.setTag(RequestTag.CANCEL_TRANSFER);
        // The request is enqueued before the start callback, so the listener hears
        // onTransferCancelStarted only after it is queued. This step needs mRequestQueue, which
        // clearState sets to null, so call cancelTransfer only before clearState.
        mRequestQueue.addNewRequest(cancelTransferRequest);
        if (mListener != null) mListener.onTransferCancelStarted(transferId);
    }

    /**
     * Drops the queue and context but keeps the listener and the cached tokens, so a request
     * already in flight still delivers its result and builds its headers from the snapshots.
     */
    void clearState() {
        mRequestQueue = null;
        mContext = null;
    }

    /**
     * Creates url for cancel transfer.
     *
     * @param transferId to be cancelled.
     * @param eventId  order id associated with ticket.
     * @return url which represents resource.
     */
    private String createUrl(String transferId, String eventId) {
        // transferId fills the path placeholder and eventId is appended as the orderId query
        // parameter, so ids abc and 42 end in transfers/abc.json?orderId=42.
        return String.format(Locale.getDefault(), "https://uapi.dranotix.com/tmx/v1/transfers/%s.json",
                transferId).concat("?orderId=" + eventId);
    }

    @Override
    public void onError(int statusCode, String details) {
        if (mListener != null) mListener.onTransferCancelError(statusCode, details);
    }

    /**
     * Response on cancel transfer ticket.
     */
    @Override
    public void onResponse(String response) {
        // The body is parsed only when a listener is present; without one the response is dropped.
        if (mListener != null) {
            TmxCancelTransferResponseBody tmxCancelTransferResponseBody =
                    TmxCancelTransferResponseBody.fromJson(response);
            mListener.onTransferCancelResponse(tmxCancelTransferResponseBody);
        }
    }
}
