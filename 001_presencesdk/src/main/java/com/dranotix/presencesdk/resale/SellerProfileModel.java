/*
 * Fetches and saves the seller's profile (name, address with phones, and session data) as JSON
 * over the network. One static TmxNetworkRequestQueue serves the static fetch and every instance.
 * It is created lazily from whichever context reaches it first. getSellerProfileInfo issues a GET,
 * while save sends a POST for a new profile and a PUT otherwise, both to the same URL. Each
 * request adds the Archtics access token as a header and passes the parsed SellerProfileInfoBody,
 * or the error text, to a SellerProfileInfoListener.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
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
    private final SellerProfilePresenter mPresenter;
    /**
     * Static and filled at most once; later constructors and calls reuse the first queue, whatever
     * context they bring.
     */
    private static  TmxNetworkRequestQueue mRequestQueue = null;

    public interface SellerProfileInfoListener {
        void onSuccess(SellerProfileInfoBody sellerProfileInfoBody);

        void onError(String errorMessage);
    }

    /**
     * Requires the presenter's mView to be set already, because its application context is read
     * here to create the queue.
     */
    SellerProfileModel(SellerProfilePresenter presenter) {
        mPresenter = presenter;

        if (mRequestQueue == null) {
            mRequestQueue = TmxNetworkRequestQueue.getInstance(mPresenter
                    .mView.getApplicationContext());
        }
    }

    /**
     * Static, so the profile can be fetched before any model instance exists; it creates the
     * shared queue itself when needed.
     */
    static void getSellerProfileInfo(Context context, SellerProfileInfoListener sellerProfileInfoListener) {
        Log.d(TAG, "getSellerProfileInfo() called with: context = [" + context + "], sellerProfileInfoListener = [" + sellerProfileInfoListener + "]");
        if (mRequestQueue == null) {
            mRequestQueue = TmxNetworkRequestQueue.getInstance(context);
        }
        mRequestQueue.addNewRequest(createSellerProfileInfoRequest(context, sellerProfileInfoListener));
    }

    private static TmxNetworkRequest createSellerProfileInfoRequest(Context context, final SellerProfileInfoListener sellerProfileInfoListener) {
        Log.d(TAG, "createSellerProfileInfoRequest() called with: context = ["
                + context + "], sellerProfileInfoListener = ["
                + sellerProfileInfoListener + "]");
        TmxNetworkRequestListener infoListener = new TmxNetworkRequestListener() {
            @Override
            public void onResponse(@Nullable String response) {
                // Gson returns null for a null response, so onSuccess can receive a null body.
                SellerProfileInfoBody sellerProfileInfoBody = SellerProfileInfoBody.fromJSON(response);
                sellerProfileInfoListener.onSuccess(sellerProfileInfoBody);
            }

            @Override
            public void onError(int statusCode, @Nullable String s) {
                // Only the message reaches the listener; the status code is dropped.
                sellerProfileInfoListener.onError(s);
            }
        };

        // A GET with an empty body string. The empty anonymous subclasses of the two listener
        // wrappers only route results to infoListener.
        TmxNetworkRequest request = new TmxNetworkRequest(context, TmxNetworkRequest.Method.GET,
                ResaleUrlUtils.getSellerProfileInfoUrl(),
                "",
                new TmxNetworkResponseListener(infoListener) {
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
        // Archtics mode is decided once, when the request is built: only when a non-empty Archtics
        // token exists at that moment.
        request.enableArchticsRequest(!TextUtils.isEmpty(TokenManager.getInstance(context).getAccessToken(TMLoginApi.BackendName.ARCHTICS)));
        request.setTag(RequestTag.SELLER_PROFILE_GET);
        return request;
    }

    /**
     * Same callbacks and headers as the fetch, but it serializes the body. newProfile picks both
     * the HTTP method (POST to create, PUT to update) and the request tag.
     */
    private TmxNetworkRequest createSaveSellerProfileRequest(Context context, SellerProfileInfoBody sellerProfileInfoBody, final boolean newProfile, final SellerProfileInfoListener sellerProfileInfoListener) {
        Log.d(TAG, "createSaveSellerProfileRequest() called with: context = ["
                + context + "], info = [" + sellerProfileInfoBody + "], newProfile = ["
                + newProfile + "], sellerProfileInfoListener = [" + sellerProfileInfoListener + "]");
        TmxNetworkRequestListener infoListener = new TmxNetworkRequestListener() {
            @Override
            public void onResponse(@Nullable String response) {
                SellerProfileInfoBody sellerProfileInfoBody = SellerProfileInfoBody.fromJSON(response);
                sellerProfileInfoListener.onSuccess(sellerProfileInfoBody);
            }

            @Override
            public void onError(int statusCode, @Nullable String s) {
                sellerProfileInfoListener.onError(s);
            }
        };

        TmxNetworkRequest request = new TmxNetworkRequest(context,
                newProfile ? TmxNetworkRequest.Method.POST : TmxNetworkRequest.Method.PUT,
                ResaleUrlUtils.getSellerProfileInfoUrl(),
                sellerProfileInfoBody.toJSON(),
                new TmxNetworkResponseListener(infoListener) {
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
        request.setTag(newProfile ? RequestTag.SELLER_PROFILE_CREATE : RequestTag.SELLER_PROFILE_UPDATE);
        return request;
    }

    /**
     * Uses the queue set up in the constructor and that instance's presenter view context.
     */
    public void save(SellerProfileInfoBody sellerProfileInfoBody,
              boolean newProfile,
                     SellerProfileInfoListener sellerProfileInfoListener) {
        Log.d(TAG, "save() called with: info = [" + sellerProfileInfoBody
                + "], newProfile = [" + newProfile + "], listener = ["
                + sellerProfileInfoListener + "]");
        mRequestQueue.addNewRequest(createSaveSellerProfileRequest(mPresenter.mView.getApplicationContext(), sellerProfileInfoBody, newProfile, sellerProfileInfoListener));
    }

    public static class SellerProfileInfoBody {
        @SerializedName("first_name")
        String firstName;

        @SerializedName("last_name")
        String lastName;

        @SerializedName("address")
        Address address;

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
             * True only when all eight fields are null or empty. One filled phone number makes the
             * address non-empty.
             */
            boolean isEmpty() {
                return TextUtils.isEmpty(line1) &&
                        TextUtils.isEmpty(line2) &&
                        TextUtils.isEmpty(city) &&
                        TextUtils.isEmpty(postalCode) &&
                        TextUtils.isEmpty(region) &&
                        TextUtils.isEmpty(country) &&
                        TextUtils.isEmpty(homePhone) &&
                        TextUtils.isEmpty(mobilePhone);
            }
        }

        @SerializedName("session_data")
        SessionData sessionData;

        private class SessionData {
            @SerializedName("session_id")
            String sessionId;

            @SerializedName("cluster")
            String cluster;
        }

        /**
         * Gson uses this no-arg constructor, so a parsed body whose JSON has no address keeps this
         * empty Address. isSellerProfileEmpty can then call address.isEmpty() on it.
         */
        SellerProfileInfoBody() {
            address = new Address();
        }

        static SellerProfileInfoBody fromJSON(String jsonString) {
            Gson gson = new Gson();
            return gson.fromJson(jsonString, SellerProfileInfoBody.class);
        }

        /**
         * Default Gson leaves null fields out of the output, so unset name or session fields are
         * not sent.
         */
        String toJSON() {
            Gson gson = new Gson();
            String jsonString = gson.toJson(this);
            return jsonString;
        }

        /**
         * Empty only when both names and every address field are empty.
         */
        boolean isSellerProfileEmpty() {
            return TextUtils.isEmpty(firstName)
                    && TextUtils.isEmpty(lastName)
                    && address.isEmpty();
        }
    }
}
