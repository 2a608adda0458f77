/*
 * Manages a Custom Tabs service connection used to prepare a browser for a URL.
 * bindCustomTabService binds to the given browser package. When the service connects, the code
 * warms up the browser, opens a session and hints that mUrl may be launched.
 * unbindCustomTabService releases the binding only if the bind call succeeded.
 */
package com.dranotix.presencesdk.login;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.dranotix.presencesdk.util.Log;

import java.lang.ref.WeakReference;

public class ModernAccountsCtsConnection extends CustomTabsServiceConnection{
    private static final String TAG = ModernAccountsCtsConnection.class.getSimpleName();

    /**
     * Stores what bindCustomTabsService returned, so unbinding is tried only for a binding that
     * was made.
     */
    private boolean mIsBound;
    /**
     * Holds the context weakly, so this connection does not keep it alive. Bind and unbind do
     * nothing once the context has been collected.
     */
    private WeakReference<Context> mContextWeakReference;
    private String mUrl;
    private String mPackageNameToUse;
    private CustomTabsSession customTabsSession;

    ModernAccountsCtsConnection(Context context, final String url, final String packageNameToUse){
        mContextWeakReference = new WeakReference<>(context);
        mUrl = url;
        mPackageNameToUse = packageNameToUse;
    }

    @Override
    public void onCustomTabsServiceConnected(@NonNull final ComponentName name, @NonNull final CustomTabsClient client) {
        // Warms up the browser process and then opens a session without a callback. The URL hint
        // is sent only when mUrl is non-empty and both the parsed Uri and the session exist.
        client.warmup(0L);
        customTabsSession = client.newSession(null);
        if (!TextUtils.isEmpty(mUrl)){
            final Uri uri = Uri.parse(mUrl);
            if (uri != null && customTabsSession != null) {
                customTabsSession.mayLaunchUrl(uri, null, null);
            }
        }

    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // Dropping the session means later disconnect handling does not use a session from the old
        // service.
        customTabsSession = null;
    }

    void bindCustomTabService() {
        final Context context = mContextWeakReference.get();
        if (context == null) {
            return;
        }
        // With no package name nothing is bound and mIsBound stays false, so unbinding also does
        // nothing.
        if (mPackageNameToUse != null) {
            mIsBound = CustomTabsClient.bindCustomTabsService(context, mPackageNameToUse, this);
        }
    }

    void unbindCustomTabService(){
        Context context = mContextWeakReference.get();

        if (context == null) {
            return;
        }

        if (mIsBound) {
            context.unbindService(this);
        }
    }

    @Override
    public void onNullBinding(final ComponentName name) {
        Log.i(TAG, "Binding was not successful " + name);
    }
}
