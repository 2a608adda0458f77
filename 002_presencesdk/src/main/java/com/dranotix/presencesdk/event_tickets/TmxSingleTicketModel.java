/*
 * Holds the state behind one ticket page (its list position, a loading flag, the ticket data, and
 * the internal directory and request queue used for third-party PDFs) and derives display values
 * from the ticket's delivery date, event date, seat and recipient fields. Delivery dates are
 * parsed with TmxSingleTicketView.ORIGINAL_FORMAT and then formatted as a month or a day of the
 * month, giving an empty string when the date is missing or unparseable. For a third-party PDF,
 * downloadThirdPartyTicket queues a GET request whose listener receives the bytes, and
 * saveToInternalStorage writes them under the name stored by setDownloadFileName, so that name
 * must be set before saving.
 */
package com.dranotix.presencesdk.event_tickets;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.network.TmxInputStreamNetworkRequest;
import com.dranotix.presencesdk.util.DateUtil;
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
 * Model class which takes care of
 * 1. Holding all of the necessary data required by the View
 * 2. Doing all the caching and other computation required for the view.
 */

public class TmxSingleTicketModel {

    /**
     * Both formatters are static, so every instance shares them, and they take the default locale
     * when the class loads; "MMM" gives the locale's short month name, e.g. "Mar" for a March
     * date, which getMonthFromDate turns into "MAR".
     */
    private static final DateFormat MONTH_FORMAT = new SimpleDateFormat("MMM", Locale.getDefault());
    private static final DateFormat DAY_OF_MONTH_FORMAT = new SimpleDateFormat("d", Locale.getDefault());

    //Members required for doing the work
    private int mPosition;
    /**
     * The model only stores this flag, from the constructor or from setIsTicketsLoading; nothing
     * here reads it back.
     */
    private boolean mIsTicketsLoading;
    private File mInternalDirectory;
    private EventTicket mTicketInfo;
    //used to download third party tickets
    private RequestQueue mRequestQueue;
    /**
     * Used by saveToInternalStorage both to build the target path and as its return value.
     */
    private String mDownloadFileName;
    private String mDownloadedPDFName;


    TmxSingleTicketModel(File internalDirectory, RequestQueue requestQueue, int ticketPosition, boolean isTicketLoading, EventTicket ticketInfo) {
        mInternalDirectory = internalDirectory;
        mRequestQueue = requestQueue;
        mPosition = ticketPosition;
        mIsTicketsLoading = isTicketLoading;
        mTicketInfo = ticketInfo;
    }

    public EventTicket getTicketInfo() {
        return mTicketInfo;
    }

    public int getPosition() {
        return mPosition;
    }

    void setIsTicketsLoading(boolean isTicketsLoading) {
        mIsTicketsLoading = isTicketsLoading;

    }

    boolean isTicketsLoading() {
        return mIsTicketsLoading;
    }

    void setDownloadFileName(String downloadFileName) {
        mDownloadFileName = downloadFileName;
    }

    String getDownloadFileName() {
        return mDownloadFileName;
    }

    void setDownloadPdfName(String downloadPdfName) {
        mDownloadedPDFName = downloadPdfName;
    }

    String getDownloadedPdfName() {
        return mDownloadedPDFName;
    }

    //checks if the file exists in the internal storage
    boolean fileExists(String filename) {

        // A null or empty name returns false without touching the file system.
        if (filename != null && !filename.isEmpty()) {
            File mFile = new File(mInternalDirectory.getAbsolutePath(), filename);
            return mFile.exists();
        }
        return false;
    }

    //deletes the file from internal storage
    boolean deleteFile(String filename) {
        if (filename != null && !filename.isEmpty()) {
            // Only a file named "tempThirdPartyTicket.pdf" (case-insensitive) can be deleted; any
            // other name returns false even if it exists. The result is also false if the file is
            // absent or the delete fails.
            if (filename.equalsIgnoreCase(String.format("%s.pdf", "tempThirdPartyTicket"))) {
                File file = new File(mInternalDirectory.getAbsolutePath(), filename);
                if (file.exists()) {
                    return file.delete();
                }
            }
            return false;
        }
        return false;
    }

    String getEventName() {
        return mTicketInfo.mEventName;
    }

    String getEventDescription() {
        return mTicketInfo.mEventDescription;
    }

    String getMonthFromDate() {
        // A missing delivery date, or one that cannot be parsed, yields "" instead of a month, and
        // the date is parsed a second time for formatting.
        Date date = getDeliveryDate();
        if (date == null) {
            return "";
        } else {
            return MONTH_FORMAT.format(getDeliveryDate()).toUpperCase();
        }
    }

    String getDayFromDate() {
        Date date = getDeliveryDate();
        if (date == null) {
            return "";
        } else {
            return DAY_OF_MONTH_FORMAT.format(getDeliveryDate());
        }
    }

    /**
     * Returns null when the delivery, its date, or a match with ORIGINAL_FORMAT is missing, so
     * callers must handle null.
     */
    private Date getDeliveryDate() {
        if (mTicketInfo.mDelivery != null && mTicketInfo.mDelivery.mDeliveryDate != null) {
            try {
                return TmxSingleTicketView.ORIGINAL_FORMAT.parse(mTicketInfo.mDelivery.mDeliveryDate);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    private Date getEventDate() {
        return DateUtil.getEventStartDate(mTicketInfo.mEventDate);
    }

    // in progress when a delivery date is set and the event starts within 72 hours
    boolean isTicketInProgress() {
        Date eventDate = getEventDate();
        long diff = 0L;

        if (eventDate != null) {
            diff = eventDate.getTime() - MyCalendar.getInstance().getTimeInMillis();

            // toHours truncates, so an event 72 hours 59 minutes away counts as 72 and passes; 80
            // hours away fails. An event that has already started gives negative hours, which also
            // pass.
            long hours = TimeUnit.MILLISECONDS.toHours(diff);
            return getDeliveryDate() != null && eventDate != null && hours <= 72; // 72 == 3 days
        }
        // Reached only when there is no event date; the eventDate != null test then fails, so this
        // always returns false.
        return getDeliveryDate() != null && eventDate != null && diff == 0L;
    }

    String getDisplayTextForLabel(String label) {
        // A null or empty label shows as "-".
        return label == null || label.length() == 0 ? "-" : label;
    }

    String getFirstName() {
        // With no recipient, both name getters return null rather than an empty string.
        return mTicketInfo.getRecipient() != null ? mTicketInfo.getRecipient().mFirstName : null;
    }

    String getLastName() {
        return mTicketInfo.getRecipient() != null ? mTicketInfo.getRecipient().mLastName : null;
    }

    boolean shouldShowCountDownTimer() {
        // Uses the same guard as getCountDownDuration, so a missing or empty delivery date means
        // no timer. Otherwise the timer shows only while the remaining duration is positive.
        if (mTicketInfo.mDelivery == null || mTicketInfo.mDelivery.mDeliveryDate == null || mTicketInfo.mDelivery.mDeliveryDate.length() == 0) {
            return false;
        }
        long durationInSeconds = getCountDownDuration();
        return durationInSeconds > 0; // will give false in case time difference in delivery and current is in -ve value
    }

    long getCountDownDuration() {
        if (mTicketInfo.mDelivery == null || mTicketInfo.mDelivery.mDeliveryDate == null || mTicketInfo.mDelivery.mDeliveryDate.length() == 0) {
            return 0L;
        }

        return mTicketInfo.getDurationToDeliveryDate();
    }

    boolean isGeneralAdmission() {
        return mTicketInfo.mSeatType != null && "GA".equalsIgnoreCase(mTicketInfo.mSeatType);
    }

    String getSeatInfo() {
        // General admission tickets always show "-", even when they carry a seat label.
        return isGeneralAdmission() || mTicketInfo.mSeatLabel == null || mTicketInfo.mSeatLabel.length() == 0 ? "-" : mTicketInfo.mSeatLabel;
    }

    void downloadThirdPartyTicket(String pdfUrl, Response.Listener<byte[]> responseListener, Response.ErrorListener errorListener) {
        // The request goes onto the shared queue and runs asynchronously; the response listener
        // receives the body as a byte array, or the error listener is called later.
        TmxInputStreamNetworkRequest request = new TmxInputStreamNetworkRequest(Request.Method.GET, pdfUrl, responseListener, errorListener, null);
        mRequestQueue.add(request);
    }

    String saveToInternalStorage(byte[] pdfAsBytes) {

        //Create a file object for the folder before saving to it.
        File directory = new File(mInternalDirectory.getAbsolutePath());
        // mkdir creates only the last directory level, and its result is ignored.
        if (!directory.exists()) {
            directory.mkdir();
        }

        // mDownloadFileName must be set before this call; a null name makes the File constructor
        // throw NullPointerException.
        File mFile = new File(mInternalDirectory.getAbsolutePath(), mDownloadFileName);
        FileOutputStream fos;
        try {
            if (!fileExists(mDownloadFileName)) {
                mFile.createNewFile();
            }
            // The stream opens without append, so an existing file with this name is overwritten
            // from the start.
            fos = new FileOutputStream(mFile);
            try {
                fos.write(pdfAsBytes);
            } finally {
                fos.close();
            }
        } catch (IOException io) {
            io.printStackTrace();
        }
        return mDownloadFileName;
    }

    public boolean isValidThirdPartyResale() {
        // Voided-order and fake-ticket placeholders never count as valid third-party resale, even
        // when their resale flag is copied from the event.
        return mTicketInfo.mThirdPartyResale && !mTicketInfo.isVoidedOrder && !mTicketInfo.isFakeTicket;
    }
}
