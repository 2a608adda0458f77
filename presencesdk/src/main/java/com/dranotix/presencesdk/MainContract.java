package com.dranotix.presencesdk;

import com.dranotix.presencesdk.login.PresenceLoginListener;
import com.dranotix.presencesdk.login.TMLoginApi;

interface MainContract {

    /**
     * Each MainModel.Login value has a matching launch method here.
     */
    interface View {

        void launchModernAccounts();

        /**
         * This is the only launch method that takes a backend, because MainModel.getTypeOfLogin
         * sets a backend name only for the quick login choice.
         */
        void launchModernAccountsQuickLogin(TMLoginApi.BackendName backendName);

        void loadEventList(String token, String id);

        void launchSportsXR();

        void launchDualLogin();

        void launchFederated();

        void launchIdentity();

        /**
         * Load the entry screen
         */
        void loadEntrance();

    }

    interface Presenter {
        /**
         * Refreshes the view, optionally showing the login success or forced logout dialog.
         *
         * @param listener listener notified about login events
         */
        void refreshView(PresenceLoginListener listener, boolean showloginSuccessDialog, boolean showForceLogoutDialog);

        /**
         * Launch Login
         */
        void launchLogin();
    }
}
