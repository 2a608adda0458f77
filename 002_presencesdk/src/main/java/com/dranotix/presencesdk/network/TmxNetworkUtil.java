package com.dranotix.presencesdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.entry.HTTP.TLSSocketFactory;
import com.dranotix.presencesdk.util.Log;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocketFactory;

public class TmxNetworkUtil {

    private static final String TAG = TmxNetworkUtil.class.getSimpleName();

    /**
     * Check if we are connected to any type of network, wifi, cellular, etc.
     * @return true - connected to a network, false NOT connected to a network
     */
    public static boolean isDeviceConnected(Context context) {

        // for emulation
        if (TmxGlobalConstants.EMULATE_NO_NETWORK) {
            // Emulated offline mode reports no connection before the context is even checked.
            return false;
        }

        if (null == context) {
            Log.e(TAG, "Context object is null.");
            return false;
        }

        // can we get the network service?
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network gives null, which counts as disconnected. A network that is still
        // connecting also counts as disconnected.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null && ni.isConnected());
    }

    /**
     * Initialize network request queue.
     *
     * @param context Context
     * @return Network request queue
     */
    public static final RequestQueue initializeRequestQueue(Context context) {
        RequestQueue newRequestQueue = null;
        SSLSocketFactory sslSocketFactory = null;
        try {
            // Failures building the TLS factory are only logged. The queue then uses Volley's
            // default stack.
            sslSocketFactory = new TLSSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "Exception = " + e.getMessage());
        } catch (KeyManagementException e) {
            Log.d(TAG, "Exception = " + e.getMessage());
        }
        if (null != sslSocketFactory) {
            // The application context keeps the queue from holding on to the caller. A null
            // UrlRewriter leaves URLs as they are.
            newRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(null, sslSocketFactory));
        } else {
            Log.d(TAG, "Failed to enable TLS 1.2 protocol");
            newRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return newRequestQueue;
    }

}
