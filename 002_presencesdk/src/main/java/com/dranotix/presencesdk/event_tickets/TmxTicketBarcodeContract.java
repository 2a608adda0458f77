/*
 * Pairs the presenter and view of the barcode screen. The presenter starts from a given time and
 * builds new one-time codes, while the view renders static or rotating barcode bitmaps, delivery
 * info and the Android Pay action.
 */
package com.dranotix.presencesdk.event_tickets;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import java.util.Date;

public interface TmxTicketBarcodeContract {

    interface Presenter {
        void start(Date startTime);

        void saveToAndroidPayClicked();

        /**
         * Takes the time to derive the new code from, so callers control the clock.
         */
        void generateNewTOTP(Date time);
    }

    interface View {
        void displayGeneralTicketInfo(String eventName, String eventAddress,
                                      String eventStartTime, String deliveryText);

        void displayBarcodedTicket(@Nullable Bitmap bitmap);

        void displayRotatingSymbology(@Nullable Bitmap bitmap, double timeInterval);

        void displayDeliverableTicket(String segmentType, boolean displayRotatingTicket);

        void displaySaveToPhoneButton(boolean shouldShow);

        void showProgress(boolean shouldShow);

        void displayAndroidPay(String saveToPhone, String androidWalletUrl);

        void showNoInternetDialog();
    }

}
