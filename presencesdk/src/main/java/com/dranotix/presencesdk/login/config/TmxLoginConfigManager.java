/*
 * Holds one login configuration per backend, host and archtics, in memory and in a file per
 * backend written through TmxObjectDataStorage. The constructor fills both fields by calling
 * loadLoginConfiguration while the fields are still null, so each value comes from the file named
 * from the prefix, the backend's string form and the extension. The setters replace a field with a
 * new object built from the argument and write it to that same file name, so a later construction
 * reads it back. The key getters read only the fields; the UWD and consumer key getters prefer
 * host and fall back to archtics.
 */
package com.dranotix.presencesdk.login.config;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.util.Log;

public class TmxLoginConfigManager {
    private static final String TAG = TmxLoginConfigManager.class.getSimpleName();

    /**
     * File names are this prefix, then the backend name's string form, then the extension, so each
     * backend has its own file and a second store for the same backend overwrites the first.
     */
    private static final String LOGIN_CONFIGURATION_STORAGE = "login_configuration";
    private static final String LOGIN_CONFIGURATION_STORAGE_EXT = ".dat";

    /**
     * Either field may stay null if the load returns nothing; every getter below checks for null
     * before reading keys.
     */
    private TMLoginConfiguration mHostLoginConfiguration;
    private TMLoginConfiguration mArchticsLoginConfiguration;

    private Context mContext;

    public TmxLoginConfigManager(Context context) {
        mContext = context;
        mHostLoginConfiguration = loadLoginConfiguration(TMLoginApi.BackendName.HOST);
        mArchticsLoginConfiguration = loadLoginConfiguration(TMLoginApi.BackendName.ARCHTICS);
    }

    /**
     * Accepts only a HOST configuration; an ARCHTICS one is logged and ignored, so the archtics
     * field is never touched here.
     */
    public synchronized void setHostLoginConfiguration(@NonNull final TMLoginConfiguration configuration) {
        Log.d(TAG, "setHostLoginConfiguration() called with: configuration = [" + configuration + "]");
        if (configuration.getBackendName() == TMLoginApi.BackendName.HOST) {
            // The field gets a new object made from the argument rather than the caller's
            // instance, and that new object is what gets persisted.
            mHostLoginConfiguration = new TMLoginConfiguration(configuration);
            storeLoginConfiguration(mHostLoginConfiguration);
        } else if (configuration.getBackendName() == TMLoginApi.BackendName.ARCHTICS) {
            Log.e(TAG, "Archtics config object cannot be used to config host.");
        }
    }

    public synchronized void setArchticsLoginConfiguration(@NonNull final TMLoginConfiguration configuration) {
        Log.d(TAG, "setArchticsLoginConfiguration() called with: configuration = [" + configuration + "]");
        if (configuration.getBackendName() == TMLoginApi.BackendName.HOST) {
            Log.e(TAG, "Host config object cannot be used to config archtics.");
        } else if (configuration.getBackendName() == TMLoginApi.BackendName.ARCHTICS) {
            mArchticsLoginConfiguration = new TMLoginConfiguration(configuration);
            storeLoginConfiguration(mArchticsLoginConfiguration);
        }
    }

    /**
     * A failed write is only logged: the field has already been replaced by then, so memory and
     * file can differ until the next successful store.
     */
    private void storeLoginConfiguration(@NonNull TMLoginConfiguration loginConfiguration) {
        Log.d(TAG, "storeLoginConfiguration() called with: loginConfiguration = [" +
                loginConfiguration + "]");
        TmxObjectDataStorage<TMLoginConfiguration> dataStorage =
                new TmxObjectDataStorage<>(mContext);
        String fileName = LOGIN_CONFIGURATION_STORAGE
                + loginConfiguration.getBackendName()
                + LOGIN_CONFIGURATION_STORAGE_EXT;
        if (!dataStorage.storeLatestDataToLocalFile(loginConfiguration, fileName)) {
            Log.e(TAG, "Cannot store loginConfiguration");
        }
    }

    /**
     * Not synchronized. Returns the cached field when it is set; otherwise it reads the file on
     * every call and does not assign the result to the field.
     */
    public TMLoginConfiguration loadLoginConfiguration(TMLoginApi.BackendName backendName) {
        if (backendName == TMLoginApi.BackendName.HOST && mHostLoginConfiguration != null) {
            return mHostLoginConfiguration;
        } else if (backendName == TMLoginApi.BackendName.ARCHTICS && mArchticsLoginConfiguration != null) {
            return mArchticsLoginConfiguration;
        }
        Log.d(TAG, "loadLoginConfiguration() called with: backendName = [" + backendName + "]");
        TmxObjectDataStorage<TMLoginConfiguration> dataStorage =
                new TmxObjectDataStorage<>(mContext);
        String fileName = LOGIN_CONFIGURATION_STORAGE
                + backendName
                + LOGIN_CONFIGURATION_STORAGE_EXT;
        return dataStorage.getLatestKnownDataFromLocalFile(fileName);
    }

    /**
     * Returns an empty string instead of null when there is no archtics configuration, with no
     * fallback to host.
     */
    public synchronized String getArchticsApiKey() {
        if (mArchticsLoginConfiguration != null) {
            return mArchticsLoginConfiguration.mArchticsApiKey;
        } else {
            Log.e(TAG, "Archtics configuration object is null.");
            return "";
        }
    }

    /**
     * Host wins when its UWD key is non-empty. Example: host key empty and archtics key "k" gives
     * "k"; both missing or empty gives "".
     */
    public synchronized String getUwdApiKey() {
        if (mHostLoginConfiguration != null && !TextUtils.isEmpty(mHostLoginConfiguration.mUwdApiKey)) {
            return mHostLoginConfiguration.mUwdApiKey;
        } else if (mArchticsLoginConfiguration != null && !TextUtils.isEmpty(mArchticsLoginConfiguration.mUwdApiKey)) {
            return mArchticsLoginConfiguration.mUwdApiKey;
        }
        Log.e(TAG, "Configuration object or UWD key is empty.");
        return "";
    }

    public synchronized String getConsumerApiKey() {
        if (mHostLoginConfiguration != null && !TextUtils.isEmpty(mHostLoginConfiguration.mConsumerKey)) {
            return mHostLoginConfiguration.mConsumerKey;
        } else if (mArchticsLoginConfiguration != null
                && !TextUtils.isEmpty(mArchticsLoginConfiguration.mConsumerKey)) {
            return mArchticsLoginConfiguration.mConsumerKey;
        }
        Log.e(TAG, "Configuration object or ConsumerKey key is empty.");
        return "";
    }

    /**
     * Unlike getConsumerApiKey, this reads only the requested backend, without a fallback, locking
     * or logging, and returns "" when that backend has no consumer key.
     */
    public String getClientId(TMLoginApi.BackendName backendName) {
        if (TMLoginApi.BackendName.HOST == backendName && mHostLoginConfiguration != null
                && !TextUtils.isEmpty(mHostLoginConfiguration.mConsumerKey)) {
            return mHostLoginConfiguration.mConsumerKey;
        } else if (TMLoginApi.BackendName.ARCHTICS == backendName
                && mArchticsLoginConfiguration != null
                && !TextUtils.isEmpty(mArchticsLoginConfiguration.mConsumerKey)) {
            return mArchticsLoginConfiguration.mConsumerKey;
        }
        return "";
    }

}
