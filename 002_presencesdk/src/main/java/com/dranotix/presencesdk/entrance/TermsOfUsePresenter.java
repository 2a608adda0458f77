/*
 * Connects the terms dialog to TermsOfUseModel and keeps the last loaded terms so that acceptance
 * can send their version. Attaching a view starts a load, and the loaded text is pushed to that
 * view. An accept success notifies the view's listener of acceptance, an error notifies it of
 * rejection, and both dismiss the dialog. Each callback is skipped once the view has been detached
 * with null.
 */
package com.dranotix.presencesdk.entrance;

import android.content.Context;
import android.support.annotation.Nullable;

import com.dranotix.presencesdk.util.Log;

class TermsOfUsePresenter {

    private final static String TAG = "TermsOfUsePresenter";

    private TermsOfUseModel mModel;

    @Nullable
    private TermsOfUseDialogFragment mView;

    @Nullable
    private TermsOfUseModel.TermsOfUseTextResponse textResponse;

    TermsOfUsePresenter(Context context) {
        mModel = new TermsOfUseModel(this, context);
    }


    /**
     * Passing null detaches the view, and refreshView then does nothing, so no request starts.
     */
    void onTakeView(TermsOfUseDialogFragment view) {
        mView = view;
        refreshView();
    }

    private void refreshView() {
        if (mView != null) {
            mView.setLoading(true);
            mModel.loadTermsOfUse();
        }
    }

    void acceptTerms() {
        // Without loaded terms there is no version to send, so no accept request goes out.
        if (textResponse != null) {
            mModel.acceptTermsOfUse(textResponse.getVersion());
        }
    }

    void onTextLoaded(TermsOfUseModel.TermsOfUseTextResponse response) {
        // A result that arrives after the view is detached is discarded and not cached.
        if (mView != null && response != null) {
            textResponse = response;
            mView.setLoading(false);
            mView.showTermsText(response.getText());
        }
    }

    void onTermsAcceptedSuccessfully() {
        if (mView != null) {
            if (mView.listener != null) {
                mView.listener.onTermsAccepted();
            }
            mView.dismiss();
        }
    }

    /**
     * Errors from either request end the same way: the listener hears of a rejection and the
     * dialog is dismissed.
     */
    void onError(String response) {
        Log.e(TAG, "TermsOfUse - error response:" + response);
        if (mView != null) {
            mView.setLoading(false);
            if (mView.listener != null) {
                mView.listener.onTermsRejected();
            }
            mView.dismiss();
        }
    }
}
