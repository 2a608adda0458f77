/*
 * Sends the network request that cancels the resale posting of one event ticket and reports the
 * outcome to a TmxCancelResaleListener. The constructor reads the ticket from a file whose name
 * comes in the arguments. deleteResale then sends a DELETE to the cancel-postings URL, adding a
 * host or an Archtics access token header depending on the ticket's mIsHostTicket flag. The
 * response comes back through onResponse or onError, which notify the listener; a success also
 * broadcasts an analytics intent and reports to the proxy analytics API. clearState drops the
 * listener, context and presenter, so a response that arrives later notifies nobody.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.eventanalytic.TmxProxyAnalyticsApi;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;
import com.dranotix.presencesdk.util.ResaleUrlUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TmxCancelResaleModel implements TmxNetworkRequestListener {
    private static final String TAG = TmxCancelResaleModel.class.getSimpleName();
    private Context mContext;
    private TmxCancelResalePresenter mPresenter;
    private TmxCancelResaleListener mListener;
    /**
     * Never null after construction; a new empty EventTicket is used when the file holds no
     * ticket.
     */
    private TmxEventTicketsResponseBody.EventTicket mEventTicket;
    private TmxNetworkRequestQueue mRequestQueue;

    TmxCancelResaleModel(Context context, TmxCancelResalePresenter presenter, Bundle args) {
        mContext = context;
        mPresenter = presenter;
        mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);

        if (args != null) {
            // Only the first ticket in the stored list is used; an empty list leaves the ticket
            // unset until the check below.
            String fileName = args.getString("cancelled_event_ticket");
            List<TmxEventTicketsResponseBody.EventTicket> ticketList = PresenceSdkFileUtils.retrieveTicketList(mContext, fileName);
            if (!ticketList.isEmpty()) {
                mEventTicket = ticketList.get(0);
            }
        }
        if (null == mEventTicket) {
            mEventTicket = new TmxEventTicketsResponseBody.EventTicket();
        }
    }

    void setListener(TmxCancelResaleListener tmxCancelResaleListener) {
        Log.d(TAG, "setListener() called with: tmxCancelResaleListener = [" + tmxCancelResaleListener + "]");
        mListener = tmxCancelResaleListener;
    }

    void clearState() {
        Log.d(TAG, "clearState() called");
        mListener = null;
        mContext = null;
        mPresenter = null;
    }

    void deleteResale() {
        Log.d(TAG, "deleteResale() called");
        if (null != mListener) mListener.onResaleDeleteStarted();
        // When mContext is null here, the header code falls back to the presenter's tokens, and
        // adds no token at all when the presenter is null too.
        final Context tokenContext = mContext == null ? null : mContext.getApplicationContext();
        String url = ResaleUrlUtils.getCancelPostingsUrl(mEventTicket);
        TmxNetworkRequest cancelResaleRequest = new TmxNetworkRequest(mContext, Request.Method.DELETE, url, "",
                new TmxNetworkResponseListener(this), new TmxNetworkResponseErrorListener(this)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // getHeaders runs when the queue builds the request, after deleteResale has
                // returned, so it reads mPresenter as it is at that moment.
                Map<String, String> params = super.getHeaders();

                if (null == params) {
                    params = new HashMap<>();
                }

                // A host ticket gets only Access-Token-Host and any other ticket only
                // Access-Token-Archtics; the token manager is preferred over the tokens taken from
                // the arguments.
                if (mEventTicket.mIsHostTicket) {
                    if (tokenContext != null) {
                        params.put("Access-Token-Host", TokenManager.getInstance(tokenContext).getAccessToken(TMLoginApi.BackendName.HOST));
                    } else if (mPresenter != null) {
                        params.put("Access-Token-Host", mPresenter.getHostAccessToken());
                    }
                } else {
                    if (tokenContext != null) {
                        params.put("Access-Token-Archtics", TokenManager.getInstance(tokenContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
                    } else if (mPresenter != null) {
                        params.put("Access-Token-Archtics", mPresenter.getArchticsAccessToken());
                    }
                }

                return params;
            }
        };
        // The two flags are always set opposite each other, so exactly one backend is enabled for
        // this ticket.
        cancelResaleRequest.enableHostRequest(mEventTicket.mIsHostTicket);
        cancelResaleRequest.enableArchticsRequest(!mEventTicket.mIsHostTicket);
        cancelResaleRequest.setTag(RequestTag.CANCEL_RESELL);
        mRequestQueue.addNewRequest(cancelResaleRequest);
    }

    @Override
    public void onError(int statusCode, String error) {
        Log.d(TAG, "onError() called with: statusCode = [" + statusCode + "], error = [" + error + "]");
        if (null != mListener) mListener.onResaleDeleteFailed();
    }

    @Override
    public void onResponse(String response) {
        Log.d(TAG, "onResponse() called with: response = [" + response + "]");
        // Success is reported and analytics are sent only while a listener is set, so neither
        // happens after clearState.
        if (null != mListener) {
            mListener.onResaleDeleteSuccess(mEventTicket.mPostingId);
            sendResaleCancelAnalyticsEvent();
        }
    }

    private void sendResaleCancelAnalyticsEvent() {
        Log.d(TAG, "sendResaleCancelAnalyticsEvent() called");
        Intent intent = new Intent("com.dranotix.presencesdk.eventanalytic.action.RESALECANCELLED");
        Bundle bundle = new Bundle();
        // The intent is built before this check but only sent when a ticket exists.
        if (mEventTicket == null) return;
        bundle.putString("cancel_resale_posting_id", mEventTicket.mPostingId);
        bundle.putString("event_id", mEventTicket.mEventId);
        bundle.putString("event_name", mEventTicket.mEventName);
        bundle.putString("event_image_url", mEventTicket.mEventImageLink);
        bundle.putString("event_date", mEventTicket.mEventDescription);
        bundle.putString("artist_id", mEventTicket.mArtistId);
        bundle.putString("artist_name", mEventTicket.mArtistName);
        intent.putExtras(bundle);

        PresenceEventAnalytics presenceEventAnalytics = new PresenceEventAnalytics(mContext);
        presenceEventAnalytics.sendAnalyticEvent(intent);

        // The proxy analytics call needs a live context, so it is skipped once clearState has
        // cleared mContext.
        if (null != mContext && null != mContext.getApplicationContext()) {
            // also report the cancellation through the proxy analytics API
            TmxProxyAnalyticsApi.getInstance(mContext).trackPostingCancelled(mEventTicket.mResaleListedCount, mEventTicket.mPostingId);
        }
    }
}
