/*
 * Orders event tickets for display. Tickets whose transfer status is pending come first, then
 * transfer complete, then posting status POSTED, PENDING POSTED and SOLD in that order, and all
 * others last, with status names matched ignoring case. When two tickets share the same recognized
 * status, or neither has one, they are ordered by section, then row, then seat label. Labels are
 * compared so that digit runs count as numbers, digits come before letters, and empty labels come
 * before non-empty ones.
 */
package com.dranotix.presencesdk.event_tickets;

import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.util.Comparator;

public class EventTicketComparator implements Comparator<TmxEventTicketsResponseBody.EventTicket> {
	@Override
	public int compare(TmxEventTicketsResponseBody.EventTicket o1, TmxEventTicketsResponseBody.EventTicket o2) {
		// Two tickets with the same transfer status, compared with equals, and that status pending
		// or complete, are ordered by location only.
		if (o1.mTransferStatus != null && o2.mTransferStatus != null && o1.mTransferStatus
				.equals(o2.mTransferStatus) && (o1.mTransferStatus.equalsIgnoreCase("TRANSFER PENDING") || o1.mTransferStatus
				.equalsIgnoreCase("TRANSFER COMPLETE"))) {
			// Order by section row & seat
			return compareTicketsBySecRowSeat(o1, o2);
		} else if (o1.mTransferStatus != null && o1.mTransferStatus.equalsIgnoreCase("TRANSFER PENDING")) {
			return -1;
		} else if (o2.mTransferStatus != null && o2.mTransferStatus.equalsIgnoreCase("TRANSFER PENDING")) {
			return 1;
		} else if (o1.mTransferStatus != null && o1.mTransferStatus.equalsIgnoreCase("TRANSFER COMPLETE")) {
			return -1;
		} else if (o2.mTransferStatus != null && o2.mTransferStatus.equalsIgnoreCase("TRANSFER COMPLETE")) {
			return 1;
		} else if (o1.mPostingStatus != null && o2.mPostingStatus != null && o1.mPostingStatus
				.equals(o2.mPostingStatus) && (o1.mPostingStatus.equalsIgnoreCase("POSTED") || o1.mPostingStatus
				.equalsIgnoreCase("PENDING POSTED") || o1.mPostingStatus.equalsIgnoreCase("SOLD"))) {
			return compareTicketsBySecRowSeat(o1, o2);
		} else if (o1.mPostingStatus != null && o1.mPostingStatus.equalsIgnoreCase("POSTED")) {
			return -1;
		} else if (o2.mPostingStatus != null && o2.mPostingStatus.equalsIgnoreCase("POSTED")) {
			return 1;
		} else if (o1.mPostingStatus != null && o1.mPostingStatus.equalsIgnoreCase("PENDING POSTED")) {
			return -1;
		} else if (o2.mPostingStatus != null && o2.mPostingStatus.equalsIgnoreCase("PENDING POSTED")) {
			return 1;
		} else if (o1.mPostingStatus != null && o1.mPostingStatus.equalsIgnoreCase("SOLD")) {
			return -1;
		} else if (o2.mPostingStatus != null && o2.mPostingStatus.equalsIgnoreCase("SOLD")) {
			return 1;
		} else {
			return compareTicketsBySecRowSeat(o1, o2);
		}
	}

	/**
	 * Each level is compared only when the one before it ties. Sections "A" and "B" decide at
	 * once, while equal sections and rows fall through to the seat.
	 */
	private int compareTicketsBySecRowSeat(TmxEventTicketsResponseBody.EventTicket ticket1,
			TmxEventTicketsResponseBody.EventTicket ticket2) {
		// Comparing sections
		int comparisonResult = compareAlfanumerical(ticket1.mSectionLabel, ticket2.mSectionLabel);
		if (comparisonResult != 0) {
			return comparisonResult;
		}
		// Comparing rows
		comparisonResult = compareAlfanumerical(ticket1.mRowLabel, ticket2.mRowLabel);
		if (comparisonResult != 0) {
			return comparisonResult;
		}
		//Comparing seats
		comparisonResult = compareAlfanumerical(ticket1.mSeatLabel, ticket2.mSeatLabel);
		return comparisonResult;
	}

	@VisibleForTesting public static int compareAlfanumerical(String o1, String o2) {

		// In case of an empty default (o1) is smaller
		if (TextUtils.isEmpty(o1) && !TextUtils.isEmpty(o2)) {
			return -1;
		} else if (!TextUtils.isEmpty(o1) && TextUtils.isEmpty(o2)) {// empty default (o2) is smaller
			return 1;
		} else if (TextUtils.isEmpty(o1) && TextUtils.isEmpty(o2)) {// both are the same
			return 0;
		}

		// By this point both strings are non-empty, and one shared index walks both of them.
		int i = 0;
		// The loop stops once o1 is used up while o2 still has characters, which falls through to
		// the final -1. For example, "12" sorts before "12A".
		while (i < o1.length() || i >= o2.length()) {

			// In case of different length.. longer one wins..
			if (i < o1.length() && i >= o2.length()) {
				return 1;
			} else if (i >= o1.length() && i >= o2.length()) {
				return 0;
			}

			char char1 = o1.charAt(i);
			char char2 = o2.charAt(i);

			if (Character.isDigit(char1) && !Character.isDigit(char2)) {
				// Digits goes first
				return -1;
			}

			if (!Character.isDigit(char1) && Character.isDigit(char2)) {
				// Digits goes first
				return 1;
			}

			// Only pairs where both characters are digits reach this branch, because mixed pairs
			// returned above.
			if (Character.isDigit(char1) || Character.isDigit(char2)) {// both are digits let's compare them as numbers

				StringBuilder subn1 = new StringBuilder();
				StringBuilder subn2 = new StringBuilder();

				// A digit run reaching the end of its string only advances the index by one
				int newI1 = i + 1;
				int newI2 = i + 1;
				char char_j;

				for (int j = i; j < o1.length(); j++) {
					char_j = o1.charAt(j);
					if (Character.isDigit(char_j)) {
						subn1.append(char_j);
					} else {
						newI1 = j;
						break;
					}
				}

				for (int j = i; j < o2.length(); j++) {
					char_j = o2.charAt(j);
					if (Character.isDigit(char_j)) {
						subn2.append(char_j);
					} else {
						newI2 = j;
						break;
					}
				}

				// Comparing parsed values puts "9" before "10", so "9B" sorts before "10A". A
				// digit run longer than a long can hold makes parseLong throw
				// NumberFormatException.
				long long1 = Long.parseLong(subn1.toString());
				long long2 = Long.parseLong(subn2.toString());


				if (long1 != long2) {
					return (int) Math.signum(long1 - long2);
				}

				// Continues after the longer of the two runs. When both runs end their strings,
				// the index moves by only one and the next pass re-reads the rest of the run,
				// which compares equal again.
				i = Math.max(newI1, newI2);
			} else {// both are string

				if (char1 != char2) {
					// Non-digit characters compare by char code, so 'B' sorts before 'a' and "A1"
					// against "A2" is settled by the numbers, not the letters.
					return (int) Math.signum(char1 - char2);
				}

				i++;
			}
		}

		return -1;

	}
}
