package com.dranotix.presencesdk.entrance;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.util.Consumer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.TmxGlobalConstants;

/**
 * Turns raw api responses into typed results. Every path in the consumers below passes a result to
 * the caller's consumer.
 */
class TermsOfUseModel {

    private static final String TERMS_OF_USE_PATH = "/member/account/termsOfUse.json";
    private TermsOfUseApi mApi;

    TermsOfUseModel(TermsOfUseApi api) {
        this.mApi = api;
    }

    @VisibleForTesting
    String getTermsOfUseUrl() {
        return TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG +
                TERMS_OF_USE_PATH;
    }

    /**
     * Load the current active Terms of Use text and version to display to the user. The response
     * is given in a {@link TermsOfUseTextResponse} to be consumed by an instance of {@link
     * Consumer}. If there's an error then {@link TermsOfUseTextResponse#getError()} will be
     * populated.
     *
     * @param consumer the consumer that will receive the textResponse to the terms of use network
     * request.
     */
    void loadTermsOfUse(Consumer<TermsOfUseTextResponse> consumer) {
        Consumer<TermsOfUseApi.Response> modelConsumer = response -> {
            // An empty error string counts as no error and falls through to the body checks.
            if (response.getError() != null && response.getError().length() != 0) {
                consumer.accept(createTermsOfUseErrorResponse(response.getError()));
                return;
            }

            if (isEmpty(response.getResponse())) {
                consumer.accept(createTermsOfUseErrorResponse("Empty response"));
                return;
            }

            // Parse exceptions are swallowed. A body that fails to parse, or parses to null, is
            // reported as "Malformed response".
            final Gson gson = new GsonBuilder().create();
            TermsOfUseTextResponse termsOfUseTextResponse = null;
            try {
                // Gson maps unannotated fields by name, so a JSON "error" field also fills error
                // and makes the presenter treat the load as failed.
                termsOfUseTextResponse = gson.fromJson(response.getResponse(),
                        TermsOfUseTextResponse.class);
            } catch (Exception ignored) {
            }

            if (termsOfUseTextResponse != null) {
                consumer.accept(termsOfUseTextResponse);
            } else {
                consumer.accept(createTermsOfUseErrorResponse("Malformed response"));
            }
        };

        mApi.loadTermsOfUse(getTermsOfUseUrl(), modelConsumer);
    }

    /**
     * Send an accept terms of use request for the given terms version to the server and populate
     * the acceptTermsConsumer with null if the request is successful or with an error message if
     * the request failed.
     *
     * @param termsVersion the version of the terms accepted by the user
     * @param acceptTermsConsumer the consumer to be given the null or error
     */
    void acceptTermsOfUse(String termsVersion, Consumer<String> acceptTermsConsumer) {
        Consumer<TermsOfUseApi.Response> modelConsumer = response -> {
            // Unlike loading, any non-null error, even an empty one, counts as a failed accept.
            if (response.getError() != null) {
                acceptTermsConsumer.accept(response.getError());
                return;
            }

            acceptTermsConsumer.accept(null);
        };

        mApi.acceptTermsOfUse(termsVersion, modelConsumer);
    }

    private TermsOfUseTextResponse createTermsOfUseErrorResponse(String errorMsg) {
        final TermsOfUseTextResponse textResponse = new TermsOfUseTextResponse();
        textResponse.setError(errorMsg);
        return textResponse;
    }

    private boolean isEmpty(@Nullable CharSequence s) {
        return s == null || s.length() == 0;
    }


    /**
     * Holder for a Terms of Use entity and possible errors as returned by the service.
     */
    static class TermsOfUseTextResponse {
        @SerializedName("version")
        private String version;
        @SerializedName("text")
        private String text;
        private String error;

        public TermsOfUseTextResponse() {

        }

        public String getVersion() {
            return version;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public String getError() {
            return error;
        }

        public void setError(final String error) {
            this.error = error;
        }
    }
}
