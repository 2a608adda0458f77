/*
 * Drives the terms-of-use view. It shows loading, fetches the terms text through the model and
 * keeps the response. Accepting sends that response's version back to the model. Success, decline
 * and any error each end by notifying the view and dismissing it, and errors count as a rejection.
 */
package com.dranotix.presencesdk.entrance;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.util.Log;

class TermsOfUsePresenter extends BasePresenter<TermsOfUseContract.View> implements TermsOfUseContract.Presenter{

    private static final String TAG = "TermsOfUsePresenter";
    private TermsOfUseModel mModel;
    @Nullable
    private TermsOfUseModel.TermsOfUseTextResponse textResponse;

    TermsOfUsePresenter(TermsOfUseModel model) {
        this.mModel = model;
    }

    @Override
    public void start() {
        getView().setLoading(true);
        // A response with a non-null error is treated as a failure, even if it also carries text.
        mModel.loadTermsOfUse(response -> {
            if (response.getError() != null) {
                onError(response.getError());
            } else {
                onTextLoaded(response);
            }
        });
    }

    @Override
    public void acceptTerms() {
        if (textResponse != null) {
            mModel.acceptTermsOfUse(textResponse.getVersion(), error -> {
                if (error != null) {
                    onError(error);
                } else {
                    onTermsAcceptedSuccessfully();
                }
            });
        }
    }

    @Override
    public void declineTerms() {
        onTermsDeclined();
    }

    private void onTextLoaded(TermsOfUseModel.TermsOfUseTextResponse response) {
        // A null response or a detached view is ignored, so the view stays in its loading state.
        if (getView() != null && response != null) {
            this.textResponse = response;
            getView().setLoading(false);
            getView().showTermsText(response.getText());
        }
    }

    private void onTermsAcceptedSuccessfully() {
        if (getView() != null) {
            getView().onTermsAccepted();
            // Tells the view first and dismisses after, so the listener runs while the dialog is
            // still open.
            getView().dismissView();
        }
    }

    private void onTermsDeclined() {
        if (getView() != null) {
            getView().onTermsRejected();
            getView().dismissView();
        }
    }

    /**
     * Logs the error, then clears loading and reports a rejection before dismissing, so a failed
     * load or accept reads as a decline.
     */
    private void onError(String error) {
        Log.e(TAG, "TermsOfUse - error response:" + error);
        if (getView() != null) {
            getView().setLoading(false);
            getView().onTermsRejected();
            getView().dismissView();
        }
    }
}
