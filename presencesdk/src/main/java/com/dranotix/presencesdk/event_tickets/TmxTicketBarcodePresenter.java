/*
 * Drives the ticket barcode screen from a TmxTicketBarcodeModel, pushing formatted values into the
 * contract view. start wraps all rendering between showing and hiding progress and picks either
 * the will-call layout or the full ticket layout. updateTickets later swaps the model's ticket and
 * re-evaluates only the barcode area, and the remaining methods read ids and the wallet URL from
 * the model on demand.
 */
package com.dranotix.presencesdk.event_tickets;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.base.BasePresenter;

import org.jetbrains.annotations.Nullable;

class TmxTicketBarcodePresenter extends BasePresenter<TmxTicketBarcodeContract.View> implements TmxTicketBarcodeContract.Presenter {

    private TmxTicketBarcodeModel model;

    TmxTicketBarcodePresenter(@NonNull final TmxTicketBarcodeModel model) {
        this.model = model;
    }

    /**
     * In the will-call branch no heading, barcode, seat restrictions or customer data are shown;
     * isDeviceConnected only matters for whether a not-available ticket can still render.
     */
    @Override
    public void start(boolean isDeviceConnected) {
        getView().showProgress(true);
        if (model.isForTheSuperbowl()) {
            getView().displaySuperBowlTicket(model.getSectionInfo(), model.getRowInfo(), model.getSeatInfo(), model.getDelivery());
        } else {
            getView().displayGeneralTicketInfo(model.getEntryGate(), model.getSectionInfo(), model.getRowInfo(), model.getSeatInfo());
            getView().displayTicketHeading(model.getTicketHeading());
            displayTicket(isDeviceConnected);
            displaySeatData(model.getSeatData());
            displayCustomerData(model.getCustomerData());
        }
        getView().showProgress(false);
    }

    /**
     * The reference number and the display name are checked and shown independently, so either can
     * appear without the other.
     */
    private void displayCustomerData(final TMXCustomerData customerData) {
        if (customerData != null) {
            if (customerData.getCustomerReferenceNumber() != null) {
                getView().displayCustomerReferenceNumber(customerData.getCustomerReferenceNumber());
            }
            if(customerData.getCustomerDisplayName() != null){
                getView().displayCustomerName(customerData.getCustomerDisplayName().getDisplayName());
            }
        }
    }

    private void displaySeatData(final TMXSeatData seatData) {
        if (seatData != null && seatData.getSeatRestrictions() != null) {
            getView().displaySeatRestrictions(seatData.getSeatRestrictions());
        }
    }

    private void displayTicket(boolean isDeviceConnected) {
        // An available ticket is always shown; a not-available one only offline and with something to render
        if (model.getRenderStatus() != null && (model.getRenderStatus().equalsIgnoreCase("AVAILABLE") ||
            (model.getRenderStatus().equalsIgnoreCase("NOT AVAILABLE") && !isDeviceConnected
                && (!TextUtils.isEmpty(model.getSecureTokenOrBarcode()) || !TextUtils.isEmpty(model.getBarcodeUrl()))))) {
            handleTicketDisplay();
        } else {
            // Any other render status, including null, shows the deliverable-ticket view, with a
            // null service type when the ticket has none.
            getView().displayDeliverableTicket(model.getDeliveryServiceType(), false);
        }
    }

    private void handleTicketDisplay() {
        getView().displaySecuredEntryView(model.getSecureTokenOrBarcode());
        getView().displaySaveToPhoneButton(model.getAndroidWalletJwt() != null);
        // getSegmentType returns "" when the segment type is absent, so a missing type also
        // disables screen capture; only an explicit BARCODE segment leaves capture allowed.
        if (!TmxTicketBarcodeModel.SegmentType.BARCODE.name().equalsIgnoreCase(model.getSegmentType())) {
            getView().disableScreenCapture();
        }
    }

    /**
     * Passing true as connectivity means a NOT AVAILABLE ticket always drops to the deliverable
     * view after an update; section, seat, heading and customer text are not refreshed here.
     */
    @Override
    public void updateTickets(TmxEventTicketsResponseBody.EventTicket eventTicket) {
        model.updateEventTicket(eventTicket);
        displayTicket(true);
    }

    @Override
    public void saveToAndroidPayClicked() {
        // Reads mEventId directly from the ticket field, while getEventId below goes through the
        // ticket's getter.
        getView().displayAndroidPay(model.getSaveToAndroidPayUrl(), model.getEventTicket().mEventId);
    }

    @Nullable
    @Override
    public String getTicketId() {
        return model.getEventTicket().mTicketId;
    }

    @Nullable
    @Override
    public String getEventId() {
        return model.getEventTicket().getEventId();
    }
}
