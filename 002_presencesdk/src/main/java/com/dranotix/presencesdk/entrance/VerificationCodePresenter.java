/*
 * Holds the verification screen's button states and drives the flow between the activity and
 * VerificationCodeModel. The activity attaches and detaches itself through onTakeView, and each
 * attach pushes the stored states back so a recreated screen shows the same states. A button click
 * moves that button into its in-progress state and starts a model request; the model's callbacks
 * then move states on, show errors or finish the screen. Every callback does nothing while no view
 * is attached. A main-thread handler returns the resend button to its initial state 5000 ms after
 * a code is sent.
 */
package com.dranotix.presencesdk.entrance;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.common.ErrorResponse;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.UserInfoManager;

class VerificationCodePresenter {
    /**
     * Compared with the first error's code after a failed submit; a match shows the app's own
     * wrong-code message instead of the server's description.
     */
    private static final double WRONG_VALIDATION_CODE = 5000;
    /**
     * The delay in milliseconds given to postDelayed: 5000 ms is five seconds of "code sent"
     * before resend is offered again.
     */
    private static final long RESEND_CODE_BACK_TO_INITIAL_TIME = 5000;

    @Nullable
    private VerificationCodeActivity view;
    private VerificationCodeModel model;
    private ResendButtonState resendBtnState = ResendButtonState.INITIAL_STATE;
    /**
     * Submit starts disabled, matching an empty code field.
     */
    private SubmitButtonState submitBtnState = SubmitButtonState.DISABLED_STATE;
    @Nullable
    private Handler handler;

    VerificationCodePresenter(Context context) {
        model = new VerificationCodeModel(context, this);
    }

    void onTakeView(VerificationCodeActivity view) {
        this.view = view;
        refreshView();
    }

    private void refreshView() {
        if (view != null) {
            // A fresh handler is made on each attach; it runs its callbacks on the main thread,
            // where views may be touched.
            handler = new Handler(Looper.getMainLooper());
            UserInfoManager.MemberInfo memberInfo = UserInfoManager.getInstance(view).getMemberInfoFromStorage(TMLoginApi.BackendName.ARCHTICS);
            if (memberInfo != null) {
                String email = memberInfo.getEmail();

                if (!TextUtils.isEmpty(email)) {
                    view.setEnterCodeTitle(email);
                }
            }
            view.setSubmitButtonState(submitBtnState);
            view.setResendButtonState(resendBtnState);
            // Detaching removed any pending reset, so a screen reattached in CODE_SENT schedules a
            // fresh full five-second delay.
            if (resendBtnState == ResendButtonState.CODE_SENT) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeResendState(ResendButtonState.INITIAL_STATE);
                    }
                }, RESEND_CODE_BACK_TO_INITIAL_TIME);
            }
        } else if (handler != null) {
            // Clearing every callback stops a pending reset from running while no screen is shown.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    void onResendBtnClicked() {
        // With no view attached the click is ignored and no request starts.
        if (view != null) {
            changeResendState(ResendButtonState.IN_PROGRESS);
            model.resendCode();
        }
    }

    void onSubmitBtnClicked(String code) {
        if (view != null) {
            changeSubmitState(SubmitButtonState.IN_PROGRESS);
            model.submitCode(code);
        }
    }

    void onNewCodeSentSuccess() {
        if (view != null) {
            // Because a view is attached here, refreshView has already created the handler; the
            // null check only guards against a detach.
            changeResendState(ResendButtonState.CODE_SENT);

            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeResendState(ResendButtonState.INITIAL_STATE);
                    }
                }, RESEND_CODE_BACK_TO_INITIAL_TIME);
            }
        }
    }

    void onNewCodeSentError(@Nullable String error) {
        if (view != null) {
            // Resend becomes available again first, and then the error is shown. No dialog appears
            // when the body is empty, cannot be parsed or holds no errors; only the first error is
            // shown.
            changeResendState(ResendButtonState.INITIAL_STATE);
            if (!TextUtils.isEmpty(error)) {
                ErrorResponse errorResponse = ErrorResponse.errorFromJson(error);
                if (errorResponse != null && errorResponse.errors != null && !errorResponse.errors.isEmpty()) {
                    String description = errorResponse.errors.get(0).description;
                    view.showError(description);
                }
            }
        }
    }

    /**
     * Submit is re-enabled before the screen closes with RESULT_OK; if no view is attached the
     * result is dropped and the stored state stays IN_PROGRESS.
     */
    void onSubmitCodeSuccess() {
        if (view != null) {
            changeSubmitState(SubmitButtonState.ENABLED_STATE);
            view.finishWithSuccessResult();
        }
    }

    void onSubmitCodeError(@Nullable String error) {
        if (view != null) {
            // Submit is re-enabled so the user can try again; the same rules as for resend decide
            // whether a dialog appears.
            changeSubmitState(SubmitButtonState.ENABLED_STATE);
            if (!TextUtils.isEmpty(error)) {
                ErrorResponse errorResponse = ErrorResponse.errorFromJson(error);
                if (errorResponse != null && errorResponse.errors != null && !errorResponse.errors.isEmpty()) {
                    String description;
                    if (errorResponse.errors.get(0).errorCode == WRONG_VALIDATION_CODE) {
                        description = view.getString(R.string.presence_sdk_wrong_verification_code);
                    } else {
                        description = errorResponse.errors.get(0).description;
                    }
                    view.showError(description);
                }
            }
        }
    }

    private void changeResendState(ResendButtonState state) {
        // The state is stored even with no view attached, so the next onTakeView shows it.
        resendBtnState = state;
        if (view != null) {
            view.setResendButtonState(resendBtnState);
        }
    }

    private void changeSubmitState(SubmitButtonState state) {
        submitBtnState = state;
        if (view != null) {
            view.setSubmitButtonState(state);
        }
    }

    enum ResendButtonState {
        INITIAL_STATE,
        IN_PROGRESS,
        CODE_SENT
    }

    enum SubmitButtonState {
        ENABLED_STATE,
        IN_PROGRESS,
        DISABLED_STATE
    }
}
