/*
 * Fetches and saves the seller profile as JSON over HTTP through a request queue that is static
 * and shared by every instance. The queue is created lazily from whichever context comes first,
 * either the constructor's presenter view or getSellerProfileInfo. Fetching is static and needs
 * only a context. Saving needs an instance and sends a POST for a new profile or a PUT otherwise,
 * to the same URL. Both paths parse the response with Gson into SellerProfileInfoBody for the
 * listener, and on failure pass only the error string, without the status code. Each request adds
 * an access-token header and enables the matching request mode only when that token is non-empty.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.google.gson.Gson;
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
import com.dranotix.presencesdk.util.ResaleUrlUtils;

import java.util.HashMap;
import java.util.Map;

class SellerProfileModel {
    private static final String TAG = SellerProfileModel.class.getSimpleName();
    /**
     * Shared by all instances and by the static fetch. Once set it is never replaced.
     */
    private static TmxNetworkRequestQueue mRequestQueue = null;
    /**
     * Its mView supplies the application context for the queue and for save requests.
     */
    private final SellerProfilePresenter mPresenter;

    public interface SellerProfileInfoListener {

        /**
         * Gson yields null for a null or empty response, so the body passed here can be null.
         */
        void onSuccess(final SellerProfileModel.SellerProfileInfoBody sellerProfileBody);

        void onError(String error);
    }

    /**
     * Field names map to the JSON keys given in SerializedName. Gson fills the fields
     * reflectively, and both toJSON and fromJSON use this shape.
     */
    public static class SellerProfileInfoBody {
        @SerializedName("first_name")
        String firstName;
        @SerializedName("last_name")
        String lastName;

        /**
         * Defaults to an empty Address, but a response with "address": null sets it to null, which
         * isSellerProfileEmpty allows for.
         */
        @SerializedName("address")
        Address address = new Address();

        @SerializedName("session_data")
        SessionData sessionData;

        private class SessionData {
            @SerializedName("session_id")
            String sessionId;
            @SerializedName("cluster")
            String cluster;
        }

        public class Address {
            @SerializedName("line_1")
            String line1;
            @SerializedName("line_2")
            String line2;
            @SerializedName("city")
            String city;
            @SerializedName("postal_code")
            String postalCode;
            @SerializedName("region")
            String region;
            @SerializedName("country")
            String country;
            @SerializedName("home_phone")
            String homePhone;
            @SerializedName("mobile_phone")
            String mobilePhone;

            /**
             * Returns true only when all eight fields are null or "". For example, a lone city
             * value makes it false.
             */
            boolean isEmpty() {
                return (TextUtils.isEmpty(line1) && TextUtils.isEmpty(line2) && TextUtils.isEmpty(city) && TextUtils.isEmpty(postalCode) &&
                        TextUtils.isEmpty(region) && TextUtils.isEmpty(country) && TextUtils.isEmpty(homePhone) && TextUtils.isEmpty(mobilePhone));
            }
        }

        SellerProfileInfoBody() {

        }

        static SellerProfileInfoBody fromJSON(final String jsonBody) {
            Gson gson = new Gson();
            return gson.fromJson(jsonBody, SellerProfileInfoBody.class);
        }

        String toJSON() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }

        boolean isSellerProfileEmpty() {
            // For example, firstName "Ann" gives false, while blank names with a null or all-empty
            // address give true.
            return TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName) && (address == null || address.isEmpty());
        }


    }

    SellerProfileModel(@NonNull SellerProfilePresenter presenter) {
        mPresenter = presenter;
        // Only the first model to be created sets the shared queue, and it uses the application
        // context so the queue is not bound to a single screen.
        if (mRequestQueue == null) {
            mRequestQueue = TmxNetworkRequestQueue.getInstance(mPresenter.mView.getApplicationContext());
        }
    }

    static void getSellerProfileInfo(@NonNull Context context, @NonNull final SellerProfileInfoListener sellerProfileInfoListener) {
        Log.d(TAG, "getSellerProfileInfo() called with: context = [" + context + "], sellerProfileInfoListener = [" + sellerProfileInfoListener + "]");
        // Lets the fetch run before any model exists, building the queue from the given context.
        if (mRequestQueue == null) {
            mRequestQueue = TmxNetworkRequestQueue.getInstance(context);
        }
        mRequestQueue.addNewRequest(createSellerProfileInfoRequest(context, sellerProfileInfoListener));
    }


    private static TmxNetworkRequest createSellerProfileInfoRequest(@NonNull final Context context,
                                                                    @NonNull final SellerProfileInfoListener sellerProfileInfoListener) {
        Log.d(TAG, "createSellerProfileInfoRequest() called with: context = [" + context + "], sellerProfileInfoListener = [" + sellerProfileInfoListener + "]");
        TmxNetworkRequestListener infoListener = new TmxNetworkRequestListener() {
            @Override
            public void onResponse(@Nullable String response) {
                SellerProfileInfoBody sellerProfileInfoBody = SellerProfileInfoBody.fromJSON(response);
                sellerProfileInfoListener.onSuccess(sellerProfileInfoBody);
            }

            @Override
            public void onError(int statusCode, @Nullable String error) {
                sellerProfileInfoListener.onError(error);
            }
        };

        // A GET with an empty body. The anonymous listener subclasses only wrap infoListener so
        // that parsed results and errors reach the caller.
        TmxNetworkRequest request = new TmxNetworkRequest(context, Request.Method.GET, ResaleUrlUtils.getSellerProfileInfoUrl(),
                "", new TmxNetworkResponseListener(infoListener) {
        },
                new TmxNetworkResponseErrorListener(infoListener) {
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The base headers may be null, so a new map is made before the token is added.
                // The token is read each time headers are built.
                Map<String, String> params = super.getHeaders();
                if (null == params) {
                    params = new HashMap<>();
                }
                params.put("Access-Token-Archtics", TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
                return params;
            }
        };
        // Decided once when the request is built, from whether a token exists at that moment.
        request.enableArchticsRequest(!TextUtils.isEmpty(TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.ARCHTICS)));
        request.setTag(RequestTag.SELLER_PROFILE_GET);
        return request;
    }

    private TmxNetworkRequest createSaveSellerProfileRequest(@NonNull final Context context,
                                                             @NonNull final SellerProfileInfoBody sellerProfileInfoBody,
                                                             boolean isNew,
                                                             @NonNull final SellerProfileInfoListener sellerProfileInfoListener) {
        Log.d(TAG, "createSaveSellerProfileRequest() called with: context = [" + context + "], sellerProfileInfoBody = [" + sellerProfileInfoBody + "], isNew = [" + isNew + "], sellerProfileInfoListener = [" + sellerProfileInfoListener + "]");
        TmxNetworkRequestListener infoListener = new TmxNetworkRequestListener() {
            @Override
            public void onResponse(@Nullable String response) {
                SellerProfileInfoBody sellerProfileInfoBody = SellerProfileInfoBody.fromJSON(response);
                sellerProfileInfoListener.onSuccess(sellerProfileInfoBody);
            }

            @Override
            public void onError(int statusCode, @Nullable String error) {
                sellerProfileInfoListener.onError(error);
            }
        };

        // isNew true sends POST, false sends PUT. Either way the body is the profile serialized by
        // toJSON.
        TmxNetworkRequest request = new TmxNetworkRequest(context, isNew ? Request.Method.POST : Request.Method.PUT, ResaleUrlUtils.getSellerProfileInfoUrl(),
                sellerProfileInfoBody.toJSON(), new TmxNetworkResponseListener(infoListener) {
        },
                new TmxNetworkResponseErrorListener(infoListener) {
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (null == params) {
                    params = new HashMap<>();
                }
                params.put("Access-Token-Archtics", TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
                return params;
            }
        };
        request.enableArchticsRequest(!TextUtils.isEmpty(TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.ARCHTICS)));
        // The tag follows the same create-or-update split as the HTTP method.
        request.setTag(isNew ? RequestTag.SELLER_PROFILE_CREATE : RequestTag.SELLER_PROFILE_UPDATE);
        return request;
    }

    public void save(final SellerProfileInfoBody sellerProfileInfoBody, boolean isNew,
                     final SellerProfileInfoListener sellerProfileInfoListener) {
        Log.d(TAG, "save() called with: sellerProfileInfoBody = [" + sellerProfileInfoBody + "], isNew = [" + isNew + "], sellerProfileInfoListener = [" + sellerProfileInfoListener + "]");
        // Relies on the queue set by the constructor. The context comes from the presenter's view
        // at call time.
        mRequestQueue.addNewRequest(createSaveSellerProfileRequest(mPresenter.mView.getApplicationContext(),
                sellerProfileInfoBody, isNew, sellerProfileInfoListener));
    }
}
