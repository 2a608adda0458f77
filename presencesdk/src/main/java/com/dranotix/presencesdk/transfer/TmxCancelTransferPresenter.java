/*
 * Sits between the cancel dialog and the network model: it records analytics and then asks the
 * model to cancel. It creates and owns the model, built from the view's activity, and keeps the
 * transfer quantity from the arguments for tracking. clearState releases the model. onDestroy
 * drops the view, after which cancelTransfer returns without doing anything.
 */
package com.dranotix.presencesdk.transfer;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi;

class TmxCancelTransferPresenter {
    private static final String TAG = TmxCancelTransferPresenter.class.getSimpleName();

    @Nullable
    private TmxCancelTransferView mView;
    @Nullable
    private TmxCancelTransferModel mModel;
    private int mTransferredTicketsCount;

    TmxCancelTransferPresenter(@NonNull TmxCancelTransferView view, Bundle args) {
        mView = view;
        mModel = new TmxCancelTransferModel(mView.getActivity());
        if (args != null) {
            // A missing key reads as 0, so the tracking call then reports zero tickets.
            mTransferredTicketsCount = args.getInt("transfer_quantity");
        }
    }

    void setListener(TmxCancelTransferListener listener) {
        if (mModel != null) {
            mModel.setListener(listener);
        }
    }

    void cancelTransfer(String transferId, String orderId, boolean isHostTicket, boolean streamingEvent) {
        if (mView == null) {
            return;
        }
        // Both analytics calls run before the model call, so they are sent even when the model
        // skips the request because an id is missing.
        mView.sendTransferCancelAnalyticEvent();

        Context context = null;
        if (mView != null) {
            context = mView.getContext();
        }

        if (context != null && context.getApplicationContext() != null) {
            TmxProxyAnalyticsApi.getInstance(context).trackTransferCancel(mTransferredTicketsCount);
        }

        if (mModel != null) {
            mModel.cancelTransfer(transferId, orderId, isHostTicket, streamingEvent);
        }
    }

    void clearState() {
        if (mModel != null) {
            mModel.clearState();
            mModel = null;
        }
    }

    /**
     * Drops the view. The model ignores the null listener and keeps the one it has, so a result
     * arriving after destroy still reaches the caller.
     */
    void onDestroy() {
        mView = null;
        // While the model still exists, setListener forwards null to it. The model's setter stores
        // that null, which clears its listener.
        setListener(null);
    }
}
