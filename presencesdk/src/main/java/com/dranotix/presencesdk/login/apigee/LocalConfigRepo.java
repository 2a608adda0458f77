/*
 * Serves and saves configuration through a file cache whose name embeds the consumer key, so each
 * key has its own file: key "abc" maps to "ApigeeConfigabc.ser". Reads call the callback at once,
 * on the calling thread. setConsumerKey must come before get or store, otherwise the name becomes
 * "ApigeeConfignull.ser". Checking does nothing and never calls its callback.
 */
package com.dranotix.presencesdk.login.apigee;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.util.Log;

public class LocalConfigRepo implements ConfigRepo {

    private static final String TAG = LocalConfigRepo.class.getSimpleName();

    private TmxObjectDataStorage<TmxGetApigeeResponseBody> cacheFile;

    private String consumerKey;


    public LocalConfigRepo(TmxObjectDataStorage<TmxGetApigeeResponseBody> cacheFile) {
        this.cacheFile = cacheFile;
    }

    @Override
    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    @Override
    public void refreshApigeeKeys(@NonNull final ConfigResponseCallback callback) {
        Log.d(TAG, "refreshApigeeKeys() called with: callback = [" + callback + "]");
        // There is no remote side here, so refreshing is just rereading the cache file.
        getApigeeKeys(callback);
    }

    @Override
    public void checkApigeeKeys(@NonNull ConfigResponseCallback callback) {
        // do nothing
    }

    @Override
    public void getApigeeKeys(@NonNull ConfigResponseCallback callback) {
        Log.d(TAG, "getApigeeKeys() called with: callback = [" + callback + "]");
        // Must match the name built in storeApigeeData exactly, or reads would miss what was
        // stored.
        String filename = String.format(
                "%s%s%s",
                "ApigeeConfig",
                consumerKey,
                ".ser");
        TmxGetApigeeResponseBody savedData = cacheFile.getLatestKnownDataFromLocalFile(filename);
        // A null result from storage is reported as onError, which is how a missing cache reaches
        // the manager's callers.
        if (savedData == null) {
            callback.onError();
        } else {
            callback.onSuccess(savedData);
        }
    }

    @Override
    public void storeApigeeData(TmxGetApigeeResponseBody apigeeResponseBody) {
        Log.d(TAG, "storeApigeeData() called with: apigeeResponse = [" + apigeeResponseBody + "]");
        String filename = String.format(
                "%s%s%s",
                "ApigeeConfig",
                consumerKey,
                ".ser");
        // A failed write is only logged; callers are not told, and later reads just return the
        // older file or an error.
        if (!cacheFile.storeLatestDataToLocalFile(apigeeResponseBody, filename)) {
            Log.e(TAG, "Failed to cache apigee config keys into data store file.");
        }
    }
}
