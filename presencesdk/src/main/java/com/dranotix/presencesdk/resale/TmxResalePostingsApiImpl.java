/*
 * Sends the requests that create (POST) and update (PUT) a resale posting, and gives the outcome
 * to the Consumer in RequestParameters as a Response. Each method wraps a listener that reports
 * success as Response(body, null, -1) and failure as Response(null, error, status). Headers are
 * built in the getHeaders overrides through buildHeaders: one token header chosen by isHost and,
 * when MFA is on, the DVT from verified local storage and the HOST member id from stored user
 * info. Because getHeaders runs when the request is sent, the DVT and member id are read at that
 * time, not when the request object is built.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.mfa.VerifiedLocalStorageApiIml;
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
 * Holds no state per request; everything a call needs comes from its RequestParameters.
 */
class TmxResalePostingsApiImpl implements TmxResalePostingsApi {

    private static final String TAG = TmxResalePostingsApiImpl.class.getSimpleName();

    private Context mContext;
    private TmxNetworkRequestQueue mRequestQueue;

    private VerifiedLocalStorageApiIml mVerifiedLocalStorageApiIml;
    private UserInfoManager mUserInfoManager;

    public TmxResalePostingsApiImpl(Context context,
                                    TmxNetworkRequestQueue requestQueue,
                                    VerifiedLocalStorageApiIml verifiedLocalStorageApiIml,
                                    UserInfoManager userInfoManager) {
        mContext = context;
        mRequestQueue = requestQueue;
        mVerifiedLocalStorageApiIml = verifiedLocalStorageApiIml;
        mUserInfoManager = userInfoManager;
    }

    @Override
    public void initiateResale(RequestParameters requestParameters) {

        // An errorCode of -1 marks success, so a consumer can tell the two cases apart by the code
        // as well as by which string is null.
        @SuppressWarnings("unchecked")
        TmxNetworkRequestListener requestListener =
            new TmxNetworkRequestListener() {
                @Override
                public void onResponse(@Nullable String response) {
                    Log.d(TAG, "onResponse() called with: response = [" + response + "]");
                    requestParameters.getConsumer().accept(new Response(response, null, -1));
                }

                @Override
                public void onError(int statusCode, @Nullable String error) {
                    Log.d(TAG, "onError() called with: statusCode = [" + statusCode +
                        "], error = [" + error + "]");
                    requestParameters.getConsumer().accept(new Response(null, error, statusCode));
                }
            };

        // The create request passes isHost and its negation to the constructor, and then sets both
        // backend flags again below from whether each token is non-empty.
        TmxNetworkRequest initiateResaleRequest =
            new TmxNetworkRequest(mContext,
                Request.Method.POST,
                requestParameters.url,
                requestParameters.requestBody,
                requestParameters.isHost,
                !requestParameters.isHost,
                new TmxNetworkResponseListener(requestListener),
                new TmxNetworkResponseErrorListener(requestListener)) {
                // The token choice and the MFA values are all taken from the same
                // RequestParameters, so the header rules match updateResale exactly.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = super.getHeaders();
                    return buildHeaders(params, requestParameters.isHost,
                        requestParameters.hostToken, requestParameters.archticsToken, requestParameters.isMfaEnabled);
                }
            };
        initiateResaleRequest.enableArchticsRequest(!TextUtils.isEmpty(requestParameters.archticsToken));
        initiateResaleRequest.enableHostRequest(!TextUtils.isEmpty(requestParameters.hostToken));
        initiateResaleRequest.setTag(RequestTag.START_RESELL);

        mRequestQueue.addNewRequest(initiateResaleRequest);
    }

    @Override
    public void updateResale(RequestParameters requestParameters) {

        // Same success and failure wrapping as initiateResale, so consumers handle both calls the
        // same way.
        @SuppressWarnings("unchecked")
        TmxNetworkRequestListener requestListener =
            new TmxNetworkRequestListener() {
                @Override
                public void onResponse(@Nullable String response) {
                    Log.d(TAG, "onResponse() called with: response = [" + response + "]");
                    requestParameters.getConsumer().accept(new Response(response, null, -1));
                }

                @Override
                public void onError(int statusCode, @Nullable String error) {
                    Log.d(TAG, "onError() called with: statusCode = [" + statusCode +
                        "], error = [" + error + "]");
                    requestParameters.getConsumer().accept(new Response(null, error, statusCode));
                }
            };

        // Unlike initiateResale, no host or Archtics flags are passed to the constructor; only the
        // token-based enable calls below set them.
        TmxNetworkRequest updateResaleRequest =
            new TmxNetworkRequest(mContext,
                Request.Method.PUT,
                requestParameters.url,
                requestParameters.requestBody,
                new TmxNetworkResponseListener(requestListener),
                new TmxNetworkResponseErrorListener(requestListener)) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = super.getHeaders();
                    return buildHeaders(params, requestParameters.isHost,
                        requestParameters.hostToken, requestParameters.archticsToken, requestParameters.isMfaEnabled);
                }
            };
        updateResaleRequest.enableHostRequest(!TextUtils.isEmpty(requestParameters.hostToken));
        updateResaleRequest.enableArchticsRequest(!TextUtils.isEmpty(requestParameters.archticsToken));
        updateResaleRequest.setTag(RequestTag.UPDATE_RESELL_PRICE);

        mRequestQueue.addNewRequest(updateResaleRequest);
    }

    /**
     * Adds to the parent's headers, or to a new map if they are null. Example: with isHost true, a
     * host token present, MFA on and a stored DVT, the result gains Access-Token-Host, x-tmx-dvt
     * and, if member info exists, x-host-member-id.
     */
    private Map<String, String> buildHeaders(Map<String, String> params,
                                             boolean isHost,
                                             String hostToken,
                                             String archticsToken,
                                             boolean isMfaEnabled) {
        if (null == params) {
            params = new HashMap<>();
        }
        if (isHost) {
            if (!TextUtils.isEmpty(hostToken)) {
                params.put("Access-Token-Host", hostToken);
            }
        } else {
            if (!TextUtils.isEmpty(archticsToken)) {
                params.put("Access-Token-Archtics", archticsToken);
            }
        }
        applyCommonHeadersForMfa(isMfaEnabled, params);
        return params;
    }

    /**
     * The MFA headers are added for both host and Archtics requests. The member id is always
     * looked up for the HOST backend.
     */
    private void applyCommonHeadersForMfa(boolean isMfaEnabled, Map<String, String> params) {
        if (isMfaEnabled){
            // readDvt is called twice, once for the check and once for the value, so storage is
            // read twice.
            if (!TextUtils.isEmpty(getDvt())) {
                params.put("x-tmx-dvt", getDvt());
            }
            final String memberId = getMemberId();
            if (memberId != null) {
                params.put("x-host-member-id", memberId);
            }
        }
    }

    private String getDvt() {
        return mVerifiedLocalStorageApiIml.readDvt();
    }

    /**
     * Returns null when no HOST member info is stored, and then the member-id header is left out.
     */
    @Nullable
    private String getMemberId() {
        final UserInfoManager.MemberInfo memberInfo =
            mUserInfoManager.getMemberInfoFromStorage(TMLoginApi.BackendName.HOST);
        if(memberInfo != null){
            return memberInfo.getMemberId();
        }
        return null;
    }

    /**
     * An immutable bundle of everything one request needs. The outer class reads its private
     * fields directly, which Java allows for nested classes.
     */
    static class RequestParameters {

        private final String hostToken;
        private final String archticsToken;
        private final String url;
        private final String requestBody;
        private final boolean isHost;
        private final boolean isMfaEnabled;
        private final Consumer<Response> consumer;

        public RequestParameters(String hostToken, String archticsToken, String url, String requestBody, boolean isHost, boolean isMfaEnabled, Consumer<Response> consumer) {
            this.hostToken = hostToken;
            this.archticsToken = archticsToken;
            this.url = url;
            this.requestBody = requestBody;
            this.isHost = isHost;
            this.isMfaEnabled = isMfaEnabled;
            this.consumer = consumer;

        }

        Consumer<Response> getConsumer() {
            return consumer;
        }
    }

    /**
     * The listeners above fill either response or error, never both, and errorCode is -1 on
     * success.
     */
    static class Response {
        private final String response;
        private final String error;
        private final int errorCode;

        Response(final String response, final String error, int errorCode) {
            this.response = response;
            this.error = error;
            this.errorCode = errorCode;
        }

        String getResponse() {
            return response;
        }

        String getError() {
            return error;
        }

        int getErrorCode() {
            return errorCode;
        }
    }
}
