/*
 * Stand-in for the maker's resale screens library (com.dranotix.mobile.resalesdk), which no registry
 * serves. Own code written from the callers: it keeps the host access token the program hands it and
 * opens a plain resale screen (ResaleActivity) for an order or a posting, which reports through the
 * listener the program passes. The real library's web pages are not rebuilt.
 */
package com.dranotix.mobile.resalesdk;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

public final class ResaleSdk {
    static final String EXTRA_ORDER_ID = "com.dranotix.mobile.resalesdk.ORDER_ID";
    static final String EXTRA_POSTING_ID = "com.dranotix.mobile.resalesdk.POSTING_ID";

    private static String sAccessToken;
    private static ResaleSdkNavigationListener sListener;

    private ResaleSdk() {
    }

    /** The host access token the resale screens act with; null or empty means signed out. */
    public static synchronized void setAccessToken(String accessToken) {
        sAccessToken = accessToken;
    }

    /** Opens the resale screen to post the tickets of the encoded order. */
    public static void startResaleWebviewWithOrder(AppCompatActivity activity, String encodedOrderId,
                                                   ResaleSdkNavigationListener listener) {
        open(activity, encodedOrderId, null, listener);
    }

    /** Opens the resale screen on an existing posting of the encoded order. */
    public static void editPostingWithResaleWebView(Activity activity, String encodedOrderId, String postingId,
                                                    ResaleSdkNavigationListener listener) {
        open(activity, encodedOrderId, postingId, listener);
    }

    private static synchronized void open(Activity activity, String encodedOrderId, String postingId,
                                          ResaleSdkNavigationListener listener) {
        sListener = listener;
        activity.startActivity(new Intent(activity, ResaleActivity.class)
                .putExtra(EXTRA_ORDER_ID, encodedOrderId)
                .putExtra(EXTRA_POSTING_ID, postingId));
    }

    static synchronized String getAccessToken() {
        return sAccessToken;
    }

    static synchronized ResaleSdkNavigationListener getListener() {
        return sListener;
    }
}
