/*
 * Fetches the terms through the model, hands the text to the view, and sends the accept for the
 * version that was loaded. The loaded response is kept so that acceptTerms can read its version.
 * Any load or accept error is logged and becomes a reject followed by dismissal.
 */
package com.dranotix.presencesdk.entrance;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.util.Log;

class TermsOfUsePresenter extends BasePresenter<TermsOfUseContract.View> implements
        TermsOfUseContract.Presenter {

    private final static String TAG = "TermsOfUsePresenter";

    private TermsOfUseModel mModel;
    /**
     * Null until a load succeeds; acceptTerms sends nothing while it is null.
     */
    @Nullable
    private TermsOfUseModel.TermsOfUseTextResponse textResponse;

    TermsOfUsePresenter(TermsOfUseModel model) {
        this.mModel = model;
    }

    @Override
    public void start() {
        getView().setLoading(true);
        mModel.loadTermsOfUse(termsResponse -> {
            // Error responses from the model, including those for empty or malformed bodies, end
            // in onError and are never displayed.
            if (termsResponse.getError() != null) {
                onError(termsResponse.getError());
                return;
            }

            onTextLoaded(termsResponse);
        });
    }

    @Override
    public void acceptTerms() {
        if (textResponse != null) {
            mModel.acceptTermsOfUse(textResponse.getVersion(), error -> {
                if (error != null) {
                    onError(error);
                    return;
                }

                onTermsAcceptedSuccessfully();
            });
        }
    }

    private void onTextLoaded(TermsOfUseModel.TermsOfUseTextResponse response) {
        // A null view means the screen has gone, so the response is neither kept nor shown.
        if (getView() == null || response == null) {
            return;
        }

        textResponse = response;
        getView().setLoading(false);
        getView().showTermsText(response.getText());
    }

    private void onTermsAcceptedSuccessfully() {
        if (getView() != null) {
            getView().onTermsAccepted();
            getView().dismissView();
        }
    }

    private void onError(String error) {
        Log.e(TAG, "TermsOfUse - error response:" + error);

        if (getView() != null) {
            getView().setLoading(false);
            getView().onTermsRejected();
            getView().dismissView();
        }
    }
}
