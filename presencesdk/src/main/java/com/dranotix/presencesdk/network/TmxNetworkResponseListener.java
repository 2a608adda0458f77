/*
 * Forwards each successful Volley string response unchanged to the wrapped
 * TmxNetworkRequestListener, and makes no call when the listener field is null.
 */
package com.dranotix.presencesdk.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Response;

public class TmxNetworkResponseListener implements Response.Listener<String> {

    TmxNetworkRequestListener mListener;

    public TmxNetworkResponseListener(@NonNull TmxNetworkRequestListener listener) {
        mListener = listener;
    }

    @Override
    public void onResponse(@Nullable String response) {
        if (null != mListener) {
            mListener.onResponse(response);
        }
    }
}
