/*
 * Pairs a presenter, which starts login and refreshes from login state, with a view that opens a
 * login flow, the entrance or an event list.
 */
package com.dranotix.presencesdk;

import com.dranotix.presencesdk.login.PresenceLoginListener;

interface MainContract {

	interface Presenter{
		void launchLogin();
		void refreshView(PresenceLoginListener presenceLoginListener, boolean isLoggedIn, boolean on);
	}

	interface View {
		void launchModernAccounts();
		void loadEntrance();
		void launchDualLogin();
		void launchFederated();
        void loadEventList(String crmGroupId, String tmSso);

	}
}
