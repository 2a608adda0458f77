/*
 * Stand-in for an outside upgrade marketplace library (com.experience.android), which no registry
 * serves. A plain stand-in that offers nothing; own code written from the callers.
 * The "Sit with friends" page of a game or event.
 */
package com.experience.android.requests.doors;

import com.experience.android.requests.WebViewRequest;

public class SitWithFriendsDoorRequest extends WebViewRequest {
    public SitWithFriendsDoorRequest(String gameId) {
        super("Sit with friends", gameId, true);
    }
}
