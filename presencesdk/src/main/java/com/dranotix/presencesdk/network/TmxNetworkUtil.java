/*
 * Reports whether the device is connected, probes internet reachability with a timed TCP connect,
 * and builds the Volley request queue used for SDK calls. A static test switch forces
 * isDeviceConnected to report no connection.
 */
package com.dranotix.presencesdk.network;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.VisibleForTesting;
import androidx.core.util.Consumer;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.entry.http.TLSSocketFactory;
import com.dranotix.presencesdk.network.monitoring.PresenceSdkNetworkConnectivity;
import com.dranotix.presencesdk.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocketFactory;

public class TmxNetworkUtil {

    private static final String TAG = TmxNetworkUtil.class.getSimpleName();
    /**
     * Static, so it affects every caller in the process until testDisableNetwork resets it.
     */
    private static boolean sNetworkDisabled = false;

    /**
     * Checks the test switch first, then asks the SDK's connectivity monitor; the context argument
     * is not used.
     */
    public static boolean isDeviceConnected(final Context context) {
        if (isNetworkDisabled()) {
            return false;
        }
        return PresenceSdkNetworkConnectivity.INSTANCE.getConnectivityManager().isConnectedToNetwork();
    }

    /**
     * Probes reachability with a TCP connect to the TmxGlobalConstants check host, with a 1.5 s
     * timeout, on a new thread per call. The result is posted to the UI thread. If the activity is
     * null, the callback never runs.
     */
    public static void hasInternetConnection(Activity activity, Consumer<Boolean> result) {
        Thread t = new Thread(() -> {
            try {
                int timeoutMs = 1500;
                Socket sock = new Socket();
                SocketAddress sockaddr = new InetSocketAddress(TmxGlobalConstants.CONNECTIVITY_CHECK_HOST, TmxGlobalConstants.CONNECTIVITY_CHECK_PORT);

                // Throws if the connection is refused, the host is unreachable or there is no
                // answer within 1.5 s, and each of these is reported below as false.
                sock.connect(sockaddr, timeoutMs);
                sock.close();

                // Deliver the result on the UI/main thread
                activity.runOnUiThread(() -> result.accept(true));
            } catch (IOException | NullPointerException e) {
                // Deliver the result on the UI/main thread
                if (activity != null) {
                    activity.runOnUiThread(() -> result.accept(false));
                }
            }
        });
        t.start();
    }

    /**
     * Tries a TLSSocketFactory first and wraps it in a HurlStack. If construction fails with
     * either exception, it logs the failure and falls back to Volley's default stack; both paths
     * pass the application context.
     */
    public static final RequestQueue initializeRequestQueue(final Context context) {
        RequestQueue requestQueue = null;
        SSLSocketFactory socketFactory = null;
        try {
            socketFactory = new TLSSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "Exception = " + e.getMessage());
        } catch (KeyManagementException e) {
            Log.d(TAG, "Exception = " + e.getMessage());
        }

        if (socketFactory != null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext(),
                    new HurlStack(null, socketFactory));
        } else {
            Log.d(TAG, "Failed to enable TLS 1.2 protocol");
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    // Testing hook: when set, isDeviceConnected always reports no connection
    @VisibleForTesting
    public static void testDisableNetwork(boolean state) {
        sNetworkDisabled = state;
    }

    /**
     * Returns the test switch, which is false unless testDisableNetwork set it.
     */
    private static boolean isNetworkDisabled() {
        return sNetworkDisabled;
    }

}
