/*
 * Delivers configuration keys to a callback by picking a source according to device connectivity.
 * When online it asks the remote repository; a successful body goes to the caller and is then
 * handed to the local repository to cache, while a remote error falls back to the local cached
 * copy. When offline it reads the local copy straight away. setConsumerKey pushes the key into
 * both repositories, and it should come before any fetch, because the remote URL and the local
 * cache file name are both built from it.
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

    public ConfigRepoManager(Context context,
                             ConfigRepo local,
                             ConfigRepo remote) {
        this.mContext = context;
        this.mLocalRepo = local;
        this.mRemoteRepo = remote;
    }

    @Override
    public void refreshApigeeKeys(@NonNull ConfigResponseCallback callback) {
        Log.d(TAG, "refreshApigeeKeys() called with: callback = [" + callback + "]");
        // Connectivity is checked once per call; a connection that drops after this point is
        // handled by the remote error path falling back to local.
        final boolean isOnline = TmxNetworkUtil.isDeviceConnected(mContext);
        if (isOnline) {
            getFromRemoteRepo(callback);
        } else {
            // Offline refresh cannot reach the server, so it gives the cached body, or an error if
            // nothing is cached.
            Log.d(TAG, "offline when requesting refresh of apigee keys");
            mLocalRepo.getApigeeKeys(callback);
        }
    }

    @Override
    public void setConsumerKey(String consumerKey) {
        Log.d(TAG, "setConsumerKey() called with: consumerKey = [" + consumerKey + "]");
        mLocalRepo.setConsumerKey(consumerKey);
        mRemoteRepo.setConsumerKey(consumerKey);
    }

    @Override
    public void getApigeeKeys(@NonNull ConfigResponseCallback callback) {
        Log.d(TAG, "getApigeeKeys() called with: callback = [" + callback + "]");
        final boolean isOnline = TmxNetworkUtil.isDeviceConnected(mContext);
        if (isOnline) {
            getFromRemoteRepo(callback);
        } else {
            mLocalRepo.getApigeeKeys(callback);
        }
    }

    @Override
    public void checkApigeeKeys(@NonNull ConfigResponseCallback callback) {
        Log.d(TAG, "checkApigeeKeys() called with: callback = [" + callback + "]");
        // Goes to the remote repository only; unlike getApigeeKeys there is no local fallback, so
        // a network failure reaches the caller as onError.
        mRemoteRepo.checkApigeeKeys(callback);
    }

    /**
     * If remote access fails, use local.
     */
    private void getFromRemoteRepo(@NonNull final ConfigResponseCallback callback) {
        Log.d(TAG, "getFromRemoteRepo() called with: callback = [" + callback + "]");
        mRemoteRepo.getApigeeKeys(new ConfigResponseCallback() {
            @Override
            public void onSuccess(TmxGetApigeeResponseBody tmxGetApigeeResponseBody) {
                Log.d(TAG, "onSuccess() called with: tmxGetApigeeResponseBody = [" + tmxGetApigeeResponseBody + "]");
                // The caller is notified before the body is cached, so a failed cache write never
                // turns a remote success into an error.
                callback.onSuccess(tmxGetApigeeResponseBody);
                mLocalRepo.storeApigeeData(tmxGetApigeeResponseBody);
            }

            @Override
            public void onError() {
                Log.d(TAG, "onError() called");
                // Passing the caller's own callback means the caller sees only the local outcome:
                // cached data as onSuccess, or onError when no cache exists.
                mLocalRepo.getApigeeKeys(callback);
            }
        });
    }
}
