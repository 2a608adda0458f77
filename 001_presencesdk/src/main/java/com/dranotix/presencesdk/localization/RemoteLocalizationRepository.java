/*
 * Downloads localisation.json from the localization endpoint through the shared request queue and
 * writes the parsed model to LocalLocalizationRepository. The If-Modified-Since header comes from
 * a value kept in shared preferences. fetch only queues the request and returns true at once, and
 * the write happens later in the response callback. A static flag records that a fetch was started
 * during this process.
 */
package com.dranotix.presencesdk.localization;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.base.Fetcher;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;

import java.util.HashMap;
import java.util.Map;

public class RemoteLocalizationRepository implements Fetcher<Boolean> {
    private LocalLocalizationRepository mLocalLocalizationRepository;
    public static final String PREFERENCES = "Localization_Preferences";
    /**
     * Header value sent when no modification time has been stored yet.
     */
    private static final String DEFAULT_MODIFICATION = "Wed, 21 Oct 2015 07:28:00 GMT";
    private static final String MODIFIED_SINCE = "MODIFIED_SINCE";
    private final SharedPreferences mSharedPreferences;
    private Context mContext;
    /**
     * Static, so it is shared by all instances for the life of the process, and it is set when the
     * request starts, not when it succeeds.
     */
    private static boolean mIsFetched = false;

    public RemoteLocalizationRepository(LocalLocalizationRepository localLocalizationRepository, Context context) {
        mLocalLocalizationRepository = localLocalizationRepository;
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public Boolean fetch() {
        // The flag is set before the request is queued, so isFetched returns true even when the
        // request later fails.
        mIsFetched = true;

        TmxNetworkRequestListener volleyListener = new TmxNetworkRequestListener() {
            @Override
            public void onResponse(@Nullable String jsonString) {

                // A null or empty body leaves the stored strings unchanged.
                if (jsonString == null || jsonString.isEmpty())
                    return;
                // fromJson turns malformed JSON into an empty model, and that empty model is
                // written as well, replacing the stored file.
                mLocalLocalizationRepository.write(
                        LocalizationModel.fromJson(jsonString)
                );
            }

            @Override
            public void onError(int httpStatusCode, @Nullable String errorMsg) {
            }
        };

        TmxNetworkRequest request =
                new TmxNetworkRequest(
                        mContext,
                        Request.Method.GET,
                        TmxGlobalConstants.LOCALIZATIONS_ENDPOINT + "/localisation.json",
                        "",
                        new TmxNetworkResponseListener(volleyListener),
                        new TmxNetworkResponseErrorListener(volleyListener)
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Keeps any headers the base request sets and adds the JSON:API Accept
                        // type and the stored If-Modified-Since value.
                        Map<String, String> headers = super.getHeaders();
                        if (null == headers) {
                            headers = new HashMap<>();
                        }
                        headers.put("Accept", "application/vnd.api+json");
                        headers.put("If-Modified-Since", getHeaderModifiedSince());
                        return headers;
                    }
                };
        TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(request);

        // Always true, because the outcome is only known in the asynchronous listener.
        return true;
    }

    public static boolean isFetched() {
        return mIsFetched;
    }

    private String getHeaderModifiedSince() {
        return mSharedPreferences.getString(MODIFIED_SINCE, DEFAULT_MODIFICATION);
    }

    /**
     * Saved with apply, which writes in the background, and sent on the next fetch's
     * If-Modified-Since header.
     */
    public void setHeaderModifiedSince(String modifiedSince) {
        mSharedPreferences.edit().putString(MODIFIED_SINCE, modifiedSince).apply();
    }
}
