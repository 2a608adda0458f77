/*
 * Resolves an identifier for the device and reports it through a Callback, either as an encrypted
 * id returned by a server or as the unique user id given to the constructor. getDeviceId stores
 * the callback in a shared field. Offline, it reports the fallback at once. Online, it reads the
 * advertising id on the supplied executor and passes either that id or the unique user id to
 * encryptDeviceId, which posts it in a request header. The shared listener parses the reply into
 * the callback. Because mCallback is a single field, a later getDeviceId call replaces the
 * callback that pending responses will use.
 */
package com.dranotix.presencesdk.device;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class IdEncryptionRepoImpl implements IdEncryptionRepo {
    private static final String TAG = IdEncryptionRepoImpl.class.getSimpleName();
    /**
     * Carries the id to be encrypted, since the request body is sent empty.
     */
    private static final String DEVICE_ID_HEADER = "x-tmx-device-id";
    private static final String ENCRYPTION_URL = "/device/encryption/id";

    private Context mContext;
    private String mUUID;
    private TmxNetworkRequestQueue mTmxNetworkRequestQueue;
    private Executor mExecutor;
    /**
     * Set on each getDeviceId call and read by the fallback paths and by the network listener.
     */
    private Callback mCallback;

    public IdEncryptionRepoImpl(Context context, final String uniqueUserId, TmxNetworkRequestQueue tmxNetworkRequestQueue, Executor executor) {
        mContext = context;
        mUUID = uniqueUserId;
        mTmxNetworkRequestQueue = tmxNetworkRequestQueue;
        mExecutor = executor;
    }

    @Override
    public void getDeviceId(final boolean isOnline, final @NonNull Callback callback) {
        mCallback = callback;
        if (!isOnline) {
            // On this path the callback runs synchronously on the caller's thread, with no lookup
            // and no request.
            mCallback.onFallbackToDeviceId(mUUID);
        } else {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // getAdvertisingIdInfo blocks while it talks to Google Play services,
                        // which is why it runs on the executor instead of the calling thread.
                        AdvertisingIdClient.Info AdvertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                        Log.d(TAG, "run() called -> AdvertisingIdInfo retrieved [" + AdvertisingIdInfo.toString() + "]");
                        // When the user has limited ad tracking, the advertising id is not used
                        // and the unique user id is sent for encryption instead.
                        if(AdvertisingIdInfo.isLimitAdTrackingEnabled()){
                            encryptDeviceId(mUUID);
                        } else {
                            encryptDeviceId(AdvertisingIdInfo.getId());
                        }
                    } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                        // If Play services are missing or need repair, or the lookup fails with an
                        // I/O error, the unique user id is still sent for encryption rather than
                        // reported directly as the fallback.
                        encryptDeviceId(mUUID);
                    }
                }
            });
        }
    }

    private void encryptDeviceId(final String deviceId) {
        // For the UK host environment or the es-MX locale, no request is sent and the fallback is
        // reported.
        if(ConfigManager.getInstance(mContext).getHostEnvironment() != PresenceSDK.HostEnvironment.UK && !ConfigManager.getInstance(mContext).getLocale().equalsIgnoreCase("es-MX")){
            final String url = TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + ENCRYPTION_URL;

            // getHeaders is overridden so the device id header is added on top of whatever headers
            // the base request supplies.
            TmxNetworkRequest tmxRequestAdvertisonId = new TmxNetworkRequest(mContext, Request.Method.POST, url,"",new TmxNetworkResponseListener(mTmxNetworkRequestListener),new TmxNetworkResponseErrorListener(mTmxNetworkRequestListener)) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headersMap = super.getHeaders();
                    headersMap.put(DEVICE_ID_HEADER,deviceId);

                    return headersMap;
                }
            };

            // The reply arrives later through mTmxNetworkRequestListener, so this method returns
            // before any callback fires.
            mTmxNetworkRequestQueue.addNewRequest(tmxRequestAdvertisonId);
        } else {
            // When reached from the executor task, this callback runs on the executor thread
            // rather than the caller's thread.
            mCallback.onFallbackToDeviceId(mUUID);
        }
    }

    /**
     * A parsed encryptedId goes to onAdvertiserIdRetrieved. A null body, JSON that cannot be
     * parsed or that lacks the encryptedId key, or an error reply all fall back to mUUID.
     */
    private final TmxNetworkRequestListener mTmxNetworkRequestListener = new TmxNetworkRequestListener() {
        @Override
        public void onResponse(@Nullable String response) {
            Log.d(TAG,"onResponse() called with: response = [" + response  + "]");
            if(response != null){
                try{
                    JSONObject jsonBody = new JSONObject(response);
                    String encryptionId =  jsonBody.getString("encryptedId");
                    mCallback.onAdvertiserIdRetrieved(encryptionId);
                }catch (JSONException e){
                    mCallback.onFallbackToDeviceId(mUUID);
                }
            } else {
                mCallback.onFallbackToDeviceId(mUUID);
            }
        }

        @Override
        public void onError(int statusCode, @Nullable String error) {
            Log.d(TAG,"onError() called with: statusCode = [" + statusCode + "], error = [" + error + "]");
            mCallback.onFallbackToDeviceId(mUUID);
        }
    };

    /**
     * onFallbackToDeviceId is passed the unique user id given to the constructor on every fallback
     * path, while onAdvertiserIdRetrieved is passed the server's encrypted id.
     */
    public interface Callback {
        public void onAdvertiserIdRetrieved(String advertiserId);
        public void onFallbackToDeviceId(String deviceId);
    }
}
