/*
 * Wraps the two terms-of-use network calls on the shared request queue: a GET that fetches the
 * terms body from a URL the caller supplies, and a POST that records acceptance of one version.
 * Each call turns the queue's listener callbacks into a single Response for a Consumer, carrying
 * either the body or an error message. The accept request also adds the stored access token as a
 * header when one is present. Each request carries its own RequestTag.
 */
package com.dranotix.presencesdk.entrance;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.util.Consumer;

import com.android.volley.AuthFailureError;
import com.dranotix.presencesdk.TmxGlobalConstants;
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

class TermsOfUseApi {

    private final static String TAG = TermsOfUseApi.class.getSimpleName();

    /**
     * This query parameter carries the accepted version, for example ...accept?version=2.
     */
    private final static String ACCEPT_TERMS_VERSION_PARAM = "version";
    private final static String ACCEPT_TERMS_PATH = "/member/account/termsOfUse/accept";

    private Context mContext;
    private TmxNetworkRequestQueue mRequestQueue;

    TermsOfUseApi(Context context, TmxNetworkRequestQueue requestQueue) {
        this.mContext = context;
        this.mRequestQueue = requestQueue;
    }

    /**
     * The consumer is called from the request listener, once with either the body or the error.
     */
    void loadTermsOfUse(String termsOfUseUrl, Consumer<Response> consumer) {
        TmxNetworkRequestListener getTermsListener =
                new TmxNetworkRequestListener() {
                    @Override
                    public void onResponse(final String response) {
                        // Success carries the raw body with a null error; the model decides
                        // between success and failure by whether the error is non-empty.
                        consumer.accept(new Response(response, null));
                    }

                    @Override
                    public void onError(final int type, final String message) {
                        Log.e(TAG, message);
                        // Failure sends an empty body with the message as the error.
                        consumer.accept(new Response("", message));
                    }
                };
        TmxNetworkRequest req = new TmxNetworkRequest(
                mContext,
                TmxNetworkRequest.Method.GET,
                termsOfUseUrl,
                "",
                true,
                true,
                new TmxNetworkResponseListener(getTermsListener),
                new TmxNetworkResponseErrorListener(getTermsListener)
        );
        req.setTag(RequestTag.GET_TERMS_OF_USE);
        mRequestQueue.addNewRequest(req);
    }


    void acceptTermsOfUse(String termsVersion, Consumer<Response> consumer) {
        TmxNetworkRequestListener acceptTermsListener =
                new TmxNetworkRequestListener() {
                    @Override
                    public void onResponse(final String response) {
                        // The accept body is ignored, and success is signalled only by a null
                        // error, which the model passes on as null.
                        consumer.accept(new Response("", null));
                    }

                    @Override
                    public void onError(final int type, final String message) {
                        // A null message is replaced because the model treats a null error as
                        // success, so a failure must always carry a non-null error.
                        final String msg = (message == null ? "Unknown error" : message);
                        Log.e(TAG, msg);
                        consumer.accept(new Response("", msg));
                    }
                };
        TmxNetworkRequest req = new TmxNetworkRequest(
                mContext,
                TmxNetworkRequest.Method.POST,
                getAcceptTermsUrl(termsVersion),
                "",
                true,
                true,
                new TmxNetworkResponseListener(acceptTermsListener),
                new TmxNetworkResponseErrorListener(acceptTermsListener)
        ) {
            // Volley builds the headers when it sends the request, so the token read here is the
            // one stored at that moment.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                // When super.getHeaders gives null, a fresh map is used instead.
                if (params == null) {
                    params = new HashMap<String, String>();
                }

                TMLoginApi instance = TMLoginApi.getInstance(TermsOfUseApi.this.mContext);
                if (instance == null) {
                    Log.d(TermsOfUseApi.TAG, "Failed to create login api instance.");
                    return null;
                }

                final String mArchticsAccessToken = TokenManager.getInstance(
                        TermsOfUseApi.this.mContext
                )
                        .getAccessToken(
                                TMLoginApi.BackendName.ARCHTICS
                        );

                // The token header is added only when a token is stored; otherwise the request
                // goes out with the inherited headers alone.
                if (!TextUtils.isEmpty(mArchticsAccessToken)) {
                    params.put(
                            "Access-Token-Archtics",
                            mArchticsAccessToken
                    );
                }

                return params;
            }
        };

        req.setTag(RequestTag.ACCEPT_TERMS_OF_USE);
        mRequestQueue.addNewRequest(req);
    }

    private String getAcceptTermsUrl(String termsVersion) {
        // Joins the base URL, the config segment and the path, then adds the version. For example,
        // version "2" gives ...termsOfUse/accept?version=2, with appendQueryParameter encoding the
        // value.
        final Uri.Builder uriBuilder = Uri.parse(TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + ACCEPT_TERMS_PATH).buildUpon();
        uriBuilder.appendQueryParameter(ACCEPT_TERMS_VERSION_PARAM, termsVersion);
        return uriBuilder.build().toString();
    }


    /**
     * A holder for the HTTP response to the Terms of Use request.
     */
    static class Response {
        /**
         * Holds the body text on success and an empty string on failure.
         */
        private final String response;
        /**
         * Null on success; holds the error message on failure.
         */
        private final String error;

        Response(final String response, final String error) {
            this.response = response;
            this.error = error;
        }

        public String getResponse() {
            return response;
        }

        public String getError() {
            return error;
        }
    }
}
