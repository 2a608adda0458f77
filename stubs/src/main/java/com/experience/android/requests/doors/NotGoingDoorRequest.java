/*
 * Stand-in for an outside upgrade marketplace library (com.experience.android), which no registry
 * serves. A plain stand-in that offers nothing; own code written from the callers.
 * The "Not going" page of a game or event.
 */
package com.experience.android.requests.doors;

import com.experience.android.requests.WebViewRequest;

public class NotGoingDoorRequest extends WebViewRequest {
    public NotGoingDoorRequest(String gameId) {
        super("Not going", gameId, true);
    }
}
