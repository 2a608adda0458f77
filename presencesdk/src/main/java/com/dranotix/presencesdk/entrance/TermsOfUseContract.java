/*
 * Pairs a terms-of-use view (loading state, text, outcome callbacks, dismissal) with a presenter
 * that loads, accepts or declines.
 */
package com.dranotix.presencesdk.entrance;

interface TermsOfUseContract {

    interface View {
        void onTermsAccepted();
        void onTermsRejected();
        void setLoading(boolean loading);

        void showTermsText(String terms);
        void dismissView();

    }

    interface Presenter {
        void start();
        void acceptTerms();
        void declineTerms();
    }
}
