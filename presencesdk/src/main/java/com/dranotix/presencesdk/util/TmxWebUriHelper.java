/*
 * Opens a URL either in whatever external app handles ACTION_VIEW for it or in the SDK's own
 * SimpleWebView screen, which reads the address from the "simple_webView_URL" extra.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

public class TmxWebUriHelper {
    public static void openWebUriExternal(@NonNull final Context context, @NonNull final String url) {
        Log.d("TmxWebUriHelper", "Open URL : " + url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // If no installed activity resolves the intent, the URL is only logged and nothing opens.
        if(browserIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(browserIntent);
        } else {
            Log.d("TmxWebUriHelper", "No External App to Open URL : " + url);
        }
    }

    public static void openWebUriWebView(@NonNull final Context context, @NonNull final String url) {
        Intent launchIntent = new Intent(context, SimpleWebView.class);
        launchIntent.putExtra("simple_webView_URL", url);
        context.startActivity(launchIntent);
    }
}
