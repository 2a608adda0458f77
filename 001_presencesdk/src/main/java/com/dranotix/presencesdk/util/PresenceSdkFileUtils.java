/*
 * Helpers for saving event ticket lists to named files through TmxListDataStorage, reading them
 * back, and building the ".ser" filenames. Another helper removes a SharedPreferences file both
 * from memory and from disk. Store and retrieve reject a null context or empty path before
 * creating a storage object typed to EventTicket. The three filename builders share one
 * "%s_%s_%s_%s%s" layout, so equal inputs produce equal names.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.datastore.TmxListDataStorage;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.eventlist.ShortEvent;
import com.dranotix.presencesdk.eventlist.TmxEventListModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PresenceSdkFileUtils {

    private PresenceSdkFileUtils() {
    }

    /**
     * Clearing through the editor first empties the SharedPreferences instance the process may
     * already hold. Deleting only the XML file would leave those cached values readable.
     */
    public static boolean deleteSharedPreferencesFile(Context context, String path) {
        SharedPreferences prefs = context.getSharedPreferences(
                path,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear().apply();

        // The files dir's parent is the app's data directory, where Android keeps preference XML
        // files in "shared_prefs".
        File dir =
                new File(context.getFilesDir().getParent() + "/shared_prefs/");
        if (!dir.exists()) {
            return false;
        }
        // Returns false when either the directory or the file is missing, so false does not mean
        // the clear failed.
        File preferenceFile = new File(dir, path+".xml");
        if (preferenceFile.exists()) {
            return preferenceFile.delete();
        } else {
            return false;
        }
    }

    /**
     * Given a file's name, save event's tickets.
     *
     * @return true if success, otherwise false.
     */
    public static boolean storeTicketList(
            Context context,
            List<TmxEventTicketsResponseBody.EventTicket> ticketList, String path) {
        // An empty list is not rejected and is handed to storage like any other list.
        if (null == context || TextUtils.isEmpty(path) || null == ticketList) {
            return false;
        }
        TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataFile =
                new TmxListDataStorage<>(context, TmxEventTicketsResponseBody.EventTicket.class);
        return dataFile.storeLatestDataToLocalFile(ticketList, path);
    }

    @Nullable
    public static List<TmxEventTicketsResponseBody.EventTicket> retrieveTicketList(Context context,
                                                                                   String path) {
        // null comes back only for a null context or empty path. If storage finds nothing, an
        // empty list is returned, so callers can tell bad arguments apart from "no tickets".
        List<TmxEventTicketsResponseBody.EventTicket> tickets = null;
        if (null != context && !TextUtils.isEmpty(path)) {
            TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataFile =
                    new TmxListDataStorage<>(context, TmxEventTicketsResponseBody.EventTicket.class);
            tickets = dataFile.getLatestKnownDataFromLocalFile(path);
            if (null == tickets) {
                tickets = new ArrayList<>();
            }
        }
        return tickets;
    }

    /**
     * Example: member "a.b", event "E1", order "12/3", neither host nor series child gives
     * "a-b_E1_12-3_.ser". A child with tapEventId "T9" gives "a-b_E1_12-3_-T9.ser", and a host
     * event gives "host_E1_12-3_.ser". The separator before the fourth slot is always present.
     * Replacing "/" keeps the order id from splitting the name into directories. accountMemberId
     * is only dereferenced for non-host events, while eventOrderId must never be null.
     */
    public static String buildTicketsFilename(TmxEventListModel.EventInfo eventInfo,
                                              String eventOrderId, String accountMemberId) {
        return String.format(
                "%s_%s_%s_%s%s",
                (eventInfo.mIsHostEvent ? "host" : accountMemberId.replace(".", "-")),
                eventInfo.mEventId,
                eventOrderId.replace("/", "-"),
                (eventInfo.isSeriesChild()
                        && !TextUtils.isEmpty(eventInfo.tapEventId) ? "-" + eventInfo.tapEventId
                        : ""),
                ".ser");
    }

    /**
     * Same layout as the EventInfo overload, read through ShortEvent's accessors, so matching
     * values name the same file.
     */
    public static String buildTicketsFilename(ShortEvent eventInfo,
                                              String eventOrderId, String accountMemberId) {
        return String.format(
                "%s_%s_%s_%s%s",
                (eventInfo.isHost() ? "host" : accountMemberId.replace(".", "-")),
                eventInfo.getEventId(),
                eventOrderId.replace("/", "-"),
                (eventInfo.isChild()
                        && !TextUtils.isEmpty(eventInfo.getTapEventId()) ? "-" +
                        eventInfo.getTapEventId() : ""),
                ".ser");
    }

	/**
	 * Never emits "host" or a tap suffix, so the fourth slot is always empty. eventId is inserted
	 * without any character replacement.
	 */
	public static String buildTicketsFilename(String eventId, String orderId, String memberId) {
		return String.format("%s_%s_%s_%s%s", memberId.replace(".", "-"), eventId, orderId.replace("/", "-"), (""), ".ser");
	}
}
