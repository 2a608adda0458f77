/*
 * Stand-in for the maker's resale screens library (com.dranotix.mobile.resalesdk), which no registry
 * serves. Own code written from the callers: what the resale screens tell the program as the user
 * moves through them. Each Activity passed is the resale screen itself.
 */
package com.dranotix.mobile.resalesdk;

import android.app.Activity;

public interface ResaleSdkNavigationListener {
    /** The user started an operation on a resale page. */
    Void onPageAction();

    /** A resale page was shown. */
    Void onPageViewed();

    /** The user finished a resale transaction and pressed done. */
    void done(Activity activity);

    void jumpToEvent(Activity activity, String eventId);

    void openInChromeCustomTab(Activity activity, String url);

    /** The user cancelled a listing. */
    void jumpToActiveListingPage(Activity activity);
}
