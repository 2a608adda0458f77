/*
 * Repository that sends the GET request for the events list and reports the outcome to a
 * TmxNetworkRequestListener. The same listener is wrapped in both a response adapter and an error
 * adapter, so success and failure reach one object. Headers are built in getHeaders, which reads
 * the host and Archtics tokens at the time it is called. Whether the request is marked for host
 * and Archtics comes from token presence when the request is created. The request is tagged
 * GET_ALL_EVENTS and handed to the injected queue.
 */
package com.dranotix.presencesdk.eventlist;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;

import java.util.HashMap;
import java.util.Map;

public class TmxEventListRepoImpl implements TmxEventListRepo {

    private Context mContext;
    private TmxNetworkRequestQueue mRequestQueue;

    public TmxEventListRepoImpl(Context context, TmxNetworkRequestQueue requestQueue) {
        this.mContext = context;
        this.mRequestQueue = requestQueue;
    }

    /**
     * Looked up on each call rather than cached, so a token stored after this repository was
     * created is still used.
     */
    private String getArchticsAccessToken() {
        TokenManager tokenManager = TokenManager.getInstance(mContext);
        return tokenManager.getAccessToken(TMLoginApi.BackendName.ARCHTICS);
    }

    private String getHostAccessToken() {
        return TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
    }

    private String getEventsUrl() {
        // The URL is the base URL plus the config path plus "/events.json", all from
        // TmxGlobalConstants.
        return TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/events.json";

    }

    @Override
    public void getEventList(TmxNetworkRequestListener listener) {
        String url = getEventsUrl();

        TmxNetworkRequest request = new TmxNetworkRequest(mContext, Request.Method.GET, url, "", new TmxNetworkResponseListener(listener),
                new TmxNetworkResponseErrorListener(listener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (null == headers) {
                    headers = new HashMap<>();
                }
                // A host token adds both the Bearer Authorization header and Access-Token-Host.
                // With no host token, neither header is sent.
                if (!TextUtils.isEmpty(getHostAccessToken())) {
                    String authorizationValue = String.format("Bearer %s", getHostAccessToken());
                    headers.put("Authorization", authorizationValue);
                    headers.put("Access-Token-Host", getHostAccessToken());
                }
                // The branding color header goes only with an Archtics token; with only a host
                // token it is left out.
                if (!TextUtils.isEmpty(getArchticsAccessToken())) {
                    headers.put("Access-Token-Archtics", getArchticsAccessToken());
                    headers.put("x-tmx-branding-color", PresenceSdkBrandingColor.getHexBrandingColor(mContext));
                }

                PresenceSDK presenceSDK = PresenceSDK.getPresenceSDK(mContext);
                // When the SDK asks for cache invalidation, must-revalidate is added to
                // Cache-Control.
                if (presenceSDK.needInvalidateCache()) {
                    headers.put("Cache-Control", "must-revalidate");
                }
                return headers;
            }
        };
        // These flags use token presence at creation, while the headers use token presence at send
        // time; the two can differ if tokens change in between.
        request.enableHostRequest(!TextUtils.isEmpty(getHostAccessToken()));
        request.enableArchticsRequest(!TextUtils.isEmpty(getArchticsAccessToken()));
        request.setTag(RequestTag.GET_ALL_EVENTS);
        mRequestQueue.addNewRequest(request);
    }
}
