/*
 * Cancels a ticket transfer by sending a DELETE request through the shared network queue and
 * forwards the result to one optional listener. The header carries a Host or Archtics access
 * token, depending on the ticket's backend. Tokens for both backends are read at construction as a
 * fallback for when clearState has dropped the context. The id from the latest cancelTransfer call
 * is stored and returned with the response, so replies are tied to that call's id.
 */
package com.dranotix.presencesdk.transfer;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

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
import com.dranotix.presencesdk.util.TransferUrlUtils;

import java.util.HashMap;
import java.util.Map;

class TmxCancelTransferModel implements TmxNetworkRequestListener {
    private static final String TAG = TmxCancelTransferModel.class.getSimpleName();
    private TmxNetworkRequestQueue mRequestQueue;
    private Context mContext;
    /**
     * Snapshots taken in the constructor; used only when mContext is null at header time.
     */
    private String hostAccessToken, archticsAccessToken;
    @Nullable
    private TmxCancelTransferListener mListener;
    private String mTransferId = "";

    TmxCancelTransferModel(Context context) {
        this.mContext = context;
        mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);
        hostAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
        archticsAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);
    }


    /**
     * Null is ignored, so once a listener is set it cannot be removed through this method.
     */
    void setListener(TmxCancelTransferListener listener) {
        if (listener != null) {
            mListener = listener;
        }
    }

    /**
     * This Method is used to call cancel transfer api.
     *
     * @param transferId        Transfer ID that we need to cancel.
     * @param orderOrEventId    Order ID or Event ID of the transfer.
     * @param isHostTicket      true if the ticket belongs to the Host backend, false for Archtics.
     * @param streamingEvent    if event is streaming set this parameter true.
     */
    void cancelTransfer(String transferId, String orderOrEventId, final boolean isHostTicket, final boolean streamingEvent) {

        // save transferId for sending it to onTransferCancelResponse.
        mTransferId = transferId;
        // The id is stored before validation, so even a call that is rejected below replaces the
        // stored id.
        Log.d("Ticket", "Calling cancel ticket api.");

        // Either id empty means no request is sent and the listener gets no callback.
        if (TextUtils.isEmpty(transferId) || TextUtils.isEmpty(orderOrEventId)) {
            Log.e(TAG, "Transfer id is missing.");
            return;
        }

        String url = TransferUrlUtils.getCancelTransferUrl(transferId, orderOrEventId, streamingEvent);
        Log.d("Url", "Cancel -> " + url);

        TmxNetworkRequest cancelTransferRequest = new TmxNetworkRequest(mContext, Request.Method.DELETE, url, "",
                new TmxNetworkResponseListener(this),
                new TmxNetworkResponseErrorListener(this)) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();

                if (null == params) {
                    params = new HashMap<>();
                }

                // While the context is set, the token is read fresh from TokenManager; after
                // clearState it falls back to the constructor snapshot.
                if (isHostTicket) {
                    if (TmxCancelTransferModel.this.mContext != null) {
                        params.put("Access-Token-Host", TokenManager.getInstance(TmxCancelTransferModel.this.mContext).getAccessToken(TMLoginApi.BackendName.HOST));
                    } else {
                        params.put("Access-Token-Host", hostAccessToken);
                    }
                } else {
                    if (TmxCancelTransferModel.this.mContext != null) {
                        params.put("Access-Token-Archtics", TokenManager.getInstance(TmxCancelTransferModel.this.mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
                    } else {
                        params.put("Access-Token-Archtics", archticsAccessToken);
                    }
                }
                return params;
            }
        };
        // Only the backend matching the ticket is enabled, in line with the header chosen above.
        cancelTransferRequest.enableHostRequest(isHostTicket);
        cancelTransferRequest.enableArchticsRequest(!isHostTicket);
        cancelTransferRequest.setTag(RequestTag.CANCEL_TRANSFER);
        mRequestQueue.addNewRequest(cancelTransferRequest);
    }

    /**
     * Drops the queue and context; requests already queued still build headers from the cached
     * tokens.
     */
    void clearState() {
        mRequestQueue = null;
        mContext = null;
    }


    /**
     * Status codes and error text are passed through unchanged.
     */
    @Override
    public void onError(int statusCode, String error) {
        if (mListener != null) {
            mListener.onTransferCancelError(statusCode, error);
        }
    }

    @Override
    public void onResponse(String response) {

        Log.d("Ticket", "TmxCancelTransferModel.onResponse()");

        // The body is parsed only when a listener exists, and it is returned with the id from the
        // latest cancelTransfer call.
        if (mListener != null) {
            TmxCancelTransferResponseBody tmxCancelTransferResponseBody = TmxCancelTransferResponseBody.fromJson(response);
            mListener.onTransferCancelResponse(tmxCancelTransferResponseBody, mTransferId);
        } else {
            Log.d("Ticket", "cannot call mListener.onTransferCancelResponse()");
        }
    }
}
