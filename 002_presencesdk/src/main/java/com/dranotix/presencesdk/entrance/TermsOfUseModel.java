/*
 * Performs the two terms-of-use network calls and reports their results back to its
 * TermsOfUsePresenter. loadTermsOfUse sends a GET for the terms JSON; its listener parses version
 * and text with Gson into a TermsOfUseTextResponse and passes it to onTextLoaded. acceptTermsOfUse
 * sends a POST with that version as a query parameter and adds the Archtics access token as a
 * header. Both requests are tagged and added to the queue from TmxNetworkRequestQueue.getInstance.
 * Errors from either request are logged and forwarded to the presenter's onError.
 */
package com.dranotix.presencesdk.entrance;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.util.Log;

import java.util.HashMap;
import java.util.Map;

class TermsOfUseModel {

    private static final String TAG = TermsOfUseModel.class.getSimpleName();

    private TmxNetworkRequestQueue mRequestQueue;

    private Context mContext;

    private TermsOfUsePresenter mPresenter;

    TermsOfUseModel(@NonNull TermsOfUsePresenter presenter, @NonNull Context context) {
        mPresenter = presenter;
        mContext = context;
        // The queue comes from the static getInstance rather than being created for each model.
        mRequestQueue = TmxNetworkRequestQueue.getInstance(context);
    }

    void loadTermsOfUse() {

        final int method = Request.Method.GET;

        Uri.Builder uriBuilder =
                Uri.parse("https://uapi.dranotix.com/tmx/v1/member/account/termsOfUse.json").buildUpon();

        final String url = uriBuilder.build().toString();

        // The GET needs no body, so an empty string is passed.
        final String postBody = "";

        TmxNetworkRequest tmxNetworkRequest = new TmxNetworkRequest(mContext,
                method,
                url,
                postBody,
                true,
                true,
                new TmxNetworkResponseListener(getTermsListener),
                new TmxNetworkResponseErrorListener(getTermsListener));

        // The tag labels this request inside the queue so that queue code can pick it out by
        // RequestTag.
        tmxNetworkRequest.setTag(RequestTag.GET_TERMS_OF_USE);
        mRequestQueue.addNewRequest(tmxNetworkRequest);

    }

    void acceptTermsOfUse(String version) {
        final int method = Request.Method.POST;

        Uri.Builder uriBuilder =
                Uri.parse("https://uapi.dranotix.com/tmx/v1/member/account/termsOfUse/accept").buildUpon();

        // The version is encoded into the query, so version "2.1" gives a URL ending in
        // accept?version=2.1.
        uriBuilder.appendQueryParameter("version", version);

        final String url = uriBuilder.build().toString();

        // The version travels in the URL, so the POST body stays empty.
        final String postBody = "";

        TmxNetworkRequest tmxNetworkRequest = new TmxNetworkRequest(mContext,
                method,
                url,
                postBody,
                true,
                true,
                new TmxNetworkResponseListener(acceptTermsListener),
                new TmxNetworkResponseErrorListener(acceptTermsListener)
        ) {
            // Headers are built when the queue asks for them, so the access token is read when the
            // request is sent, not when it is constructed.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                // Starts from the parent's headers and creates a new map when the parent returns
                // none.
                if (null == headers) {
                    headers = new HashMap<>();
                }
                TMLoginApi tmLoginApi = TMLoginApi
                        .getInstance(TermsOfUseModel.this.mContext);
                if (tmLoginApi == null) {
                    Log.d(TAG, "Failed to create login api instance.");
                    return null;
                }

                TokenManager tokenManager = TokenManager.getInstance(mContext);

                String accessToken = tokenManager
                        .getAccessToken(TMLoginApi.BackendName.ARCHTICS);

                // A null or empty token adds no header, and the request still goes out with the
                // base headers.
                if (!TextUtils.isEmpty(accessToken)) {
                    headers.put("Access-Token-Archtics", accessToken);
                }

                return headers;
            }
        };

        tmxNetworkRequest.setTag(RequestTag.ACCEPT_TERMS_OF_USE);
        mRequestQueue.addNewRequest(tmxNetworkRequest);
    }

    /**
     * Gson fills these fields from the JSON keys "version" and "text"; a key that is missing
     * leaves its field null.
     */
    class TermsOfUseTextResponse {
        @SerializedName("version")
        private String version;

        @SerializedName("text")
        private String text;

        public String getVersion() {
            return version;
        }

        public String getText() {
            return text;
        }

    }

    private TmxNetworkRequestListener getTermsListener = new TmxNetworkRequestListener() {
        @Override
        public void onResponse(String response) {
            // An empty body produces no presenter call at all, and neither does a null presenter.
            if (!TextUtils.isEmpty(response)) {
                if (mPresenter != null) {
                    Gson gson = new GsonBuilder().create();

                    // A body like {"version":"3","text":"<p>Terms</p>"} yields version "3", which
                    // is later sent on accept, and the HTML shown in the WebView.
                    TermsOfUseTextResponse termsOfUseTextResponse = gson.fromJson(response, TermsOfUseTextResponse.class);
                    if (termsOfUseTextResponse != null) {
                        mPresenter.onTextLoaded(termsOfUseTextResponse);
                    }
                }
            }
        }

        @Override
        public void onError(int errorCode, String response) {
            if (mPresenter != null) {
                Log.e(TAG, response);
                mPresenter.onError(response);
            }
        }
    };

    private TmxNetworkRequestListener acceptTermsListener = new TmxNetworkRequestListener() {
        @Override
        public void onResponse(String response) {
            // The reply body is ignored; any successful response counts as acceptance.
            if (mPresenter != null) {
                mPresenter.onTermsAcceptedSuccessfully();
            }
        }

        @Override
        public void onError(int errorCode, String response) {
            // The raw error body is both logged and passed on, and the presenter then closes the
            // dialog as rejected.
            if (mPresenter != null) {
                Log.e(TAG, response);
                mPresenter.onError(response);
            }
        }
    };

}
