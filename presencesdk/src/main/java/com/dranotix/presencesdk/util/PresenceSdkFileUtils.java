/*
 * Static helpers for local SDK files: removing a shared-preferences file, saving and loading
 * ticket lists through TmxListDataStorage, and building the ticket file names those lists are
 * stored under. A list stored under a buildTicketsFilename result can be read back only with the
 * same name.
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

    /******************************************************************************************************************
     * public methods for presence SDK to use
     ******************************************************************************************************************/

    public static boolean deleteSharedPreferencesFile(Context mContext, String preferenceFileName) {
        // The preferences are cleared in memory first, and then the XML file under the app data
        // folder's shared_prefs is removed. It returns false when the folder or file doesn't
        // exist, or when the delete fails.
        SharedPreferences preferences = mContext.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
        preferences.edit().clear().apply();
        File dir = new File(mContext.getFilesDir().getParent() + "/shared_prefs/");
        if (!dir.exists()) {
            return false;
        }

        File preferenceFile = new File(dir, preferenceFileName + ".xml");
        if (preferenceFile.exists()) {
            return preferenceFile.delete();
        }

        return false;
    }

    public static boolean storeTicketList(Context context, List<TmxEventTicketsResponseBody.EventTicket> listToStore, String filename) {
        // Returns false without touching storage if any argument is missing; otherwise the result
        // is whatever the storage write reports.
        if ((context == null) || TextUtils.isEmpty(filename) || (listToStore == null)) {
            return false;
        }

        TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataFile = new TmxListDataStorage<>(context, TmxEventTicketsResponseBody.EventTicket.class);
        return dataFile.storeLatestDataToLocalFile(listToStore, filename);
    }

    @Nullable
    public static List<TmxEventTicketsResponseBody.EventTicket> retrieveTicketList(Context context, String filename) {
        List<TmxEventTicketsResponseBody.EventTicket> retVal = null;
        // It returns null only for a null context or an empty file name; a missing or unreadable
        // file gives an empty list instead.
        if ((context != null) && !TextUtils.isEmpty(filename)) {
            TmxListDataStorage<TmxEventTicketsResponseBody.EventTicket> dataFile = new TmxListDataStorage<>(context, TmxEventTicketsResponseBody.EventTicket.class);
            retVal = dataFile.getLatestKnownDataFromLocalFile(filename);
            if (null == retVal) {
                retVal = new ArrayList<>();
            }
        }

        return retVal;
    }

    public static String buildTicketsFilename(TmxEventListModel.EventInfo event, String orderId, String memberId) {
        if (event == null) {
            return "";
        }

        // Example: member "john.doe", event "ABC", order "12/34", not a series child, gives
        // "john-doe_ABC_12-34_.ser". A series child with tap id "T9" gives
        // "john-doe_ABC_12-34_-T9.ser", and a host event starts with "host" instead of the member
        // id.
        return String.format(
                "%s_%s_%s_%s%s",
                event.mIsHostEvent ? "host" : memberId.replace(".", "-"),
                event.mEventId,
                orderId.replace("/", "-"),
                event.isSeriesChild() && !TextUtils.isEmpty(event.tapEventId) ? "-" + event.tapEventId : "",
                ".ser"
        );
    }

    public static String buildTicketsFilename(ShortEvent event, String orderId,
                                              String memberId) {
        return String.format(
                "%s_%s_%s_%s%s",
                event.isHost() ? "host" : memberId.replace(".", "-"),
                event.getEventId(),
                orderId.replace("/", "-"),
                event.isChild()
                        && !TextUtils.isEmpty(event.getTapEventId())
                        ? "-" + event.getTapEventId()
                        : "",
                ".ser"
        );
    }


    /**
     * Always uses the member id and an empty series suffix, so it matches the event-based
     * overloads only for non-host, non-child events.
     */
    public static String buildTicketsFilename(String eventId, String orderId, String memberId) {
        return String.format(
                "%s_%s_%s_%s%s",
                memberId.replace(".", "-"),
                eventId,
                orderId.replace("/", "-"),
                "",
                ".ser"
        );
    }


}
