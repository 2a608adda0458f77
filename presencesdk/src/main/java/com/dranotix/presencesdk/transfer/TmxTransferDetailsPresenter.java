package com.dranotix.presencesdk.transfer;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

/**
 * Public entry point for transfer details lookups. Holds the access tokens from the bundle, owns
 * the model and relays results to a single listener.
 */
public final class TmxTransferDetailsPresenter {
    private final static String TAG = TmxTransferDetailsPresenter.class.getSimpleName();
    private Context mContext;
    private TmxTransferDetailsModel mModel;
    private TmxTransferDetailsListener mListener;
    private String mHostAccessToken;
    private String mArchticsAccessToken;

    /**
     * Constructor for Tmx Transfer Presenter instance
     * @param context Context of the calling activity
     * @param bundle Arguments holding the Host and Archtics access tokens
     */
    public TmxTransferDetailsPresenter(Context context, Bundle bundle) {
        mContext = context;
        // Without a bundle both tokens stay null and requests carry no token header.
        if (bundle != null) {
            mHostAccessToken = bundle.getString("host_access_token");
            mArchticsAccessToken = bundle.getString("archtics_access_token");
        }

        // Without a context no model is made, and the request methods do nothing after their
        // listener check.
        if (mContext == null) {
            return;
        }
        mModel = new TmxTransferDetailsModel(mContext, this);
    }

    String getHostAccessToken() {
        return mHostAccessToken;
    }

    String getArchticsAccessToken() {
        return mArchticsAccessToken;
    }

    /**
     * Get transfer details from Host server for the given order ids
     * @param orderIds Order ids to request the transfer details for
     */
    public void getTransferDetailsHost(List<String> orderIds) {
        // A listener must be set first; otherwise this throws before any request is made.
        checkListener(mListener);
        if (mModel != null) {
            mModel.getTransferDetailsHost(orderIds);
        }
    }

    /**
     * Get transfer details from Archtics server for the given event id
     * @param eventId Event id to request the transfer details for
     */
    public void getTransferDetailsArchtics(String eventId) {
        checkListener(mListener);
        if (mModel != null) {
            mModel.getTransferDetailsArchtics(eventId);
        }
    }

    /**
     * Sets the transfer details listener
     * @param listener Listener receiving the transfer details results
     */
    public void setListener(TmxTransferDetailsListener listener) {
        // A null listener is rejected here; removeListener is the way to detach.
        checkListener(listener);
        mListener = listener;
    }

    /**
     * Removes the transfer details listener
     */
    public void removeListener() {
        mListener = null;
    }

    private void checkListener(TmxTransferDetailsListener listener) {
        if (listener == null) {
            throw new RuntimeException("Caller must implement interface, TmxTransferDetailsListener");
        }
    }

    /**
     * Clean up the data in the Presenter
     */
    public void clearState() {
        // After this, request methods do nothing, since the model is not recreated.
        if (mModel != null) {
            mModel.clearState();
            mModel = null;
        }
        mContext = null;
    }

    void sendError(int statusCode, String statusDescription) {
        // Results that arrive after removeListener are dropped.
        if (mListener != null) {
            mListener.onDetailsError(statusCode, statusDescription);
        }
    }

    void sendResponse(List<TmxTransferDetailsResponseBody.TmxTransferDetailItem> tmxTransferDetailItems) {
        if (mListener != null) {
            mListener.onDetailsResponse(tmxTransferDetailItems);
        }
    }
}
