/*
 * Posts a prepared analytics body to an endpoint built from TmxGlobalConstants and reports the
 * outcome through AnalyticsResultListener. setApiKey must be called before send, and the key
 * travels as the x-api-key header. Requests go out only in the Production and Preprod
 * environments, through the shared TmxNetworkRequestQueue with a fixed-timeout retry policy.
 */
package com.dranotix.presencesdk.eventanalytic;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.util.Log;

import java.util.HashMap;
import java.util.Map;

class TmxAnalyticsSender {

    /**
     * Timeout per attempt, in milliseconds. With three retries and a zero backoff multiplier the
     * timeout never grows, so a request can make up to four 30000 ms attempts, about two minutes,
     * before the error listener runs.
     */
    private static final int ANALYTICS_TIMEOUT_VALUE = 30000;
    private static final int ANALYTICS_RETRY_COUNT = 3;
    private static final float ANALYTICS_BACKOFF_MULTIPLIER = 0f;

    private static final String TAG = TmxAnalyticsSender.class.getSimpleName();
    private static final String API_KEY_HEADER = "x-api-key";

    private final Context mContext;
    private String mApiKey;

    TmxAnalyticsSender(Context context) {
        mContext = context;
    }

    public void setApiKey(String apiKey) {
        mApiKey = apiKey;
    }

    String getApiKey(){
        return mApiKey;
    }

    void send(String body, final AnalyticsResultListener listener) {
        Log.d(TAG, "ANALYTICS:" + body);
        // With no key, onError runs at once on the calling thread before any network work. The
        // body has already been logged by this point.
        if(mApiKey == null) {
            listener.onError();
            return;
        }
        // Analytics are only sent in the production and preprod environments
        if (!(TmxGlobalConstants.getEnvironment().equals(PresenceSDK.SDKEnvironment.Production)
                || TmxGlobalConstants.getEnvironment().equals(PresenceSDK.SDKEnvironment.Preprod))) {
            // Other environments return without calling either listener method, so a caller
            // waiting on the listener never hears back.
            return;
        }


        TmxNetworkRequest request = new TmxNetworkRequest(mContext,
                Request.Method.POST,
                getAnalyticsUrl(),
                body,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Sending Analytics success:" + response);
                        listener.onSuccess();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // networkResponse is null for timeouts and connection failures, so the
                        // logged body falls back to an empty string. Otherwise its bytes are
                        // decoded with the platform default charset.
                        String responseBody = error.networkResponse != null ? new String(error.networkResponse.data) : "";
                        Log.e(TAG, "Sending Analytics FAILED:" + responseBody);
                        listener.onError();
                    }
                },
                true) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The parent may return null, and a new map is used then. mApiKey is read here,
                // when the request is built for dispatch, so a key set after send but before
                // dispatch is the one that goes out.
                Map<String, String> headers = super.getHeaders();
                if (headers == null) headers = new HashMap<>();
                headers.put(API_KEY_HEADER, mApiKey);
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(ANALYTICS_TIMEOUT_VALUE,
                ANALYTICS_RETRY_COUNT,
                ANALYTICS_BACKOFF_MULTIPLIER));
        TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(request);
    }

    private String getAnalyticsUrl() {
        return TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/analytics";
    }

    interface AnalyticsResultListener {
        void onSuccess();

        void onError();
    }
}
