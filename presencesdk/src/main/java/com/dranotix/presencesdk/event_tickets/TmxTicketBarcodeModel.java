/*
 * Wraps one event ticket from the tickets response and turns its raw fields into values ready for
 * display on the barcode screen. Most getters normalise missing data: a null or empty string
 * becomes null for values the presenter tests for presence, and "-" or "" for labels shown as
 * text. updateEventTicket can replace the wrapped ticket, and every getter then reads the new one,
 * while the V2 flag stays as set at construction. Seat attributes and fan info are mapped into new
 * TMXSeatData and TMXCustomerData objects on each call.
 */
package com.dranotix.presencesdk.event_tickets;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class TmxTicketBarcodeModel {

    /**
     * Constants are compared by name, ignoring case, against the delivery's segment type string;
     * the presenter uses only BARCODE.
     */
    enum SegmentType {
        BARCODE, NFC, ROTATING_SYMBOLOGY, NFC_ROTATING_SYMBOLOGY
    }

    /**
     * Read afresh by every getter, so results always reflect the ticket most recently passed to
     * the constructor or updateEventTicket.
     */
    private TmxEventTicketsResponseBody.EventTicket mEventTicket;
    private boolean mIsBarcodeV2Enabled = false;

    TmxTicketBarcodeModel(TmxEventTicketsResponseBody.EventTicket eventTicket, boolean isBarcodeV2Enabled) {
        this.mEventTicket = eventTicket;
        this.mIsBarcodeV2Enabled = isBarcodeV2Enabled;
    }

    void updateEventTicket(TmxEventTicketsResponseBody.EventTicket eventTicket){
        this.mEventTicket = eventTicket;
    }

    boolean isBarcodeV2Enabled() {
        return mIsBarcodeV2Enabled;
    }

    /**
     * True only when a delivery exists and its type is exactly "WILLCALL", with case significant;
     * the presenter then shows the reduced section, row and seat layout instead of a barcode.
     */
    boolean isForTheSuperbowl() {
        return getDelivery() != null && "WILLCALL".equals(getDelivery().mType);
    }

    String getSecureToken() {
        if (mEventTicket.mDelivery != null && mEventTicket.mDelivery.secureToken != null) {
            return mEventTicket.mDelivery.secureToken;
        }
        return null;
    }

    /**
     * Returns "" rather than null when absent, so callers can call equalsIgnoreCase on the result
     * without a null check.
     */
    String getSegmentType() {
        if (mEventTicket.mDelivery != null && mEventTicket.mDelivery.segmentType != null && mEventTicket.mDelivery.segmentType.length() != 0) {
            return mEventTicket.mDelivery.segmentType;
        }
        return "";
    }

    /**
     * An empty secure token counts as absent and falls back to the barcode, which can itself be
     * null when the ticket has no barcode.
     */
    String getSecureTokenOrBarcode() {
        String secureToken = getSecureToken();
        if (TextUtils.isEmpty(secureToken)) {
            return getBarcode();
        }
        return secureToken;
    }

    String getBarcode() {
        String barcode = mEventTicket.getBarcode();
        if (barcode != null && barcode.length() != 0) {
            return barcode;
        }
        return null;
    }

    String getBarcodeUrl() {
        String barcodeUrl = mEventTicket.getBarcodeUrl();
        if (barcodeUrl != null && barcodeUrl.length() != 0) {
            return barcodeUrl;
        }
        return null;
    }

    String getRenderStatus() {
        if (mEventTicket.mRenderStatus != null && mEventTicket.mRenderStatus.length() != 0) {
            return mEventTicket.mRenderStatus;
        }
        return null;
    }

    String getTicketHeading() {
        // VIP text wins only if it is non-empty and both the posting and transfer statuses are
        // "AVAILABLE" or "NOT AVAILABLE", ignoring case; any other status, e.g. a null transfer
        // status, falls through to the ticket type, or "" when that is missing.
        if (mEventTicket.vipText != null && mEventTicket.vipText.length() > 0 && ("AVAILABLE".equalsIgnoreCase(this.mEventTicket.mPostingStatus) || "NOT AVAILABLE".equalsIgnoreCase(this.mEventTicket.mPostingStatus)) && ("AVAILABLE".equalsIgnoreCase(this.mEventTicket.mTransferStatus) || "NOT AVAILABLE".equalsIgnoreCase(this.mEventTicket.mTransferStatus))) {
            return mEventTicket.vipText;
        }
        if (mEventTicket.mTicketType == null || mEventTicket.mTicketType.length() <= 0) {
            return "";
        }
        return mEventTicket.mTicketType;
    }

    TMXCustomerData getCustomerData() {
        final TmxEventTicketsResponseBody.FanInfo fanInfo = this.mEventTicket.mFanInfo;
        if (fanInfo != null) {
            return new TMXCustomerData(fanInfo.id, new TMXCustomerData.CustomerDisplayName(fanInfo.title, fanInfo.firstName, fanInfo.lastName));
        }
        return null;
    }

    TMXSeatData getSeatData() {
        final List<TmxEventTicketsResponseBody.SeatAttributes> seatAttributes = this.mEventTicket.mSeatAttributes;
        if (seatAttributes != null) {
            return new TMXSeatData(getSeatAttributesMappedToSeatRestrictions(seatAttributes));
        }
        return null;
    }

    /**
     * Each attribute becomes one restriction in input order, with a null or empty label or value
     * replaced by "", so the output list has the same size as the input.
     */
    private List<TMXSeatData.SeatRestriction> getSeatAttributesMappedToSeatRestrictions(final List<TmxEventTicketsResponseBody.SeatAttributes> seatAttributes) {
        final List<TMXSeatData.SeatRestriction> seatRestrictions = new ArrayList<>();
        for (final TmxEventTicketsResponseBody.SeatAttributes seatInfo : seatAttributes) {
            seatRestrictions.add(new TMXSeatData.SeatRestriction(!TextUtils.isEmpty(seatInfo.label) ? seatInfo.label : "", !TextUtils.isEmpty(seatInfo.value) ? seatInfo.value : ""));
        }
        return seatRestrictions;
    }

    String getEntryGate() {
        return mEventTicket.getEntryGate();
    }

    String getSectionInfo() {
        if (mEventTicket.mSectionLabel != null && mEventTicket.mSectionLabel.length() != 0) {
            return mEventTicket.mSectionLabel;
        }
        return "-";
    }

    String getRowInfo() {
        if (mEventTicket.mRowLabel != null && mEventTicket.mRowLabel.length() != 0) {
            return mEventTicket.mRowLabel;
        }
        return "-";
    }

    /**
     * For RANGE seats the third-party quantity decides: 1 gives the from seat, or "-" if it is
     * empty; 0 or less gives "-"; more gives from-thru, e.g. quantity 3 from "5" thru "7" gives
     * "5-7". Other seats show their label unless it is empty or the seat type is GA, ignoring
     * case.
     */
    String getSeatInfo() {
        if (mEventTicket.mSeatType != null && mEventTicket.mSeatType.equalsIgnoreCase("RANGE")) {
            if (mEventTicket.mThirdPartySeatQty == 1) {
                if (TextUtils.isEmpty(mEventTicket.mThirdPartySeatFrom)) {
                    return "-";
                }
                return mEventTicket.mThirdPartySeatFrom;
            } else if (mEventTicket.mThirdPartySeatQty <= 1) {
                return "-";
            } else {
                return String.format(Locale.getDefault(), "%s-%s", mEventTicket.mThirdPartySeatFrom, mEventTicket.mThirdPartySeatThru);
            }
        } else if (mEventTicket.mSeatLabel == null || mEventTicket.mSeatLabel.length() == 0 || "GA".equalsIgnoreCase(mEventTicket.mSeatType)) {
            return "-";
        } else {
            return mEventTicket.mSeatLabel;
        }
    }

    String getDeliveryServiceType() {
        if (mEventTicket.mDeliveryServiceType != null && mEventTicket.mDeliveryServiceType.length() != 0) {
            return mEventTicket.mDeliveryServiceType;
        }
        return null;
    }

    TmxEventTicketsResponseBody.Delivery getDelivery() {
        return mEventTicket.getDelivery();
    }

    TmxEventTicketsResponseBody.EventTicket getEventTicket() {
        return this.mEventTicket;
    }

    /**
     * The wallet JWT is appended to a fixed base URL; without one the bare base is returned,
     * though the presenter shows the save button only when getAndroidWalletJwt is non-null.
     */
    String getSaveToAndroidPayUrl() {
        final StringBuilder url = new StringBuilder("https://pay.google.com/gp/v/save/");
        if (getAndroidWalletJwt() != null) {
            url.append(getAndroidWalletJwt());
        }
        return url.toString();
    }

    String getAndroidWalletJwt() {
        if (mEventTicket.mDelivery != null && mEventTicket.mDelivery.getAndroidWalletJwt() != null && !mEventTicket.mDelivery.getAndroidWalletJwt().isEmpty()) {
            return mEventTicket.mDelivery.getAndroidWalletJwt();
        }
        return null;
    }

    String getEventStartTime() {
        if (this.mEventTicket.mEventDate != null && mEventTicket.mEventDate.mDateTimeUtc != null && mEventTicket.mEventDate.mDateTimeUtc.length() != 0) {
            return mEventTicket.mEventDate.mDateTimeUtc;
        }
        return null;
    }

    /**
     * Each pair of hex characters forms one byte, the first giving the high nibble: "1A" gives (1
     * << 4) + 10 = 26. The result is half the input length, so the input needs an even number of
     * characters.
     */
    @VisibleForTesting
    byte[] hexStringToByteArray(String value) {
        byte[] data;
        int len = value.length();
        data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(value.charAt(i), 16) << 4)
                + Character.digit(value.charAt(i + 1), 16));
        }
        return data;
    }
}
