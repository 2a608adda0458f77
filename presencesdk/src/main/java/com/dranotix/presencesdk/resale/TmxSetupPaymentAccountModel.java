/*
 * Fetches the payment encryption certificate through the shared network queue and passes parsed
 * results to the presenter, which persists the first one. The presenter supplies the view used as
 * context and the two access tokens, which decide both the request headers and the request flags;
 * the model acts as its own response and error listener.
 */
package com.dranotix.presencesdk.resale;

import com.dranotix.presencesdk.TmxGlobalConstants;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.network.TmxNetworkResponseErrorListener;
import com.dranotix.presencesdk.network.TmxNetworkResponseListener;
import com.dranotix.presencesdk.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TmxSetupPaymentAccountModel implements TmxNetworkRequestListener {
    private List<TmxGetCertificateResponseBody> mCertificates = new ArrayList<>();
    private TmxNetworkRequestQueue mRequestQueue;
    private TmxSetupPaymentAccountPresenter mPresenter;

    /**
     * The presenter's mView must already be set, as it is the context for the request queue and
     * for each request.
     */
    TmxSetupPaymentAccountModel(TmxSetupPaymentAccountPresenter presenter){
        mPresenter = presenter;
        mRequestQueue = TmxNetworkRequestQueue.getInstance(mPresenter.mView);
    }

    @Override
    public void onResponse(String data) {
        // A null body is ignored; a body that fails to parse is not added, yet the presenter is
        // still called with the list as it stands.
        if (null != data) {
            TmxGetCertificateResponseBody responseBody = TmxGetCertificateResponseBody.fromJson(data);
            if (null != responseBody) {
                mCertificates.add(responseBody);
            }
            // The whole accumulated list is passed and the presenter stores element 0, so a later
            // response on the same model does not replace the first certificate saved.
            mPresenter.storePaymentCertificate(mCertificates);
        }
    }

    @Override
    public void onError(int statusCode, String message) {
        // Failures are only logged; nothing is stored and the presenter is not told.
        Log.d("ContentValues", "Failed to get payment certificate");
    }

///////////////////////////////////////////////////////////////////////
/////////////////// Get Certificate Request Methods ///////////////////
///////////////////////////////////////////////////////////////////////

    private String constructCompleteGetCertificateUrl(){
        // Yields base URL + config path + "/member/wallet/certificates/paymentEncryption.json".
        return String.format("%s/%s", TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + "/member/wallet/certificates", "paymentEncryption.json");
    }

    void getPaymentCertificate(){
        mRequestQueue.addNewRequest(createGetPaymentCertificateRequest());
    }

    private TmxNetworkRequest createGetPaymentCertificateRequest(){
        TmxNetworkRequest request = new TmxNetworkRequest(mPresenter.mView,
                Request.Method.GET,
                constructCompleteGetCertificateUrl(),
                "",
                new TmxNetworkResponseListener(this),
                new TmxNetworkResponseErrorListener(this)){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Tokens are read from the presenter when headers are built, each header is added
                // only for a non-empty token, and a null map from the superclass is replaced so
                // the puts cannot fail.
                Map<String, String> params = super.getHeaders();

                if(null == params) {
                    params = new HashMap<String, String>();
                }
                if (!TextUtils.isEmpty(mPresenter.mHostAccessToken)) {
                    params.put("Access-Token-Host", mPresenter.mHostAccessToken);
                }
                if (!TextUtils.isEmpty(mPresenter.mArchticsAccessToken)) {
                    params.put("Access-Token-Archtics", mPresenter.mArchticsAccessToken);
                }
                return params;
            }
        };
        // Each flag follows whether its token is present, the same test used for the headers.
        request.enableHostRequest(!TextUtils.isEmpty(mPresenter.mHostAccessToken));
        request.enableArchticsRequest(!TextUtils.isEmpty(mPresenter.mArchticsAccessToken));
        request.setTag(RequestTag.GET_PAYMENT_CERT);
        return request;
    }


}
