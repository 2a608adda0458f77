/*
 * Builds and enqueues the network requests that add, edit and delete an ACH bank account in the
 * resale wallet, on behalf of TmxAddBankAccountPresenter. Each request carries one backend token
 * header, chosen by the presenter's host flag. It prefers TokenManager's current token and falls
 * back to the token the presenter captured when its view was attached. Results flow back through
 * presenter callbacks, and every success also asks the resale dialog's price model, if there is
 * one, to reload its posting policy, which holds the deposit account the presenter reads. All
 * requests go through the shared TmxNetworkRequestQueue instance.
 */
package com.dranotix.presencesdk.resale;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TokenManager;
import com.dranotix.presencesdk.network.RequestTag;
import com.dranotix.presencesdk.network.TmxNetworkRequest;
import com.dranotix.presencesdk.network.TmxNetworkRequestQueue;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.TmxToast;

import java.util.HashMap;
import java.util.Map;

class TmxAddBankAccountModel {
  private TmxAddBankAccountPresenter mPresenter;
  private TmxNetworkRequestQueue mRequestQueue;

  /**
   * The presenter's view must already be set, because the queue is fetched with its context.
   */
  TmxAddBankAccountModel(TmxAddBankAccountPresenter presenter) {
    this.mPresenter = presenter;
    mRequestQueue = TmxNetworkRequestQueue.getInstance(mPresenter.mView.getContext());
  }

  /**
   * Sends nothing when the builder returns null, which happens when the presenter or its view is
   * absent.
   */
  void addNewBankAccount(TmxCreatePaymentRequestBody requestBody) {
    TmxNetworkRequest networkRequest = createNewBankPaymentAccountRequest(requestBody);
    if(networkRequest != null) {
      mRequestQueue.addNewRequest(networkRequest);
    }
  }

  /**
   * Example: bankId "42" gives .../wallet/achAccounts/42.json.
   */
  private String constructCompleteDeleteBankAccountUrl(String bankId){
    return String.format("%s/%s.json", "https://uapi.resale-wallet.example/tmx/v1/member/wallet/achAccounts", bankId);
  }

  /**
   * Gives the collection URL .../wallet/achAccounts.json, with no account id, for the POST.
   */
  private String constructCompleteAddBankAccountUrl(){
    return String.format("%s/%s", "https://uapi.resale-wallet.example/tmx/v1/member/wallet",
        "achAccounts.json");
  }

  private TmxNetworkRequest deleteBankPaymentAccountRequest(String bankId) {
    // The DELETE carries an empty body, so the account is identified only by the URL.
    TmxNetworkRequest request = new TmxNetworkRequest(mPresenter.mView.getContext(), Request.Method.DELETE, constructCompleteDeleteBankAccountUrl(bankId), "",
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            // Tells the presenter first, then reloads the posting policy that holds the deposit
            // account.
            mPresenter.onBankAccountRemoved();
            refreshPostingPolicyData();
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Log.d("ContentValues", "failed to delete existing ach account.");
            // Shows the generic failure toast only while a view is still attached.
            if(mPresenter != null && mPresenter.mView != null) {
              TmxToast.showLong(mPresenter.mView.getContext(), R.string.presence_sdk_operation_failure_message);
            }
          }
        }) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        // Starts from whatever the base request supplies and creates a map when that is null. Host
        // events send Access-Token-Host and all others send Access-Token-Archtics. With a view,
        // the token is read fresh from TokenManager, so a token refreshed by TmxRetryPolicy is
        // picked up on re-send; without a view, the presenter's cached copy is used.
        Map<String, String> headers = super.getHeaders();
        if (null == headers) {
          headers = new HashMap<>();
        }
        if(mPresenter != null && mPresenter.isHost()){
            if(mPresenter.mView != null) {
                headers.put("Access-Token-Host", TokenManager.getInstance(mPresenter.mView.getContext()).getAccessToken(TMLoginApi.BackendName.HOST));
            } else {
                headers.put("Access-Token-Host", mPresenter.mHostAccessToken);
            }
        } else {
            if(mPresenter.mView != null) {
                headers.put("Access-Token-Archtics", TokenManager.getInstance(mPresenter.mView.getContext()).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
            } else {
                headers.put("Access-Token-Archtics", mPresenter.mArchticsAccessToken);
            }
        }
        return headers;
      }
    };
    // Flags each backend whose token the presenter captured as non-empty. Both flags can be set
    // even though only one header is sent.
    request.enableHostRequest(!TextUtils.isEmpty(mPresenter.mHostAccessToken));
    request.enableArchticsRequest(!TextUtils.isEmpty(mPresenter.mArchticsAccessToken));
    request.setTag(RequestTag.DELETE_BANK_ACCOUNT);
    return request;
  }

  private void refreshPostingPolicyData() {
    // The static price model may be null, in which case nothing is reloaded.
    TmxResalePriceModel resalePriceModel = TmxResaleDialogPresenter.getResalePriceModel();
    if(resalePriceModel != null) {
      resalePriceModel.getPostingPolicy();
    }
  }

  private TmxNetworkRequest createNewBankPaymentAccountRequest(TmxCreatePaymentRequestBody requestBody){
    TmxNetworkRequest request =  null;
    // Without a presenter or view there is no context, so null is returned and the caller skips
    // the send.
    if(mPresenter != null && mPresenter.mView != null) {
      request = new TmxNetworkRequest(mPresenter.mView.getContext(), Request.Method.POST, constructCompleteAddBankAccountUrl(),
              requestBody.toJson(),
              new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                  mPresenter.notifyPaymentCreationResult(true, response);
                  refreshPostingPolicyData();
                }
              },
              new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  // Passes on the first non-empty text of the error's own message and its cause's
                  // message, and the presenter parses it as a JSON error body. With neither, only
                  // a generic toast is shown and the presenter is not called.
                  if(!TextUtils.isEmpty(error.getMessage())) {
                    mPresenter.notifyPaymentCreationResult(false, error.getMessage());
                  } else if(error.getCause() != null && !TextUtils.isEmpty(error.getCause().getMessage())) {
                    mPresenter.notifyPaymentCreationResult(false, error.getCause().getMessage());
                  } else {
                    if(mPresenter != null && mPresenter.mView != null) {
                      TmxToast.showLong(mPresenter.mView.getContext(), R.string.presence_sdk_operation_failure_message);
                    }
                  }
                }
              }) {
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
          // Same header rule as the delete request: the presenter's host flag picks the header,
          // and a live TokenManager token wins over the cached one.
          Map<String, String> headers = super.getHeaders();
          if (null == headers) {
            headers = new HashMap<>();
          }
          if (mPresenter != null && mPresenter.isHost()) {
            if (mPresenter.mView != null) {
              headers.put("Access-Token-Host", TokenManager.getInstance(mPresenter.mView.getContext()).getAccessToken(TMLoginApi.BackendName.HOST));
            } else {
              headers.put("Access-Token-Host", mPresenter.mHostAccessToken);
            }
          } else {
            if (mPresenter.mView != null) {
              headers.put("Access-Token-Archtics", TokenManager.getInstance(mPresenter.mView.getContext()).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
            } else {
              headers.put("Access-Token-Archtics", mPresenter.mArchticsAccessToken);
            }
          }
          return headers;
        }
      };
      request.enableHostRequest(!TextUtils.isEmpty(mPresenter.mHostAccessToken));
      request.enableArchticsRequest(!TextUtils.isEmpty(mPresenter.mArchticsAccessToken));
      request.setTag(RequestTag.ADD_BANK_ACCOUNT);
    }
    return request;
  }

  /**
   * Builds and enqueues in one step. Unlike add, there is no null check here.
   */
  void deleteBankAccount(String bankId){
    mRequestQueue.addNewRequest(deleteBankPaymentAccountRequest(bankId));
  }

  void editBankAccount(TmxCreatePaymentRequestBody requestBody, String bankId){
    mRequestQueue.addNewRequest(editBankPaymentAccountRequest(requestBody, bankId));
  }

  /**
   * Same form as the delete URL, .../achAccounts/{bankId}.json, but sent with PUT.
   */
  private String constructCompleteEditBankAccountUrl(String bankId){
    return String.format("%s/%s.json", "https://uapi.resale-wallet.example/tmx/v1/member/wallet/achAccounts", bankId);
  }

  private TmxNetworkRequest editBankPaymentAccountRequest(TmxCreatePaymentRequestBody requestBody, String bankId){
    // The PUT sends the same JSON body used to create an account.
    TmxNetworkRequest request = new TmxNetworkRequest(mPresenter.mView.getContext(), Request.Method.PUT,
        constructCompleteEditBankAccountUrl(bankId),
        requestBody.toJson(),
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            // Edits reuse the creation callback, so the view handles success and failure the same
            // way as for an add.
            mPresenter.notifyPaymentCreationResult(true, response);
            refreshPostingPolicyData();
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            // Only the cause's message is forwarded; with no cause, the presenter gets an empty
            // string.
            String errorMessage = "";
            if(error != null && error.getCause() != null){
              errorMessage =  error.getCause().getMessage();
            }
            mPresenter.notifyPaymentCreationResult(false, errorMessage);
          }
        }){
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        // Same header rule as the add and delete requests.
        Map<String, String> headers = super.getHeaders();
        if (null == headers) {
          headers = new HashMap<>();
        }
        if(mPresenter != null && mPresenter.isHost()){
          if(mPresenter.mView != null) {
            headers.put("Access-Token-Host", TokenManager.getInstance(mPresenter.mView.getContext()).getAccessToken(TMLoginApi.BackendName.HOST));
          } else {
            headers.put("Access-Token-Host", mPresenter.mHostAccessToken);
          }
        } else {
          if(mPresenter.mView != null) {
            headers.put("Access-Token-Archtics", TokenManager.getInstance(mPresenter.mView.getContext()).getAccessToken(TMLoginApi.BackendName.ARCHTICS));
          } else {
            headers.put("Access-Token-Archtics", mPresenter.mArchticsAccessToken);
          }
        }
        return headers;
      }
    };
    request.enableHostRequest(!TextUtils.isEmpty(mPresenter.mHostAccessToken));
    request.enableArchticsRequest(!TextUtils.isEmpty(mPresenter.mArchticsAccessToken));
    request.setTag(RequestTag.EDIT_BANK_ACCOUNT);
    return request;
  }
}
