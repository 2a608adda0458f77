/*
 * Stand-in for an outside upgrade marketplace library (com.experience.android), which no registry
 * serves. A plain stand-in that offers nothing; own code written from the callers.
 * The "Add tickets" page of a game or event.
 */
package com.experience.android.requests.doors;

import com.experience.android.requests.WebViewRequest;

public class AddTicketsRequest extends WebViewRequest {
    public AddTicketsRequest(String gameId, boolean showTitle) {
        super("Add tickets", gameId, showTitle);
    }
}
