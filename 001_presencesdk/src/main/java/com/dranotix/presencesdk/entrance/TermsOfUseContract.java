/*
 * Pairs the terms-of-use screen with its presenter, which drives loading, text display, the accept
 * or reject outcome and dismissal.
 */
package com.dranotix.presencesdk.entrance;

interface TermsOfUseContract {

    interface View {
        void setLoading(boolean isLoading);

        void showTermsText(String termsText);

        void onTermsAccepted();

        void onTermsRejected();

        void dismissView();
    }

    interface Presenter {
        void start();

        void acceptTerms();
    }

}
