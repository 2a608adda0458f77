package com.dranotix.presencesdk.network;

import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * A request whose response is kept as raw bytes, for downloads such as a third-party ticket PDF.
 * The listener gets the body unchanged.
 */
public class TmxInputStreamNetworkRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> mListener;
    @Nullable
    private final Map<String, String> mParams;

    /**
     * params are sent as form fields of a POST or PUT; null sends none.
     */
    public TmxInputStreamNetworkRequest(int method, String url, Response.Listener<byte[]> listener,
                                        Response.ErrorListener errorListener, @Nullable Map<String, String> params) {
        super(method, url, errorListener);
        // The downloaded file is stored by the caller, so Volley's cache would only keep a second copy.
        setShouldCache(false);
        mListener = listener;
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }
}
