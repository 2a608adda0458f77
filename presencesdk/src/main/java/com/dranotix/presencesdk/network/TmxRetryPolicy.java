/*
 * Volley retry policy that, on an authorization failure, refreshes the host and Archtics access
 * tokens a request carries and re-queues the request once every started refresh has succeeded. The
 * superclass keeps the retry count and timeout. This class adds token refresh on top of it and
 * tracks outstanding refreshes in an AtomicInteger, so only the last successful callback resends.
 * Requests tagged GET_TRANSFER_INFO or GET_RESELL_INFO skip refresh when the error body carries
 * certain error codes.
 */
package com.dranotix.presencesdk.network;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.dranotix.presencesdk.common.ErrorResponse;
import com.dranotix.presencesdk.login.PresenceLoginListener;
import com.dranotix.presencesdk.login.PresenceSimpleLoginListener;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.util.Log;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class TmxRetryPolicy extends DefaultRetryPolicy {
    /**
     * The default socket timeout.
     */
    private static final int DEFAULT_TMX_TIMEOUT_MS = 30000;
    /**
     * The default number of retries.
     */
    private static final int DEFAULT_TMX_MAX_RETRIES = 1;
    /**
     * The default backoff multiplier
     */
    private static final float DEFAULT_TMX_BACKOFF_MULTIPLIER = 0f;
    private static final String TAG = TmxRetryPolicy.class.getSimpleName();

    private TmxNetworkRequest mRequest;
    private Context mContext;
    private AtomicInteger mNumOfTokenToRefresh = new AtomicInteger();
    private TmxNetworkRequestQueue mRequestQueue;

    TmxRetryPolicy(Context context, TmxNetworkRequest request) {
        // With one retry and a multiplier of 0, DefaultRetryPolicy keeps each attempt at 30000 ms
        // and lets the first retry call pass. A second call throws from super.retry.
        super(DEFAULT_TMX_TIMEOUT_MS, DEFAULT_TMX_MAX_RETRIES, DEFAULT_TMX_BACKOFF_MULTIPLIER);

        mContext = context;
        mRequest = request;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        // Runs first, so the attempt budget is checked before any token refresh; once it is used
        // up, the error propagates and no refresh starts.
        super.retry(error);

        Log.e("FederatedLoginAPI", "RETRY Policy: check for Auth fail and retry refresh Token:" + (error.networkResponse == null ? "NULL" : new String(error.networkResponse.data)));
        // && binds tighter than ||, so any AuthFailureError enters this branch even without a
        // network response, and so does an HTTP 401.
        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                error instanceof AuthFailureError) {
            RequestTag requestTag = mRequest.getTag();
            if (requestTag == RequestTag.GET_TRANSFER_INFO || requestTag == RequestTag.GET_RESELL_INFO) {
                //sometimes, posting or transfer is disabled on server. We should not retry after handling 401
                if (error.getCause() != null && error.getCause().getMessage() != null) {
                    // The cause message is parsed as an error body. Rethrowing on error code 32 or
                    // 33 ends retrying for these two tags; requests with other tags never reach
                    // this check.
                    ErrorResponse errorResponse = ErrorResponse.errorFromJson(error.getCause().getMessage());
                    if (errorResponse != null && errorResponse.errors != null) {
                        for (ErrorResponse.Error err : errorResponse.errors) {
                            if (err.errorCode == 32 || err.errorCode == 33) {
                                Log.e(TAG, "it seems posting or transfer is disabled on server. We should not retry, so skip retrying. Error:" + err.description);
                                throw error;
                            }
                        }
                    }
                }
            }

            // make sure the context is still available
            if (null == mContext) {
                Log.e(TAG, "Activity context is null.");
                // Without a context no token can be read, so it returns without starting a
                // refresh.
                return;
            }
            Log.d(TAG, "Retry policy:: error 401 detected -> refresh token and retry");

            // The header names decide which backends get refreshed, so a request that sent no
            // Archtics header never triggers an Archtics refresh.
            Map<String, String> headers = mRequest.getHeaders();
            TokenManager tokenManager = TokenManager.getInstance(mContext);

            PresenceLoginListener loginListener = new PresenceSimpleLoginListener() {
                @Override
                public void onLoginSuccessful(TMLoginApi.BackendName backendName, String accessToken) {
                    Log.d(TAG, "RetryPolicy:: refresh token SUCCEED, repeateing failed request");
                    Map<String, String> headers = null;
                    try {
                        headers = mRequest.getHeaders();
                    } catch (AuthFailureError e) {
                        Log.e(TAG, "Failed to get headers from request. Error : " + e.getLocalizedMessage());
                        headers = new HashMap<>();
                    }

                    if (null == mContext) {
                        Log.e(TAG, "Activity context is null.");
                        return;
                    }
                    TokenManager tokenManager = TokenManager.getInstance(mContext);
                    if (TMLoginApi.BackendName.ARCHTICS == backendName) {
                        headers.put("Access-Token-Archtics", tokenManager.getAccessToken(TMLoginApi.BackendName.ARCHTICS));
                    } else if (TMLoginApi.BackendName.HOST == backendName) {
                        headers.put("Access-Token-Host", tokenManager.getAccessToken(TMLoginApi.BackendName.HOST));
                    }

                    // re-send the request once every pending token refresh has finished
                    if (mNumOfTokenToRefresh.decrementAndGet() == 0) {
                        if (null == mRequestQueue) {
                            // The queue is looked up on first resend and kept for later ones.
                            mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);
                        }

                        mRequestQueue.addNewRequest(mRequest);
                    }
                }

                @Override
                public void onLoginFailed(TMLoginApi.BackendName backendName, String errorMessage) {
                    Log.d(TAG, String.format("Failed to refresh access token for %s", backendName.toString()));
                }
            };
            Log.d(TAG, "Retry policy:: Sending RefreshToken request");
            // A header key alone is not enough: a backend is refreshed only if TokenManager holds
            // a non-empty token for it right now. If neither backend qualifies, this policy
            // resends nothing.
            if (headers.containsKey("Access-Token-Host") && !TextUtils.isEmpty(TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST))) {
                mNumOfTokenToRefresh.getAndIncrement();
                tokenManager.refreshAccessToken(TMLoginApi.BackendName.HOST, loginListener);
            }

            if (headers.containsKey("Access-Token-Archtics") && !TextUtils.isEmpty(TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.ARCHTICS))) {
                mNumOfTokenToRefresh.getAndIncrement();
                tokenManager.refreshAccessToken(TMLoginApi.BackendName.ARCHTICS, loginListener);
            }
        }
    }
}
