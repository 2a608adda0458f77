/*
 * Builds the GET request for the member account details endpoint and supplies the listeners that
 * turn its reply into a stored member record. newInstance wraps the caller's success and error
 * listeners in a Volley StringRequest whose headers are built when Volley asks for them, so the
 * API key, tokens and member id are read from the shared managers at send time.
 * TmxMemberVolleyResponseListener parses the body and picks the Archtics or Host section by the
 * backend it was built with. It then adds the hmac id and, optionally, doNotSell from
 * TokenManager, and writes the record to a backend-specific .ser file before reporting success.
 * Both listeners finish through onCompleted.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dranotix.presencesdk.TmxConstants;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * This class has all the methods required to get member info.
 */
class TmxAccountDetailsRequest
{
    static final String TAG = TmxAccountDetailsRequest.class.getSimpleName();
    
    /**
     * The listeners are passed in rather than built here, so the caller decides how the reply is
     * handled, normally with the two listener classes below.
     */
    static StringRequest newInstance(final Context context,
            TMLoginConfiguration loginConfiguration,
            Response.Listener<String> successListener,
            Response.ErrorListener failListener)
    {
        Log.d("FederatedLoginAPI", "account details for host requested " +
                "(TmxAccountDetailsVolleyRequest)");
        
        // The URL is computed once, when the request is created, while the headers are recomputed
        // on each getHeaders call.
        return new StringRequest(Request.Method.GET,
                getAccountDetailsUrl(),
                successListener,
                failListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type",
                        "application/json");
                headers.put("Accept",
                        "application/vnd.amgr.v1.2+json");
                headers.put("Accept-Language",
                        "en-US;q=1.0, fr-CA;q=0.9");
                // Read from ConfigManager on every call, so a key changed after the request is
                // built is still the one sent.
                headers.put("X-API-Key",
                        ConfigManager.getInstance(context).getConsumerApiKey());
                // The same constant is also sent as Session-Id-Host in the Host branch below.
                headers.put("X-Tmx-Device-Id",
                        TmxConstants.AccountDetails.HEADER_VALUE_SESSION_ID_VALUE);
                headers.put("X-Tmx-Client-SDK",
                        "Android v" + CommonUtils.getPsdkVersionString());
                // Only ARCHTICS and HOST add credentials; any other backend sends just the common
                // headers. The Archtics member id comes from UserInfoManager, which the response
                // listener below updates after each Archtics reply.
                if (loginConfiguration.getBackendName() == TMLoginApi.BackendName.ARCHTICS)
                {
                    headers.put("Access-Token-Archtics",
                            TokenManager.getInstance(context).getAccessToken(loginConfiguration.getBackendName()));
                    headers.put("Member-Id",
                            UserInfoManager.getInstance(context).getMemberId());
                }
                else if (loginConfiguration.getBackendName() == TMLoginApi.BackendName.HOST)
                {
                    headers.put("Access-Token-Host",
                            TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.HOST));
                    headers.put("Session-Id-Host",
                            TmxConstants.AccountDetails.HEADER_VALUE_SESSION_ID_VALUE);
                }
                
                return headers;
            }
        };
    }
    
    /**
     * Joins the base URL, the config path and the fixed details path, and logs the same string it
     * returns.
     */
    private static String getAccountDetailsUrl()
    {
        
        Log.d(TAG, "getAccountDetailsUrl() called" + " URL -> " + TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/member/account/details.json");
        return TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/member/account/details.json";
    }
    
    /**
     * Null-tolerant funnel for every outcome: success passes an empty error string and the member
     * info, and failure passes a message and null.
     */
    private static void onCompleted(final UserInfoManager.UserInfoCompletionCallback completion, boolean result, String error, UserInfoManager.MemberInfo memberInfo)
    {
        if (completion != null)
        {
            completion.onCompletion(result, error, memberInfo);
        }
    }

    /**
     * Holds the context, backend and callback given at construction; the backend decides which
     * section of the reply is read and which file it is stored in.
     */
    static class TmxMemberVolleyResponseListener implements Response.Listener<String>
    {

        private static final String TAG = TmxMemberVolleyResponseListener.class.getSimpleName();
        Context mContext;
        TMLoginApi.BackendName mBackendName;
        UserInfoManager.UserInfoCompletionCallback mCompletion;

        TmxMemberVolleyResponseListener(Context context, TMLoginApi.BackendName backendName, UserInfoManager.UserInfoCompletionCallback completion)
        {
            this.mContext = context;
            this.mBackendName = backendName;
            this.mCompletion = completion;
        }

        @Override
        public void onResponse(String response)
        {
            Log.d("FederatedLoginAPI",
                    "account details host RESPONSE (TmxAccountDetailsVolleyRequest):" + response);
            // Covers both null and a zero-length body before anything is handed to Gson.
            if (TextUtils.isEmpty(response))
            {
                onCompleted(mCompletion,
                        false,
                        "Empty Response",
                        null);
                return;
            }

            // A null result from Gson, for example a body that is the JSON literal null, is
            // reported as a deserialization failure.
            TmxAccountDetailsResponseBody responseBody = TmxAccountDetailsResponseBody.fromJson(response);
            if (null == responseBody)
            {
                Log.d(TAG, "failed to deserialize json object");
                onCompleted(mCompletion,
                        false,
                        "Failed to deserialize member object",
                        null);
                return;
            }

            if (TMLoginApi.BackendName.ARCHTICS == this.mBackendName)
            {
                TmxAccountDetailsResponseBody.TmxArchticsMemberInfo archticsMemberInfo = responseBody.getArchticsMemberInfo();
                // The response body creates an empty section by default, so this is null only when
                // the JSON gives the key an explicit null.
                if (null == archticsMemberInfo)
                {
                    Log.d(TAG, "Null or empty archtics member info response.");
                    onCompleted(mCompletion,
                            false,
                            "Null or empty archtics member info response",
                            null);
                    return;
                }

                Log.d(TAG, "ArchticsMemberID is set to:" + archticsMemberInfo.mArchticsMemberId);
                // The member id is stored before the file write, so it is updated even if
                // serialization later fails.
                UserInfoManager.getInstance(this.mContext).setMemberId(archticsMemberInfo.mArchticsMemberId);

                // The hmac id and doNotSell come from TokenManager, not from the JSON; doNotSell
                // replaces the parsed value only when dual login identity is enabled.
                archticsMemberInfo.setArchticsHmacId(TokenManager.getInstance(this.mContext).getArchticsHmacId());
                // Set doNotSell field in MemberInfo object which will be stored in serialized file
                if(ConfigManager.getInstance(this.mContext).mDualLoginIdentityEnabled)
                    archticsMemberInfo.setDoNotSell(TokenManager.getInstance(mContext).getArchticsDoNotSell());

                String serializedFileName = "archtics_member_info.ser";
                TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo> dataStore =
                        new TmxLoginSdkDataStore<>(mContext);
                // Success is reported only after the record has been written; a failed write
                // yields an error and no member info.
                if (!dataStore.storeLatestDataToLocalFile(archticsMemberInfo, serializedFileName))
                {
                    Log.d(TAG, "Failed to serialize archtics member info object.");
                    onCompleted(mCompletion,
                            false,
                            "Failed to serialize archtics member info object",
                            null);
                }
                else
                {
                    UserInfoManager.MemberInfo memberInfo = new UserInfoManager.MemberInfo(
                            archticsMemberInfo);
                    onCompleted(mCompletion,
                            true,
                            "",
                            memberInfo);
                }
            }
            else if (TMLoginApi.BackendName.HOST == this.mBackendName)
            {
                // Mirrors the Archtics branch for the Host section, but it does not update the
                // member id in UserInfoManager.
                TmxAccountDetailsResponseBody.TmxHostMemberInfo hostMemberInfo = responseBody.getHostMemberInfo();
                if (null == hostMemberInfo)
                {
                    Log.d(TAG, "Null or empty host member info response.");
                    onCompleted(mCompletion,
                            false,
                            "Null or empty host member info response",
                            null);
                    return;
                }
                // Same enrichment as above, using the Host hmac id and the Host doNotSell flag.
                hostMemberInfo.setHmacId(TokenManager.getInstance(mContext).getHmacId());
                // Set doNotSell field in MemberInfo object which will be stored in serialized file
                if(ConfigManager.getInstance(this.mContext).mDualLoginIdentityEnabled)
                    hostMemberInfo.setDoNotSell(TokenManager.getInstance(mContext).getHostDoNotSell());
                // The Host record goes to a separate file, so one backend's stored record never
                // overwrites the other's.
                String serializedFileName = "host_member_info.ser";
                TmxLoginSdkDataStore<TmxAccountDetailsResponseBody.TmxHostMemberInfo> dataStore =
                        new TmxLoginSdkDataStore<>(mContext);
                if (!dataStore.storeLatestDataToLocalFile(hostMemberInfo, serializedFileName))
                {
                    Log.d(TAG, "Failed to serialize host member info object.");
                    onCompleted(mCompletion,
                            false,
                            "Failed to serialize host member info object",
                            null);
                }
                else
                {
                    UserInfoManager.MemberInfo memberInfo = new UserInfoManager.MemberInfo(
                            hostMemberInfo);
                    onCompleted(mCompletion,
                            true,
                            "",
                            memberInfo);
                }
            }
        }
    }

    /**
     * Reports request failures, passing the raw response body, when there is one, as the error text.
     */
    static class TmxMemberVolleyErrorListener implements Response.ErrorListener
    {

        private static final String TAG = TmxMemberVolleyErrorListener.class.getSimpleName();
        Context mContext;
        TMLoginApi.BackendName mBackendName;
        UserInfoManager.UserInfoCompletionCallback mCompletion;

        TmxMemberVolleyErrorListener(Context context, TMLoginApi.BackendName backendName, UserInfoManager.UserInfoCompletionCallback completion)
        {
            this.mContext = context;
            this.mBackendName = backendName;
            this.mCompletion = completion;
        }

        /**
         * Every path reports failure with null member info; only the error text differs.
         */
        @Override
        public void onErrorResponse(VolleyError error)
        {
            Log.d(TAG, "onErrorResponse() called with: error = [" + error + "]");
            if (null == error)
            {
                onCompleted(mCompletion,
                        false,
                        "Empty error message",
                        null);
                return;
            }
            NetworkResponse networkResponse = error.networkResponse;
            // Without a response body, for example on a timeout or a lost connection, the text
            // falls back to the error's toString.
            if (networkResponse == null || networkResponse.data == null)
            {
                onCompleted(mCompletion,
                        false,
                        error.toString(),
                        null);
                return;
            }
            // Decodes the body with the platform default charset; for a JSON error body the
            // server's message becomes the error text.
            String strError = new String(networkResponse.data);
            onCompleted(mCompletion,
                    false,
                    strError,
                    null);
        }
    }
}
