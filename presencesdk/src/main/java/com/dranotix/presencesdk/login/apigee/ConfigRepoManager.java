/*
 * Routes requests for the apigee config keys between a remote repository and a local one, chosen
 * by device connectivity. When online, getApigeeKeys and refreshApigeeKeys go through
 * getFromRemoteRepo, which hands a successful response to the caller and then persists it locally.
 * A remote error falls back to the local store with the same callback. Offline, getApigeeKeys
 * reads the local store directly, while refreshApigeeKeys does nothing. setConsumerKey has to
 * reach both repositories before keys are requested, because the remote request URL is built from
 * that key.
 */
package com.dranotix.presencesdk.login.apigee;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.Log;

public class ConfigRepoManager extends AbstractConfigRepo {

    private static final String TAG = ConfigRepoManager.class.getSimpleName();
    private Context mContext;
    private ConfigRepo mLocalRepo;
    private ConfigRepo mRemoteRepo;

    public enum ApigeeError {
        EMPTY_MESSAGE(""),
        ERROR_OFFLINE("Device offline"),
        EMPTY_RESPONSE("Empty server response for config keys"),
        MISSING_DATA("Some config keys are missing in server response."),
        SERVER_ERROR("Server failure to config keys request.");

        private String message;

        ApigeeError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public ConfigRepoManager(Context context, ConfigRepo localRepo, ConfigRepo remoteRepo) {
        mContext = context;
        mLocalRepo = localRepo;
        mRemoteRepo = remoteRepo;
    }

    @Override
    public void refreshApigeeKeys(@NonNull ConfigResponseCallback callback) {
        Log.d(TAG, "refreshApigeeKeys() called with: callback = [" + callback + "]");
        // Offline, nothing is fetched and the callback is not invoked, so the locally stored keys
        // stay as they are.
        if (!TmxNetworkUtil.isDeviceConnected(mContext)) {
            Log.d(TAG, "offline when requesting refresh of apigee keys");
            // quick exit
            return;
        }
        getFromRemoteRepo(callback);
    }

    @Override
    public void setConsumerKey(String consumerKey) {
        Log.d(TAG, "setConsumerKey() called with: consumerKey = [" + consumerKey + "]");
        // Both repositories receive the key; the remote one puts it into the request URL as the
        // apikey parameter.
        mLocalRepo.setConsumerKey(consumerKey);
        mRemoteRepo.setConsumerKey(consumerKey);
    }

    @Override
    public void getApigeeKeys(@NonNull ConfigResponseCallback callback) {
        Log.d(TAG, "getApigeeKeys() called with: callback = [" + callback + "]");
        if (TmxNetworkUtil.isDeviceConnected(mContext)) {
            getFromRemoteRepo(callback);
        } else {
            // look at persisted storage, if found, then return
            mLocalRepo.getApigeeKeys(callback);
        }
    }

    @Override
    public void checkApigeeKeys(@NonNull ConfigResponseCallback callback) {
        Log.d(TAG, "checkApigeeKeys() called with: callback = [" + callback + "]");
        // Goes straight to the remote repository, with no connectivity check and no fallback to
        // the local store on error.
        mRemoteRepo.checkApigeeKeys(callback);
    }

    private void getFromRemoteRepo(@NonNull final ConfigResponseCallback callback) {
        Log.d(TAG, "getFromRemoteRepo() called with: callback = [" + callback + "]");
        mRemoteRepo.getApigeeKeys(new ConfigResponseCallback() {
            @Override
            public void onSuccess(TmxGetApigeeResponseBody tmxGetApigeeResponseBody) {
                Log.d(TAG, "onSuccess() called with: " + "tmxGetApigeeResponseBody = [" + tmxGetApigeeResponseBody + "]");
                // The caller gets the fresh keys before they are persisted, so the callback has
                // already run by the time storing starts.
                callback.onSuccess(tmxGetApigeeResponseBody);
                // here we have to update persisted storage
                mLocalRepo.storeApigeeData(tmxGetApigeeResponseBody);
            }

            @Override
            public void onError() {
                Log.d(TAG, "onError() called");
                // fall back to the keys persisted in the local store
                mLocalRepo.getApigeeKeys(callback);
            }
        });
    }

}
