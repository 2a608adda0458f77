/*
 * Implements ValidatorApi by handing token storage to a VerifiedTokenStorageApi and validating the
 * token with a GET request on the shared request queue. The request headers are built when the
 * queue performs the request, not when it is enqueued. At that point the stored token is read
 * along with the host access token and member id from the token and user-info managers.
 */
package com.dranotix.presencesdk.mfa;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;

import java.util.Map;

public class ValidatorApiImpl implements ValidatorApi {
    private Context mContext;
    private TmxNetworkRequestQueue mRequestQueue;

    private VerifiedTokenStorageApi mLocalApiImpl;

    public ValidatorApiImpl(Context context, TmxNetworkRequestQueue queue, VerifiedTokenStorageApi localApiImpl) {
        mContext = context;
        mRequestQueue = queue;
        mLocalApiImpl = localApiImpl;
    }

    @Override
    public String getHostAccessToken() {
        return TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
    }

    @Override
    public String getMemberId() {
        UserInfoManager.MemberInfo memberInfo = UserInfoManager.getInstance(mContext).getMemberInfoFromStorage(TMLoginApi.BackendName.HOST);
        if (memberInfo != null) {
            return memberInfo.getMemberId();
        }
        return null;
    }

    @Override
    public String readDvt() {
        return mLocalApiImpl.readDvt();
    }

    @Override
    public boolean hasDvt() {
        return mLocalApiImpl.hasDvt();
    }

    @Override
    public void deleteDvt() {
        mLocalApiImpl.deleteDvt();
    }

    @Override
    public void validateDvt(TmxNetworkRequestListener tmxNetworkRequestListener) {
        final String url = getValidateTokenUrl();
        // The request has an empty body; success and error both go through wrappers around the
        // same caller listener.
        final TmxNetworkRequest tmxNetworkRequest = new TmxNetworkRequest(
                mContext,
                Request.Method.GET,
                url, "",
                new TmxNetworkResponseListener(tmxNetworkRequestListener),
                new TmxNetworkResponseErrorListener(tmxNetworkRequestListener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                final String dvt = mLocalApiImpl.readDvt();
                if (dvt != null) {
                    headers.put("x-tmx-dvt", dvt);
                }
                applyCommonHeaders(headers);
                return headers;
            }
        };
        mRequestQueue.addNewRequest(tmxNetworkRequest);
    }

    /**
     * The host token is skipped when null or empty, but the member id is skipped only when null,
     * so an empty id is still sent.
     */
    private void applyCommonHeaders(Map<String, String> headers) {
        final String hostAccessToken = getHostAccessToken();
        if (hostAccessToken != null && !hostAccessToken.isEmpty()) {
            headers.put("Access-Token-Host", hostAccessToken);
        }
        final String hostUserId = getMemberId();
        if (hostUserId != null) {
            headers.put("x-host-member-id", hostUserId);
        }
    }

    /**
     * The URL is fixed: base URL, then config path, then the validation path.
     */
    private String getValidateTokenUrl() {
        return TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/mfa/device/validation";
    }
}
