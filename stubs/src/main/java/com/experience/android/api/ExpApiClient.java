/*
 * Stand-in for an outside upgrade marketplace library (com.experience.android), which no registry
 * serves. A plain stand-in that offers nothing; own code written from the callers.
 * The marketplace's API client: it is bound to the first member it answers for (until
 * ExperienceSDK.logout) and, offering nothing, answers each event with no game and no products.
 */
package com.experience.android.api;

import com.experience.android.exception.ExperienceException;
import com.experience.android.model.TicketSystem;
import com.experience.android.model.UserInfo;
import com.experience.android.model.api.EventInfoResponse;
import com.experience.android.model.api.ProductInfosResponse;

import java.util.ArrayList;
import java.util.List;

public class ExpApiClient {
    private String memberAccountId;

    public synchronized List<EventInfoResponse> getEventInfos(List<String> eventIds, TicketSystem ticketSystem,
                                                              UserInfo userInfo) throws ExperienceException {
        String accountId = userInfo == null ? null : userInfo.getUserAccountId();
        if (accountId == null || accountId.isEmpty()) {
            throw new ExperienceException("The marketplace answers signed-in members only");
        }
        if (memberAccountId == null) {
            memberAccountId = accountId;
        } else if (!memberAccountId.equals(accountId)) {
            throw new ExperienceException("Another member is signed in to the marketplace");
        }
        List<EventInfoResponse> infos = new ArrayList<>();
        for (String eventId : eventIds) {
            infos.add(new EventInfoResponse(eventId, null, new ProductInfosResponse(null, null, null)));
        }
        return infos;
    }
}
