/*
 * Sends add, edit and delete bank-account requests through the shared TmxNetworkRequestQueue, and
 * can ask PostingPolicyRepo to refresh the posting policy. The constructor reads both access
 * tokens once, the host and edit flags from the arguments bundle, and the resale ticket list from
 * a file named in that bundle. Each request adds exactly one token header, chosen by mIsHost,
 * while its host and Archtics enable flags follow which tokens are non-empty. The caller's single
 * listener is wrapped twice, so it receives both responses and errors.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepo;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkFileUtils;
import com.dranotix.presencesdk.util.ResaleUrlUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TmxAddBankAccountModel {

    private static final String TAG = TmxAddBankAccountModel.class.getSimpleName();

    private Context mContext;
    private boolean mIsHost;

    /**
     * Captured once in the constructor and never re-read by this class, so later requests reuse
     * it.
     */
    private String mHostAccessToken;

    private String mArchticsAccessToken;

    private TmxNetworkRequestQueue mRequestQueue;

    private boolean mIsEdit;

    private PostingPolicyRepo mPostingPolicyRepo;

    private List<TmxEventTicketsResponseBody.EventTicket> mResaleTickets;

    TmxAddBankAccountModel(Context context, Bundle arguments, PostingPolicyRepo postingPolicyRepo) {
        mContext = context;
        mPostingPolicyRepo = postingPolicyRepo;

        mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);
        mHostAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
        mArchticsAccessToken = TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS);

        // Missing keys read as false, so the default is a non-host event in add mode rather than
        // edit mode.
        mIsHost = arguments.getBoolean("is_host_event");
        mIsEdit = arguments.getBoolean("bank_account_view_action_edit", false);
        // The bundle carries only a file name; the ticket list itself is read from that file.
        String mFileName = arguments.getString("resale_tickets");
        mResaleTickets = PresenceSdkFileUtils.retrieveTicketList(mContext, mFileName);
    }

    public String getHostAccessToken() {
        return mHostAccessToken;
    }

    public boolean isEdit() {
        return mIsEdit;
    }

    public boolean isHost() {
        return mIsHost;
    }

    /**
     * Passes the host flag and the loaded tickets to the repo; results are delivered by the repo,
     * not returned here.
     */
    void refreshPostingPolicyData() {
        Log.d(TAG, "refreshPostingPolicyData() called");
        mPostingPolicyRepo.getPostingPolicy(mIsHost, mResaleTickets);
    }

    void addNewBankAccount(TmxCreatePaymentRequestBody body,
                           TmxNetworkRequestListener tmxNetworkRequestListener) {
        Log.d(TAG, "addNewBankAccount() called with: body = [" + body + "]");

        // POST to the add URL with the body serialized by toJson; the wrapped listener gets both
        // outcomes.
        TmxNetworkRequest request = new TmxNetworkRequest(mContext, Request.Method.POST,
                ResaleUrlUtils.getAddBankAccountUrl(),
                body.toJson(),
                new TmxNetworkResponseListener(tmxNetworkRequestListener),
                new TmxNetworkResponseErrorListener(tmxNetworkRequestListener)
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Starts from the base class headers, or an empty map if those are null, and then
                // adds the token.
                Map<String, String> params = super.getHeaders();
                if (null == params) {
                    params = new HashMap<>();
                }

                // Host events send only the host token and all other events send only the Archtics
                // token.
                if (mIsHost) {
                    params.put("Access-Token-Host", mHostAccessToken);
                } else {
                    params.put("Access-Token-Archtics", mArchticsAccessToken);
                }
                return params;
            }
        };
        // These flags ignore mIsHost, so both are true when both tokens are non-empty.
        request.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        request.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));

        // The tag marks this request as an add in the queue.
        request.setTag(RequestTag.ADD_BANK_ACCOUNT);

        mRequestQueue.addNewRequest(request);
    }

    void deleteBankAccount(final String walletId,
                           TmxNetworkRequestListener tmxNetworkRequestListener) {
        Log.d(TAG, "deleteBankAccount() called with: walletId = [" + walletId + "]");

        // DELETE carries an empty body; the wallet to remove is identified only by walletId in the
        // URL.
        TmxNetworkRequest request = new TmxNetworkRequest(mContext, Request.Method.DELETE,
                ResaleUrlUtils.getDeleteBankAccountUrl(walletId),
                "",
                new TmxNetworkResponseListener(tmxNetworkRequestListener),
                new TmxNetworkResponseErrorListener(tmxNetworkRequestListener)
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (null == params) {
                    params = new HashMap<>();
                }

                // Same single-token rule as in addNewBankAccount.
                if (mIsHost) {
                    params.put("Access-Token-Host", mHostAccessToken);
                } else {
                    params.put("Access-Token-Archtics", mArchticsAccessToken);
                }
                return params;
            }
        };
        request.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        request.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));

        request.setTag(RequestTag.DELETE_BANK_ACCOUNT);

        mRequestQueue.addNewRequest(request);
    }

    void editBankAccount(TmxCreatePaymentRequestBody body,
                         String walletId,
                         TmxNetworkRequestListener tmxNetworkRequestListener) {
        Log.d(TAG, "editBankPaymentAccountRequest() called with: body = [" + body + "], walletId = [" + walletId + "]");

        // The edit URL carries walletId, and the full new body is sent with PUT.
        String url = ResaleUrlUtils.getEditBankAccountUrl(walletId);
        TmxNetworkRequest request = new TmxNetworkRequest(mContext, Request.Method.PUT,
                url,
                body.toJson(),
                new TmxNetworkResponseListener(tmxNetworkRequestListener),
                new TmxNetworkResponseErrorListener(tmxNetworkRequestListener)
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (null == params) {
                    params = new HashMap<>();
                }

                if (mIsHost) {
                    params.put("Access-Token-Host", mHostAccessToken);
                } else {
                    params.put("Access-Token-Archtics", mArchticsAccessToken);
                }
                return params;
            }
        };
        request.enableHostRequest(!TextUtils.isEmpty(mHostAccessToken));
        request.enableArchticsRequest(!TextUtils.isEmpty(mArchticsAccessToken));
        // The tag marks this request as an edit, separate from the add and delete requests.
        request.setTag(RequestTag.EDIT_BANK_ACCOUNT);

        mRequestQueue.addNewRequest(request);
    }
}
