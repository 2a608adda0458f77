/*
 * Implements the client-token API on top of the login token store, the stored member info and a
 * shared network queue. getClientToken posts an empty body to the client-token endpoint. The
 * request's header hook calls applyCommonHeaders, which reads the host access token and member id
 * at the moment the headers are built. The JSON reply is unwrapped to its clientToken field before
 * the caller's listener sees it. Saving a device verification token is handed to the injected
 * storage object.
 */
package com.dranotix.presencesdk.mfa;

import android.content.Context;

import androidx.annotation.Nullable;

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

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ClientTokenApiImpl implements ClientTokenApi {

  private Context mContext;
  private TmxNetworkRequestQueue mRequestQueue;
  private VerifiedTokenStorageApi mLocalApiImpl;

  ClientTokenApiImpl(Context context, TmxNetworkRequestQueue requestQueue,
                     VerifiedTokenStorageApi localApiImpl) {
    mContext = context;
    mRequestQueue = requestQueue;
    mLocalApiImpl = localApiImpl;
  }

  @Override
  public String getHostAccessToken() {
    // Looked up fresh on each call rather than cached; applyCommonHeaders guards against a null or
    // empty result from here.
    return TokenManager.getInstance(mContext).getAccessToken(TMLoginApi.BackendName.HOST);
  }

  @Override
  public String getMemberId() {
    UserInfoManager.MemberInfo memberInfo = UserInfoManager.getInstance(mContext).getMemberInfoFromStorage(TMLoginApi.BackendName.HOST);
    // When no member info is stored for the host backend, this returns null and the member-id
    // header is left off.
    if (memberInfo != null) {
      return memberInfo.getMemberId();
    }
    return null;
  }

  @Override
  public void saveDvt(String deviceVerificationToken) {
    mLocalApiImpl.saveDvt(deviceVerificationToken);
  }

  @Override
  public void getClientToken(final TmxNetworkRequestListener tmxNetworkRequestListener) {
    String url = getGenerateClientTokenUrl();
    final TmxNetworkRequest tmxNetworkRequest = new TmxNetworkRequest(mContext, Request.Method.POST, url, "",
        new TmxNetworkResponseListener(new TmxNetworkRequestListener() {
          @Override
          public void onResponse(@Nullable String response) {
            // A null body, unparseable JSON and a reply without clientToken all end as errors with
            // code 404 rather than the real HTTP status, and the presenter maps 404 to its generic
            // error.
            if (response != null) {
              JSONObject jsonObject;
              try {
                jsonObject = new JSONObject(response);
                String clientToken = jsonObject.getString("clientToken");

                tmxNetworkRequestListener.onResponse(clientToken);
              } catch (JSONException ex) {
                tmxNetworkRequestListener.onError(HttpURLConnection.HTTP_NOT_FOUND, "Client token json response was malformed!");
              }
            } else {
              tmxNetworkRequestListener.onError(HttpURLConnection.HTTP_NOT_FOUND, "Response was empty!");
            }
          }

          @Override
          public void onError(int statusCode, @Nullable String error) {
            // Errors arriving here keep their status code unchanged, which is what lets the
            // presenter tell 400 and 500 apart.
            tmxNetworkRequestListener.onError(statusCode, error);
          }
        }),
        new TmxNetworkResponseErrorListener(tmxNetworkRequestListener)) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        // The base request's headers are extended rather than replaced, so the two added headers
        // sit on top of them.
        Map<String, String> headers = super.getHeaders();
        applyCommonHeaders(headers);
        return headers;
      }
    };

    // The request is only queued here; the outcome comes back later through the listener.
    mRequestQueue.addNewRequest(tmxNetworkRequest);
  }

  private void applyCommonHeaders(Map<String, String> headers) {
    // The access token header is skipped when null or empty, while the member id is checked only
    // for null, so an empty id is still sent.
    String token = getHostAccessToken();
    if (token != null && !token.isEmpty()) {
      headers.put("Access-Token-Host", token);
    }
    String memberId = getMemberId();
    if (memberId != null) {
      headers.put("x-host-member-id", memberId);
    }
  }

  private String getGenerateClientTokenUrl() {
    // The endpoint path is appended to the shared base URL and the config segment.
    return TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/mfa/client/token";
  }
}
