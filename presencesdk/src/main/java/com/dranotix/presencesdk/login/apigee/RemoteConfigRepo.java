/*
 * Fetches the apigee config keys from the server with a GET request queued on the shared network
 * request queue, and reports the parsed result through a ConfigResponseCallback. getApigeeKeys and
 * checkApigeeKeys build the same URL from the consumer key and handle responses the same way. An
 * empty body, or one that parses to null, calls onError; otherwise onSuccess gets the parsed body.
 * Only getApigeeKeys adds the device id and User-Agent headers and a 60 second single-attempt
 * retry policy. Nothing is cached here: refreshApigeeKeys is a plain fetch and storeApigeeData
 * does nothing.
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
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.util.Log;

import java.util.Map;

public class RemoteConfigRepo implements ConfigRepo {
    private static final String TAG = RemoteConfigRepo.class.getSimpleName();

    // fail safe max wait timeout for the apigee call so that the flow doesn't get stuck
    // the value is in milliseconds
    private static final int APIGEE_TIMEOUT_VALUE = 60000;
    // apigee calls are not retried
    private static final int APIGEE_RETRY_COUNT = 0;
    private static final String APIGEE_PATH = "/presence-sdk/keys";
    private static final String APIGEE_PATH_UK_PREPROD = "/presence-sdk-preprod/keys";
    private Context context;
    private TmxNetworkRequestQueue requestQueue;
    private String uniqueUserId;
    private String appName;
    private String appVersion;

    /**
     * Set through setConsumerKey and read each time a request is built; if it is still null, the
     * URL ends in apikey=null, because String.format writes null as that text.
     */
    private String consumerKey;

    public RemoteConfigRepo(Context context, TmxNetworkRequestQueue requestQueue, String uniqueUserId, String appName, String appVersion) {
        this.context = context;
        this.requestQueue = requestQueue;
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
        // With no cache in this repository, a refresh is the same network fetch as getApigeeKeys.
        getApigeeKeys(callback);
    }

    @Override
    public void getApigeeKeys(@NonNull final ConfigResponseCallback callback) {
        Log.d(TAG, "getApigeeKeys() called with: callback = [" + callback + "]");

        TmxNetworkRequest request = new TmxNetworkRequest(context, Request.Method.GET, getApigeeUrl(consumerKey),
                "" /* empty string, no body */,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // An empty body and a body that Gson turns into null both end in onError,
                        // so callers see these as failures rather than as an empty object.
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
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError();
            }
        }, true /*making request with expectation of some response body*/
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Starts from the headers the base request builds and adds to them, so those
                // defaults are kept.
                Map<String, String> params = super.getHeaders();
                if (!TextUtils.isEmpty(uniqueUserId)) {
                    params.put("X-Tmx-Device-Id", uniqueUserId);
                }
                // For appName Foo and appVersion 2.3 the header reads Foo/2.3, then a space, then
                // the platform http.agent value; a null name or version appears as the text null.
                String userAgentString = appName + "/" + appVersion + " " + System.getProperty("http.agent");
                params.put("User-Agent", userAgentString);

                return params;
            }
        };
        // A timeout of 60000 ms with zero retries means one attempt of at most 60 seconds; the
        // 0.0f backoff multiplier only affects retries, so it has no effect here.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(APIGEE_TIMEOUT_VALUE, APIGEE_RETRY_COUNT, 0.0f);
        request.setRetryPolicy(retryPolicy);
        requestQueue.addNewRequest(request);
    }

    @Override
    public void storeApigeeData(TmxGetApigeeResponseBody apigeeResponse) {
        // nothing to store for the remote repo
    }

    @Override
    public void checkApigeeKeys(@NonNull final ConfigResponseCallback callback) {
        Log.d(TAG, "checkApigeeKeys() called with: callback = [" + callback + "]");

        // Unlike getApigeeKeys, this request sets no extra headers and no retry policy, so it runs
        // with whatever timeout and retries the request has by default.
        TmxNetworkRequest request = new TmxNetworkRequest(context, Request.Method.GET, getApigeeUrl(consumerKey),
                "" /* empty string, no body */,
                false, false,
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
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError();
            }
        }
        );
        requestQueue.addNewRequest(request);
    }

    private String getApigeeUrl(String consumerKey) {
        // UK preprod uses its own keys path
        String apigeePath = APIGEE_PATH;
        // Only the UK host environment combined with the Preprod SDK environment switches to the
        // preprod path; every other pairing uses APIGEE_PATH.
        if (ConfigManager.getInstance((context)).getHostEnvironment() == PresenceSDK.HostEnvironment.UK &&
                TmxGlobalConstants.getEnvironment().equals(PresenceSDK.SDKEnvironment.Preprod)
        ) {
            apigeePath = APIGEE_PATH_UK_PREPROD;
        }
        // The key is inserted as is after the base URL and path; for example, key abc gives
        // TMX_BASE_URL followed by /presence-sdk/keys?apikey=abc.
        return String.format("%s?apikey=%s", TmxGlobalConstants.TMX_BASE_URL + apigeePath, consumerKey);
    }
}
