/*
 * Picks a device identifier for the caller and tries to get an encrypted form of it from the
 * server. When offline, the stored UUID goes straight back to the caller. When online, the
 * advertising id is looked up on the supplied executor, and the UUID is used instead if ad
 * tracking is limited or the lookup throws. The chosen id is sent as a header in a POST through
 * the shared request queue, and a 200 reply whose JSON holds "encryptedId" reaches
 * onAdvertiserIdRetrieved. getDeviceId stores the callback in a field that the executor task and
 * the Volley listeners read later.
 */
package com.dranotix.presencesdk.device;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.LocaleHelper;
import com.dranotix.presencesdk.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class IdEncryptionRepoImpl implements IdEncryptionRepo {
    private final static String TAG = IdEncryptionRepoImpl.class.getSimpleName();

    private static final String DEVICE_ID_HEADER = "x-tmx-device-id";
    private static final String ENCRYPTION_URL = "/device/encryption/id";

    /**
     * The plain identifier handed back by every fallback, and the id sent for encryption when the
     * advertising id can't be used.
     */
    private String mUUID;
    private TmxNetworkRequestQueue mTmxNetworkRequestQueue;
    private Executor mExecutor;
    private Context mContext;
    /**
     * Replaced on each getDeviceId call and read later from the executor thread and the request
     * listeners.
     */
    private Callback mCallback;

    public IdEncryptionRepoImpl(Context context, String uuid,
                                @NonNull TmxNetworkRequestQueue tmxNetworkRequestQueue,
                                @NonNull Executor executor) {
        mContext = context;
        mUUID = uuid;
        mTmxNetworkRequestQueue = tmxNetworkRequestQueue;
        mExecutor = executor;
    }

    @Override
    public void getDeviceId(boolean isOnline, @NonNull Callback callback) {
        // Stored before branching because the asynchronous steps read the field rather than the
        // parameter, so a lookup still pending from an earlier call reports to this newer
        // callback.
        mCallback = callback;
        if (!isOnline) {
            // Runs synchronously on the caller's thread, with no lookup and no request.
            mCallback.onFallbackToDeviceId(mUUID);
        } else {
            // Advertising id lookup blocks, so it runs on the executor
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    AdvertisingIdClient.Info advertisingIdInfo;
                    try {
                        advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                        Log.d(TAG, "run() called -> AdvertisingIdInfo retrieved [" + advertisingIdInfo.toString() + "]");
                        // With ad tracking limited, the UUID is sent for encryption in place of
                        // the advertising id.
                        if(advertisingIdInfo.isLimitAdTrackingEnabled()) {
                            encryptDeviceId(mUUID);
                        } else {
                            encryptDeviceId(advertisingIdInfo.getId());
                        }
                    } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                        // When Play services are missing or the lookup fails, encryption is still
                        // attempted with the UUID instead of falling back at once.
                        encryptDeviceId(mUUID);
                    }
                }
            });
        }
    }

    /**
     * Every failure below reports mUUID, not deviceId, even when deviceId was the advertising id.
     * When the condition below is false, no request is made and the UUID is reported.
     */
    private void encryptDeviceId(final String deviceId) {
        // Encryption is skipped for the UK host and the es-MX locale
        if (ConfigManager.getInstance(mContext).getHostEnvironment() != PresenceSDK.HostEnvironment.UK
                && !ConfigManager.getInstance(mContext).getLocale().equalsIgnoreCase("es-MX")) {
            String url = TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + ENCRYPTION_URL;
            // The body must be a JSON object with a string "encryptedId" field, for example
            // {"encryptedId":"abc"} yields "abc"; a missing key or malformed JSON throws
            // JSONException and ends in the fallback.
            Response.Listener<String> successListener = response -> {
                Log.d(TAG, "onResponse() called with: response = [" + response + "]");
                if (response != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        String encryptionId = json.getString("encryptedId");
                        mCallback.onAdvertiserIdRetrieved(encryptionId);
                    } catch (JSONException ex) {
                        mCallback.onFallbackToDeviceId(mUUID);
                    }
                } else {
                    mCallback.onFallbackToDeviceId(mUUID);
                }
            };
            // Receives transport failures and the errors built in parseNetworkResponse; the status
            // code is logged only when a response came back.
            Response.ErrorListener errorListener = error -> {
                if (error != null && error.networkResponse != null) {
                    Log.d(TAG, "onError() called with: statusCode = ["
                            + error.networkResponse.statusCode + "], error = [" + error + "]");
                }
                mCallback.onFallbackToDeviceId(mUUID);
            };
            // Typed as String so parseNetworkResponse passes the raw body through and the success
            // listener does the JSON parsing itself.
            JsonRequest<String> request = new JsonRequest<String>(Request.Method.POST, url, "", successListener, errorListener) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    if (response == null) {
                        return Response.error(new VolleyError("Empty response"));
                    }

                    // Only status 200 counts as success, so any other code, even another 2xx such
                    // as 204, goes to the error listener and falls back.
                    if (response.statusCode != 200) {
                        return Response.error(new NetworkError(response));
                    }

                    try {
                        // Decodes the body with the charset named in the response's Content-Type
                        // header.
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
                        return Response.success(jsonString,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    }
                }

                // Headers are built when the request is sent; the chosen device id travels in the
                // x-tmx-device-id header, and the API key is read from ConfigManager at that
                // moment.
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put(DEVICE_ID_HEADER, deviceId);
                    params.put("Content-Type", "application/json");
                    params.put("Accept", "application/vnd.amgr.v1.2+json");
                    params.put("Accept-Language", LocaleHelper.getAcceptLanguageHeader());
                    params.put("X-Tmx-Client-SDK", "Android v" + CommonUtils.getPsdkVersionString());
                    params.put("X-API-Key", ConfigManager.getInstance(mContext).getConsumerApiKey());
                    return params;
                }
            };

            mTmxNetworkRequestQueue.addNewRequest(request);
        } else {
            mCallback.onFallbackToDeviceId(mUUID);
        }
    }

    /**
     * Each branch above ends by calling one of these two methods: onAdvertiserIdRetrieved gets the
     * server's encrypted id, and onFallbackToDeviceId gets the stored UUID.
     */
    public interface Callback {
        void onAdvertiserIdRetrieved(String id);

        void onFallbackToDeviceId(String deviceId);
    }
}
