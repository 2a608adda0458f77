/*
 * Builds snackbar error banners that pair a "last updated" line with an error message and a Retry
 * or OK button. It also records when events or prefetch data were last refreshed. Callers store a
 * timestamp with logLastUpdate, read it back with getLastUpdate and pass it to makeErrorBanner,
 * where 0 means never updated. All timestamps live in one preference store, keyed by the two PREF
 * constants.
 */
package com.dranotix.presencesdk.customui;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.ViewGroup;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.common.TmxPrefUtil;
import com.dranotix.presencesdk.util.Log;

import java.util.Date;

public class ErrorBannerHelper
{
    public enum ErrorType
    {
        ERROR_BANNER_GET_EVENTS_FAILED,
        ERROR_BANNER_PREFETCH_ALL,
        ERROR_BANNER_PREFETCH_PARTIAL,
        ERROR_BANNER_GET_TICKETS_FAILED,
        ERROR_BANNER_GET_POSTING_TRANSFER_FAILED,
        ERROR_BANNER_NO_CONNECTION
    }

    // Store events update time with this name
    public static final String PREF_LAST_EVENTS_UPDATED = "events_last_updated";
    // Store prefetch update time with this name
    public static final String PREF_LAST_PREFETCH_UPDATED = "prefetch_last_updated";

    /**
     * Name of the preference store shared by logLastUpdate and getLastUpdate.
     */
    private static final String BANNER_PREFS = "ErrorBannerPrefStorage";

    /**
     * @param baseView Root view to attach snackbar to
     * @param errorType Error Type
     * @param lastUpdatedLong last updated time
     * @param persistent Persistent
     * @param callback callback
     * @param vShift vShift
     * @return TmxSnackbar
     */
    public static TmxSnackbar makeErrorBanner(ViewGroup baseView, ErrorType errorType, long lastUpdatedLong, boolean persistent, TmxSnackbar.TmxSnackbarCallback callback, int vShift)
    {

        // Without a root view there is nothing to attach to, so the failure is logged and null
        // returned; callers must handle a null banner.
        if(baseView == null)
        {
            Log.e("ErrorBanners", "Cannot display error errorBanner with type "+errorType+" base view is null");
            return null;
        }

        Log.d("ErrorBanners", "Banner(Events): "+ errorType);
        // Text telling when the data was last updated
        String lastUpdateText = makeLastUpdateText(lastUpdatedLong, baseView.getContext());

        // The persistent flag also makes the message end with the check-later suffix.
        String message = makeErrorBannerText(errorType, baseView.getContext().getApplicationContext(), persistent);
        TmxSnackbar.ButtonType buttonType;
        // Persistent banners always get OK. Otherwise the button depends on the error type: for
        // example, a failed events fetch gets Retry and no connection gets OK.
        if(persistent)
        {
            buttonType = TmxSnackbar.ButtonType.BUTTON_OK;
        }
        else
        {
            buttonType = makeErrorBannerButton(errorType);
        }

        return TmxSnackbar.make(baseView, lastUpdateText, message, buttonType, vShift, callback);
    }

    /**
     * @param errorBanner Snackbar to be dismissed
     */
    public static void dismissErrorBanner(TmxSnackbar errorBanner)
    {
        // Accepts null, so the null returned by makeErrorBanner can be passed straight in.
        if (errorBanner != null)
            errorBanner.dismiss();
    }

    /**
     * @param pref PREF_LAST_EVENTS_UPDATED or PREF_LAST_PREFETCH_UPDATED
     */
    public static void logLastUpdate(Context context, String pref)
    {
        // TmxPrefUtil is initialised on every call rather than relying on an earlier init. The
        // current wall-clock time in milliseconds is stored, and makeLastUpdateText later formats
        // it.
        TmxPrefUtil.init(context);
        Log.d("ErrorBanners", "Save last update("+pref+")");
        TmxPrefUtil.putLongPref(BANNER_PREFS,pref,System.currentTimeMillis());
    }

    /**
     * @param pref PREF_LAST_EVENTS_UPDATED or PREF_LAST_PREFETCH_UPDATED
     * @return last update time
     */
    public static long getLastUpdate(Context context, String pref)
    {
        TmxPrefUtil.init(context);
        // The stored milliseconds are what makeErrorBanner expects as lastUpdatedLong.
        return TmxPrefUtil.getLongPref(BANNER_PREFS,pref);
    }

    /**
     * @param checkLater whether to append the "check later" suffix
     * @return error message
     */
    private static String makeErrorBannerText(ErrorType errorType, Context context, boolean checkLater)
    {
        // The fallback text survives only if the type matches no case, but each of the six enum
        // values is covered. A null type throws NullPointerException at the switch.
        String errorMsg = "Fetch successful";
        switch (errorType)
        {
            case ERROR_BANNER_GET_EVENTS_FAILED:
                errorMsg = context.getString(R.string.presence_sdk_banner_get_events_failed);
                break;
            case ERROR_BANNER_PREFETCH_ALL:
                errorMsg = context.getString(R.string.presence_sdk_banner_prefetch_failed);
                break;
            case ERROR_BANNER_PREFETCH_PARTIAL:
                errorMsg = context.getString(R.string.presence_sdk_banner_prefetch_partial);
                break;
            case ERROR_BANNER_GET_TICKETS_FAILED:
                errorMsg = context.getString(R.string.presence_sdk_banner_get_tickets_failed);
                break;
            case ERROR_BANNER_GET_POSTING_TRANSFER_FAILED:
                errorMsg = context.getString(R.string.presence_sdk_banner_get_postingstransfer_failed);
                break;
            case ERROR_BANNER_NO_CONNECTION:
                errorMsg = context.getString(R.string.presence_sdk_banner_no_connection);
                break;

        }

        // The suffix is appended directly, with no separator added here.
        if(checkLater)
            errorMsg += context.getString(R.string.presence_sdk_banner_check_later);

        return errorMsg;
    }

    /**
     * @param lastUpdatedLong Epoch
     * @return last updated text
     */
    private static String makeLastUpdateText(long lastUpdatedLong, Context context)
    {
        String lastUpdateText;
        // 0 is the never-updated marker.
        if(lastUpdatedLong!=0)
        {
            int stringIdLastUpdated;
            String df;
            Date lastUpdatedDate = new Date(lastUpdatedLong);
            Date now = new Date();
            // Same calendar day in local time, compared by day of month, month and year, shows the
            // time: an update at 9:30 in the morning reads 09:30 AM. Any other day shows the date
            // as year-month-day.
            if ((lastUpdatedDate.getDate() == now.getDate()) && (lastUpdatedDate.getMonth() == now.getMonth())
                    && (lastUpdatedDate.getYear() == now.getYear()))
            {
                stringIdLastUpdated = R.string.presence_sdk_last_updated_at;
                df = "hh:mm a";
            }
            else
            {
                stringIdLastUpdated = R.string.presence_sdk_last_updated_on;
                df = "yyyy-MM-dd";
            }
            String lastUpdatedString = DateFormat.format(df, lastUpdatedDate).toString();
            lastUpdateText = context.getString(stringIdLastUpdated, lastUpdatedString);
        }
        else
        {
            lastUpdateText = context.getString(R.string.presence_sdk_last_updated_never);
        }

        return lastUpdateText;
    }

    /**
     * @param errorType @ErrorType
     * @return Retry or OK button
     */
    private static TmxSnackbar.ButtonType makeErrorBannerButton(ErrorType errorType)
    {
        // The Retry default is replaced in every case; only partial prefetch and no connection map
        // to OK.
        TmxSnackbar.ButtonType buttonType = TmxSnackbar.ButtonType.BUTTON_RETRY;

        switch (errorType)
        {
            case ERROR_BANNER_GET_EVENTS_FAILED:
                buttonType = TmxSnackbar.ButtonType.BUTTON_RETRY;
                break;
            case ERROR_BANNER_PREFETCH_ALL:
                buttonType = TmxSnackbar.ButtonType.BUTTON_RETRY;
                break;
            case ERROR_BANNER_PREFETCH_PARTIAL:
                buttonType = TmxSnackbar.ButtonType.BUTTON_OK;
                break;
            case ERROR_BANNER_GET_TICKETS_FAILED:
                buttonType = TmxSnackbar.ButtonType.BUTTON_RETRY;
                break;
            case ERROR_BANNER_GET_POSTING_TRANSFER_FAILED:
                buttonType = TmxSnackbar.ButtonType.BUTTON_RETRY;
                break;
            case ERROR_BANNER_NO_CONNECTION:
                buttonType = TmxSnackbar.ButtonType.BUTTON_OK;
                break;
        }
        return buttonType;
    }
}
