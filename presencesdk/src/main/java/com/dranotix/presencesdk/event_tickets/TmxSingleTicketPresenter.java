/*
 * Drives one ticket page of the pager. On start or on a loading change, it reads the ticket from
 * the model and tells the view and a variant view which layout to show. The layout is chosen by
 * third-party resale first, then transfer status, posting status, voided or fake order, and
 * finally render status and delivery type. Taps are answered by passing the model's ticket to the
 * matching view method. Editing a posted ticket is gated behind device-token or multi-factor
 * checks. Third-party PDF tickets are downloaded as Volley byte-array requests, with this class
 * acting as both response and error listener. takeVariantView must be called before start, because
 * most layout branches call the variant view.
 */
package com.dranotix.presencesdk.event_tickets;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;
import com.dranotix.presencesdk.mfa.MultiFactorAuthError;
import com.dranotix.presencesdk.mfa.ValidatorModel;
import com.dranotix.presencesdk.network.TmxNetworkRequestListener;
import com.dranotix.presencesdk.util.Log;

/**
 * The Presenter for the TmxSingleTicketView
 */
class TmxSingleTicketPresenter extends BasePresenter<TmxSingleTicketContract.View> implements TmxSingleTicketContract.Presenter,
        Response.Listener<byte[]>, Response.ErrorListener {

    private final static String TAG = TmxSingleTicketPresenter.class.getSimpleName();

    enum ThirdPartyOrderState {
        SENT,
        COMPLETED,
        ERROR,
        THIRD_PARTY_CONFIRMED,
        THIRD_PARTY_NOTIFICATION,
        THIRD_PARTY_DELAYED
    }

    static final String TMX_PDF_PROVIDER_NAME = "TmxProvider";
    /**
     * Base name for a ticket's PDF when it has no order id; that file is deleted before each
     * download, so the PDF is fetched again every time.
     */
    static final String TEMP_PDF_FILE_NAME = "tempThirdPartyTicket";
    /**
     * Set by takeVariantView and used by nearly every layout branch, so it must be set before
     * start or onLoadingChanged.
     */
    private TmxSingleTicketContract.ViewVariant viewVariant;
    private final TmxSingleTicketModel mModel;
    /**
     * The last connection state seen by onConnectionChanged; it starts false.
     */
    private boolean isConnected;
    /**
     * May be null, and then editing a posted ticket opens directly with no authentication step.
     */
    private ValidatorModel mValidatorModel;

    TmxSingleTicketPresenter(TmxSingleTicketModel model, @Nullable ValidatorModel validatorModel) {
        mModel = model;
        mValidatorModel = validatorModel;
    }

    @Override
    public void takeVariantView(TmxSingleTicketContract.ViewVariant view) {
        viewVariant = view;
    }

    @Override
    public TmxSingleTicketModel getModel() {
        return mModel;
    }

    @Override
    public int getPosition() {
        return mModel.getPosition();
    }

    @Override
    public void start(boolean isConnected) {
        initTicket(isConnected);
    }

    @Override
    public void onSaveToAndroidPayClicked() {
        TmxEventTicketsResponseBody.EventTicket ticketInfo = mModel.getTicketInfo();
        if (ticketInfo.mDelivery == null || ticketInfo.mDelivery.getAndroidWalletJwt() == null ||
                ticketInfo.mDelivery.getAndroidWalletJwt().length() == 0) {
            getView().onAndroidPayPresenceError();
        } else {
            getView().showUrl(ticketInfo,
                    "https://www.android.com/payapp/savetoandroidpay/" + ticketInfo.mDelivery.getAndroidWalletJwt());
        }
    }

    @Override
    public void downloadThirdPartyTicket() {
        String pdfUrl = null;
        TmxEventTicketsResponseBody.EventTicket ticketInfo = mModel.getTicketInfo();
        if (ticketInfo.mDelivery != null) {
            pdfUrl = ticketInfo.mDelivery.mThirdPartyUrl;
        }
        if (pdfUrl == null || pdfUrl.length() == 0) {
            Log.e(TAG, "3PE pdf url is empty or null");
            getView().displayTmxToast();
        } else {
            String downloadedPdfFullName;
            String downloadedPdfName = (ticketInfo.mOrderId != null && ticketInfo.mOrderId.length() != 0) ?
                    ticketInfo.mOrderId : TEMP_PDF_FILE_NAME;
            downloadedPdfFullName = String.format("%s.pdf", downloadedPdfName);
            // A temp file left by the last ticket without an order id is deleted first, so it is not
            // opened for this one; an already saved file is opened directly, with no network request.
            if (TEMP_PDF_FILE_NAME.equals(downloadedPdfName)) {
                mModel.deleteFile(downloadedPdfFullName);
            }
            if (mModel.fileExists(downloadedPdfFullName)) {
                mModel.setDownloadPdfName(downloadedPdfFullName);
                showPdfViewer();
            } else {
                // The progress indicator is hidden again by whichever of onResponse or
                // onErrorResponse Volley calls.
                getView().showDownloadingProgress(true);
                mModel.setDownloadFileName(downloadedPdfFullName);
                mModel.downloadThirdPartyTicket(pdfUrl, this, this);
            }
        }
    }

    @Override
    public void showPdfViewer() {
        String fileName = mModel.getDownloadedPdfName();
        if (fileName == null || fileName.isEmpty()) {
            return;
        } else if (!mModel.fileExists(fileName)) {
            Log.d(TAG, "pdf does not exist");
            return;
        }
        // The file stays for the viewer the fan picks; a temp file goes at the next PDF tap.
        getView().displayIntentChooser(fileName);
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        if (isConnected == connected) {
            return;
        }
        getView().setCancelPostingButtonState(connected);
        getView().setEditPostingButtonState(connected);
        getView().setCancelTransferButtonState(connected);
        isConnected = connected;
    }

    @Override
    public void onLoadingChanged(boolean isLoading, boolean isConnected) {
        // The flag is stored in the model before rebuilding, so branches that read
        // isTicketsLoading see the new value.
        mModel.setIsTicketsLoading(isLoading);
        initTicket(isConnected);
    }

    public TmxEventListModel.EventInfo getEventInfo() {
        return mModel.getEventInfo();
    }

    /**
     * Checks run in a fixed order, and the first match wins. For example, a ticket that is both
     * "TRANSFER PENDING" and "POSTED" shows the pending-transfer layout. Status strings are
     * compared without regard to case, and the ticket image is displayed on every branch.
     */
    private void initTicket(boolean isConnected) {
        TmxEventTicketsResponseBody.EventTicket ticketInfo = mModel.getTicketInfo();

        getView().applyBranding(ticketInfo);


        getView().displaySectionAndRow(
                mModel.getDisplayTextForLabel(ticketInfo.mSectionLabel),
                mModel.getDisplayTextForLabel(ticketInfo.mRowLabel));

        // A reserved-seat third-party resale ticket gets an info icon instead of seat text;
        // initThirdPartyResale undoes this for the isSuperbowl case.
        if(mModel.isValidThirdPartyResale() && !mModel.isGeneralAdmission()) {
            getView().displayInfoIcon(true);
        } else {
            getView().displaySeatInfo(mModel.getSeatInfo());
        }

        if (mModel.isValidThirdPartyResale()) {
            initThirdPartyResale();
        } else if ("TRANSFER PENDING".equalsIgnoreCase(ticketInfo.mTransferStatus)) { //pending transferred ticket
            viewVariant.setupPendingTransfer(ticketInfo.mOrderId, mModel.isTicketsLoading(),
                    ticketInfo.mTransferId, ticketInfo.mTransferDate, mModel.getFirstName(),
                    mModel.getLastName(), ticketInfo.mTransferSentCount);
            getView().checkIfSeatRangeFits();
        } else if ("TRANSFER COMPLETE".equalsIgnoreCase(ticketInfo.mTransferStatus)) { //completed transferred ticket
            viewVariant.setupCompletedTransfer(ticketInfo.mOrderId, ticketInfo.mTransferDate, mModel.getFirstName(),
                    mModel.getLastName(), ticketInfo.mTransferClaimedCount);
            getView().checkIfSeatRangeFits();
        } else if ("POSTED".equalsIgnoreCase(ticketInfo.mPostingStatus)) {
            // Posted and pending-posted tickets share one setup call that differs only in the
            // pending flag; a missing posting gives an empty listing date.
            viewVariant.setupPostedTicket(ticketInfo.mPosting, ticketInfo.mOrderId, false,
                    mModel.isTicketsLoading(), ticketInfo.mResaleListedCount,
                    ticketInfo.mPosting != null ? ticketInfo.mPosting.getAddDatetime() : "",
                    mModel.isF2FExchangeEnabled());
        } else if ("PENDING POSTED".equalsIgnoreCase(ticketInfo.mPostingStatus)) {
            viewVariant.setupPostedTicket(ticketInfo.mPosting, ticketInfo.mOrderId, true,
                    mModel.isTicketsLoading(), ticketInfo.mResaleListedCount,
                    ticketInfo.mPosting != null ? ticketInfo.mPosting.getAddDatetime() : "",
                    mModel.isF2FExchangeEnabled());
        } else if ("SOLD".equalsIgnoreCase(ticketInfo.mPostingStatus)) {
            viewVariant.setupResoldTicket(ticketInfo.mPosting, ticketInfo.mOrderId, ticketInfo.mIsHostTicket,
                    ticketInfo.mResaleSoldCount, ticketInfo.mPosting != null ?
                    ticketInfo.mPosting.getAddDatetime() : "");
        } else if (ticketInfo.isVoidedOrder) {
            getView().displayVerifiedLogo(ticketInfo.mThirdPartyResale);
            viewVariant.setupVoidedOrder(ticketInfo.voidedOrderIds);
        } else if (ticketInfo.isFakeTicket) {
            getView().displayNoInfoTicketHeader();
            getView().displayVerifiedLogo(ticketInfo.mThirdPartyResale);
            viewVariant.setupFakeTicket(ticketInfo.voidedOrderIds);
        } else {
            // Reached only when no resale, transfer, posting, voided or fake state applies.
            initAvailableTicket(ticketInfo, isConnected);
        }

        getView().displayTicketImageData(getModel().getTicketImageData());
    }

    @Override
    public void ticketDetailsTapped() {
        getView().displayTicketDetails(mModel.getTicketInfo(), getPosition());
    }

    @Override
    public void editPostedTicketTapped() {
        if (mValidatorModel != null && mValidatorModel.isHostMfaEnabled(mModel.isHostTicket())) {
            if (mValidatorModel.hasDvt()) {

                getView().showProgressBarOnEditListingBtn();
                mValidatorModel.validateDeviceToken(new TmxNetworkRequestListener() {
                    @Override
                    public void onResponse(@Nullable String response) {
                        // The view is checked because the network answer can arrive after the view
                        // has gone.
                        if (getView() != null) {
                            getView().hideProgressBarOnEditListingBtn();
                            getView().displayEditPosting(mModel.getTicketInfo());
                        }
                    }

                    @Override
                    public void onError(int errorCode, @Nullable String errorResponse) {
                        if (getView() != null) {
                            getView().hideProgressBarOnEditListingBtn();
                            getView().showMfaForEditListing();
                        }
                    }
                });
            } else {
                getView().showMfaForEditListing();
            }
        } else {
            getView().displayEditPosting(mModel.getTicketInfo());
        }
    }

    @Override
    public void onMfaSuccess() {
        if (getView() != null) {
            getView().displayEditPosting(mModel.getTicketInfo());
        }
    }

    @Override
    public void onMfaFailure(MultiFactorAuthError multiFactorAuthError) {
        if (multiFactorAuthError.name().equals(MultiFactorAuthError.DVT_VALIDATION_FAILED.name())) {
            getView().showMfaForEditListing();
        }
    }

    @Override
    public void cancelPostedTicketTapped() {
        getView().displayCancelPostedTicket(mModel.getTicketInfo());
    }

    @Override
    public void cancelTransferTapped() {
        getView().displayCancelTransferForTicket(mModel.getTicketInfo());
    }

    @Override
    public void ticketInfoIconTapped() {
        getView().displayTicketInfo(mModel.getTicketInfo());
    }

    @Override
    public void viewBarcodeTapped() {
        getView().displayBarcodedTicket(mModel.getPosition(), mModel.getTicketInfo());
    }

    @Override
    public void viewSuperbowlTapped() {
        getView().displayTicketsForSuperbowl(mModel.getPosition(), mModel.getTicketInfo());
    }

    @Override
    public void viewFlashSeatsTapped() {
        getView().displayFlashSeatsTickets(mModel.getTicketInfo());
    }

    @Override
    public void viewParkwhizTapped() {
        getView().displayParkwhizTickets(mModel.getTicketInfo());
    }

    @Override
    public void watchOnTapped() {
        getView().launchLiveStream(mModel.getLinkForLiveStream());
    }

    @Override
    public void viewUPSTrackPackageTapped() {
        getView().displayUPSTrackPackage(mModel.getTicketInfo());
    }

    @Override
    public void loadAvailableTicket(boolean isConnected) {
        initAvailableTicket(mModel.getTicketInfo(), isConnected);
    }

    @Override
    public void onResponse(byte[] response) {
        getView().showDownloadingProgress(false);
        if (response != null) { //if response is not null result is from network
            // The model writes the bytes and returns the stored file name, which is recorded so
            // showPdfViewer can find and open it.
            String downloadedPdfName = mModel.saveToInternalStorage(response);
            mModel.setDownloadPdfName(downloadedPdfName);
            showPdfViewer();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        getView().showDownloadingProgress(false);
        getView().displayDownloadError();
    }

    /**
     * Streaming events take priority, each with or without a countdown, ahead of the render
     * status. An offline "NOT AVAILABLE" ticket that has a barcode or barcode URL still gets the
     * available layout, so its barcode can be shown offline. A delivery type is used only when it
     * is non-empty and not "NONE". Any other status with no delivery type sets up nothing beyond
     * setAvailableTicket.
     */
    private void initAvailableTicket(TmxEventTicketsResponseBody.EventTicket ticketInfo, boolean isConnected) {
        getView().setAvailableTicket();
        if (ticketInfo.mStreamingEvent && mModel.shouldShowCountDownTimer()) {
            viewVariant.setupStreamingTicketWithTimer(mModel.getCountDownDuration());
        } else if (ticketInfo.mStreamingEvent) {
            viewVariant.setupStreamingAvailableTicket(ticketInfo.getEntryGate(), ticketInfo.mPromoterBranding);
        } else if ("AVAILABLE".equalsIgnoreCase(ticketInfo.mRenderStatus) && mModel.shouldShowCountDownTimer()) {
            viewVariant.setupAvailableTicketWithTimer(ticketInfo, mModel.getCountDownDuration());
        } else if ("AVAILABLE".equalsIgnoreCase(ticketInfo.mRenderStatus)
                || ("NOT AVAILABLE".equalsIgnoreCase(ticketInfo.mRenderStatus)
                && !isConnected
                && (!TextUtils.isEmpty(ticketInfo.getBarcode()) || !TextUtils.isEmpty(ticketInfo.getBarcodeUrl())))) {
            viewVariant.setupAvailableTicket(ticketInfo.getEntryGate(),
                    ticketInfo.mDelivery);
        } else if (ticketInfo.mDeliveryServiceType != null && ticketInfo.mDeliveryServiceType.length() != 0
                && !ticketInfo.mDeliveryServiceType.equals("NONE")) {
            viewVariant.setupAvailableTicketForDeliveryType(ticketInfo.getEntryGate(), ticketInfo.mDeliveryServiceType);
        } else {
            if ("NOT AVAILABLE".equalsIgnoreCase(ticketInfo.mRenderStatus)) {
                viewVariant.setupUnavailableTicket(ticketInfo.getEntryGate());
            }
        }
    }

    /**
     * Chooses a layout by order status: COMPLETED, CONFIRMED, TICKET_NOTIFICATION, or an
     * unknown-ticket placeholder for anything else. Within each status, the model's
     * delivery-channel flags are tested in a fixed order, and the first true flag decides the
     * layout.
     */
    private void initThirdPartyResale() {
        getView().displayVerifiedLogo(true);
        if (mModel.isSuperbowl()) {
            getView().displayInfoIcon(false);
            getView().displaySeatInfo(mModel.getSeatInfo());
        }

        TmxEventTicketsResponseBody.EventTicket ticketInfo = mModel.getTicketInfo();
        if ("COMPLETED".equalsIgnoreCase(ticketInfo.mOrderStatus)) {
            if (mModel.isUPS()) {
                viewVariant.displayThirdPartyTicketCompletedUPS(ticketInfo);
            } else if (mModel.isFlashSeats()) {
                viewVariant.displayThirdPartyTicketCompletedFlashSeats(ticketInfo);
            } else if (mModel.isParkwhiz()) {
                viewVariant.displayThirdPartyTicketParkwhiz(ticketInfo);
            } else if (mModel.isSuperbowl()) {
                viewVariant.displayThirdPartyTicketSuperbowl(ticketInfo);
            } else if (mModel.isMobileTransfer()) {
                viewVariant.displayThirdPartyMobileTransferTicketCompleted(ticketInfo);
            } else {
                viewVariant.displayThirdPartyTicketPDF();
            }
        } else if ("CONFIRMED".equalsIgnoreCase(ticketInfo.mOrderStatus)) {
            if (mModel.isUPS()) {
                viewVariant.displayThirdPartyTicketInProgressUPS(ticketInfo);
            } else if (mModel.isFlashSeats()) {
                viewVariant.displayThirdPartyTicketInProgressFlashSeats(ticketInfo);
            } else if (mModel.isParkwhiz()) {
                viewVariant.displayThirdPartyTicketParkwhiz(ticketInfo);
            } else if (mModel.isSuperbowl()) {
                viewVariant.displayThirdPartyTicketInProgressSuperbowl(ticketInfo);
            } else if (mModel.isMobileTransfer()) {
                viewVariant.displayThirdPartyMobileTransferTicketInProgress(ticketInfo);
            } else {
                // The ready-by date is shown only when the ticket is not in progress and both the
                // month and day are non-empty; otherwise the generic in-progress layout is used.
                String deliveryMonth = mModel.getMonthFromDate();
                String deliveryDay = mModel.getDayFromDate();
                boolean displayDeliveryMonthAndDay = !TextUtils.isEmpty(deliveryMonth) && !TextUtils.isEmpty(deliveryDay);
                if (!mModel.isTicketInProgress() && displayDeliveryMonthAndDay) {
                    viewVariant.displayThirdPartyTicketReadyBy(ticketInfo.mThirdPartySeatQty, deliveryMonth, deliveryDay);
                } else {
                    viewVariant.displayThirdPartyTicketInProgress();
                }
            }
        } else if ("TICKET_NOTIFICATION".equalsIgnoreCase(ticketInfo.mOrderStatus)) {
            if (mModel.isUPS()) {
                viewVariant.displayThirdPartyTicketDelayedUPS(ticketInfo);
            } else if (mModel.isFlashSeats()) {
                viewVariant.setupThirdPartyNotificationFlashSeatsTicket(ticketInfo);
            } else if (mModel.isParkwhiz()) {
                viewVariant.displayThirdPartyTicketParkwhiz(ticketInfo);
            } else if (mModel.isMobileTransfer()) {
                viewVariant.displayThirdPartyMobileTransferTicketDelayed(ticketInfo);
            } else {
                viewVariant.setupThirdPartyNotificationTicket(ticketInfo);
            }
        } else {
            viewVariant.setupUnknownTicketPlaceholder(ticketInfo);
        }
    }

}
