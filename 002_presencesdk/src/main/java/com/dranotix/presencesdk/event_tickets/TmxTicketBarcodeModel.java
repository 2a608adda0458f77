/*
 * Holds one ticket and turns it into a barcode bitmap with ZXing. The constructor picks a writer
 * and target size from the delivery segment type: PDF417 for rotating symbology and NFC, and a QR
 * code otherwise. A QR code encodes the ticket's static barcode from construction on. A PDF417
 * code has no message until getNewOTP builds one from the OTP message and a TOTP, so getNewOTP
 * must run before generateBitmap. The remaining getters normalise ticket fields, mapping empty
 * text to null, an empty string or a dash.
 */
package com.dranotix.presencesdk.event_tickets;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dranotix.lib.OTPAlgorithm;
import com.dranotix.lib.TOTP;
import com.dranotix.presencesdk.util.Log;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Locale;

class TmxTicketBarcodeModel {

    /**
     * Length of each generated one-time password.
     */
    private static final int DIGITS = 6;

    private TmxEventTicketsResponseBody.EventTicket mEventTicket;

    private Bitmap mBitmap;

    private BarcodeFormat mBarcodeFormat;
    /**
     * Null until setupQrCode or getNewOTP sets it; while it is null, generateBitmap leaves the
     * bitmap as it was.
     */
    private String mMessageToEncode;
    /**
     * TOTP time step. It is cast to int when the TOTP is built, so any fraction is dropped.
     */
    private double mTimeInterval;
    private String mSecret;

    private Writer mWriter;
    private int mBitmapWidth;
    private int mBitmapHeight;

    enum SegmentType {
        BARCODE,
        NFC,
        ROTATING_SYMBOLOGY
    }

    TmxTicketBarcodeModel(TmxEventTicketsResponseBody.EventTicket ticket, int width,
                          double timeInterval, String secret) {
        mEventTicket = ticket;
        mTimeInterval = timeInterval;
        mSecret = secret;
        setupWriter(width);
    }

    String getMessageToEncode() {
        return mMessageToEncode;
    }

    Writer getWriter() {
        return mWriter;
    }

    private void setupWriter(int bitmapWidth) {
        // Segment names are compared case-insensitively against the enum names, so
        // rotating_symbology also selects PDF417. BARCODE, unknown and missing types all get a QR
        // code.
        String segmentType = getSegmentType();
        if (segmentType != null) {
            // if rotating symbology or NFC
            if (segmentType.equalsIgnoreCase(SegmentType.ROTATING_SYMBOLOGY.name()) ||
                    segmentType.equalsIgnoreCase(SegmentType.NFC.name())) {
                setupPDF417(bitmapWidth);
            } else {
                // regular qr code
                setupQrCode(bitmapWidth);
            }
        } else {
            // just default to qr code if we can't figure out the segment type
            setupQrCode(bitmapWidth);
        }
    }

    private void setupPDF417(final int width) {
        mWriter = new PDF417Writer();
        mBarcodeFormat = BarcodeFormat.PDF_417;
        // A 5:2 landscape size from integer division: width 300 gives 750 by 300, and width 301
        // gives 750 by 301.
        mBitmapWidth = (width / 2) * 5;
        mBitmapHeight = width;
    }

    private void setupQrCode(final int width) {
        mWriter = new QRCodeWriter();
        mBarcodeFormat = BarcodeFormat.QR_CODE;
        // A square twice the given width: 300 gives 600 by 600.
        mBitmapWidth = width * 2;
        mBitmapHeight = mBitmapWidth;

        // Only the QR path sets the message here. It is null when the ticket has no barcode, and
        // then generateBitmap produces nothing.
        mMessageToEncode = getBarcode();
    }

    @Nullable
    private String getOTPMessage() {
        if (mEventTicket.mDelivery != null && mEventTicket.mDelivery.otpMessage != null
                && mEventTicket.mDelivery.otpMessage.length() != 0) {
            return mEventTicket.mDelivery.otpMessage;
        } else {
            return null;
        }
    }

    @Nullable
    String getSegmentType() {
        if (mEventTicket.mDelivery != null && mEventTicket.mDelivery.segmentType != null
                && mEventTicket.mDelivery.segmentType.length() != 0) {
            return mEventTicket.mDelivery.segmentType;
        } else {
            return null;
        }
    }

    @Nullable
    String getBarcode() {
        String barcode = mEventTicket.getBarcode();
        if (barcode == null || barcode.length() == 0) {
            return null;
        } else {
            return barcode;
        }
    }

    @Nullable
    String getBarcodeUrl() {
        String barcodeUrl = mEventTicket.getBarcodeUrl();
        if (barcodeUrl == null || barcodeUrl.length() == 0) {
            return null;
        } else {
            return barcodeUrl;
        }
    }

    @Nullable
    String getRenderStatus() {
        if (mEventTicket.mRenderStatus != null && mEventTicket.mRenderStatus.length() != 0) {
            return mEventTicket.mRenderStatus;
        } else {
            return null;
        }
    }

    String getEntryGate() {
        if (mEventTicket.mEntryGate != null && mEventTicket.mEntryGate.length() != 0) {
            return mEventTicket.mEntryGate;
        } else {
            return "";
        }
    }

    String getSectionInfo() {
        if (mEventTicket.mSectionLabel != null && mEventTicket.mSectionLabel.length() != 0) {
            return mEventTicket.mSectionLabel;
        } else {
            return "-";
        }
    }

    String getRowInfo() {
        if (mEventTicket.mRowLabel != null && mEventTicket.mRowLabel.length() != 0) {
            return mEventTicket.mRowLabel;
        } else {
            return "-";
        }
    }

    String getSeatInfo() {
        // General admission seats report a dash even when a seat label exists.
        if (mEventTicket.mSeatLabel != null && mEventTicket.mSeatLabel.length() != 0 &&
                !"GA".equalsIgnoreCase(mEventTicket.mSeatType)) {
            return mEventTicket.mSeatLabel;
        } else {
            return "-";
        }
    }

    @Nullable
    String getDeliveryServiceType() {
        if (mEventTicket.mDeliveryServiceType != null
                && mEventTicket.mDeliveryServiceType.length() != 0) {
            return mEventTicket.mDeliveryServiceType;
        } else {
            return null;
        }
    }

    double getTimeInterval() {
        return mTimeInterval;
    }

    TmxEventTicketsResponseBody.EventTicket getEventTicket() {
        return mEventTicket;
    }

    Bitmap getBitmap() {
        return mBitmap;
    }

    String getSaveToAndroidPayUrl() {
        StringBuilder androidPayUrlBuilder = new StringBuilder(
                "https://www.android.com/payapp/savetoandroidpay/");
        // With no JWT the bare prefix URL is returned, not null.
        if (getAndroidWalletJwt() != null) {
            androidPayUrlBuilder.append(getAndroidWalletJwt());
        }
        return androidPayUrlBuilder.toString();
    }

    String getAndroidWalletJwt() {
        String jwt = null;
        if (mEventTicket.mDelivery != null && mEventTicket.mDelivery.androidWalletJwt != null
                && !mEventTicket.mDelivery.androidWalletJwt.isEmpty()) {
            jwt = mEventTicket.mDelivery.androidWalletJwt;
        }
        return jwt;
    }

    String getEventStartTime() {
        if (mEventTicket.mEventDate != null && mEventTicket.mEventDate.mDateTimeUtc != null
                && mEventTicket.mEventDate.mDateTimeUtc.length() != 0) {
            // The raw UTC string is returned without formatting.
            return mEventTicket.mEventDate.mDateTimeUtc;
        } else {
            return null;
        }
    }

    void generateBitmap() {
        if (mWriter != null && mMessageToEncode != null) {
            try {
                BitMatrix bitMatrix = mWriter.encode(mMessageToEncode, mBarcodeFormat,
                        mBitmapWidth, mBitmapHeight);
                // The matrix size is read back rather than assumed, since the writer may return
                // dimensions other than those requested.
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        // Each module is drawn one pixel at a time: set bits black, clear bits
                        // white.
                        mBitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
            } catch (WriterException e) {
                e.printStackTrace();
                // An encoding failure leaves no bitmap, so getBitmap then returns null.
                mBitmap = null;
            }
        }
    }

    void getNewOTP(Date now) {
        String otpMessage = getOTPMessage();
        // Without an OTP message or a secret, the previous message stays unchanged.
        if (otpMessage != null && otpMessage.length() != 0 && mSecret != null) {
            byte[] secret = hexStringToByteArray(mSecret);

            try {
                TOTP totp = new TOTP(ByteBuffer.wrap(secret), DIGITS, (int) mTimeInterval, OTPAlgorithm.SHA1);
                // TOTP counts whole seconds since the Unix epoch, so the milliseconds are divided
                // away.
                long secondsPast1970 = now.getTime() / 1000;
                String oneTimePassword = totp.generate(secondsPast1970, true);
                // The payload joins the OTP message and the password with a double colon; for
                // example, abc and 123456 give abc::123456.
                mMessageToEncode = String.format("%s::%s", otpMessage, oneTimePassword);

                Log.d("Message", String.format(Locale.getDefault(),
                        "time: %d", secondsPast1970));
            } catch (InstantiationException e) {
                // A failed TOTP construction leaves the previous message in place.
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes each pair of hex characters into one byte, high digit first. For example, "0aff"
     * yields 0x0A and 0xFF, and the latter is stored as -1.
     */
    @VisibleForTesting
    byte[] hexStringToByteArray(String s) {
        final int l = s.length();
        final byte[] data = new byte[l / 2];
        for (int i = 0; i < l; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

}
