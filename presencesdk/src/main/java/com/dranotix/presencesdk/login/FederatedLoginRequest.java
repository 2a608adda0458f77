/*
 * Sends a JSON string body and returns the raw response text, passing the response headers to
 * GameDayHelper on both success and error. parseNetworkResponse decodes the body with the charset
 * named in the response headers. parseNetworkError attaches the error body as the error's cause.
 * getHeaders supplies the API key, the versioned Accept type and, when a HOST login configuration
 * exists, the Integration-Client value.
 */
package com.dranotix.presencesdk.login;

import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import android.content.Context;
import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dranotix.presencesdk.util.GameDayHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class FederatedLoginRequest extends JsonRequest<String> {
    private final Context context;

    public FederatedLoginRequest(Context context, int method, String url, String requestBody, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        this.context = context;
    }

    @Nullable
    @Override
    protected Response<String> parseNetworkResponse(@Nullable NetworkResponse response) {
        try {
            if (response == null) {
                return null;
            }
            Map<String, String> responseHeaders = response.headers;
            GameDayHelper.processHeadersForGameDay(responseHeaders,context);
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Nullable
    @Override
    protected VolleyError parseNetworkError(@Nullable VolleyError volleyError) {
        // Errors without a network response, such as timeouts, pass through unchanged.
        if (volleyError != null && volleyError.networkResponse != null) {
                final NetworkResponse response = volleyError.networkResponse;
                GameDayHelper.processHeadersForGameDay(response.headers, context);

                if (volleyError.networkResponse.data != null) {
                    VolleyError error = new VolleyError(new String(volleyError.networkResponse.data));
                    volleyError.initCause(error);
                }
        }
        return volleyError;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("X-SSL-CERT-UID", ConfigManager.getInstance(context).getUwdApiKey());
        params.put("Accept", "application/" + "vnd.amgr.v1.2+json");
        params.put("Content-Type", "application/"+"json");
        // Integration-Client is sent only when a HOST login configuration is present.
        TMLoginConfiguration configuration = ConfigManager.getInstance(context).getLoginConfiguration(TMLoginApi.BackendName.HOST);
        if (configuration != null) {
            params.put("Integration-Client", configuration.getIntegrationClientParamValue());
        }
        return params;
    }
}
