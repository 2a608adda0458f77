/*
 * Splits the main screen into a presenter, which decides which login flow to start or what to
 * show, and a view, which launches that flow or loads the event list or entrance.
 */
package com.dranotix.presencesdk;

import com.dranotix.presencesdk.login.PresenceLoginListener;
import com.dranotix.presencesdk.login.TMLoginApi;

interface MainContract {
    interface Presenter {
        void launchLogin();

        void refreshView(PresenceLoginListener loginListener,
                         boolean isLoggedIn, boolean needSwitchFireWeb);
    }

    interface View {
        void launchModernAccountsQuickLogin(TMLoginApi.BackendName backendName);

        void launchModernAccounts();

        void launchDualLogin();

        void launchFederated();

        void loadEventList(String access_token, String refresh_token);

        void loadEntrance();
    }
}
