/*
 * Sends the two network requests of the verification step to an account-link URL: a GET that asks
 * for a new code and a POST that submits the typed code as JSON. Both requests go through the
 * shared request queue and add the Archtics access token as a header when one is stored. Each
 * result reaches the caller's Consumer as a Response holding a success flag and the raw error
 * text, which the model then turns into user-facing text.
 */
package com.dranotix.presencesdk.entrance;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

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

class VerificationCodeApi {
    private static final String TAG = VerificationCodeApi.class.getSimpleName();

    private TmxNetworkRequestQueue mRequestQueue;
    private Context mContext;

    public VerificationCodeApi(Context context, TmxNetworkRequestQueue requestQueue) {
        mContext = context;
        mRequestQueue = requestQueue;
    }

    /**
     * The GET carries an empty body. Any successful response maps to Response(true, null) whatever
     * its content, and on error the raw error string is passed on unchanged while the status code
     * is ignored.
     */
    void resendCode(String accountLinkUrl, Consumer<Response> consumer) {
        TmxNetworkRequestListener resendCodeListener =
                new TmxNetworkRequestListener() {
                    @Override
                    public void onResponse(@Nullable String response) {
                        consumer.accept(new Response(true, null));
                    }

                    @Override
                    public void onError(int statusCode, @Nullable String error) {
                        consumer.accept(new Response(false, error));

                        // A fixed message is logged when the error text is null.
                        Log.e(TAG, error == null ?
                                "error during resending verification code" : error);
                    }
                };

        TmxNetworkRequest tmxNetworkRequest = new TmxNetworkRequest(
                mContext, Request.Method.GET, accountLinkUrl,
                "",
                new TmxNetworkResponseListener(resendCodeListener),
                new TmxNetworkResponseErrorListener(resendCodeListener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token is looked up each time the headers are built, not when the request
                // object is created.
                Map<String, String> params = super.getHeaders();

                String token = VerificationCodeApi.this.getToken();
                // With a null or empty token, the request is sent without this header.
                if (!TextUtils.isEmpty(token)) {
                    // For Archtics Backend
                    params.put("Access-Token-Archtics", token);
                }
                return params;
            }
        };

        // The tag marks this request in the queue as a resend request.
        tmxNetworkRequest.setTag(RequestTag.RESEND_VERIFICATION_CODE);
        mRequestQueue.addNewRequest(tmxNetworkRequest);
    }

    void submitCode(String accountLinkUrl, String code, Consumer<Response> consumer) {
        TmxNetworkRequestListener submitCodeListener =
                new TmxNetworkRequestListener() {
                    @Override
                    public void onResponse(@Nullable String response) {
                        consumer.accept(new Response(true, null));
                    }

                    @Override
                    public void onError(int statusCode, @Nullable String error) {
                        consumer.accept(new Response(false, error));

                        Log.e(TAG, error == null ?
                                "error during submitting verification code" : error);
                    }
                };

        // The body is a JSON object with a single property; for example, code "123456" gives
        // {"validation_code":"123456"}.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("validation_code", code);
        String body = new Gson().toJson(jsonObject);

        TmxNetworkRequest tmxNetworkRequest = new TmxNetworkRequest(
                mContext, Request.Method.POST, accountLinkUrl,
                body,
                new TmxNetworkResponseListener(submitCodeListener),
                new TmxNetworkResponseErrorListener(submitCodeListener)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();

                String token = VerificationCodeApi.this.getToken();
                if (!TextUtils.isEmpty(token)) {
                    // For Archtics Backend
                    params.put("Access-Token-Archtics", token);
                }
                return params;
            }
        };

        tmxNetworkRequest.setTag(RequestTag.SUBMIT_VERIFICATION_CODE);
        mRequestQueue.addNewRequest(tmxNetworkRequest);
    }

    /**
     * Returns the stored access token for the Archtics backend; it may be null or empty, which the
     * header code handles.
     */
    private String getToken() {
        return TokenManager.getInstance(mContext).getAccessToken
                (TMLoginApi.BackendName.ARCHTICS );
    }

    /**
     * Immutable result passed to consumers. setNewError and setNullError return copies with the
     * same success flag and different error text, so the model can replace the raw error without
     * changing the original.
     */
    static class Response {
        private final boolean isSuccess;
        private final String error;

        Response(boolean isSuccess, String error) {
            this.isSuccess = isSuccess;
            this.error = error;
        }

        boolean isSuccess() {
            return isSuccess;
        }

        String getError() {
            return error;
        }

        Response setNewError(String error) {
            return new Response(this.isSuccess, error);
        }

        Response setNullError() {
            return new Response(this.isSuccess, null);
        }
    }
}
