/*
 * Fetches configuration keys from the server with HTTP GET requests placed on the shared request
 * queue. The URL is the base URL plus the keys path, with the consumer key as the apikey query
 * parameter. Both request kinds map a response the same way: an empty body or a body that parses
 * to null gives onError, a parsed body gives onSuccess, and any network error gives onError.
 * getApigeeKeys also sends device and user-agent headers with a fixed timeout and no retries,
 * while checkApigeeKeys uses the request's own defaults. Storing is a no-op, because caching
 * belongs to the local repository.
 */
package com.dranotix.presencesdk.login.apigee;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.util.Log;

import java.util.Map;

public class RemoteConfigRepo implements ConfigRepo {

    private static final String TAG = RemoteConfigRepo.class.getSimpleName();

    private static final String APIGEE_PATH = "/presence-sdk/keys";
    /**
     * Milliseconds, used as the initial socket timeout of DefaultRetryPolicy, so each attempt may
     * wait up to 60 seconds.
     */
    private static final int APIGEE_TIMEOUT_VALUE = 60_000;
    /**
     * Zero retries means exactly one attempt, so the backoff multiplier of 0.0F given below has no
     * effect.
     */
    private static final int APIGEE_RETRY_COUNT = 0;

    private String uniqueUserId;
    private String appName;
    private String appVersion;

    private TmxNetworkRequestQueue requestQueue;
    private Context context;
    /**
     * Read each time a URL is built; if it is still null when a request starts, String.format puts
     * the text "null" in the query.
     */
    private String consumerKey;

    public RemoteConfigRepo(Context context,
                            TmxNetworkRequestQueue reqQueue,
                            String uniqueUserId,
                            String appName,
                            String appVersion) {
        this.context = context;
        this.requestQueue = reqQueue;
        this.uniqueUserId = uniqueUserId;
        this.appName = appName;
        this.appVersion = appVersion;
    }

    @Override
    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    @Override
    public void refreshApigeeKeys(@NonNull ConfigResponseCallback callback) {
        getApigeeKeys(callback);
    }

    @Override
    public void getApigeeKeys(@NonNull final ConfigResponseCallback callback) {
        Log.d(TAG, "getApigeeKeys() called with: callback = [" + callback + "]");
        TmxNetworkRequest request = new TmxNetworkRequest(
                context,
                Request.Method.GET,
                getApigeeUrl(consumerKey),
                "",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (TextUtils.isEmpty(response)) {
                            callback.onError();
                        } else {
                            // Gson returns null for the JSON literal null, which is reported as an
                            // error rather than as an empty success.
                            TmxGetApigeeResponseBody tmxGetApigeeResponseBody = TmxGetApigeeResponseBody.fromJson(response);
                            if (tmxGetApigeeResponseBody != null) {
                                callback.onSuccess(tmxGetApigeeResponseBody);
                            } else {
                                callback.onError();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError();
                    }
                },
                true
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Starts from the parent's headers so they are kept and these two entries are
                // added on top.
                Map<String, String> params = super.getHeaders();
                // The device id header is sent only when an id was given; otherwise the server
                // receives none.
                if (!TextUtils.isEmpty(uniqueUserId)) {
                    params.put("X-Tmx-Device-Id", uniqueUserId);
                }
                // For example, appName "Shop", appVersion "2.0" and http.agent "Dalvik/2.1.0" give
                // "Shop/2.0 Dalvik/2.1.0"; a missing system property appends "null".
                String userAgent = appName + "/" + appVersion +
                        " " +
                        System.getProperty("http.agent");
                params.put("User-Agent", userAgent);
                return params;
            }
        };
        RetryPolicy retryPolicy = new DefaultRetryPolicy(
                APIGEE_TIMEOUT_VALUE,
                APIGEE_RETRY_COUNT,
                0.0F);
        request.setRetryPolicy(retryPolicy);
        requestQueue.addNewRequest(request);
    }

    @Override
    public void storeApigeeData(TmxGetApigeeResponseBody apigeeResponseBody) {
        // do nothing
    }

    @Override
    public void checkApigeeKeys(@NonNull ConfigResponseCallback callback) {
        Log.d(TAG, "checkApigeeKeys() called with: callback = [" + callback + "]");
        // This constructor takes no trailing flag and gets no header override or retry policy, so
        // only TmxNetworkRequest's own headers and the default Volley timeout apply.
        TmxNetworkRequest request = new TmxNetworkRequest(
                context,
                Request.Method.GET,
                getApigeeUrl(consumerKey),
                "",
                false,
                false,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (TextUtils.isEmpty(response)) {
                            callback.onError();
                        } else {
                            TmxGetApigeeResponseBody tmxGetApigeeResponseBody = TmxGetApigeeResponseBody.fromJson(response);
                            if (tmxGetApigeeResponseBody != null) {
                                callback.onSuccess(tmxGetApigeeResponseBody);
                            } else {
                                callback.onError();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError();
                    }
                }
        );
        requestQueue.addNewRequest(request);
    }

    private String getApigeeUrl(String consumerKey) {
        // With key "abc" this yields "<base>/presence-sdk/keys?apikey=abc"; the key is inserted as
        // given, without any encoding.
        return String.format("%s?apikey=%s", TmxGlobalConstants.TMX_BASE_URL + APIGEE_PATH, consumerKey);
    }

}
