package com.dranotix.presencesdk.transfer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.dranotix.presencesdk.PresenceSDK;

/**
 * Connects the cancel view to its model and records analytics before each cancel request.
 */
class TmxCancelTransferPresenter {
    private static final String TAG = TmxCancelTransferPresenter.class.getSimpleName();

    @Nullable
    private TmxCancelTransferView mView;
    @Nullable
    private TmxCancelTransferModel mModel;
    private String mHostAccessToken;
    private String mArchticsAccessToken;
    private int mTransferredTicketsCount;

    TmxCancelTransferPresenter(TmxCancelTransferView view, Bundle args) {
        mView = view;
        // The model takes the view's activity as its context, so the view must be attached when
        // this runs.
        mModel = new TmxCancelTransferModel(mView.getActivity());
        if (args != null) {
            mHostAccessToken = args.getString("host_access_token");
            mArchticsAccessToken = args.getString("archtics_access_token");
            // A missing quantity reads as 0.
            mTransferredTicketsCount = args.getInt("transfer_quantity");
        }
    }

    void setListener(TmxCancelTransferListener listener) {
        if (mModel != null) mModel.setListener(listener);
    }

    String getHostAccessToken() {
        return mHostAccessToken;
    }

    String getArchticsAccessToken() {
        return mArchticsAccessToken;
    }

    /**
     * Cancels a transfer and tracks the cancellation.
     *
     * @param transferId   to be released.
     * @param eventInfoId  associated order id.
     * @param isHostTicket true for host.
     */
    void cancelTransfer(String transferId, String eventInfoId, boolean isHostTicket) {
        // After onDestroy a cancel does nothing, not even analytics.
        if (mView == null) return;
        mView.sendTransferCancelAnalyticEvent();
        Context context = null;
        if (mView != null) context = mView.getContext();
        if (context != null && context.getApplicationContext() != null) {
            // Analytics use the application context.
            PresenceSDK.getPresenceSDK(context.getApplicationContext()).getAnalyticsApi()
                    .trackTransferCancel(mTransferredTicketsCount);
        }
        if (mModel != null) mModel.cancelTransfer(transferId, eventInfoId, isHostTicket);
    }

    void clearState() {
        if (mModel != null) {
            mModel.clearState();
            mModel = null;
        }
    }

    /**
     * Clears the view. The model ignores the null listener and keeps the one it has, so a result
     * arriving after destroy still reaches the caller.
     */
    void onDestroy() {
        mView = null;
        setListener(null);
    }
}
