/*
 * Claims a transfer by sending a PUT with body {"accept_transfer":true} for a given token. The
 * presenter calls acceptTransfer with the token from its deep link. The request headers pull the
 * host and Archtics tokens from the presenter, and the backend flags follow the user's current
 * login state. The network layer then calls onResponse or onError here, which forward to the
 * presenter's transferAccepted or transferFailed.
 */
package com.dranotix.presencesdk.transfer;

import com.dranotix.presencesdk.TmxGlobalConstants;
import android.content.Context;
import android.net.Uri;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sends the accept-transfer PUT and passes its outcome back to the presenter.
 */
class TmxAcceptTransferModel implements
        TmxNetworkRequestListener {
    private static final String TAG = TmxAcceptTransferModel.class.getSimpleName();
    private Context mContext;
    private TmxAcceptTransferPresenter mPresenter;
    private TmxNetworkRequestQueue mRequestQueue;
    /**
     * Token of the latest acceptTransfer call. onResponse reports it, so with two requests in
     * flight both successes name the later token.
     */
    private String mTransferToken;

    TmxAcceptTransferModel(TmxAcceptTransferPresenter presenter, Context context) {
        mContext = context;
        mPresenter = presenter;
        mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);
    }

    /**
     * Accept Transfer
     * @param transferToken Ticket to be transferred.
     */
    void acceptTransfer(String transferToken)  {

        // A null token returns without enqueuing anything or calling the presenter, so neither
        // success nor failure is reported.
        if (transferToken == null) {
            return;
        }

        mTransferToken = transferToken;
        final String url = createUrl(transferToken);

        final TmxNetworkRequest acceptTransferRequest  = new TmxNetworkRequest(mContext, Request.Method.PUT,
                url, getPostBody(), new TmxNetworkResponseListener(this),
                new TmxNetworkResponseErrorListener(this)) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (null == params) {
                    params = new HashMap<>();
                }

                // Each header is added only when its token is non-empty, so with only a host token
                // the request carries Access-Token-Host alone.
                if (!TextUtils.isEmpty(mPresenter.getHostAccessToken()))
                    params.put("Access-Token-Host", mPresenter.getHostAccessToken());
                if (!TextUtils.isEmpty(mPresenter.getArchticsAccessToken()))
                    params.put("Access-Token-Archtics", mPresenter.getArchticsAccessToken());
                return params;
            }
        };

        // Both flags can be true at once when the user is logged in to both backends. They follow
        // login state, not which tokens were supplied.
        acceptTransferRequest.enableHostRequest(TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.HOST));
        acceptTransferRequest.enableArchticsRequest(TMLoginApi.getInstance(mContext).isLoggedIn(TMLoginApi.BackendName.ARCHTICS));

        acceptTransferRequest.setTag(RequestTag.ACCEPT_TRANSFER);
        mRequestQueue.addNewRequest(acceptTransferRequest);
    }

    /**
     * Drops the queue and context only. The presenter reference stays, so a response to an already
     * queued request still reaches it.
     */
    void clearState() {
        mRequestQueue = null;
        mContext = null;
    }

    /**
     * Gson maps the field to accept_transfer, so new TmxAcceptTransferPostBody(true) serializes to
     * {"accept_transfer":true}.
     */
    static class TmxAcceptTransferPostBody {
        @SerializedName("accept_transfer")
        boolean acceptTransfer;

        TmxAcceptTransferPostBody(boolean acceptTransfer) {
            this.acceptTransfer = acceptTransfer;
        }

        @Nullable
        public static TmxAcceptTransferPostBody fromJson(String json) {
            return new Gson().fromJson(json, TmxAcceptTransferPostBody.class);
        }

        static String toJson(TmxAcceptTransferPostBody postBody) {
            return new Gson().toJson(postBody);
        }
    }

    private String getPostBody() {
        return TmxAcceptTransferPostBody.toJson(new TmxAcceptTransferPostBody(true));
    }

    private String createUrl(String transferToken) {
        // The token is URI-encoded before it fills the path placeholder, so characters such as /
        // or ? stay within the path segment.
        return String.format(Locale.getDefault(),
                TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/transfers/%s.json", Uri.encode(transferToken));
    }

    /**
     * Response on transfer ticket.
     */
    @Override
    public void onResponse(String response) {
        if (response != null) {
            Log.d(TAG, "Response: " + response);
        }
        // Any successful response counts as accepted; the body is only logged, never parsed.
        mPresenter.transferAccepted(mTransferToken);
    }

    @Override
    public void onError(int statusCode, String details) {
        if (details != null) {
            Log.d(TAG, "Status code: " + statusCode + " error: " + details);
        }
        // Every error, whatever its status code, becomes a plain failure to the presenter. The
        // code and details are only logged, and only when details is non-null.
        mPresenter.transferFailed();
    }
}
