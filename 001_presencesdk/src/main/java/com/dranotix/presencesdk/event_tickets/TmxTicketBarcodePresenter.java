/*
 * Drives the single-ticket barcode screen, wrapping the initial fill in a progress indicator. A
 * will-call ticket gets its own layout; any other ticket gets general info, a heading and then the
 * entry code. displayTicket chooses between rendering the secured entry code and a
 * delivery-pending view, based on render status and connectivity. updateTickets reuses that same
 * path for a swapped ticket.
 */
package com.dranotix.presencesdk.event_tickets;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.base.BasePresenter;

class TmxTicketBarcodePresenter extends BasePresenter<TmxTicketBarcodeContract.View> implements TmxTicketBarcodeContract.Presenter {
    private TmxTicketBarcodeModel model;

    TmxTicketBarcodePresenter(@NonNull TmxTicketBarcodeModel model) {
        this.model = model;
    }

    @Override
    public void start(boolean isDeviceConnected) {
        getView().showProgress(true);
        // Will-call tickets skip the heading and barcode steps entirely.
        if (model.isForTheSuperbowl()) {
            getView().displaySuperBowlTicket(model.getSectionInfo(), model.getRowInfo(), model.getSeatInfo(), model.getDelivery());
        } else {
            getView().displayGeneralTicketInfo(model.getEntryGate(), model.getSectionInfo(), model.getRowInfo(), model.getSeatInfo());
            getView().displayTicketHeading(model.getTicketHeading());
            displayTicket(isDeviceConnected);
        }
        getView().showProgress(false);
    }

    private void displayTicket(boolean isDeviceConnected) {
        if (model.getRenderStatus() != null) {
            if (model.getRenderStatus().equalsIgnoreCase("AVAILABLE")) {
                handleTicketDisplay();
            } else if (model.getRenderStatus().equalsIgnoreCase("NOT AVAILABLE") && !isDeviceConnected &&
                    (!TextUtils.isEmpty(model.getSecureTokenOrBarcode()) || !TextUtils.isEmpty(model.getBarcodeUrl()))) {
                handleTicketDisplay();
            } else {
                getView().displayDeliverableTicket(model.getDeliveryServiceType(), false);
            }
        } else {
            getView().displayDeliverableTicket(model.getDeliveryServiceType(), false);
        }
    }

    private void handleTicketDisplay() {
        getView().displaySecuredEntryView(model.getSecureTokenOrBarcode());
        getView().displaySaveToPhoneButton(model.getAndroidWalletJwt() != null);
        // only plain barcode tickets may be captured from the screen
        if (!TmxTicketBarcodeModel.SegmentType.BARCODE.name().equalsIgnoreCase(model.getSegmentType())) {
            getView().disableScreenCapture();
        }
    }

    @Override
    public void updateTickets(TmxEventTicketsResponseBody.EventTicket eventTicket) {
        model.updateEventTicket(eventTicket);
        // Passes true as connected, so after an update a NOT AVAILABLE ticket always gets the
        // delivery view.
        displayTicket(true);
    }

    @Override
    public void saveToAndroidPayClicked() {
        getView().displayAndroidPay(model.getSaveToAndroidPayUrl(), model.getEventTicket().mEventId);
    }
}
