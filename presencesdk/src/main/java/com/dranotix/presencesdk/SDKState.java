package com.dranotix.presencesdk;

/**
 * The screen the SDK shows to the fan, as MainView reports it through PresenceSDK.getSdkState().
 * A relogin returns to the state that was shown before the session expired.
 */
public enum SDKState {
    EventList,
    Login,
    Resale,
    SystemDialog,
    Tickets,
    Transfer,
    Unknown
}
