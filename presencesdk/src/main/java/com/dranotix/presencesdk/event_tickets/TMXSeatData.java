/*
 * Keeps the seat restrictions to show under a barcode as ordered label and value pairs. The list
 * and each pair are fixed at construction and only read afterwards.
 */
package com.dranotix.presencesdk.event_tickets;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Seat data shown under a barcode: the ticket's seat restrictions as label and value pairs.
 */
final class TMXSeatData {

    @NonNull
    private final List<SeatRestriction> mSeatRestrictions;

    TMXSeatData(@NonNull List<SeatRestriction> seatRestrictions) {
        // The list is kept as passed, so the order the caller builds is the order returned. Later
        // changes the caller makes to the list show through.
        mSeatRestrictions = seatRestrictions;
    }

    @NonNull
    List<SeatRestriction> getSeatRestrictions() {
        return mSeatRestrictions;
    }

    /**
     * One restriction row. Both texts are non-null, so callers can show them without checks.
     */
    static final class SeatRestriction {

        @NonNull
        private final String mLabel;
        @NonNull
        private final String mValue;

        SeatRestriction(@NonNull String label, @NonNull String value) {
            mLabel = label;
            mValue = value;
        }

        @NonNull
        String getLabel() {
            return mLabel;
        }

        @NonNull
        String getValue() {
            return mValue;
        }
    }
}
