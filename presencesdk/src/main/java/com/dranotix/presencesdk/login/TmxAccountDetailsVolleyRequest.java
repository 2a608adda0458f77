/*
 * Builds the GET request that fetches the signed-in member's account details, and handles its
 * outcome. newInstance returns a Volley StringRequest whose headers are assembled only when Volley
 * asks for them. The configuration's backend decides whether Archtics or Host credentials go into
 * those headers. TmxMemberVolleyResponseListener and TmxMemberVolleyErrorListener implement the
 * two listener types that newInstance accepts, and each carries a completion callback. The
 * response listener parses the body, records the member, writes it to a local .ser file and
 * reports the result; the error listener reports the server's error body or the exception text.
 * Both report through onCompleted, which tolerates a null callback.
 */
package com.dranotix.presencesdk.login;

import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.TmxGlobalConstants;
import android.content.Context;
import androidx.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dranotix.presencesdk.login.UserInfoManager.MemberInfo;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PsdkFlavorHelper;

import java.util.HashMap;
import java.util.Map;

class TmxAccountDetailsVolleyRequest {
    /**
     * The listeners are handed to the request unchanged. Nothing is sent until the returned
     * request is added to a Volley queue.
     */
    static StringRequest newInstance(final Context context, @NonNull final TMLoginConfiguration loginConfiguration,
                                     com.android.volley.Response.Listener<String> responseListener,
                                     com.android.volley.Response.ErrorListener errorListener) {

        Log.d("FederatedLoginAPI", "account details for host requested (TmxAccountDetailsVolleyRequest)");
        return new StringRequest(Request.Method.GET, getAccountDetailsUrl(loginConfiguration.getUwdApiKey()),
                responseListener,
                errorListener) {
            // Built on demand rather than at construction, so the tokens and member ID read here
            // are the ones current when Volley prepares the request. The four common headers are
            // always sent, and a backend that is neither ARCHTICS nor HOST gets only those four.
            @Override
            public Map<String, String> getHeaders() {
                FederatedLoginAPI fedLoginApi = FederatedLoginAPI.getInstance(context);
                TokenManager tokenManager = TokenManager.getInstance(context);
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("Content-Type", "application/json");
                headerParams.put("Accept", "application/vnd.amgr.v1.2+json");
                headerParams.put("Accept-Language", "en-us");
                headerParams.put("X-SSL-CERT-UID", loginConfiguration.getUwdApiKey());
                //For Archtics -> use Archtics headers
                if (loginConfiguration.getBackendName() == TMLoginApi.BackendName.ARCHTICS) {
                    // Archtics calls carry the Archtics access token, the consumer key as
                    // Client-Id, the member ID held by UserInfoManager and the Archtics API key.
                    headerParams.put("Access-Token-Archtics", tokenManager.getAccessToken(loginConfiguration.getBackendName()));
                    headerParams.put("Client-Id", loginConfiguration.getConsumerKey());
                    headerParams.put("Member-Id", UserInfoManager.getInstance(context).getMemberId());
                    headerParams.put("Api-Key-Archtics", loginConfiguration.getArchticsApiKey());
                    // Only mock builds add the username of the Archtics account that
                    // FederatedLoginAPI finds.
                    if (PsdkFlavorHelper.isMockFlavor()) {
                        headerParams.put("x-tmx-email-archtics", fedLoginApi.findAccount(TMLoginApi.BackendName.ARCHTICS).username);
                    }
                }
                // For Host-> use Host headers
                else if (loginConfiguration.getBackendName() == TMLoginApi.BackendName.HOST) {
                    // The Host access token goes out in Access-Token-Host and, outside mock
                    // builds, again as an Authorization header; token abc gives "Bearer abc".
                    headerParams.put("Access-Token-Host", tokenManager.getAccessToken(loginConfiguration.getBackendName()));
                    headerParams.put("Api-Key-Uwd", loginConfiguration.getUwdApiKey());
                    headerParams.put("Session-Id-Host", TmxLoginConstants.AccountDetails.HEADER_VALUE_SESSION_ID_VALUE);
                    if (!PsdkFlavorHelper.isMockFlavor()) {
                        String authValue = String.format("Bearer %s", TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.HOST));
                        headerParams.put("Authorization", authValue);
                    }
                    if (PsdkFlavorHelper.isMockFlavor()) {
                        headerParams.put("x-tmx-email-host", fedLoginApi.findAccount(TMLoginApi.BackendName.HOST).username);
                    }
                }

                return headerParams;
            }
        };
    }

    /**
     * Concatenates TMX_BASE_URL, TMX_URL_CONFIG and /member/account/details.json in that order.
     */
    private static String getAccountDetailsUrl(String uwdApiKey) {
        return String.format("%s%s", TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG, "/member/account/details.json");
    }

    /**
     * Single exit for every outcome. With a null completion the result is dropped without error.
     */
    private static void onCompleted(UserInfoManager.UserInfoCompletionCallback completion, boolean success, String error, MemberInfo memberInfo) {
        if (completion != null) {
            completion.onCompletion(success, error, memberInfo);
        }
    }

    /**
     * mBackendName alone decides which member block of the parsed response is read, recorded and
     * stored.
     */
    static class TmxMemberVolleyResponseListener implements com.android.volley.Response.Listener<String> {
        Context mContext;
        TMLoginApi.BackendName mBackendName;
        UserInfoManager.UserInfoCompletionCallback mCompletion;
        private static final String TAG = TmxMemberVolleyResponseListener.class.getSimpleName();

        TmxMemberVolleyResponseListener(@NonNull final Context context, @NonNull TMLoginApi.BackendName backendName, UserInfoManager.UserInfoCompletionCallback completion) {
            this.mContext = context;
            this.mBackendName = backendName;
            this.mCompletion = completion;
        }

        @Override
        public void onResponse(String response) {
            Log.d("FederatedLoginAPI", "account details host RESPONSE (TmxAccountDetailsVolleyRequest):" + response);
            // A null or empty body fails here, before Gson, which would return null for it.
            if (TextUtils.isEmpty(response)) {
                onCompleted(mCompletion, false, "Empty Response", null);
                return;
            }
            TmxAccountDetailsResponseBody accountDetails
                    = TmxAccountDetailsResponseBody.fromJson(response);

            // A null result means the body parsed to nothing, so the listener reports a failure
            // with no MemberInfo.
            if (null == accountDetails) {
                Log.d(TAG, "failed to deserialize json object");
                onCompleted(mCompletion, false, "Failed to deserialize member object", null);
                return;
            }
            // The member ID is recorded in UserInfoManager before the file is written, so it stays
            // set even when saving fails. The Archtics headers in newInstance read it back for
            // later requests.
            if (TMLoginApi.BackendName.ARCHTICS == mBackendName) {
                TmxAccountDetailsResponseBody.TmxArchticsMemberInfo archticsGetMemberInfo
                        = accountDetails.getArchticsMemberInfo();
                if ((null == archticsGetMemberInfo)) {
                    Log.d(TAG, "Null or empty archtics member info response.");
                    onCompleted(mCompletion, false, "Null or empty archtics member info response", null);
                    return;
                }
                Log.d(TAG, "ArchticsMemberID is set to:" + archticsGetMemberInfo.mArchticsMemberId);
                UserInfoManager.getInstance(mContext).setMemberId(archticsGetMemberInfo.mArchticsMemberId);

                // Separate file names keep the Archtics and Host profiles from overwriting each
                // other.
                final String fileName = "archtics_member_info.ser";
                TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo> tmxLoginSdkDataStore
                        = new TmxLoginSdkDataStore<>(mContext);
                boolean isSaved = tmxLoginSdkDataStore.storeLatestDataToLocalFile(archticsGetMemberInfo, fileName);
                // Success requires the write to succeed. The callback then gets a MemberInfo built
                // from the same object that was stored.
                if (!isSaved) {
                    Log.d(TAG, "Failed to serialize archtics member info object.");
                    onCompleted(mCompletion, false, "Failed to serialize archtics member info object", null);
                } else onCompleted(mCompletion, true, "", new MemberInfo(archticsGetMemberInfo));
            } else if (TMLoginApi.BackendName.HOST == mBackendName) {
                // Host branch. A backend other than ARCHTICS or HOST matches neither branch, and
                // no completion is made.
                TmxAccountDetailsResponseBody.TmxHostMemberInfo hostGetMemberInfo
                        = accountDetails.getHostMemberInfo();
                if ((null == hostGetMemberInfo)) {
                    Log.d(TAG, "Null or empty host member info response.");
                    onCompleted(mCompletion, false, "Null or empty host member info response", null);
                    return;
                }
                // The HMAC ID comes from TokenManager, not from the response. It is set before
                // storing so that both the saved file and the returned MemberInfo include it.
                hostGetMemberInfo.setHmacId(TokenManager.getInstance(mContext).getHmacId());

                final String fileName = "host_member_info.ser";
                TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxHostMemberInfo> tmxLoginSdkDataStore
                        = new TmxLoginSdkDataStore<>(mContext);
                boolean isSaved = tmxLoginSdkDataStore.storeLatestDataToLocalFile(hostGetMemberInfo, fileName);
                if (!isSaved) {
                    Log.d(TAG, "Failed to serialize host member info object.");
                    onCompleted(mCompletion, false, "Failed to serialize host member info object", null);
                } else onCompleted(mCompletion, true, "", new MemberInfo(hostGetMemberInfo));
            }
        }
    }

    /**
     * Turns a Volley error into a failed completion with a text message and a null MemberInfo.
     */
    static class TmxMemberVolleyErrorListener implements com.android.volley.Response.ErrorListener {
        Context mContext;
        TMLoginApi.BackendName mBackendName;
        UserInfoManager.UserInfoCompletionCallback mCompletion;
        private static final String TAG = TmxMemberVolleyErrorListener.class.getSimpleName();

        TmxMemberVolleyErrorListener(@NonNull final Context context, @NonNull TMLoginApi.BackendName backendName, UserInfoManager.UserInfoCompletionCallback completion) {
            this.mContext = context;
            this.mBackendName = backendName;
            this.mCompletion = completion;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A null error still produces a failure, so every path through this method ends in
            // exactly one completion.
            if (null == error) {
                onCompleted(mCompletion, false, "Empty error message", null);
                return;
            }
            NetworkResponse response = error.networkResponse;
            // When a response arrived, its raw body becomes the message, decoded with the platform
            // default charset. Otherwise, for example when no response arrived, the error's
            // toString is used.
            if (response != null && response.data != null) {
                String strError = new String(response.data);
                Log.d(TAG, strError);
                onCompleted(mCompletion, false, strError, null);
            } else {
                onCompleted(mCompletion, false, error.toString(), null);
            }
        }
    }
}
