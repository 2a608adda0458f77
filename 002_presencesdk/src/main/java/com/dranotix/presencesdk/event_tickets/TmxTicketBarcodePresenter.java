/*
 * Decides how a single ticket page is drawn (a rotating code, a static barcode or a delivery
 * notice) and tells the view. start shows progress, fills in gate, section, row and seat, picks a
 * branch, then hides progress. Each code branch regenerates the model's bitmap before handing it
 * to the view.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.Log;

import java.util.Date;

class TmxTicketBarcodePresenter implements TmxTicketBarcodeContract.Presenter {
    private TmxTicketBarcodeContract.View mView;
    private TmxTicketBarcodeModel model;

    TmxTicketBarcodePresenter(TmxTicketBarcodeContract.View view, TmxTicketBarcodeModel model) {
        this.mView = view;
        this.model = model;
    }

    /**
     * Handles initial presenter logic
     *
     * @param now current time for rotating barcodes; nothing is generated for them when null
     */
    @Override
    public void start(@Nullable Date now) {
        mView.showProgress(true);
        mView.displayGeneralTicketInfo(model.getEntryGate(),
                model.getSectionInfo(),
                model.getRowInfo(),
                model.getSeatInfo());
        // && binds tighter than ||, so a code is drawn when the status is AVAILABLE, or when it is
        // NOT AVAILABLE while the device is offline and a barcode or barcode URL is stored.
        // Example: status "not available", offline, barcode present draws a code. Any other
        // status, or a null one, falls through to the delivery view.
        if (model.getRenderStatus() != null
                && (model.getRenderStatus().equalsIgnoreCase("AVAILABLE") ||
                    model.getRenderStatus().equalsIgnoreCase("NOT AVAILABLE") &&
                            !TmxNetworkUtil.isDeviceConnected(getContext()) &&
                            (!TextUtils.isEmpty(model.getBarcode()) || !TextUtils.isEmpty(model.getBarcodeUrl())))) {
            if (model.getSegmentType() != null) {
                // Rotating symbology and NFC segments both take the time-based path; other or null
                // segment types get a static barcode.
                if (model.getSegmentType().equalsIgnoreCase(TmxTicketBarcodeModel.SegmentType.ROTATING_SYMBOLOGY.name()) || model.getSegmentType().equalsIgnoreCase(TmxTicketBarcodeModel.SegmentType.NFC.name())) {
                    generateNewTOTP(now);
                } else {
                    handleBarcodedTicket();
                }
            } else {
                handleBarcodedTicket();
            }
        } else {
            mView.displayDeliverableTicket(model.getDeliveryServiceType(), false);
        }
        mView.showProgress(false);
    }

    private Context getContext() {
        // The context comes from the view only when it is a Fragment; otherwise the error is
        // logged and null is returned.
        if (mView instanceof Fragment) {
            return ((Fragment) mView).getContext();
        } else {
            Log.e("TmxTicketBarcodeView", "cannot obtain context in TicketBarcodePresenter");
            return null;
        }
    }

    private void handleBarcodedTicket() {
        model.generateBitmap();
        mView.displayBarcodedTicket(model.getBitmap());
        // The save button shows only when the model holds a wallet JWT.
        mView.displaySaveToPhoneButton(model.getAndroidWalletJwt() != null);
    }

    @Override
    public void saveToAndroidPayClicked() {
        mView.displayAndroidPay(model.getSaveToAndroidPayUrl(), model.getEventTicket().mEventId);
    }

    @Override
    public void generateNewTOTP(@Nullable Date now) {
        if (now != null) {
            // The model steps run in order: a new one-time code for the given time, then the
            // bitmap, then display with the model's interval.
            model.getNewOTP(now);
            model.generateBitmap();
            mView.displayRotatingSymbology(model.getBitmap(), model.getTimeInterval());
        }
    }
}
