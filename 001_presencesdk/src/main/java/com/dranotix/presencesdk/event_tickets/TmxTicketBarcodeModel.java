/*
 * Wraps one ticket record from the event tickets response and turns its raw fields into
 * display-ready values for the barcode screen. Every getter reads the current record on each call,
 * so once updateEventTicket swaps the record, later reads reflect the new one with no cached
 * state. Empty strings are folded either to null (token, barcode, URLs, render status, service
 * type, start time) or to a placeholder such as "-" or "" (section, row, seat, heading, segment
 * type). Callers test for those forms rather than for emptiness.
 */
package com.dranotix.presencesdk.event_tickets;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import java.util.Locale;

class TmxTicketBarcodeModel {
    private boolean mIsBarcodeV2Enabled;
    private TmxEventTicketsResponseBody.EventTicket mEventTicket;

    enum SegmentType {
        BARCODE, NFC, ROTATING_SYMBOLOGY, NFC_ROTATING_SYMBOLOGY
    }

    TmxTicketBarcodeModel(TmxEventTicketsResponseBody.EventTicket eventTicket, boolean isBarcodeV2Enabled) {
        mEventTicket = eventTicket;
        mIsBarcodeV2Enabled = isBarcodeV2Enabled;
    }

    void updateEventTicket(TmxEventTicketsResponseBody.EventTicket eventTicket) {
        mEventTicket = eventTicket;
    }

    boolean isBarcodeV2Enabled() {
        return mIsBarcodeV2Enabled;
    }

    /**
     * Matches only the exact, case-sensitive delivery type WILLCALL; a ticket with no delivery
     * never matches.
     */
    boolean isForTheSuperbowl() {
        return mEventTicket.getDelivery() != null && "WILLCALL".equals(mEventTicket.getDelivery().mType);
    }

    String getSecureToken() {
        if (mEventTicket.mDelivery != null && mEventTicket.mDelivery.secureToken != null) {
            return mEventTicket.mDelivery.secureToken;
        }
        return null;
    }

    /**
     * Returns "" rather than null so callers can compare it with equalsIgnoreCase without a null
     * check.
     */
    String getSegmentType() {
        if (mEventTicket.mDelivery == null || mEventTicket.mDelivery.segmentType == null || mEventTicket.mDelivery.segmentType.length() == 0) {
            return "";
        }
        return mEventTicket.mDelivery.segmentType;
    }

    /**
     * returns token if it exists, otherwise returns barcode or null
     */
    String getSecureTokenOrBarcode() {
        // A token that is present but empty also falls back to the barcode.
        String secureToken = getSecureToken();
        return TextUtils.isEmpty(secureToken) ? getBarcode() : secureToken;
    }

    String getBarcode() {
        String barcode = mEventTicket.getBarcode();
        return barcode != null && barcode.length() != 0 ? barcode : null;
    }

    String getBarcodeUrl() {
        String barcodeUrl = mEventTicket.getBarcodeUrl();
        return barcodeUrl != null && barcodeUrl.length() != 0 ? barcodeUrl : null;
    }

    String getRenderStatus() {
        return mEventTicket.mRenderStatus == null || mEventTicket.mRenderStatus.length() == 0 ? null : mEventTicket.mRenderStatus;
    }

    String getTicketHeading() {
        // The VIP text wins only when both posting and transfer status are AVAILABLE or NOT
        // AVAILABLE, in any case. Any other status, including null, drops to the ticket type and
        // then to an empty heading.
        if (mEventTicket.vipText != null && mEventTicket.vipText.length() > 0 &&
                ("AVAILABLE".equalsIgnoreCase(mEventTicket.mPostingStatus) || "NOT AVAILABLE".equalsIgnoreCase(mEventTicket.mPostingStatus)) &&
                ("AVAILABLE".equalsIgnoreCase(mEventTicket.mTransferStatus) || "NOT AVAILABLE".equalsIgnoreCase(mEventTicket.mTransferStatus))) {
            return mEventTicket.vipText;
        } else if (mEventTicket.mTicketType != null && mEventTicket.mTicketType.length() > 0) {
            return mEventTicket.mTicketType;
        } else {
            return "";
        }
    }

    String getEntryGate() {
        return mEventTicket.getEntryGate();
    }

    String getSectionInfo() {
        return mEventTicket.mSectionLabel == null || mEventTicket.mSectionLabel.length() == 0 ? "-" : mEventTicket.mSectionLabel;
    }

    String getRowInfo() {
        return mEventTicket.mRowLabel == null || mEventTicket.mRowLabel.length() == 0 ? "-" : mEventTicket.mRowLabel;
    }

    String getSeatInfo() {
        // For a RANGE seat the label comes from the third-party quantity. A quantity of 1 gives
        // the start seat, above 1 joins start and end (from 5 thru 7 gives "5-7"), and 0 or less
        // gives "-".
        if (mEventTicket.mSeatType != null && mEventTicket.mSeatType.equalsIgnoreCase("RANGE")) {
            if (mEventTicket.mThirdPartySeatQty == 1) {
                return TextUtils.isEmpty(mEventTicket.mThirdPartySeatFrom) ? "-" : mEventTicket.mThirdPartySeatFrom;
            } else if (mEventTicket.mThirdPartySeatQty > 1) {
                return String.format(Locale.getDefault(), "%s-%s"
                        , mEventTicket.mThirdPartySeatFrom, mEventTicket.mThirdPartySeatThru);
            } else {
                return "-";
            }
        } else {
            // General-admission tickets show "-" even when a seat label is set.
            return mEventTicket.mSeatLabel == null || mEventTicket.mSeatLabel.length() == 0 || "GA".equalsIgnoreCase(mEventTicket.mSeatType) ? "-" : mEventTicket.mSeatLabel;
        }
    }

    String getDeliveryServiceType() {
        return mEventTicket.mDeliveryServiceType == null || mEventTicket.mDeliveryServiceType.length() == 0 ? null : mEventTicket.mDeliveryServiceType;
    }

    TmxEventTicketsResponseBody.Delivery getDelivery() {
        return mEventTicket.getDelivery();
    }

    TmxEventTicketsResponseBody.EventTicket getEventTicket() {
        return mEventTicket;
    }

    String getSaveToAndroidPayUrl() {
        // With no wallet token the bare base address is returned with no token suffix.
        StringBuilder saveToAndroidPayUrl = new StringBuilder("https://www.android.com/payapp/savetoandroidpay/");
        if (getAndroidWalletJwt() != null) {
            saveToAndroidPayUrl.append(getAndroidWalletJwt());
        }
        return saveToAndroidPayUrl.toString();
    }

    String getAndroidWalletJwt() {
        return mEventTicket.mDelivery != null && mEventTicket.mDelivery.getAndroidWalletJwt() != null
                && !mEventTicket.mDelivery.getAndroidWalletJwt().isEmpty() ?
                mEventTicket.mDelivery.getAndroidWalletJwt() : null;
    }

    String getEventStartTime() {
        // Returns the stored UTC date-time string unchanged, or null when the date or its value is
        // missing or empty.
        return mEventTicket.mEventDate != null && mEventTicket.mEventDate.mDateTimeUtc != null && mEventTicket.mEventDate.mDateTimeUtc.length() != 0 ?
                mEventTicket.mEventDate.mDateTimeUtc : null;
    }

    /**
     * Converts a hexadecimal string to byte array
     *
     * @param s Hexadecimal string
     * @return byte array
     */
    @VisibleForTesting
    byte[] hexStringToByteArray(String s) {
        // Each pair of hex characters becomes one byte, with the first digit shifted left four
        // bits: "1F" gives (1<<4)+15 = 31. The input is expected to have even length, since each
        // step reads the character at i + 1.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

}
