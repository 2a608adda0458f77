/*
 * Sends a DELETE request that cancels one ticket transfer and reports the start, any error and the
 * parsed reply to an optional listener. The constructor takes the shared request queue and reads
 * the host and Archtics access tokens once. When the request is sent, getHeaders reads the current
 * token again while a context is held. After clearState has dropped the context, it falls back to
 * the captured tokens instead. The object registers itself as both the response and the error
 * listener, so replies come back through onResponse and onError. setListener has to run before a
 * reply arrives for the caller to hear about it.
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
     * These two tokens are captured in the constructor and are read only inside getHeaders, and
     * only when mContext is null.
     */
    private String archticsAccessToken;
    private String hostAccessToken;
    @Nullable
    private TmxCancelTransferListener mListener;

    TmxCancelTransferModel(Context context) {
        mContext = context;
        mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);
        hostAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
        archticsAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);
    }

    void setListener(TmxCancelTransferListener listener) {
        mListener = listener;
    }

    /**
     * When either id is null or empty, this only logs an error and sends nothing. isHostTicket
     * chooses the token header: true adds Access-Token-Host, and false adds Access-Token-Archtics.
     */
    void cancelTransfer(String transferId, String orderOrEventId, final boolean isHostTicket, boolean streamingEvent) {
        if (!TextUtils.isEmpty(transferId) && !TextUtils.isEmpty(orderOrEventId)) {
            String url = TransferUrlUtils.getCancelTransferUrl(transferId, orderOrEventId, streamingEvent);
            Log.d("Url", "Cancel -> " + url);
            TmxNetworkRequest cancelTransferRequest = new TmxNetworkRequest(
                    mContext,
                    Request.Method.DELETE,
                    url,
                    "",
                    new TmxNetworkResponseListener(this),
                    new TmxNetworkResponseErrorListener(this)
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // This adds to whatever headers the base request supplies. A null map is
                    // replaced with a new one so the put calls below cannot fail.
                    Map<String, String> params = super.getHeaders();
                    if (null == params) {
                        params = new HashMap<>();
                    }
                    if (isHostTicket) {
                        if (TmxCancelTransferModel.this.mContext != null) {
                            params.put("Access-Token-Host",
                                    TokenManager.getInstance(TmxCancelTransferModel.this.mContext).getAccessToken(TMLoginApi.BackendName.HOST));
                        } else {
                            params.put("Access-Token-Host", hostAccessToken);
                        }
                    } else {
                        if (TmxCancelTransferModel.this.mContext != null) {
                            params.put("Access-Token-Archtics",
                                    TokenManager.getInstance(TmxCancelTransferModel.this.mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
                        } else {
                            params.put("Access-Token-Archtics",
                                    archticsAccessToken);
                        }
                    }
                    return params;
                }
            };
            // Exactly one of the two backend flags is switched on, which matches the single token
            // header that getHeaders adds.
            cancelTransferRequest.enableHostRequest(isHostTicket);
            cancelTransferRequest.enableArchticsRequest(!isHostTicket);
            cancelTransferRequest.setTag(RequestTag.CANCEL_TRANSFER);
            mRequestQueue.addNewRequest(cancelTransferRequest);

            // This fires right after the request is queued, before any network reply arrives, so
            // the listener can show progress.
            if (mListener != null) {
                mListener.onTransferCancelStarted(transferId);
            }
        } else {
            Log.e(TAG, "Transfer id is missing.");
        }
    }

    /**
     * This drops the queue and the context. A request that is already queued then builds its
     * headers from the tokens captured in the constructor.
     */
    void clearState() {
        mRequestQueue = null;
        mContext = null;
    }

    @Override
    public void onError(int statusCode, String error) {
        if (mListener != null) {
            mListener.onTransferCancelError(statusCode, error);
        }
    }

    @Override
    public void onResponse(String response) {
        // The body is parsed only when a listener is set. With no listener, the reply is discarded
        // unread.
        if (mListener != null) {
            TmxCancelTransferResponseBody tmxCancelTransferResponseBody = TmxCancelTransferResponseBody.fromJson(response);
            mListener.onTransferCancelResponse(tmxCancelTransferResponseBody);
        }
    }
}
