/*
 * Drives one ticket page: it reads the ticket from TmxSingleTicketModel and tells the view which
 * state to render, from third-party resale through transfers, postings, voided and fake orders to
 * the plain available ticket. start and onLoadingChanged both run the same rendering pass, so a
 * change in loading redraws the whole page. Third-party PDF tickets take a separate path:
 * downloadThirdPartyTicket either reuses a cached file or starts a Volley byte download with this
 * presenter as both listeners. The result then goes through showThirdPartyTicket, which opens
 * either a details dialog or the viewer chooser. The only state kept here is the last known
 * connection flag.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.Log;

/**
 * Acts as its own Volley success and error listener, so the PDF download started in
 * downloadThirdPartyTicket reports back through onResponse and onErrorResponse.
 */
class TmxSingleTicketPresenter implements TmxSingleTicketContract.Presenter, Response.Listener<byte[]>, Response.ErrorListener {

    static final String TMX_PDF_PROVIDER_NAME = "TmxProvider";

    private static final String TAG = TmxSingleTicketPresenter.class.getSimpleName();

    private TmxSingleTicketModel mModel;
    TmxSingleTicketContract.View mView;
    /**
     * Last connection state passed to onConnectionChanged. It starts false, so a first call with
     * false leaves the buttons untouched, while a first call with true enables them.
     */
    private boolean isConnected;

    /**
     * Fallback file stem for tickets with no order id. Because every such ticket shares it, its
     * file is deleted and fetched again on each download.
     */
    static final String TEMP_PDF_FILE_NAME = "tempThirdPartyTicket";

    /**
     * Overlay states handed to displayOverlayForState: SENT for pending transfers and postings,
     * COMPLETED for finished transfers and sold postings, ERROR for voided and fake orders, and
     * the last two for third-party resale orders.
     */
    enum ThirdPartyOrderState {
        SENT,
        COMPLETED,
        ERROR,
        THIRD_PARTY_CONFIRMED,
        THIRD_PARTY_NOTIFICATION
    }

    TmxSingleTicketPresenter(TmxSingleTicketContract.View view, TmxSingleTicketModel model) {
        mView = view;
        mModel = model;
    }

    @Override
    public int getPosition() {
        return mModel.getPosition();
    }

    @Override
    public void start() {
        initTicket();
    }

    @Override
    public void onSaveToAndroidPayClicked() {
        TmxEventTicketsResponseBody.EventTicket ticketInfo = mModel.getTicketInfo();
        // A missing delivery block, a null JWT or an empty JWT reports an error. Otherwise the JWT
        // is appended to the fixed save URL and handed to the view.
        if (ticketInfo.mDelivery == null || ticketInfo.mDelivery.androidWalletJwt == null
                || ticketInfo.mDelivery.androidWalletJwt.length() == 0) {
            mView.onAndroidPayPresenceError();
        } else {
            String url = "https://www.android.com/payapp/savetoandroidpay/"
                    + ticketInfo.mDelivery.androidWalletJwt;
            mView.showUrl(ticketInfo, url);
        }
    }

    @Override
    public void downloadThirdPartyTicket() {
        String pdfUrl = null;
        TmxEventTicketsResponseBody.EventTicket ticketInfo = mModel.getTicketInfo();
        if (ticketInfo.mDelivery != null) {
            pdfUrl = ticketInfo.mDelivery.mThirdPartyUrl;
        }
        // A null delivery block and an empty URL both end here, with a toast and no download.
        if (pdfUrl == null || pdfUrl.length() == 0) {
            Log.e(TAG, "3PE pdf url is empty or null");
            mView.displayTmxToast();
        } else {
            // The order id names the cached file, so each order is downloaded once and reused.
            // Without an order id, all tickets share the temp name, so the old temp file is
            // deleted and downloaded again.
            String fileName = ticketInfo.mOrderId != null
                    && ticketInfo.mOrderId.length() != 0
                    ? ticketInfo.mOrderId
                    : TEMP_PDF_FILE_NAME;
            // For order id 12345 this gives 12345.pdf; without an id it gives
            // tempThirdPartyTicket.pdf.
            String pdfFileName = String.format("%s.pdf", fileName);
            // The && chain deletes only the temp file, and only when it exists. If the delete
            // returns false, the check below still finds the old file and shows it.
            if (TEMP_PDF_FILE_NAME.equals(fileName) && mModel.fileExists(pdfFileName)
                    && mModel.deleteFile(pdfFileName)) {
                Log.d(TAG, "temp pdf was deleted!");
            }
            if (mModel.fileExists(pdfFileName)) {
                showThirdPartyTicket(pdfFileName);
            } else {
                mView.showDownloadingProgress(true);
                // The name is stored on the model before the request is made; onResponse later
                // shows whatever name saveToInternalStorage returns.
                mModel.setDownloadFileName(pdfFileName);
                mModel.downloadThirdPartyTicket(pdfUrl, this, this);
            }
        }
    }

    private void showThirdPartyTicket(String downloadedFileName) {
        // showPdfViewer takes no file name and reads one from the model, so the name is handed to
        // the model first.
        mModel.setDownloadPdfName(downloadedFileName);
        Context context = getContext();
        // The details dialog is shown unless the stored preference is false. The preference
        // defaults to true, and with no context (a view that is not a Fragment) the dialog is
        // always shown.
        boolean needToShowPdfDialog = context == null
                || CommonUtils.getPreferenceValue(context, "psdk_shared_preferences_pdf_dialog_need_to_show", true);
        if (needToShowPdfDialog) {
            mView.showPdfDetailsDialog();
        } else {
            showPdfViewer();
        }
    }

    @Override
    public void showPdfViewer() {
        String pdfFileName = mModel.getDownloadedPdfName();
        // Without a stored name or an existing file the call returns quietly, and the view gets no
        // message.
        if (pdfFileName == null || pdfFileName.isEmpty()) {
            return;
        }

        if (!mModel.fileExists(pdfFileName)) {
            Log.d(TAG, "pdf does not exist");
            return;
        }

        // The file is kept after the chooser is launched, so the chosen viewer can still read
        // it. A later downloadThirdPartyTicket then reuses the cached file.
        mView.displayIntentChooser(pdfFileName);
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        // The buttons are updated only on a real change; repeated reports of the same state do
        // nothing.
        if (this.isConnected != isConnected) {
            mView.setCancelPostingButtonState(isConnected);
            mView.setEditPostingButtonState(isConnected);
            mView.setCancelTransferButtonState(isConnected);
            this.isConnected = isConnected;
        }
    }

    @Override
    public void onLoadingChanged(boolean areTicketsLoading) {
        mModel.setIsTicketsLoading(areTicketsLoading);
        // The loading flag feeds the pending-transfer and posted views, so the whole page is
        // rendered again rather than only those parts.
        initTicket();
    }

    private void initTicket() {
        final TmxEventTicketsResponseBody.EventTicket ticket = mModel.getTicketInfo();
        mView.applyBranding(ticket);
        mView.displayEventNameAndDescription(mModel.getEventName(),
                mModel.getEventDescription());
        mView.displaySectionAndRow(mModel.getDisplayTextForLabel(ticket.mSectionLabel), mModel.getDisplayTextForLabel(ticket.mRowLabel));
        // Resale seats that are not general admission get an info icon instead of seat text; every
        // other ticket shows the model's seat info.
        if (mModel.isValidThirdPartyResale() && !mModel.isGeneralAdmission()) {
            mView.displayInfoIcon(true);
        } else {
            mView.displaySeatInfo(mModel.getSeatInfo());
        }

        // The branch order sets the priority: third-party resale wins over transfer status,
        // transfer status over posting status, and voided over fake. For example, a ticket with
        // TRANSFER PENDING and POSTED renders as a pending transfer. Status strings are compared
        // case-insensitively.
        if (mModel.isValidThirdPartyResale()) {
            initThirdPartyResale();
        } else if ("TRANSFER PENDING".equalsIgnoreCase(ticket.mTransferStatus)) {
            mView.displayOverlayForState(ThirdPartyOrderState.SENT);
            mView.setupPendingTransfer(ticket.mOrderId, mModel.isTicketsLoading(), ticket.mTransferId,
                    ticket.mTransferDate, mModel.getFirstName(), mModel.getLastName(), ticket.mTransferSentCount);
            mView.checkIfSeatRangeFits();
        } else if ("TRANSFER COMPLETE".equalsIgnoreCase(ticket.mTransferStatus)) {
            mView.displayOverlayForState(ThirdPartyOrderState.COMPLETED);
            mView.setupCompletedTransfer(ticket.mOrderId, ticket.mTransferDate, mModel.getFirstName(),
                    mModel.getLastName(), ticket.mTransferClaimedCount);
            mView.checkIfSeatRangeFits();
        } else if ("POSTED".equalsIgnoreCase(ticket.mPostingStatus)) {
            mView.displayOverlayForState(ThirdPartyOrderState.SENT);
            // The boolean marks pending (true) versus posted (false). Without a posting object the
            // date is an empty string.
            mView.setupPostedTicket(ticket.mPosting, ticket.mOrderId, false, mModel.isTicketsLoading(),
                    ticket.mResaleListedCount, ticket.mPosting != null ? ticket.mPosting.getAddDatetime() : "");
        } else if ("PENDING POSTED".equalsIgnoreCase(ticket.mPostingStatus)) {
            mView.displayOverlayForState(ThirdPartyOrderState.SENT);
            mView.setupPostedTicket(ticket.mPosting, ticket.mOrderId, true, mModel.isTicketsLoading(),
                    ticket.mResaleListedCount, ticket.mPosting != null ? ticket.mPosting.getAddDatetime() : "");
        } else if ("SOLD".equalsIgnoreCase(ticket.mPostingStatus)) {
            mView.displayOverlayForState(ThirdPartyOrderState.COMPLETED);
            mView.setupResoldTicket(ticket.mPosting, ticket.mOrderId, ticket.mIsHostTicket,
                    ticket.mResaleSoldCount, ticket.mPosting != null ? ticket.mPosting.getAddDatetime() : "");
        } else if (ticket.isVoidedOrder) {
            mView.displayVerifiedLogo(ticket.mThirdPartyResale);
            mView.displayOverlayForState(ThirdPartyOrderState.ERROR);
            mView.setupVoidedOrder(ticket.voidedOrderIds);
        } else if (ticket.isFakeTicket) {
            mView.displayNoInfoTicketHeader();
            mView.displayVerifiedLogo(ticket.mThirdPartyResale);
            mView.displayOverlayForState(ThirdPartyOrderState.ERROR);
            mView.setupFakeTicket(ticket.voidedOrderIds);
        } else {
            // A ticket renders as available only when none of the status branches matched.
            initAvailableTicket(ticket);
        }
    }

    @Override
    public void ticketDetailsTapped() {
        mView.displayTicketDetails(mModel.getTicketInfo());
    }

    @Override
    public void editPostedTicketTapped() {
        mView.displayEditPosting(mModel.getTicketInfo());
    }

    @Override
    public void cancelPostedTicketTapped() {
        mView.displayCancelPostedTicket(mModel.getTicketInfo());
    }

    @Override
    public void cancelTransferTapped() {
        mView.displayCancelTransferForTicket(mModel.getTicketInfo());
    }

    @Override
    public void ticketInfoIconTapped() {
        mView.displayTicketInfo(mModel.getTicketInfo());
    }

    @Override
    public void viewBarcodeTapped() {
        mView.displayBarcodedTicket(mModel.getPosition(), mModel.getTicketInfo());
    }

    @Override
    public void loadAvailableTicket() {
        // Runs only the available-ticket rendering again, skipping the status checks done in
        // initTicket.
        initAvailableTicket(mModel.getTicketInfo());
    }

    @Override
    public void onResponse(byte[] response) {
        mView.showDownloadingProgress(false);
        // A null body only hides the progress; nothing is saved or shown.
        if (response != null) {
            String downloadFileName = mModel.saveToInternalStorage(response);
            showThirdPartyTicket(downloadFileName);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Every download failure hides the progress and shows one generic error, and no file is
        // written.
        error.printStackTrace();
        mView.showDownloadingProgress(false);
        mView.displayDownloadError();
    }

    private void initAvailableTicket(TmxEventTicketsResponseBody.EventTicket ticket) {
        mView.setAvailableTicket();
        // the plain available view is used for available tickets and for offline unavailable tickets that carry a barcode
        if (!"AVAILABLE".equalsIgnoreCase(ticket.mRenderStatus)
                && (!"NOT AVAILABLE".equalsIgnoreCase(ticket.mRenderStatus)
                || TmxNetworkUtil.isDeviceConnected(getContext())
                || TextUtils.isEmpty(ticket.getBarcode()) && TextUtils.isEmpty(ticket.getBarcodeUrl()))
                || mModel.shouldShowCountDownTimer()) {
            // This branch is taken when a countdown applies, or when the status is neither
            // AVAILABLE nor an offline NOT AVAILABLE with a barcode or barcode URL. For example,
            // NOT AVAILABLE while online, with no countdown and delivery type NONE, reaches
            // setupUnavailableTicket. A null status with no countdown and no delivery type matches
            // none of the three calls, so only setAvailableTicket takes effect.
            if (mModel.shouldShowCountDownTimer()) {
                // The countdown outranks both the delivery type and unavailability, even for an
                // AVAILABLE ticket.
                mView.setupAvailableTicketWithTimer(ticket, mModel.getCountDownDuration());
            } else if (ticket.mDeliveryServiceType != null && ticket.mDeliveryServiceType.length() != 0
                    && !ticket.mDeliveryServiceType.equals("NONE")) {
                // Any non-empty delivery type other than NONE selects this view.
                mView.setupAvailableTicketForDeliveryType(ticket.mEntryGate, ticket.mDeliveryServiceType);
            } else if ("NOT AVAILABLE".equalsIgnoreCase(ticket.mRenderStatus)) {
                mView.setupUnavailableTicket(ticket.mEntryGate);
            }
        } else {
            mView.setupAvailableTicket(ticket.mEntryGate, ticket.mDelivery);
        }
    }

    private Context getContext() {
        // A context can only be reached when the view is a Fragment, so callers must handle null.
        if (mView instanceof Fragment) {
            return ((Fragment) mView).getContext();
        } else {
            Log.e(TAG, "cannot obtain context in SingleTicketPresenter");
            return null;
        }
    }

    private void initThirdPartyResale() {
        // Every resale ticket gets the verified logo. The order status then picks at most one of
        // three views, and any other status adds nothing.
        mView.displayVerifiedLogo(true);
        TmxEventTicketsResponseBody.EventTicket ticketInfo = mModel.getTicketInfo();
        if ("COMPLETED".equalsIgnoreCase(ticketInfo.mOrderStatus)) {
            mView.displayThirdPartyTicketPDF();
        } else if ("CONFIRMED".equalsIgnoreCase(ticketInfo.mOrderStatus)) {
            mView.displayOverlayForState(ThirdPartyOrderState.THIRD_PARTY_CONFIRMED);

            String deliveryMonth = mModel.getMonthFromDate();
            String deliveryDay = mModel.getDayFromDate();
            boolean hasValidDeliveryDate = !TextUtils.isEmpty(deliveryMonth) && !TextUtils.isEmpty(deliveryDay);

            // The ready-by date appears only when the ticket is not in progress and both month and
            // day are non-empty; otherwise the in-progress view is shown.
            if (!mModel.isTicketInProgress() && hasValidDeliveryDate) {
                mView.displayThirdPartyTicketReadyBy(ticketInfo.mThirdPartySeatQty, deliveryMonth, deliveryDay);
            } else {
                mView.displayThirdPartyTicketInProgress();
            }
        } else if ("TICKET_NOTIFICATION".equalsIgnoreCase(ticketInfo.mOrderStatus)) {
            mView.displayOverlayForState(ThirdPartyOrderState.THIRD_PARTY_NOTIFICATION);
            mView.setupThirdPartyNotificationTicket(ticketInfo);
        }
    }

}
