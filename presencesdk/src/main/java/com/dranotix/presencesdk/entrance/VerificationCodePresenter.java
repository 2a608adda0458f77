package com.dranotix.presencesdk.entrance;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.login.UserInfoManager;

/**
 * Holds the current state of the resend and submit buttons and pushes every change to the view.
 * setView must be called before start, which sets the title from the stored email and shows both
 * initial states. Resend goes IN_PROGRESS, then CODE_SENT, and back to INITIAL_STATE after the
 * view's delay, or straight back to INITIAL_STATE with an error dialog. Submit goes IN_PROGRESS,
 * then ENABLED_STATE, and either finishes the view or shows an error. Model callbacks check
 * getView() for null before using it.
 */
class VerificationCodePresenter extends BasePresenter<VerificationCodeContract.View>
        implements VerificationCodeContract.Presenter{

    enum SubmitButtonState {
        ENABLED_STATE, IN_PROGRESS, DISABLED_STATE
    }

    enum ResendButtonState {
        INITIAL_STATE, IN_PROGRESS, CODE_SENT
    }

    /**
     * The last states pushed to the view; start shows these.
     */
    private ResendButtonState resendBtnState;
    private SubmitButtonState submitBtnState;
    private VerificationCodeModel mModel;

    VerificationCodePresenter(VerificationCodeModel model) {
        // Submit starts disabled until a full-length code is typed; resend starts ready to tap.
        resendBtnState = ResendButtonState.INITIAL_STATE;
        submitBtnState = SubmitButtonState.DISABLED_STATE;
        this.mModel = model;
    }

    @Override
    public void start() {
        UserInfoManager.MemberInfo memberInfo = mModel.getArchticsMemberInfoFromStorage();
        // The title is set only when stored member info has a non-empty email; otherwise it is
        // left unchanged.
        if (memberInfo != null) {
            String email = memberInfo.getEmail();
            if (!mModel.isEmpty(email)) {
                getView().setEnterCodeTitle(email);
            }
        }

        getView().setSubmitButtonState(submitBtnState);
        getView().setResendButtonState(resendBtnState);
    }

    @Override
    public void onResendBtnClicked() {
        // Set before the request so the button shows its spinner and refuses taps while the
        // request runs.
        changeResendState(ResendButtonState.IN_PROGRESS);
        mModel.resendCode(
                response -> {
                    if (response.isSuccess()) {
                        onNewCodeSentSuccess();
                    } else {
                        onNewCodeSentError(response.getError());
                    }
                });

    }

    @Override
    public void onSubmitBtnClicked(String code) {
        changeSubmitState(SubmitButtonState.IN_PROGRESS);
        mModel.submitCode(code,
                response -> {
                    if (response.isSuccess()) {
                        onSubmitCodeSuccess();
                    } else {
                        onSubmitCodeError(response.getError());
                    }
                });
    }

    private void onNewCodeSentSuccess() {
        if (getView() != null) {
            changeResendState(ResendButtonState.CODE_SENT);
            // After CODE_SENT, the view runs this runnable after its delay (5 seconds in the
            // activity), which makes resend available again.
            getView().changeResendStateAfterXSecs(() ->
                    changeResendState(ResendButtonState.INITIAL_STATE));
        }
    }

    private void onNewCodeSentError(@Nullable String description) {
        if (getView() != null) {
            changeResendState(ResendButtonState.INITIAL_STATE);
            if (description != null) {
                getView().showError(description);
            }
        }
    }

    private void onSubmitCodeSuccess() {
        if (getView() != null) {
            // Re-enabled before finishing the view.
            changeSubmitState(SubmitButtonState.ENABLED_STATE);
            getView().finishWithSuccessResult();
        }
    }

    private void onSubmitCodeError(@Nullable String description) {
        if (getView() != null) {
            // Re-enabled so the user can retry. A null description resets the button without a
            // dialog, and the marker string is swapped for the localized wrong-code message.
            changeSubmitState(SubmitButtonState.ENABLED_STATE);

            if (description != null) {
                if (description.equals(VerificationCodeModel.WRONG_VALIDATION_STRING)) {
                    getView().showError(R.string.presence_sdk_wrong_verification_code);
                } else {
                    getView().showError(description);
                }
            }
        }
    }

    private void changeResendState(ResendButtonState state) {
        resendBtnState = state;
        // The state is recorded even when no view is attached.
        if (getView() != null) {
            getView().setResendButtonState(resendBtnState);
        }
    }

    private void changeSubmitState(SubmitButtonState state) {
        submitBtnState = state;
        if (getView() != null) {
            getView().setSubmitButtonState(state);
        }
    }
}
