/*
 * Builds and handles the Volley GET for the member account-details endpoint. newInstance returns a
 * StringRequest whose headers are assembled only when Volley asks for them, with backend-specific
 * tokens read from TokenManager and UserInfoManager at that moment. The paired response listener
 * parses the body and picks the Archtics or host member record. It overlays locally held token
 * data on that record, serializes it to a per-backend file, and only then reports success through
 * the completion callback. The error listener turns any Volley failure into a failed completion
 * carrying the server body or the error text, and both listeners report through the null-safe
 * onCompleted helper.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dranotix.presencesdk.TmxConstants;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.network.SportXRHeadersAggregator;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import java.util.HashMap;
import java.util.Map;

class TmxAccountDetailsRequest
{

    static final String TAG = TmxAccountDetailsRequest.class.getSimpleName();

    /**
     * The caller supplies both listeners, so which completion runs and which backend branch parses
     * the body are decided by those listener objects; loginConfiguration here only selects the
     * auth headers.
     */
    static StringRequest newInstance(final Context context,
                                     final TMLoginConfiguration loginConfiguration,
                                     Response.Listener<String> successListener,
                                     Response.ErrorListener failListener)
    {
        Log.d ("FederatedLoginAPI", "account details for host requested (TmxAccountDetailsVolleyRequest)");

        return new StringRequest(Request.Method.GET,
                getAccountDetailsUrl(),
                successListener, failListener)
        {
            // Volley calls this when the request is performed, not when it is built, so tokens and
            // the member id are read at send time rather than at construction.
            public Map<String, String> getHeaders()
            {
                Map<String, String> headers = new HashMap<>();

                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/vnd.amgr.v1.2+json");
                headers.put("Accept-Language", "en-US;q=1.0, fr-CA;q=0.9");

                // The API key, accept headers and client version are sent for every backend; only
                // the block below varies by backend.
                ConfigManager configManager = ConfigManager.getInstance(context);
                headers.put("X-API-Key", configManager.getConsumerApiKey());
                headers.put("X-Tmx-Device-Id", TmxConstants.AccountDetails.HEADER_VALUE_SESSION_ID_VALUE);
                headers.put("X-Tmx-Client-SDK", "Android v" + CommonUtils.getPsdkVersionString());
                // Only Archtics and host get auth headers; any other backend name sends just the
                // common headers. The Archtics Member-Id is whatever UserInfoManager holds, which
                // the Archtics branch of onResponse below sets.
                if (loginConfiguration.getBackendName() == TMLoginApi.BackendName.ARCHTICS) {
                    TokenManager mTokenManager= TokenManager.getInstance(context);
                    headers.put("Access-Token-Archtics", mTokenManager.getAccessToken(loginConfiguration.getBackendName()));
                    headers.put("Member-Id", UserInfoManager.getInstance(context).getMemberId());
                } else if (loginConfiguration.getBackendName() == TMLoginApi.BackendName.HOST) {
                    headers.put("Access-Token-Host", TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.HOST));
                    headers.put("Session-Id-Host", TmxConstants.AccountDetails.HEADER_VALUE_SESSION_ID_VALUE);
                }

                // The aggregator runs last on the same map, so it sees every header set above.
                new SportXRHeadersAggregator(context).addHeaders(headers);

                return headers;
            }
        };
    }

    /**
     * Joins the base URL, the configured path segment and the fixed JSON resource path; the same
     * string is logged and returned.
     */
    private static String getAccountDetailsUrl()
    {
        Log.d(TAG, "getAccountDetailsUrl() called URL -> " + TmxGlobalConstants.TMX_BASE_URL
                + TmxGlobalConstants.TMX_URL_CONFIG
                + "/member/account/details.json");

        return TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/member/account/details.json";
    }

    /**
     * Every result path in both listeners goes through here, so a null completion drops the
     * outcome instead of throwing.
     */
    private static void onCompleted(UserInfoManager.UserInfoCompletionCallback completion, boolean success, String err, UserInfoManager.MemberInfo memberInfo)
    {
        if(completion!=null){
            completion.onCompletion(success,err, memberInfo);
        }
    }

    /**
     * Holds the context, backend name and completion for one request; the stored backend name, not
     * anything in the payload, decides which member record is read.
     */
    static class TmxMemberVolleyResponseListener implements Response.Listener<String>
    {
        private static final String TAG = TmxMemberVolleyResponseListener.class.getSimpleName();

        Context mContext;
        TMLoginApi.BackendName mBackendName;
        UserInfoManager.UserInfoCompletionCallback mCompletion;

        TmxMemberVolleyResponseListener(Context context, TMLoginApi.BackendName backendName, UserInfoManager.UserInfoCompletionCallback completion){
            mContext = context;
            mBackendName = backendName;
            mCompletion = completion;
        }

        @Override
        public void onResponse(String response) {
            Log.d("FederatedLoginAPI", "account details host RESPONSE (TmxAccountDetailsVolleyRequest):" + response);

            // A null or empty body fails before any parsing.
            if(TextUtils.isEmpty(response)){
                onCompleted(mCompletion, false,"Empty Response",null);
                return;
            }

            // The whole body is parsed here even on the host path, so a body this parser rejects
            // fails before the SportXR resolver below is tried.
            TmxAccountDetailsResponseBody responseBody = TmxAccountDetailsResponseBody.fromJson(response);

            if (null == responseBody) {
                Log.d(TAG, "failed to deserialize json object");
                onCompleted(mCompletion, false,"Failed to deserialize member object",null);
                return;
            }

            // For a backend name other than Archtics or host, the method reaches its end without
            // calling the completion.
            if (TMLoginApi.BackendName.ARCHTICS == mBackendName) {
                TmxAccountDetailsResponseBody.TmxArchticsMemberInfo archticsMemberInfo = responseBody.getArchticsMemberInfo();

                if (null == archticsMemberInfo) {
                    Log.d(TAG, "Null or empty archtics member info response.");
                    onCompleted(mCompletion, false,"Null or empty archtics member info response",null);
                    return;
                }
                Log.d(TAG, "ArchticsMemberID is set to:" + archticsMemberInfo.mArchticsMemberId);
                // The member id is stored before the file is written, so it is kept even if
                // serialization then fails; the Archtics request headers read it back as
                // Member-Id.
                UserInfoManager.getInstance(mContext).setMemberId(archticsMemberInfo.mArchticsMemberId);

                // The hmac id is not taken from the payload; it is copied from TokenManager so the
                // saved record carries it.
                archticsMemberInfo.setArchticsHmacId(TokenManager.getInstance(mContext).getArchticsHmacId());

                // Only with dual-login identity enabled is the do-not-sell flag replaced by the
                // token-side value; otherwise the parsed value stays.
                if (ConfigManager.getInstance(mContext).mDualLoginIdentityEnabled) {
                    //Dual-Login Handling for Do Not Sell value
                    archticsMemberInfo.setDoNotSell(TokenManager.getInstance(mContext).getArchticsDoNotSell());
                }

                String serializedFileName = "archtics_member_info.ser";
                TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo> dataStore = new TmxLoginSdkDataStore<>(mContext);

                // Success is reported only after the record is written to the fixed file name, and
                // the MemberInfo handed back wraps the same object that was saved.
                if(!dataStore.storeLatestDataToLocalFile(archticsMemberInfo, serializedFileName)) {
                    Log.d(TAG, "Failed to serialize archtics member info object.");
                    onCompleted(mCompletion, false, "Failed to serialize archtics member info object", null);
                } else {
                    UserInfoManager.MemberInfo memberInfo = new UserInfoManager.MemberInfo(archticsMemberInfo);
                    onCompleted(mCompletion, true,"", memberInfo);
                }

            } else if (TMLoginApi.BackendName.HOST == mBackendName) {
                //Attempt using the SportXR Account Details resolver
                DetailsResolver.SportXRDetailsResolver.SportXRDetails sportXRDetails = new DetailsResolver.SportXRDetailsResolver().resolve(response);
                
                // The SportXR shape takes priority when it yields a member: it is mapped, saved to
                // the same host file name and the method returns, so this path sets neither the
                // hmac id nor a do-not-sell value. A null result, or one without a member, falls
                // through to the standard host record.
                if(sportXRDetails != null && sportXRDetails.getSportXrMember() != null) {
                    TmxAccountDetailsResponseBody.TmxHostMemberInfo hostMemberInfo = mapSportXRDetailsToHostMemberInfo(sportXRDetails);
                    String serializedFileName = "host_member_info.ser";
                    TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxHostMemberInfo> dataStore = new TmxLoginSdkDataStore<>(mContext);
                    if(!dataStore.storeLatestDataToLocalFile(hostMemberInfo, serializedFileName)) {
                        Log.d(TAG, "Failed to serialize host member info object.");
                        onCompleted(mCompletion, false, "Failed to serialize host member info object", null);
                    } else {
                        UserInfoManager.MemberInfo memberInfo = new UserInfoManager.MemberInfo(hostMemberInfo);
                        onCompleted(mCompletion, true,"", memberInfo);
                    }
                    
                    return;
                }
                
                // The standard host record is the fallback; a null here fails the call.
                TmxAccountDetailsResponseBody.TmxHostMemberInfo hostMemberInfo = responseBody.getHostMemberInfo();
                
                if (null == hostMemberInfo) {
                    Log.d(TAG, "Null or empty host member info response.");
                    onCompleted(mCompletion, false, "Null or empty host member info response", null);
                    return;
                }

                // As on the Archtics branch, the hmac id and, under dual login, the do-not-sell
                // flag come from TokenManager rather than from the response.
                hostMemberInfo.setHmacId(TokenManager.getInstance(mContext).getHmacId());

                if (ConfigManager.getInstance(mContext).mDualLoginIdentityEnabled) {
                    //Dual-Login Handling for Do Not Sell value
                    hostMemberInfo.setDoNotSell(TokenManager.getInstance(mContext).getHostDoNotSell());
                }

                String serializedFileName = "host_member_info.ser";
                TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxHostMemberInfo> dataStore = new TmxLoginSdkDataStore<>(mContext);

                // Same file name and the same rule as the SportXR path: success only after the
                // write succeeds.
                if(!dataStore.storeLatestDataToLocalFile(hostMemberInfo, serializedFileName)) {
                    Log.d(TAG, "Failed to serialize host member info object.");
                    onCompleted(mCompletion, false, "Failed to serialize host member info object", null);
                } else {
                    UserInfoManager.MemberInfo memberInfo = new UserInfoManager.MemberInfo(hostMemberInfo);
                    onCompleted(mCompletion, true,"", memberInfo);
                }
            }

        }

        /**
         * Copies id, first and last name, email and postal code one to one, and wraps the country
         * string as the standard field of a new Country; other host fields keep their defaults.
         * Example: a member whose country is "US" yields mCountry.mStandard = "US".
         */
        private TmxAccountDetailsResponseBody.TmxHostMemberInfo mapSportXRDetailsToHostMemberInfo(DetailsResolver.SportXRDetailsResolver.SportXRDetails sportXRDetails) {
            DetailsResolver.SportXRDetailsResolver.SportXRMember sportXRMember = sportXRDetails.getSportXrMember();

            TmxAccountDetailsResponseBody.TmxHostMemberInfo hostMemberInfo = new TmxAccountDetailsResponseBody.TmxHostMemberInfo();
            hostMemberInfo.mHostMemberId = sportXRMember.getId();
            hostMemberInfo.mFirstName = sportXRMember.getFirstName();
            hostMemberInfo.mLastName = sportXRMember.getLastName();
            hostMemberInfo.mEmail = sportXRMember.getEmail();
            hostMemberInfo.mPostalCode = sportXRMember.getPostalCode();

            TmxAccountDetailsResponseBody.TmxHostMemberInfo.Country country = new TmxAccountDetailsResponseBody.TmxHostMemberInfo.Country();
            country.mStandard = sportXRMember.getCountry();
            hostMemberInfo.mCountry = country;

            return hostMemberInfo;
        }
    }

    /**
     * Reports every Volley failure as a failed completion with no member info.
     */
    static class TmxMemberVolleyErrorListener implements Response.ErrorListener
    {
        private static final String TAG = TmxMemberVolleyErrorListener.class.getSimpleName();

        Context mContext;
        TMLoginApi.BackendName mBackendName;
        UserInfoManager.UserInfoCompletionCallback mCompletion;

        TmxMemberVolleyErrorListener(Context context, TMLoginApi.BackendName backendName, UserInfoManager.UserInfoCompletionCallback completion){
            mContext = context;
            mBackendName = backendName;
            mCompletion = completion;
        }

        @Override
        public void onErrorResponse(VolleyError error) {

            Log.d(TAG, "onErrorResponse() called with: error = [" + error + "]");

            // A null error still runs the completion, with a fixed message.
            if(null == error) {
                onCompleted(mCompletion,false,"Empty error message", null);
                return;
            }
            String strError;

            // The server body bytes are decoded with the platform default charset and passed as
            // the error text. Without a response body, the error's own description is passed
            // instead.
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null && networkResponse.data != null) {
                strError = new String(networkResponse.data);
                onCompleted(mCompletion,false, strError,  null);
            } else {
                onCompleted(mCompletion,false, error.toString(), null);
            }
        }

    }

}
