/*
 * Converts a Volley error into an error code and message for the wrapped
 * TmxNetworkRequestListener.
 */
package com.dranotix.presencesdk.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class TmxNetworkResponseErrorListener implements Response.ErrorListener {

    public static final int ERROR_EMPTY = -1;
    public static final int ERROR_TIMEOUT = -2;

    TmxNetworkRequestListener mListener;

    public TmxNetworkResponseErrorListener(@NonNull TmxNetworkRequestListener listener) {
        mListener = listener;
    }

    @Override
    public void onErrorResponse(@Nullable VolleyError error) {
        // Stays -1 when the error is null or carries no network response.
        int errorCode = ERROR_EMPTY;
        String errorMessage = null;
        if (null != error) {
            // The class name is the default message; it is replaced by the response body when one
            // exists.
            errorMessage = error.getClass().getName();
            if (null != error.networkResponse) {
                errorCode = error.networkResponse.statusCode;
                if (null != error.networkResponse.data) {
                    try {
                        errorMessage = new String(error.networkResponse.data,
                                HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    }
                    catch (UnsupportedEncodingException e) {
                        // If the response charset is unsupported, the raw bytes are appended in
                        // array form after the class name.
                        errorMessage += " " + Arrays.toString(error.networkResponse.data);
                    }
                }
            }
            // A timeout always reports -2, even when an HTTP status was already taken from the
            // response.
            if (error instanceof TimeoutError) {
                errorCode = ERROR_TIMEOUT;
            }
        }
        if (null != mListener) {
            mListener.onError(errorCode, errorMessage);
        }
    }
}
