/*
 * Opens a URL either in whatever external app handles a view intent for it, or inside the SDK's
 * SimpleWebView activity with the URL passed as the PARAM_URL extra.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

public class TmxWebUriHelper {

    private static final String TAG = "TmxWebUriHelper";

    public static void openWebUriExternal(@NonNull Context context, @NonNull String url) {
        Log.d(TAG, "Open URL : " + url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Checking for a resolving activity first avoids an ActivityNotFoundException; when no app
        // can handle the URL, the call only logs.
        if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(browserIntent);
        } else {
            Log.d(TAG, "No External App to Open URL : " + url);
        }
    }

    public static void openWebUriWebView(@NonNull Context context, @NonNull String url) {
        Intent launchIntent = new Intent(context, SimpleWebView.class);
        launchIntent.putExtra(SimpleWebView.PARAM_URL, url);
        context.startActivity(launchIntent);
    }
}
