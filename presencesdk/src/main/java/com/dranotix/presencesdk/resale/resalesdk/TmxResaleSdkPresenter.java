/*
 * Hands the host access token and the order id to the external resale SDK and launches its web
 * view, acting as that SDK's navigation listener. start sets the token before launching, so the
 * SDK has it when the web view opens. The navigation callbacks here only log, and done does
 * nothing at all.
 */
package com.dranotix.presencesdk.resale.resalesdk;

import android.app.Activity;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.dranotix.mobile.resalesdk.ResaleSdk;
import com.dranotix.mobile.resalesdk.ResaleSdkNavigationListener;
import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.util.Log;

import org.jetbrains.annotations.NotNull;

public class TmxResaleSdkPresenter extends BasePresenter<TmxResaleSdkView> implements ResaleSdkNavigationListener {
    TmxResaleSdkModel mModel;

    public TmxResaleSdkPresenter(TmxResaleSdkModel model) {
        mModel = model;
    }

    public void start(AppCompatActivity context) {
        ResaleSdk.setAccessToken(mModel.getAccessToken());
        // On devices below Android 7.0 (API 24), the token is still set but no resale screen
        // opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ResaleSdk.startResaleWebviewWithOrder(context, mModel.getOrderId(), this);
        }
    }

    @Override
    public void jumpToActiveListingPage(@NotNull Activity activity) {
        Log.d("TmxResaleSdkPresenter", "jumpToActiveListingPage");
    }

    @Override
    public void done(@NotNull Activity activity) {
    }

    @Override
    public void jumpToEvent(@NotNull Activity activity, @NotNull String s) {
        Log.d("TmxResaleSdkPresenter", "jumpToEvent");
    }

    /**
     * The Void return type carries no value, so null is the only thing that can be returned.
     */
    @Override
    public @NotNull
    Void onPageAction() {
        Log.d("TmxResaleSdkPresenter", "onPageAction");
        return null;
    }

    @Override
    public @NotNull
    Void onPageViewed() {
        Log.d("TmxResaleSdkPresenter", "onPageViewed");
        return null;
    }

    @Override
    public void openInChromeCustomTab(@NotNull Activity activity, @NotNull String s) {
        Log.d("TmxResaleSdkPresenter", "openInChromeCustomTab");
    }
}
