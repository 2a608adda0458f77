/*
 * Downloads the localisation JSON with a Volley GET and passes the parsed model to the local
 * repository. The request sends the Last-Modified value stored from the previous successful
 * download in SharedPreferences as If-Modified-Since. On HTTP 200 the new Last-Modified is saved
 * during response parsing, before the listener writes the model. Any other status becomes an error
 * that the listener ignores, so local strings stay as they were. fetch returns once the request is
 * queued, and a static flag records that a fetch was started for all instances.
 */
package com.dranotix.presencesdk.localization;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.base.Fetcher;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class RemoteLocalizationRepository implements Fetcher<Boolean> {
    public static final String PREFERENCES = "Localization_Preferences";
    private static final String DEFAULT_MODIFICATION = "Wed, 21 Oct 2015 07:28:00 GMT";
    private static final String MODIFIED_SINCE = "MODIFIED_SINCE";
    /**
     * Static, so it is shared by every instance and set as soon as fetch runs, whatever the
     * request's outcome.
     */
    private static boolean mIsFetched = false;
    private LocalLocalizationRepository mLocalLocalizationRepository;
    private Context mContext;
    private final SharedPreferences mSharedPreferences;

    public RemoteLocalizationRepository(LocalLocalizationRepository localLocalizationRepository, Context context) {
        mLocalLocalizationRepository = localLocalizationRepository;
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public Boolean fetch() {
        // The flag is set before the request is queued, so isFetched reports that a fetch started,
        // not that it succeeded.
        mIsFetched = true;
        Response.Listener<String> responseListener = response -> {
            // An empty body leaves the stored localization untouched instead of writing an empty
            // model.
            if (response == null || response.isEmpty()) {
                return;
            }
            mLocalLocalizationRepository.write(LocalizationModel.fromJson(response));
        };
        Response.ErrorListener errorListener = error -> {
            //noop
        };

        // GET with an empty request body; the endpoint constant plus "/localisation.json" form the
        // URL that processLocalizationHeaders checks again.
        JsonRequest<String> request = new JsonRequest<String>(
                Request.Method.GET,
                TmxGlobalConstants.LOCALIZATIONS_ENDPOINT + "/localisation.json",
                "",
                responseListener,
                errorListener) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    if (response == null) {
                        return Response.error(new VolleyError("Empty response"));
                    }
                    // Only a 200 stores the new Last-Modified and yields a body; any other status
                    // becomes a NetworkError that errorListener ignores.
                    if (response.statusCode == HttpURLConnection.HTTP_OK) {
                        processLocalizationHeaders(getUrl(), response.headers);
                        String jsonString = new String(
                                response.data,
                                HttpHeaderParser.parseCharset(response.headers));
                        return Response.success(
                                jsonString,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } else {
                        return Response.error(new NetworkError(response));
                    }
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/vnd.api+json");
                // Without a stored value, the fixed default timestamp is sent so the server always
                // receives the header.
                params.put("If-Modified-Since", getHeaderModifiedSince());
                return params;
            }
        };
        TmxNetworkRequestQueue.getInstance(mContext).addNewRequest(request);
        return true;
    }

    private void processLocalizationHeaders(String url, Map<String, String> headers) {
        // split drops trailing empty strings, so a URL made only of slashes gives an empty array,
        // which the guard returns on.
        String []urlArray = url.split("/");
        if (urlArray.length <= 0) {
            return;
        }
        String endpoint = urlArray[urlArray.length - 1];
        if (endpoint.equalsIgnoreCase("localisation.json")) {
            // If the response has no Last-Modified, a null is stored; SharedPreferences treats
            // that as a removal, so the next request sends the default again.
            setHeaderModifiedSince(headers.get("Last-Modified"));
        }
    }

    public static boolean isFetched() {
        return mIsFetched;
    }

    private String getHeaderModifiedSince() {
        return mSharedPreferences.getString(MODIFIED_SINCE, DEFAULT_MODIFICATION);
    }

    public void setHeaderModifiedSince(String modifiedSince) {
        mSharedPreferences.edit()
                .putString(MODIFIED_SINCE, modifiedSince)
                .apply();
    }
}
