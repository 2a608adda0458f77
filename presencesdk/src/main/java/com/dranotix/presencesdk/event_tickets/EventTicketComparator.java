/*
 * Orders event tickets for display. Transfer status decides first, then posting status, then
 * section, row and seat labels, with digit runs compared by numeric value. compare ranks TRANSFER
 * PENDING ahead of TRANSFER COMPLETE ahead of all other tickets, and among the rest ranks POSTED,
 * then PENDING POSTED, then SOLD, then everything else. Tickets that share one of these statuses
 * fall through to compareTicketsBySecRowSeat. compareAlfanumerical is public and static so the
 * label ordering can be tested on its own.
 */
package com.dranotix.presencesdk.event_tickets;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;

import java.util.Comparator;

/**
 * A class used as a comparator for sorting the tickets received.
 */
public class EventTicketComparator implements Comparator<EventTicket> {
    @Override
    public int compare(final EventTicket ticket1, final EventTicket ticket2) {

        // This first branch needs both statuses to be the exact same string and one of the two
        // transfer values. Otherwise the case-insensitive checks below decide: ticket1 pending
        // against ticket2 "TRANSFER COMPLETE" returns -1. Null or other transfer statuses move on
        // to the posting rules.
        if (ticket1.mTransferStatus != null && ticket2.mTransferStatus != null && ticket1.mTransferStatus.equals(ticket2.mTransferStatus) && (ticket1.mTransferStatus.equalsIgnoreCase("TRANSFER PENDING") || ticket1.mTransferStatus.equalsIgnoreCase("TRANSFER COMPLETE"))) {
            return compareTicketsBySecRowSeat(ticket1, ticket2);
        } else if (ticket1.mTransferStatus != null && (ticket1.mTransferStatus.equalsIgnoreCase("TRANSFER PENDING"))) {
            return -1;
        } else if (ticket2.mTransferStatus != null && (ticket2.mTransferStatus.equalsIgnoreCase("TRANSFER PENDING"))) {
            return 1;
        } else if (ticket1.mTransferStatus != null && ticket1.mTransferStatus.equalsIgnoreCase("TRANSFER COMPLETE")) {
            return -1;
        } else if (ticket2.mTransferStatus != null && ticket2.mTransferStatus.equalsIgnoreCase("TRANSFER COMPLETE")) {
            return 1;
        }
        // then by posting status
        if (ticket1.mPostingStatus != null && ticket2.mPostingStatus != null && ticket1.mPostingStatus.equals(ticket2.mPostingStatus) && (ticket1.mPostingStatus.equalsIgnoreCase("POSTED") || ticket1.mPostingStatus.equalsIgnoreCase("PENDING POSTED") || ticket1.mPostingStatus.equalsIgnoreCase("SOLD"))) {
            return compareTicketsBySecRowSeat(ticket1, ticket2);
        } else if (ticket1.mPostingStatus != null && ticket1.mPostingStatus.equalsIgnoreCase("POSTED")) {
            return -1;
        } else if (ticket2.mPostingStatus != null && ticket2.mPostingStatus.equalsIgnoreCase("POSTED")) {
            return 1;
        } else if (ticket1.mPostingStatus != null && ticket1.mPostingStatus.equalsIgnoreCase("PENDING POSTED")) {
            return -1;
        } else if (ticket2.mPostingStatus != null && ticket2.mPostingStatus.equalsIgnoreCase("PENDING POSTED")) {
            return 1;
        } else if (ticket1.mPostingStatus != null && ticket1.mPostingStatus.equalsIgnoreCase("SOLD")) {
            return -1;
        } else if (ticket2.mPostingStatus != null && ticket2.mPostingStatus.equalsIgnoreCase("SOLD")) {
            return 1;
        }

        // Reached when no transfer or posting status decided the order. For example, two tickets
        // with null statuses are ordered only by section, row and seat.
        return compareTicketsBySecRowSeat(ticket1, ticket2);
    }

    /**
     * Compares for same priority tickets.
     *
     * @param ticket1 Ticket #1.
     * @param ticket2 Ticket #2.
     * @return Zero or negative/positive int according to comparison
     */
    private int compareTicketsBySecRowSeat(final EventTicket ticket1, final EventTicket ticket2) {
        // Section decides first, then row, then seat; the first non-zero result wins, and 0 means
        // all three labels compare equal.
        int result = compareAlfanumerical(ticket1.mSectionLabel, ticket2.mSectionLabel);
        if (result != 0) {
            return result;
        }
        result = compareAlfanumerical(ticket1.mRowLabel, ticket2.mRowLabel);
        if (result != 0) {
            return result;
        }
        result = compareAlfanumerical(ticket1.mSeatLabel, ticket2.mSeatLabel);
        if (result != 0) {
            return result;
        }

        return result;
    }

    /**
     * Compares two alfanumerical strings with numerical value priority.
     *
     * @param a1 First alfanumerical string.
     * @param a2 Second alfanumerical string.
     * @return Zero, negative or positive integer according to comparison result.
     */
    @VisibleForTesting
    public static int compareAlfanumerical(String a1, String a2) {
        // TextUtils.isEmpty treats null as empty, and empty labels sort first, so a ticket without
        // a section comes before one with section "A".
        if (TextUtils.isEmpty(a1) && !TextUtils.isEmpty(a2)) return -1;
        if (!TextUtils.isEmpty(a1) && TextUtils.isEmpty(a2)) return 1;
        if (TextUtils.isEmpty(a1) && TextUtils.isEmpty(a2)) return 0;
        // The loop body moves i forward: by one for matching non-digits, or past a digit run. When
        // only one string still has a character at i, the shorter string sorts first: "AB" against
        // "A" reaches i = 1 and returns 1.
        for (int i = 0; i < a1.length() || i < a2.length(); ) {
            if (i < a1.length() && i >= a2.length()) {
                return 1;
            }
            if (i >= a1.length() && i < a2.length()) {
                return -1;
            }
            char c1 = a1.charAt(i);
            char c2 = a2.charAt(i);
            // At the same position a digit sorts before a non-digit, so "1A" comes before "A1".
            if (Character.isDigit(c1) && !Character.isDigit(c2)) {
                return -1;
            } else if (!Character.isDigit(c1) && Character.isDigit(c2)) {
                return 1;
            } else if (!Character.isDigit(c1) && !Character.isDigit(c2)) {
                if (c1 != c2) {
                    // Non-digits compare by char code: 'B' against 'A' gives signum(1) = 1.
                    return (int) Math.signum((double) c1 - (double) c2);
                } else {
                    i++;
                }
            } else {
                // Both characters are digits, so each string's digit run from i is collected and
                // parsed. "A9" against "A10" compares 9 with 10 and returns -1, where plain
                // character order would put "A10" first.
                StringBuilder n1 = new StringBuilder();
                StringBuilder n2 = new StringBuilder();
                int newI1 = i + 1;
                int newI2 = i + 1;
                for (int j = i; j < a1.length(); j++) {
                    char nc = a1.charAt(j);
                    if (!Character.isDigit(nc)) {
                        newI1 = j;
                        break;
                    }
                    n1.append(nc);
                }
                for (int j = i; j < a2.length(); j++) {
                    char nc = a2.charAt(j);
                    if (!Character.isDigit(nc)) {
                        newI2 = j;
                        break;
                    }
                    n2.append(nc);
                }
                long diff = Long.parseLong(n1.toString()) - Long.parseLong(n2.toString());
                if (diff != 0) {
                    return (int) Math.signum((double) diff);
                }
                // i moves to the larger run end index. For "10B" against "10A" both runs end at
                // index 2, where 'B' beats 'A' and the result is 1.
                i = Math.max(newI1, newI2);
            }
        }
        // both strings fully consumed without a difference
        return 0;
    }
}
