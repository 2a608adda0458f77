package com.dranotix.presencesdk.login;

/**
 * A login listener inside the SDK that is also told when every login of a session has completed
 * (TmxLoginNotifier notifies with no method), so that it can move on to the event list.
 */
public interface PresenceInternalLoginListener extends PresenceLoginListener {

    void onLoginAllCompleted();
}
