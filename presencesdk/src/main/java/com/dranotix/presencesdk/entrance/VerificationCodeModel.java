/*
 * Sits between the API and the presenter. It builds the account-link URL used by both calls, and
 * it wraps each callback so that a raw error body is reduced to a single user-facing description
 * or to null. For submit, one specific error code is replaced by the WRONG_VALIDATION_STRING
 * marker. It also reads the stored Archtics member info for the screen title.
 */
package com.dranotix.presencesdk.entrance;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.util.Consumer;

import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.presencesdk.common.ErrorResponse;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.UserInfoManager;

class VerificationCodeModel {

    /**
     * Marker placed in the error field when the submit error code matches WRONG_VALIDATION_CODE;
     * the presenter compares against it and shows a localized message instead.
     */
    static final String WRONG_VALIDATION_STRING = "WRONG_VALIDATION_STRING";
    /**
     * Compared with == against the errorCode of the first parsed error.
     */
    private static final double WRONG_VALIDATION_CODE = 5000.0;
    private VerificationCodeApi mApi;
    private UserInfoManager mUserInfoManager;

    VerificationCodeModel(VerificationCodeApi api, UserInfoManager userInfoManager) {
        this.mApi = api;
        this.mUserInfoManager = userInfoManager;
    }

    @VisibleForTesting
    String getAccountLinkUrl() {
        // Base URL + config path + "/postings/accountlink"; the same endpoint serves both resend
        // (GET) and submit (POST).
        return TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG
                + "/postings/accountlink";
    }

    void resendCode(Consumer<VerificationCodeApi.Response> consumer) {
        Consumer<VerificationCodeApi.Response> modelConsumer =
                response -> {
                    // A success is passed through unchanged.
                    if (response.isSuccess()) {
                        consumer.accept(response);
                        return;
                    }

                    // A failure is reduced to one description: a non-empty body that parses into
                    // at least one error gives that first error's description. A null or empty
                    // body, or one that yields no errors, gives a null error, and the presenter
                    // then shows no dialog.
                    if (!isEmpty(response.getError())) {
                        ErrorResponse errorResponse =
                                ErrorResponse.errorFromJson(response.getError());

                        if (errorResponse != null && errorResponse.errors != null &&
                                !errorResponse.errors.isEmpty()) {
                            String description = errorResponse.errors.get(0).description;
                            consumer.accept(response.setNewError(description));
                        } else {
                            consumer.accept(response.setNullError());
                        }
                    } else {
                        consumer.accept(response.setNullError());
                    }
                };

        mApi.resendCode(getAccountLinkUrl(), modelConsumer);
    }

    void submitCode(String code, Consumer<VerificationCodeApi.Response> consumer) {
        Consumer<VerificationCodeApi.Response> modelConsumer =
                response -> {
                    if (response.isSuccess()) {
                        consumer.accept(response);
                        return;
                    }

                    if (!isEmpty(response.getError())) {
                        ErrorResponse errorResponse =
                                ErrorResponse.errorFromJson(response.getError());

                        if (errorResponse != null && errorResponse.errors != null &&
                                !errorResponse.errors.isEmpty()) {
                            // Only the first error is checked: if its code matches, the
                            // description is replaced by the marker, otherwise the description is
                            // passed on.
                            if (errorResponse.errors.get(0).errorCode == WRONG_VALIDATION_CODE) {
                                consumer.accept(response.setNewError(WRONG_VALIDATION_STRING));
                            } else {
                                String description = errorResponse.errors.get(0).description;
                                consumer.accept(response.setNewError(description));
                            }
                        } else {
                            consumer.accept(response.setNullError());
                        }
                    } else {
                        consumer.accept(response.setNullError());
                    }
                };

        mApi.submitCode(getAccountLinkUrl(), code, modelConsumer);
    }


    /**
     * Used by the presenter for the email in the title; the presenter handles a null result.
     */
    UserInfoManager.MemberInfo getArchticsMemberInfoFromStorage() {
        return mUserInfoManager.getMemberInfoFromStorage(TMLoginApi.BackendName.ARCHTICS);
    }

    /**
     * Returns true if the sequence is null or has zero length.
     */
    boolean isEmpty(@Nullable CharSequence str) {
        return str == null || str.length() == 0;
    }
}
