/*
 * Stand-in for an outside upgrade marketplace library (com.experience.android), which no registry
 * serves. A plain stand-in that offers nothing; own code written from the callers.
 * The "Fan experiences" page of a game or event.
 */
package com.experience.android.requests.doors;

import com.experience.android.model.TicketSystem;
import com.experience.android.requests.WebViewRequest;

public class FanExperienceRequest extends WebViewRequest {
    public FanExperienceRequest(TicketSystem ticketSystem, String eventId, boolean showTitle) {
        super("Fan experiences", eventId, showTitle);
    }
}
