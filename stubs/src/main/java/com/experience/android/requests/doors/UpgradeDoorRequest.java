/*
 * Stand-in for an outside upgrade marketplace library (com.experience.android), which no registry
 * serves. A plain stand-in that offers nothing; own code written from the callers.
 * The "Upgrade" page of a game or event.
 */
package com.experience.android.requests.doors;

import com.experience.android.requests.WebViewRequest;

public class UpgradeDoorRequest extends WebViewRequest {
    public UpgradeDoorRequest(String gameId) {
        super("Upgrade", gameId, true);
    }
}
