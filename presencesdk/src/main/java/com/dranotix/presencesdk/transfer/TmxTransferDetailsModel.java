/*
 * Builds GET requests to the transfers.json endpoint and returns their parsed results to the
 * presenter. One request is keyed by an event id and sends the Archtics access token; the other is
 * keyed by a list of order ids and sends the Host access token. Both flag which backends are
 * logged in, carry the same tag and go into the shared request queue. The queue reports back
 * through onResponse and onError, which this class implements, and the presenter forwards the
 * results to its listener. clearState drops the context and queue, and the presenter then releases
 * this object.
 */
package com.dranotix.presencesdk.transfer;

import com.dranotix.presencesdk.TmxGlobalConstants;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TmxTransferDetailsModel implements TmxNetworkRequestListener {
    private Context mContext;
    private TmxNetworkRequestQueue mRequestQueue;
    private TmxTransferDetailsPresenter mPresenter;

    TmxTransferDetailsModel(Context context, TmxTransferDetailsPresenter presenter) {
        mContext = context;
        mPresenter = presenter;
        mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);
    }

    void getTransferDetailsArchtics(String eventId) {
        String url = createArchticsTransferDetailsUrl(eventId);

        // The empty string is the request body; the response and error listeners both wrap this
        // model, which is how results come back to it.
        TmxNetworkRequest transferDetailsRequest = new TmxNetworkRequest(mContext, Request.Method.GET, url, "", new TmxNetworkResponseListener(this), new TmxNetworkResponseErrorListener(this)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The base headers may come back null, so a fresh map is made before the token is
                // added.
                Map<String, String> params = super.getHeaders();
                if (null == params) {
                    params = new HashMap<String, String>();
                }
                // The header is added only when the presenter holds a non-empty Archtics token
                // taken from its bundle.
                if (!TextUtils.isEmpty(mPresenter.getArchticsAccessToken())) {
                    params.put("Access-Token-Archtics", mPresenter.getArchticsAccessToken());
                }
                return params;
            }
        };

        // Each backend flag follows the current login state of that backend.
        transferDetailsRequest.enableHostRequest(TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.HOST));
        transferDetailsRequest.enableArchticsRequest(TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.ARCHTICS));
        transferDetailsRequest.setTag(RequestTag.GET_TRANSFER_INFO);
        mRequestQueue.addNewRequest(transferDetailsRequest);
    }

    void getTransferDetailsHost(List<String> orderIds) {
        String url = createHostTransferDetailsUrl(orderIds);

        TmxNetworkRequest transferDetailsRequest = new TmxNetworkRequest(mContext, Request.Method.GET, url, "", new TmxNetworkResponseListener(this), new TmxNetworkResponseErrorListener(this)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (null == params) {
                    params = new HashMap<String, String>();
                }
                if (!TextUtils.isEmpty(mPresenter.getHostAccessToken())) {
                    params.put("Access-Token-Host", mPresenter.getHostAccessToken());
                }
                return params;
            }
        };

        transferDetailsRequest.enableHostRequest(TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.HOST));
        transferDetailsRequest.enableArchticsRequest(TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.ARCHTICS));
        transferDetailsRequest.setTag(RequestTag.GET_TRANSFER_INFO);
        mRequestQueue.addNewRequest(transferDetailsRequest);
    }

    void clearState() {
        mRequestQueue = null;
        mContext = null;
    }

    /**
     * Example: eventId "E1" gives the base URL plus "/transfers.json?eventId=E1", with the id
     * appended as given.
     */
    private String createArchticsTransferDetailsUrl(String eventId) {
        String baseUrl = TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/transfers.json";
        baseUrl = baseUrl.concat("?eventId=" + eventId);
        return baseUrl;
    }

    private String createHostTransferDetailsUrl(List<String> orderIds) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/transfers.json");
        // The first id opens the query with "?" and every later id is joined with "&". For
        // example, ids "11" and "22" produce "?orderIds[]=11&orderIds[]=22", and an empty list
        // produces the bare URL.
        for (int i = 0; i < orderIds.size(); i = i + 1) {
            if (i == 0) {
                stringBuilder.append("?");
            } else {
                stringBuilder.append("&");

            }
            stringBuilder.append("orderIds[]");
            stringBuilder.append("=");
            stringBuilder.append(orderIds.get(i));
        }

        return stringBuilder.toString();
    }

    @Override
    public void onError(int statusCode, String statusDescription) {
        // Errors are forwarded only while a presenter is set.
        if (mPresenter != null) {
            mPresenter.sendError(statusCode, statusDescription);
        }
    }

    @Override
    public void onResponse(String response) {
        List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> transferDetailsItems = TmxTransferDetailsResponseBody.fromJson(response);
        // If parsing yields null, the presenter gets neither a response nor an error, so the
        // listener receives no callback for this request.
        if (mPresenter != null && null != transferDetailsItems) {
            mPresenter.sendResponse(transferDetailsItems);
        }
    }
}
