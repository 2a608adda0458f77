/*
 * Retries a backend request once after an authorization failure, and first refreshes the access
 * tokens that the request carries. On a 401 or an AuthFailureError, retry checks which token
 * headers the failed request holds. For each backend the user is still logged into, it starts a
 * token refresh and counts the pending refreshes in a shared atomic counter. Each successful
 * refresh writes the new token into the request's header map and lowers the counter, and the
 * refresh that brings it to zero adds the same request back to the network queue. Failed refreshes
 * are only logged.
 */
package com.dranotix.presencesdk.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.login.EmptyLoginListener;
import com.dranotix.presencesdk.login.PresenceLoginListener;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * When the backend answers with 401 or an auth failure, refreshes the backend access tokens
 * and sends the request again.
 */
public final class TmxRetryPolicy extends DefaultRetryPolicy {
  /**
   * Volley's DefaultRetryPolicy adds the timeout times the multiplier to the timeout on each
   * retry, so a multiplier of 0 keeps every attempt at 30 seconds. A maximum of 1 lets retry pass
   * once and throw on the second call.
   */
  private static final int DEFAULT_TMX_TIMEOUT_MS = 30_000;
  private static final int DEFAULT_TMX_MAX_RETRIES = 1;
  private static final float DEFAULT_TMX_BACKOFF_MULTIPLIER = 0.0f;
  private static final String TAG = TmxRetryPolicy.class.getSimpleName();

  private Context mContext;
  /**
   * Counts the refreshes still outstanding for the current auth failure. It is atomic so that the
   * increments here and the decrements in the listener callbacks stay consistent.
   */
  private AtomicInteger mNumOfTokenToRefresh = new AtomicInteger();
  private TmxNetworkRequest mRequest;
  /**
   * Looked up lazily on the first re-send, not in the constructor.
   */
  private TmxNetworkRequestQueue mRequestQueue;

  public TmxRetryPolicy(Context context, TmxNetworkRequest request) {
    super(
        DEFAULT_TMX_TIMEOUT_MS,
        DEFAULT_TMX_MAX_RETRIES,
        DEFAULT_TMX_BACKOFF_MULTIPLIER
    );
    mContext = context;
    mRequest = request;
  }

  @Override
  public void retry(VolleyError error) throws VolleyError {
    // Raises the retry count and throws the error once no attempt remains, so the token refresh
    // below runs only while Volley still allows a retry.
    super.retry(error);
    Log.e("FederatedLoginAPI",
        "RETRY Policy: check for Auth fail and retry refresh Token:"
            + (error.networkResponse == null ? "NULL" : new String(error.networkResponse.data)));
    if ((error.networkResponse != null && error.networkResponse.statusCode == 401)
        || error instanceof AuthFailureError) {
      // AuthError, Try refresh the token and retry again
      if (null == mContext) {
        Log.e(TAG, "Activity context is null.");
        return;
      }
      // The failed request's own headers decide which backends need a new token.
      Map<String, String> headers = mRequest.getHeaders();
      TokenManager tokenManager = TokenManager.getInstance(mContext);
      PresenceLoginListener loginListener = new EmptyLoginListener() {
        @Override
        public void onLoginSuccessful(TMLoginApi.BackendName source, String token) {
          Map<String, String> headers = null;
          try {
            headers = mRequest.getHeaders();
          } catch (AuthFailureError authFailureError) {
            Log.e(TAG, "Failed to get headers from request. Error : " + authFailureError.getLocalizedMessage());
            headers = new HashMap<>();
          }

          if (null == mContext) {
            Log.e(TAG, "Activity context is null.");
            return;
          }
          TokenManager tokenManager = TokenManager.getInstance(mContext);
          if (TMLoginApi.BackendName.ARCHTICS == source) {
            headers.put("Access-Token-Archtics",
                tokenManager.getAccessToken(TMLoginApi.BackendName.ARCHTICS));
          } else if (TMLoginApi.BackendName.HOST == source) {
            headers.put("Access-Token-Host",
                tokenManager.getAccessToken(TMLoginApi.BackendName.HOST));
          }

          // Example: both headers present and both logins active give a count of 2. The first
          // success leaves 1, and the second reaches 0 and re-sends. If either refresh fails, the
          // count never reaches 0 and the request is not sent again.
          if (mNumOfTokenToRefresh.decrementAndGet() == 0) {
            // refresh tokens job is done, retry the request
            if (null == mRequestQueue) {
              mRequestQueue = TmxNetworkRequestQueue.getInstance(mContext);
            }
            mRequestQueue.addNewRequest(mRequest);
          }
        }

        @Override
        public void onLoginFailed(TMLoginApi.BackendName source, String errorMessage) {
          Log.d(TAG, String.format("Failed to refresh access token for %s", source.toString()));
        }
      };
      PresenceSDK presenceSDK = PresenceSDK.getPresenceSDK(mContext);
      // Only refresh the tokens of backends the user is still logged into.
      if (headers.containsKey("Access-Token-Host") && presenceSDK.isLoggedIntoHost()) {
        mNumOfTokenToRefresh.getAndIncrement();
        tokenManager.refreshAccessToken(TMLoginApi.BackendName.HOST, loginListener);
      }

      if (headers.containsKey("Access-Token-Archtics") && presenceSDK.isLoggedIntoTeam()) {
        mNumOfTokenToRefresh.getAndIncrement();
        tokenManager.refreshAccessToken(TMLoginApi.BackendName.ARCHTICS, loginListener);
      }
    }
  }
}
