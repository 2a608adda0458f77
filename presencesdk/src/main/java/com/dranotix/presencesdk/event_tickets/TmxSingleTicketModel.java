/*
 * Holds the state of one ticket page and derives display values from its EventTicket: seat text,
 * delivery month and day, countdown length, delivery-type checks, and the overlay state for the
 * ticket image. It also queues a download of a third-party ticket on the injected Volley
 * RequestQueue. saveToInternalStorage then writes returned bytes into the internal directory under
 * the name set by setDownloadFileName, so that name must be set before saving. fileExists and
 * deleteFile resolve names against that same directory. isGeneralAdmission and
 * getLinkForLiveStream tolerate a null ticketInfo; the other ticket readers dereference it
 * directly.
 */
package com.dranotix.presencesdk.event_tickets;

import static com.dranotix.presencesdk.event_tickets.TmxSingleTicketPresenter.ThirdPartyOrderState.COMPLETED;
import static com.dranotix.presencesdk.event_tickets.TmxSingleTicketPresenter.ThirdPartyOrderState.ERROR;
import static com.dranotix.presencesdk.event_tickets.TmxSingleTicketPresenter.ThirdPartyOrderState.SENT;
import static com.dranotix.presencesdk.event_tickets.TmxSingleTicketPresenter.ThirdPartyOrderState.THIRD_PARTY_CONFIRMED;
import static com.dranotix.presencesdk.event_tickets.TmxSingleTicketPresenter.ThirdPartyOrderState.THIRD_PARTY_DELAYED;
import static com.dranotix.presencesdk.event_tickets.TmxSingleTicketPresenter.ThirdPartyOrderState.THIRD_PARTY_NOTIFICATION;

import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.dranotix.presencesdk.TmxConstants;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.event_tickets.TmxSingleTicketPresenter.ThirdPartyOrderState;
import com.dranotix.presencesdk.eventlist.TmxEventListModel.EventInfo;
import com.dranotix.presencesdk.network.TmxInputStreamNetworkRequest;
import com.dranotix.presencesdk.util.DateUtil;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.MyCalendar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * @hide
 */
public class TmxSingleTicketModel {

    /**
     * Both formatters use the default locale captured at class load. getMonthFromDate upper-cases
     * the result, so a March date in an English locale yields "MAR", while the day format "d"
     * yields "7" with no leading zero.
     */
    private static final DateFormat MONTH_FORMAT = new SimpleDateFormat("MMM", Locale.getDefault());
    private static final DateFormat DAY_OF_MONTH_FORMAT = new SimpleDateFormat("d", Locale.getDefault());
    /**
     * Returned by getDeliveryTrackingNumber when the delivery or its UPS tracking number is
     * missing, so callers never receive null from it.
     */
    private static final String TRACKING_NUMBER_UNAVAILABLE = "<unavailable>";
    private File internalDirectory;
    private RequestQueue requestQueue;
    private String downloadFileName;
    private String downloadedPdfName;
    private EventTicket ticketInfo;
    private EventInfo eventInfo;
    private int position;
    /**
     * Starts from the constructor argument and changes only through setIsTicketsLoading.
     */
    private boolean ticketsLoading;

    TmxSingleTicketModel(File internalDirectory, RequestQueue requestQueue, int position, boolean ticketsLoading, EventTicket ticketInfo) {
        this.internalDirectory = internalDirectory;
        this.requestQueue = requestQueue;
        this.position = position;
        this.ticketsLoading = ticketsLoading;
        this.ticketInfo = ticketInfo;
    }

    /**
     * @hide
     */
    public void setEventInfo(EventInfo eventInfo) {
        this.eventInfo = eventInfo;
    }

    /**
     * @hide
     */
    public EventInfo getEventInfo() {
        return eventInfo;
    }

    /**
     * @hide
     */
    public EventTicket getTicketInfo() {
        return ticketInfo;
    }

    /**
     * @hide
     */
    public int getPosition() {
        return position;
    }

    boolean isHostTicket() {
        return ticketInfo.isHostTicket();
    }

    void setIsTicketsLoading(boolean isTicketsLoading) {
        ticketsLoading = isTicketsLoading;
    }

    boolean isTicketsLoading() {
        return ticketsLoading;
    }

    void setDownloadFileName(String downloadFileName) {
        this.downloadFileName = downloadFileName;
    }

    String getDownloadFileName() {
        return downloadFileName;
    }

    void setDownloadPdfName(String downloadPdfName) {
        this.downloadedPdfName = downloadPdfName;
    }

    String getDownloadedPdfName() {
        return downloadedPdfName;
    }

    /**
     * The name is relative to internalDirectory. A null or empty name returns false without
     * touching the disk.
     */
    boolean fileExists(String downloadFilePath) {
        if (downloadFilePath != null && !downloadFilePath.isEmpty()) {
            File pdfFile = new File(internalDirectory.getAbsolutePath(), downloadFilePath);
            return pdfFile.exists();
        }

        return false;
    }

    boolean deleteFile(String downloadFilePath) {
        if (downloadFilePath != null && !downloadFilePath.isEmpty()) {
            // Deletion is limited to the one name "tempThirdPartyTicket.pdf", matched
            // case-insensitively. Any other name, such as "ticket.pdf", returns false and leaves
            // the file in place, as does a missing file.
            final String tempPdf = String.format("%s.pdf", "tempThirdPartyTicket");

            if (downloadFilePath.equalsIgnoreCase(tempPdf)) {
                File deleteFile = new File(internalDirectory.getAbsolutePath(), downloadFilePath);
                if (deleteFile.exists()) {
                    return deleteFile.delete();
                }
            }
        }

        return false;
    }

    String getEventName() {
        return ticketInfo.mEventName;
    }

    String getEventDescription() {
        return ticketInfo.mEventDescription;
    }

    /**
     * getDeliveryDate parses the string again on each call here. A missing or unparseable delivery
     * date gives an empty string rather than null.
     */
    String getMonthFromDate() {
        if (getDeliveryDate() == null) {
            return "";
        }

        return MONTH_FORMAT.format(getDeliveryDate()).toUpperCase();
    }

    String getDayFromDate() {
        if (getDeliveryDate() == null) {
            return "";
        }

        return DAY_OF_MONTH_FORMAT.format(getDeliveryDate());
    }

    /**
     * Uses SingleTicketVariantBase.ORIGINAL_FORMAT. A ParseException is swallowed, so a malformed
     * delivery string is treated the same as a missing one.
     */
    Date getDeliveryDate() {
        if (ticketInfo.mDelivery == null || ticketInfo.mDelivery.mDeliveryDate == null) {
            return null;
        }

        try {
            return SingleTicketVariantBase.ORIGINAL_FORMAT.parse(ticketInfo.mDelivery.mDeliveryDate);
        } catch (ParseException e) {
            return null;
        }
    }

    private Date getEventDate() {
        return DateUtil.getEventStartDate(ticketInfo.mEventDate);
    }

    /**
     * True only when the delivery date parses, the event date is known, and the event is at most
     * 72 whole hours away. toHours truncates, so 72h59m counts as 72 and passes, while 73h does
     * not. A past event gives a negative difference and also passes.
     */
    boolean isTicketInProgress() {
        Date eventDate = getEventDate();
        long diffHours = 0;
        if (eventDate != null) {
            final long diff = eventDate.getTime() - MyCalendar.getInstance().getTimeInMillis();
            diffHours = TimeUnit.MILLISECONDS.toHours(diff);
        }

        return getDeliveryDate() != null && eventDate != null && diffHours <= 72;
    }

    /**
     * Display given label if it is not empty and not valid url
     */
    String getDisplayTextForLabel(String label) {
        // Examples: null or "" gives "-", "GA" gives "GA", and any string that URLUtil accepts as
        // a URL gives "-". A Parkwhiz ticket, whose section label is a URL, therefore shows "-"
        // for its section.
        return (label != null
                && label.length() != 0
                && !URLUtil.isValidUrl(label))
                ? label
                : "-";
    }

    String getFirstName() {
        if (ticketInfo.getRecipient() != null) {
            return ticketInfo.getRecipient().mFirstName;
        } else {
            return null;
        }
    }

    String getLastName() {
        if (ticketInfo.getRecipient() != null) {
            return ticketInfo.getRecipient().mLastName;
        } else {
            return null;
        }
    }

    /**
     * Applies the same guard as getCountDownDuration and then requires a strictly positive
     * duration, so a delivery time that is now or past hides the timer.
     */
    boolean shouldShowCountDownTimer() {
        if (ticketInfo.mDelivery == null
                || ticketInfo.mDelivery.mDeliveryDate == null
                || ticketInfo.mDelivery.mDeliveryDate.length() == 0) {
            return false;
        }

        return getCountDownDuration() > 0;
    }

    /**
     * @hide
     */
    long getCountDownDuration() {
        if (ticketInfo.mDelivery == null
                || ticketInfo.mDelivery.mDeliveryDate == null
                || ticketInfo.mDelivery.mDeliveryDate.length() == 0) {
            return 0;
        }

        // Only reached when a non-empty delivery date string exists; the duration itself comes
        // from the ticket.
        return ticketInfo.getDurationToDeliveryDate();
    }

    /**
     * @hide
     */
    boolean isGeneralAdmission() {
        return ticketInfo != null && ticketInfo.isGeneralAdmission();
    }

    /**
     * @hide
     */
    String getSeatInfo() {
        // For "RANGE" seats, third-party quantity decides the text. Quantity 1 shows the
        // from-seat, or "-" when it is empty. Quantity 3 with from "10" and thru "12" shows
        // "10-12". Quantity 0 or below shows "-".
        if (ticketInfo.mSeatType != null && ticketInfo.mSeatType.equalsIgnoreCase("RANGE")) {
            String seatsToDisplay;
            if (ticketInfo.mThirdPartySeatQty == 1) {
                // Show 3rd party seat info
                seatsToDisplay = TextUtils.isEmpty(ticketInfo.mThirdPartySeatFrom) ? "-" : ticketInfo.mThirdPartySeatFrom;
            } else if (ticketInfo.mThirdPartySeatQty > 1) {
                // Show 3rd party seat info
                seatsToDisplay = String.format(Locale.getDefault(), "%s-%s", ticketInfo.mThirdPartySeatFrom, ticketInfo.mThirdPartySeatThru);
            } else {
                seatsToDisplay = "-";
            }
            return seatsToDisplay;
        }

        // For other seat types, general admission or an empty label yields "-"; otherwise the
        // label is shown as is.
        return (!isGeneralAdmission() && ticketInfo.mSeatLabel != null && ticketInfo.mSeatLabel.length() != 0) ? ticketInfo.mSeatLabel : "-";
    }

    /**
     * Returns as soon as the request is queued. The body bytes or the error arrive later through
     * the listeners, which would typically pass the bytes to saveToInternalStorage.
     */
    void downloadThirdPartyTicket(String deliveryUrl, Response.Listener<byte[]> successListener, Response.ErrorListener errorListener) {
        TmxInputStreamNetworkRequest streamNetworkRequest = new TmxInputStreamNetworkRequest(
                Request.Method.GET,
                deliveryUrl,
                successListener,
                errorListener,
                null);

        requestQueue.add(streamNetworkRequest);
    }

    /**
     * @hide
     */
    String saveToInternalStorage(byte[] pdfByteArray) {
        // mkdir creates only the last directory level. An IOException is logged and the file name
        // is still returned, so a returned name does not prove the bytes were written.
        File fileDir = new File(internalDirectory.getAbsolutePath());
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }
        File file = new File(internalDirectory.getAbsolutePath(), downloadFileName);

        try {
            if (!fileExists(downloadFileName)) {
                file.createNewFile();
            }

            //write the bytes in file
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(pdfByteArray);
            }
        } catch (IOException e) {
            Log.e("saveToInternalStorage", "Internal storage saving failed: " + e.getMessage(), e);
        }

        return downloadFileName;
    }

    boolean isValidThirdPartyResale() {
        // A Parkwhiz ticket counts as a valid third-party resale even when it is voided or fake;
        // other resales must be neither.
        return (ticketInfo.mThirdPartyResale && !ticketInfo.isVoidedOrder && !ticketInfo.isFakeTicket)
                || isParkwhiz();
    }

    boolean isFlashSeats() {
        // The static TmxConstants flag overrides the delivery type and forces Flash Seats handling
        // for every ticket. sForceUps does the same for isUPS.
        return TmxConstants.sForceFlashSeats || (ticketInfo.mDelivery != null && "FLASH".equals(ticketInfo.mDelivery.mType));
    }

    boolean isParkwhiz() {
        // Detects Parkwhiz solely by the section label being a valid URL, not by delivery type.
        return URLUtil.isValidUrl(ticketInfo.mSectionLabel);
    }

    boolean isUPS() {
        return TmxConstants.sForceUps || (ticketInfo.mDelivery != null && "UPS".equals(ticketInfo.mDelivery.mType));
    }

    boolean isSuperbowl() {
        return ticketInfo.mDelivery != null && "WILLCALL".equals(ticketInfo.mDelivery.mType);
    }

    String getDeliveryTrackingNumber() {
        if (ticketInfo.mDelivery == null) {
            return TRACKING_NUMBER_UNAVAILABLE;
        }

        if (ticketInfo.mDelivery.mUPSTrackingNumber != null) {
            return ticketInfo.mDelivery.mUPSTrackingNumber;
        }

        return TRACKING_NUMBER_UNAVAILABLE;
    }

    String getDeliveryUrl() {
        if (ticketInfo.mDelivery == null || ticketInfo.mDelivery.mThirdPartyUrl == null) {
            return "";
        }

        return ticketInfo.mDelivery.mThirdPartyUrl;
    }

    /**
     * @hide
     */
    boolean isF2FExchangeEnabled() {
        return ticketInfo.mIsF2FExchangeEnabled;
    }

    /**
     * The comparison is exact and case-sensitive, so "mobile_transfer" is not a match.
     */
    boolean isMobileTransfer() {
        if (ticketInfo.mDelivery != null && ticketInfo.mDelivery.mType != null) {
            return ticketInfo.mDelivery.mType.equals("MOBILE_TRANSFER");
        } else {
            return false;
        }
    }

    /**
     * @hide
     */
    TicketImageData getTicketImageData() {
        // A non-empty host header image selects the host header and sponsor images. Otherwise the
        // event image is used with an empty sponsor string, and the two boolean arguments swap
        // between the branches.
        if (getTicketInfo().mHostBranding != null && !TextUtils.isEmpty(getTicketInfo().mHostBranding.headerImage)) {
            return new TicketImageData(true, getEventName(), getEventDescription(), getTicketInfo().mHostBranding.headerImage, getTicketInfo().mHostBranding.sponsorImage,
                    getOverlayState(), false, getTicketInfo().mStreamingEvent, getTicketInfo().mPromoterBranding);
        } else {
            return new TicketImageData(false, getEventName(), getEventDescription(), getTicketInfo().mEventImageLink, "",
                    getOverlayState(), true, getTicketInfo().mStreamingEvent, getTicketInfo().mPromoterBranding);
        }
    }

    /**
     * Overlay state from the order status of a valid third party resale,
     * otherwise from the transfer, posting or error state of the ticket
     */
    @VisibleForTesting
    @Nullable
    ThirdPartyOrderState getOverlayState() {
        // A valid resale reads only mOrderStatus, so transfer, posting and void flags are ignored.
        // Its unmatched statuses return null rather than ERROR. For example, "TICKET_NOTIFICATION"
        // with UPS delivery gives THIRD_PARTY_DELAYED.
        if (isValidThirdPartyResale() && getTicketInfo().mOrderStatus != null) {
            final String status = getTicketInfo().mOrderStatus;
            switch (status) {
                case "CONFIRMED":
                    return THIRD_PARTY_CONFIRMED;
                case "TICKET_NOTIFICATION":
                    return (isFlashSeats() || isUPS()) ? THIRD_PARTY_DELAYED : THIRD_PARTY_NOTIFICATION;
            }
        } else {
            // Transfer status is checked before posting status. For example, "TRANSFER PENDING"
            // together with posting "SOLD" yields SENT. A voided ticket with no matching status
            // gives ERROR.
            if (getTicketInfo().mTransferStatus != null) {
                final String status = getTicketInfo().mTransferStatus;
                switch (status) {
                    case "TRANSFER COMPLETE":
                        return COMPLETED;
                    case "TRANSFER PENDING":
                        return SENT;
                }
            }

            if (getTicketInfo().mPostingStatus != null) {
                final String status = getTicketInfo().mPostingStatus;
                switch (status) {
                    case "SOLD":
                        return COMPLETED;
                    case "POSTED":
                    case "PENDING POSTED":
                        return SENT;
                }
            }

            if (getTicketInfo().isVoidedOrder || getTicketInfo().isFakeTicket) {
                return ERROR;
            }
        }

        return null;
    }

    /**
     * Return live stream url or empty string
     */
    String getLinkForLiveStream() {
        // This method and isGeneralAdmission are the readers here that check ticketInfo for null.
        if (ticketInfo == null
                || ticketInfo.getDelivery() == null
                || ticketInfo.getDelivery().mStreamUrl == null) {
            return "";
        }
        return ticketInfo.getDelivery().mStreamUrl;
    }

}
