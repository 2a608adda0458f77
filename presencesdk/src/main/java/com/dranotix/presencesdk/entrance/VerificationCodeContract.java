package com.dranotix.presencesdk.entrance;

import androidx.annotation.StringRes;

/**
 * This interface defines the behavior of the Presenter and View associated with the Verification code activity.
 */
interface VerificationCodeContract {
    /**
     * Implemented by VerificationCodeActivity; the presenter drives the title, both buttons,
     * errors and finishing through these calls.
     */
    interface View {
        void setEnterCodeTitle(String title);

        void setSubmitButtonState(VerificationCodePresenter.SubmitButtonState state);

        void setResendButtonState(VerificationCodePresenter.ResendButtonState state);

        void finishWithSuccessResult();

        void changeResendStateAfterXSecs(Runnable runnable);

        void showError(String description);

        void showError(@StringRes int resource);
    }

    interface Presenter {
        void start();

        void onResendBtnClicked();

        void onSubmitBtnClicked(String code);
    }
}
