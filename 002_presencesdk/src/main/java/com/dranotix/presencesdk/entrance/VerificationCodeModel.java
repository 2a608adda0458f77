/*
 * Sends the two network calls behind the verification screen and passes their outcomes to the
 * presenter that created it. Both calls go to the same endpoint: a GET asks for a new code to be
 * sent, and a POST carries the typed code as JSON. Each request adds the stored access token as a
 * header when one exists and is tagged before it joins the shared request queue. Its listener then
 * routes success or failure into the matching presenter callback.
 */
package com.dranotix.presencesdk.entrance;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.util.Log;

import java.util.Map;

class VerificationCodeModel {
    private static final String TAG = VerificationCodeModel.class.getSimpleName();
    private Context context;
    private TmxNetworkRequestQueue requestQueue;
    private VerificationCodePresenter presenter;

    VerificationCodeModel(Context context, VerificationCodePresenter presenter) {
        this.context = context;
        this.presenter = presenter;
        // The queue comes from a shared instance keyed by context rather than being created for
        // each model.
        requestQueue = TmxNetworkRequestQueue.getInstance(context);
    }

    /**
     * A GET with an empty body to the endpoint asks for a new code; the response body is ignored
     * and only success or failure reaches the presenter.
     */
    void resendCode() {
        TmxNetworkRequest tmxNetworkRequest = new TmxNetworkRequest(context, Request.Method.GET, getUrl(), "",
                new TmxNetworkResponseListener(resendCodeListener),
                new TmxNetworkResponseErrorListener(resendCodeListener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The headers start from the base request's own headers; the token header is added
                // only when a token is stored, and otherwise the request goes without it.
                Map<String, String> params = super.getHeaders();
                String token = getToken();
                if (!TextUtils.isEmpty(token)) {
                    params.put("Access-Token-Archtics", token);
                }
                return params;
            }
        };
        // The tag marks the request type inside the shared queue.
        tmxNetworkRequest.setTag(RequestTag.RESEND_VERIFICATION_CODE);
        requestQueue.addNewRequest(tmxNetworkRequest);
    }

    void submitCode(String code) {
        JsonObject jsonObject = new JsonObject();
        // For a code of "123456" the body becomes {"validation_code":"123456"}; the code is sent
        // exactly as typed.
        jsonObject.addProperty("validation_code", code);
        String body = new Gson().toJson(jsonObject);

        TmxNetworkRequest tmxNetworkRequest = new TmxNetworkRequest(context, Request.Method.POST, getUrl(), body,
                new TmxNetworkResponseListener(submitCodeListener),
                new TmxNetworkResponseErrorListener(submitCodeListener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                String token = getToken();
                if (!TextUtils.isEmpty(token)) {
                    params.put("Access-Token-Archtics", token);
                }
                return params;
            }
        };
        tmxNetworkRequest.setTag(RequestTag.SUBMIT_VERIFICATION_CODE);
        requestQueue.addNewRequest(tmxNetworkRequest);
    }

    private String getUrl() {
        // A fixed address with no query parameters, shared by both calls; the method, GET or POST,
        // decides what the server does.
        Uri.Builder builder = Uri.parse("https://api.vendor.example/tmx/v1/postings/accountlink").buildUpon();

        return builder.build().toString();
    }

    private String getToken() {
        // The token is read each time headers are built, so a token refreshed between requests is
        // picked up.
        return TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.ARCHTICS);
    }

    /**
     * Built when the model is constructed, so it exists before resendCode can first be called.
     */
    private TmxNetworkRequestListener resendCodeListener = new TmxNetworkRequestListener() {
        @Override
        public void onResponse(@Nullable String response) {
            presenter.onNewCodeSentSuccess();
        }

        @Override
        public void onError(int statusCode, @Nullable String error) {
            // The presenter is told first; the log falls back to a fixed message when the error
            // body is null.
            presenter.onNewCodeSentError(error);
            Log.e(TAG, error != null ? error : "error during resending verification code");
        }
    };

    private TmxNetworkRequestListener submitCodeListener = new TmxNetworkRequestListener() {
        @Override
        public void onResponse(@Nullable String response) {
            presenter.onSubmitCodeSuccess();
        }

        @Override
        public void onError(int statusCode, @Nullable String error) {
            presenter.onSubmitCodeError(error);
            Log.e(TAG, error != null ? error : "error during submitting verification code");
        }
    };
}
