/*
 * Sends a DELETE request that cancels the resale posting of the ticket in the
 * "cancelled_event_ticket" argument and reports the outcome to a TmxCancelResaleListener.
 * deleteResale notifies the listener, builds the URL from the posting id and queues a request. The
 * request's headers carry either host or Archtics credentials, depending on the ticket. The queue
 * calls back into onResponse or onError, and a success also sends analytics. clearState drops the
 * listener, context and presenter, so later results are not reported.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * This class requests the cancelled resale
 */
class TmxCancelResaleModel implements TmxNetworkRequestListener {
    private static final String TAG = TmxCancelResaleModel.class.getSimpleName();

    private Context mContext;
    private TmxNetworkRequestQueue mRequestQueue;
    private TmxCancelResalePresenter mPresenter;
    private TmxCancelResaleListener mListener;
    /**
     * Never null after construction: a blank EventTicket replaces a missing argument, so later
     * reads need no null check on the ticket itself.
     */
    private TmxEventTicketsResponseBody.EventTicket mEventTicket;

    TmxCancelResaleModel(Context context, TmxCancelResalePresenter presenter, Bundle arguments) {
        this.mContext = context;
        this.mPresenter = presenter;
        this.mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);

        if (arguments != null) {
            mEventTicket = (TmxEventTicketsResponseBody.EventTicket) arguments.getSerializable("cancelled_event_ticket");
        }

        if (null == mEventTicket) {
            mEventTicket = new TmxEventTicketsResponseBody.EventTicket();
        }
    }

    void setListener(TmxCancelResaleListener cancelResaleListener) {
        this.mListener = cancelResaleListener;
    }

    void clearState() {
        mListener = null;
        mContext = null;
        mPresenter = null;
    }

    /**
     * The listener hears "started" before the URL is built, so it is notified even when
     * getCancelUrl returns an empty string.
     */
    void deleteResale() {
        if (mListener != null) {
            mListener.onResaleDeleteStarted();
        }
        String url = getCancelUrl();
        TmxNetworkRequest cancelResaleRequest = new TmxNetworkRequest(mContext, Request.Method.DELETE, url, "", new TmxNetworkResponseListener(this), new TmxNetworkResponseErrorListener(this)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are resolved when the queue sends the request, not when it is built, so
                // they use mContext and mPresenter as they are at that moment. Without a context,
                // the code falls back to the tokens the presenter read from its arguments.
                Map<String, String> headersMap = super.getHeaders();

                if (null == headersMap) {
                    headersMap = new HashMap<>();
                }

                // Host tickets get the host token plus the API key header; other tickets get only
                // the Archtics token.
                if (mEventTicket.mIsHostTicket) {
                    if (mContext != null) {
                        headersMap.put("Access-Token-Host", TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST));
                        headersMap.put("X-SSL-CERT-UID", ConfigManager.getInstance(mContext).getUwdApiKey());
                    } else if (mPresenter != null) {
                        String token = mPresenter.getHostAccessToken();
                        headersMap.put("Access-Token-Host", token);
                    }
                } else {
                    if (mContext != null) {
                        headersMap.put("Access-Token-Archtics", TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS));

                    } else if (mPresenter != null) {
                        String token = mPresenter.getArchticsAccessToken();
                        headersMap.put("Access-Token-Archtics", token);
                    }
                }


                return headersMap;

            }
        };

        // Exactly one of the two backend flags is enabled, matching the header branch chosen in
        // getHeaders.
        cancelResaleRequest.enableHostRequest(mEventTicket.mIsHostTicket);
        cancelResaleRequest.enableArchticsRequest(!mEventTicket.mIsHostTicket);

        cancelResaleRequest.setTag(RequestTag.CANCEL_RESELL);
        mRequestQueue.addNewRequest(cancelResaleRequest);

    }

    /**
     * Returns the cancel resale URL
     * @return build url
     */
    private String getCancelUrl() {
        StringBuilder requestUrl = new StringBuilder();
        requestUrl.append("https://uapi.presence.example/tmx/v1/postings/");
        // With no posting id, an empty string is returned after the error is logged; deleteResale
        // still passes that string to the request.
        if (TextUtils.isEmpty(mEventTicket.mPostingId)) {
            Log.e(TAG, "Posting id is missing for a cancel posting endpoint call.");
            return "";
        }
        requestUrl.append(mEventTicket.mPostingId);
        return requestUrl.toString();
    }

    @Override
    public void onError(int responseCode, String errorMessage) {
        // The response code and message are not passed on; the listener only learns that the
        // delete failed.
        if (mListener != null) {
            mListener.onResaleDeleteFailed();
        }
    }

    @Override
    public void onResponse(String response) {
        // Analytics are sent only while a listener is attached, so a response that arrives after
        // clearState produces no event.
        if (mListener != null) {
            mListener.onResaleDeleteSuccess(mEventTicket.mPostingId);
            sendResaleCancelAnalyticsEvent();
        }
    }

    private void sendResaleCancelAnalyticsEvent() {
        // The analytics intent carries the posting and event details; the "event_date" key is
        // filled from the event description field.
        Intent localIntent = new Intent("com.dranotix.presencesdk.eventanalytic.action.RESALECANCELLED");
        Bundle bundle = new Bundle();
        if (mEventTicket == null) {
            return;
        }
        bundle.putString("cancel_resale_posting_id", mEventTicket.mPostingId);
        bundle.putString("event_id", mEventTicket.mEventId);
        bundle.putString("event_name", mEventTicket.mEventName);
        bundle.putString("event_image_url", mEventTicket.mEventImageLink);
        bundle.putString("event_date", mEventTicket.mEventDescription);
        bundle.putString("artist_id", mEventTicket.mArtistId);
        bundle.putString("artist_name", mEventTicket.mArtistName);
        localIntent.putExtras(bundle);
        PresenceEventAnalytics.sendAnalyticEvent(mContext, localIntent);

        // The SDK tracker call needs a context, so it is skipped once clearState has set mContext
        // to null.
        if(null != mContext && null != mContext.getApplicationContext()){
            PresenceSDK.getPresenceSDK(mContext.getApplicationContext()).getAnalyticsApi().trackPostingCancelled(mEventTicket.mResaleListedCount, mEventTicket.mPostingId);
        }
    }
}
