/*
 * Contract for requesting posting policy, checking whether a usable cached policy exists, and
 * marking it stale. Results arrive through PostingPolicyListener.
 */
package com.dranotix.presencesdk.resale.posting;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;

import java.util.List;

public interface PostingPolicyRepo {
    void getPostingPolicy(final boolean isHostEvent, final List<TmxEventTicketsResponseBody.EventTicket> eventTicketList);

    void getPostingPolicy(final boolean isHostEvent, final List<TmxEventTicketsResponseBody.EventTicket> eventTicketList, final PostingPolicyListener postingPolicyListener);

    boolean isPostingPolicyLoaded();

    void setPolicyDirty(boolean isDirty);

    /**
     * Callbacks are split by backend: a host request reports through the host pair, and an
     * Archtics request through the Archtics pair.
     */
    interface PostingPolicyListener {
        void onPostingPolicyRequested();

        void onHostPolicyReceived();

        void onHostPolicyError(int errorCode, String error);

        void onArchticsPolicyReceived();

        void onArchticsPolicyError(int errorCode, String error);
    }
}
