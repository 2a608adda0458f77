/*
 * Builds GET requests for transfer details and hands them to the shared request queue. The
 * caller's listener is wrapped into both the success and the error listener, so the outcome comes
 * back through the queue's callbacks. Both public methods go through queueRequest and pass the
 * backend whose token to read and the header name to put it under. The token is read once, when
 * the request is built. The logged-in flags of both backends are set on every request, whichever
 * variant built it.
 */
package com.dranotix.presencesdk.transfer;

import android.content.Context;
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
import com.dranotix.presencesdk.util.TransferUrlUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues GET requests for transfer details. The two variants differ in the query (eventId or
 * orderIds) and in which backend's access token goes in the header.
 */
public class TmxTransferDetailsRepoImpl implements TmxTransferDetailsRepo {
    private final Context mContext;

    public TmxTransferDetailsRepoImpl(Context context) {
        mContext = context;
    }

    @Override
    public void getTransferDetailsArchtics(String eventId, TmxNetworkRequestListener listener) {
        // Archtics variant: the URL comes from the event id, and the Archtics token is sent under
        // its own header name.
        queueRequest(TransferUrlUtils.createArchticsTransferDetailsUrl(eventId),
                TMLoginApi.BackendName.ARCHTICS, "Access-Token-Archtics", listener);
    }

    @Override
    public void getTransferDetailsHost(List<String> orderIds, TmxNetworkRequestListener listener) {
        // Host variant: the URL comes from the whole list of order ids in a single request, with
        // the Host token.
        queueRequest(TransferUrlUtils.createHostTransferDetailsUrl(orderIds),
                TMLoginApi.BackendName.HOST, "Access-Token-Host", listener);
    }

    private void queueRequest(String url, final TMLoginApi.BackendName backendName, final String tokenHeader,
                              TmxNetworkRequestListener listener) {
        // Captured as a final local, so getHeaders sends this value even if the stored token
        // changes before the request runs.
        final String accessToken = TokenManager.getInstance(mContext).getAccessToken(backendName);
        // A GET with an empty string body.
        TmxNetworkRequest transferDetailsRequest = new TmxNetworkRequest(mContext, Request.Method.GET, url, "",
                new TmxNetworkResponseListener(listener), new TmxNetworkResponseErrorListener(listener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Starts from the superclass headers so they are kept; a null map is replaced so
                // the put below cannot fail.
                Map<String, String> params = super.getHeaders();
                if (null == params) {
                    params = new HashMap<String, String>();
                }
                // Without a token the request goes out without the header, and the server refuses it.
                if (!TextUtils.isEmpty(accessToken)) {
                    params.put(tokenHeader, accessToken);
                }
                return params;
            }
        };
        // Both flags come from the current login state of each backend, whichever backend this
        // request is for.
        transferDetailsRequest.enableHostRequest(TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.HOST));
        transferDetailsRequest.enableArchticsRequest(TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.ARCHTICS));
        // The tag lets requests of this kind be picked out of the queue by tag, as Volley request
        // tags allow.
        transferDetailsRequest.setTag(RequestTag.GET_TRANSFER_INFO);
        TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(transferDetailsRequest);
    }
}
