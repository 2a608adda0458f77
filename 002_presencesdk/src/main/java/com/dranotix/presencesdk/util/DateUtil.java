/*
 * Turns an event's date fields into display text, absolute Dates, countdown offsets and a game-day
 * flag. An event date can carry a UTC datetime, a venue-local datetime, or separate date and time
 * strings, plus optional override texts and a venue time zone ID. getEventDateTime tries those
 * sources in that order, and getFormattedDate formats the result in the venue zone. All parsing
 * goes through parseToDateInSystemTimeZone, which sets the zone on the shared TmxConstants formats
 * before each parse and turns failures into null. The millisecond offsets feed
 * makeIntervalTimeText and isGameDay, with 0 meaning unknown.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.TmxConstants;
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateUtil {
    /**
     * Sentinel returned when no offset can be computed; a real offset of exactly 0 ms reads the
     * same.
     */
    public static final int NOT_AVAILABLE = 0;
    public static final int MILLIS_ONE_SECOND = 1000;
    public static final int MILLIS_ONE_MINUTE = 60000;
    public static final int MILLIS_ONE_HOUR = 3600000;
    public static final int MILLIS_ONE_DAY = 86400000;

    private static final String SEPARATOR_DATE_TIME = ", ";
    private static final String SEPARATOR_START_END = " - ";
    /**
     * These patterns format in the device's default locale, e.g. "Sat, Mar 4", "7 PM" and "7:30
     * PM".
     */
    private static final String FORMAT_DATE = "EEE, MMM d";
    private static final String FORMAT_HOUR = "h a";
    private static final String FORMAT_HOUR_MINUTE = "h:mm a";

    public static long getMillisToEventStart(@Nullable TmxEventListResponseBody.EventDate eventDate) {
        return getMillisToEvent(eventDate, true);
    }

    public static long getMillisToEventEnd(@Nullable TmxEventListResponseBody.EventDate eventDate) {
        return getMillisToEvent(eventDate, false);
    }

    /**
     * Uses only the UTC field, so an event with just a local datetime or a date/time pair yields
     * NOT_AVAILABLE. Positive results lie in the future and negative ones in the past: an event
     * starting in 90 minutes gives 5400000.
     */
    private static long getMillisToEvent(@Nullable TmxEventListResponseBody.EventDate eventDate, boolean isStartDate) {
        if (eventDate == null) {
            return NOT_AVAILABLE;
        }
        final String date = isStartDate ? eventDate.mDateTimeUtc : eventDate.mEndDatetimeUtc;
        if (TextUtils.isEmpty(date)) {
            return NOT_AVAILABLE;
        }
        final Date eventDateUtc = parseToDateInSystemTimeZone(TmxConstants.DATE_TIME_FORMAT, date, TimeZone.getTimeZone("UTC"));
        if (eventDateUtc == null) {
            return NOT_AVAILABLE;
        }
        final Date now = new Date();
        return eventDateUtc.getTime() - now.getTime();
    }

    /**
     * @return the event's start date and time, followed by the end date/time for multi-day events
     */
    public static String getFormattedDate(@Nullable final TmxEventListResponseBody.EventDate date) {
        String formattedDate = "";
        if (date == null) {
            return formattedDate;
        }
        // Null when the zone ID is missing or unknown. getDateString and getTimeString then return
        // "", so without a valid zone the start date and time appear only through raw override
        // text.
        final TimeZone timeZone = getTimeZoneIfAvailable(date);

        // Date/time the event starts
        Date eventStartDate = getEventStartDate(date);
        String dateStr;
        // The override text is first parsed with DATE_FORMAT and reformatted; if that yields
        // nothing, the raw text is shown as given.
        if (date.mHasDateOverride && !TextUtils.isEmpty(date.mDateOverrideText)) {
            // Try to parse & show date override in venue time zone
            Date dateOverrideDate = parseToDateInSystemTimeZone(TmxConstants.DATE_FORMAT, date.mDateOverrideText, timeZone);
            dateStr = getDateString(dateOverrideDate, timeZone);
            if (TextUtils.isEmpty(dateStr)) { // Fallback to raw date override text
                dateStr = date.mDateOverrideText;
            }
        } else {
            dateStr = getDateString(eventStartDate, timeZone);
        }

        String startTimeStr;
        if (date.mHasTimeOverride && !TextUtils.isEmpty(date.mTimeOverrideText)) {
            // Try to parse & show time override in venue time zone
            Date timeOverrideDate = parseToDateInSystemTimeZone(TmxConstants.TIME_FORMAT, date.mTimeOverrideText, timeZone);
            startTimeStr = getTimeString(timeOverrideDate, timeZone);
            if (TextUtils.isEmpty(startTimeStr)) { // Fallback to raw time override text
                startTimeStr = date.mTimeOverrideText;
            }
        } else if (hasStartTime(date)) {
            // With no full datetime, a bare time string is parsed on its own so a time can still
            // be shown; its date part does not matter because only the time is formatted.
            if (eventStartDate == null && !TextUtils.isEmpty(date.mTime)) {
                eventStartDate = parseToDateInSystemTimeZone(TmxConstants.TIME_FORMAT, date.mTime, timeZone);
            }
            startTimeStr = getTimeString(eventStartDate, timeZone);
        } else { // Some events only have a date but no time; this is OK
            startTimeStr = "";
        }

        formattedDate = dateStr;
        // The ", " goes in only when both parts exist, so a date-only event reads "Sat, Mar 4" and
        // a time-only one reads "7 PM".
        if (!TextUtils.isEmpty(dateStr) && !TextUtils.isEmpty(startTimeStr)) {
            formattedDate += SEPARATOR_DATE_TIME;
        }
        formattedDate += startTimeStr;

        // If multi-day event, add the ending date/time
        if (date.mIsMultiDayEvent && !TextUtils.isEmpty(formattedDate)) {
            Date eventEndDate = getEventEndDate(date);
            String endTimeStr = "";
            if (eventEndDate != null) {
                String format = FORMAT_DATE;
                if (hasEndTime(date)) {
                    format += SEPARATOR_DATE_TIME + (hasMinutes(eventEndDate, timeZone) ? FORMAT_HOUR_MINUTE : FORMAT_HOUR);
                }
                final SimpleDateFormat dfVenueEndDateTime = new SimpleDateFormat(format);
                // Unlike the start parts, the end is still formatted when the venue zone is
                // unknown, in that case in the device's default zone.
                if (timeZone != null) {
                    dfVenueEndDateTime.setTimeZone(timeZone);
                }
                endTimeStr = dfVenueEndDateTime.format(eventEndDate);
            }
            if (!TextUtils.isEmpty(endTimeStr)) {
                formattedDate += SEPARATOR_START_END + endTimeStr;
            }
        }
        return formattedDate;
    }

    public static Date getEventStartDate(@Nullable TmxEventListResponseBody.EventDate date) {
        return getEventDateTime(date, true);
    }

    public static Date getEventEndDate(@Nullable TmxEventListResponseBody.EventDate date) {
        return getEventDateTime(date, false);
    }

    /**
     * Sources are tried from most to least precise: the UTC field, then the local datetime, then
     * date plus time. Each later step runs only while the result is still null, so a malformed UTC
     * string falls through rather than failing.
     */
    private static Date getEventDateTime(@Nullable TmxEventListResponseBody.EventDate date, boolean isStartDate) {
        Date eventDate = null;
        if (date == null) {
            return eventDate;
        }
        final TimeZone timeZone = getTimeZoneIfAvailable(date);

        // Date/time the event starts or ends
        final String stringDateTime = isStartDate ? date.mDateTime : date.mEndDateTime;
        final String stringDateTimeUtc = isStartDate ? date.mDateTimeUtc : date.mEndDatetimeUtc;
        final String stringDate = isStartDate ? date.mDate : date.mEndDate;
        final String stringTime = isStartDate ? date.mTime : date.mEndTime;

        if (!TextUtils.isEmpty(stringDateTimeUtc)) {
            // Parse datetime UTC relative to UTC & show datetime in user's device time zone
            eventDate = parseToDateInSystemTimeZone(TmxConstants.DATE_TIME_FORMAT, stringDateTimeUtc, TimeZone.getTimeZone("UTC"));
        }
        if (eventDate == null && !TextUtils.isEmpty(stringDateTime)) {
            // A trailing "Z" marks UTC even in the local field, so the value is parsed as UTC
            // instead of in the venue zone.
            if (stringDateTime.endsWith("Z")) { // UTC time marker, show datetime in user's device time zone
                eventDate = parseToDateInSystemTimeZone(TmxConstants.DATE_TIME_FORMAT, stringDateTime, TimeZone.getTimeZone("UTC"));
            } else { // No time zone marker, parse datetime relative to venue & show in user's device time zone
                eventDate = parseToDateInSystemTimeZone(TmxConstants.DATE_TIME_FORMAT, stringDateTime, timeZone);
            }
        }
        if (eventDate == null && !TextUtils.isEmpty(stringDate)) { // Neither datetime value was present
            eventDate = parseToDateInSystemTimeZone(TmxConstants.DATE_FORMAT, stringDate, timeZone);
            // The parsed date's hour and minute are replaced by the time's, both read in the venue
            // zone. A date at 00:00 and a time of 19:30 give that date at 19:30 venue time;
            // seconds stay as the date part had them.
            if (eventDate != null && !TextUtils.isEmpty(stringTime)) { // Merge date and time values (which are in venue time zone)
                final Date eventTime = parseToDateInSystemTimeZone(TmxConstants.TIME_FORMAT, stringTime, timeZone);
                if (eventTime != null) {
                    final Calendar datePart = Calendar.getInstance(timeZone);
                    datePart.setTime(eventDate);
                    final Calendar timePart = Calendar.getInstance(timeZone);
                    timePart.setTime(eventTime);
                    datePart.set(Calendar.HOUR_OF_DAY, timePart.get(Calendar.HOUR_OF_DAY));
                    datePart.set(Calendar.MINUTE, timePart.get(Calendar.MINUTE));
                    eventDate = datePart.getTime();
                }
            }
        }
        return eventDate;
    }

    private static boolean hasStartTime(@NonNull TmxEventListResponseBody.EventDate eventDate) {
        return !TextUtils.isEmpty(eventDate.mDateTimeUtc)
                || !TextUtils.isEmpty(eventDate.mDateTime)
                || !TextUtils.isEmpty(eventDate.mTime);
    }

    /**
     * True when any of the three end fields is present, even if it later fails to parse.
     */
    private static boolean hasEndTime(@NonNull TmxEventListResponseBody.EventDate eventDate) {
        return !TextUtils.isEmpty(eventDate.mEndDatetimeUtc)
                || !TextUtils.isEmpty(eventDate.mEndDateTime)
                || !TextUtils.isEmpty(eventDate.mEndTime);
    }

    /**
     * Reads the minute in the device's default zone.
     */
    private static boolean hasMinutes(@Nullable final Date date) {
        boolean hasMinutes = false;

        if (date != null) {
            final Calendar calendar = Calendar.getInstance();
            if (calendar != null) {
                calendar.setTime(date);
                final int minutes = calendar.get(Calendar.MINUTE);
                hasMinutes = minutes > 0;
            }
        }

        return hasMinutes;
    }

    /**
     * The minute must be read in the display zone because offsets are not always whole hours:
     * 19:00 UTC shown in a +05:30 zone is 00:30, which needs "h:mm a".
     */
    private static boolean hasMinutes(@Nullable final Date date, @Nullable final TimeZone timeZone) {
        if (date == null || timeZone == null) {
            return hasMinutes(date);
        }
        final Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(date);
        return calendar.get(Calendar.MINUTE) > 0;
    }

    /**
     * Both arguments are required; either one being null yields "".
     */
    private static String getDateString(@Nullable final Date date, @Nullable final TimeZone timeZone) {

        String dateString = "";

        if (date != null && timeZone != null) {
            final DateFormat dfVenueDate = new SimpleDateFormat(FORMAT_DATE);
            dfVenueDate.setTimeZone(timeZone);
            dateString = dfVenueDate.format(date);
        }

        return dateString;
    }

    private static String getTimeString(@Nullable final Date date, @Nullable final TimeZone timeZone) {

        String timeString = "";

        if (date != null && timeZone != null) {
            final String format = hasMinutes(date, timeZone) ? FORMAT_HOUR_MINUTE : FORMAT_HOUR;
            final DateFormat dfVenueTime = new SimpleDateFormat(format);
            dfVenueTime.setTimeZone(timeZone);
            timeString = dfVenueTime.format(date);
        }

        return timeString;
    }

    @Nullable
    private static Date parseToDateInSystemTimeZone(final DateFormat dateFormat, @Nullable final String date, @Nullable final TimeZone timeZoneOfGivenDate) {
        final Date parsedDate;
        try {
            // The shared format's zone is set immediately before each parse, so a zone left by an
            // earlier call does not apply to this one. A null string makes parse throw
            // NullPointerException, which is caught along with ParseException and turned into
            // null.
            dateFormat.setTimeZone(timeZoneOfGivenDate);
            parsedDate = dateFormat.parse(date);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
            return null;
        }
        return parsedDate;
    }

    /**
     * Buckets the offset and truncates within each bucket: 150000 ms (2.5 min) gives 2 minutes,
     * 5400000 ms (90 min) falls in the single-hour bucket, and 100 hours gives 4 days. The 60–120
     * second, 60–120 minute and 24–48 hour ranges call getQuantityString with quantity 1 and no
     * format arguments. A negative offset lands in the first branch with a non-positive second
     * count. A null context gives "".
     */
    public static String makeIntervalTimeText(@Nullable final Context context, final long millisTillEvent) {
        if (context == null) {
            return "";
        }
        final Resources resources = context.getResources();
        if (millisTillEvent < MILLIS_ONE_MINUTE) { // Less than 60 seconds away
            int seconds = (int) (millisTillEvent / MILLIS_ONE_SECOND);
            return resources.getQuantityString(R.plurals.presence_sdk_seconds, seconds, seconds);
        } else if (millisTillEvent < 2 * MILLIS_ONE_MINUTE) { // At least 60 sec, less than 2 min away
            return resources.getQuantityString(R.plurals.presence_sdk_minutes, 1);
        } else if (millisTillEvent < MILLIS_ONE_HOUR) { // At least 2 min, less than 60 min away
            int minutes = (int) (millisTillEvent / MILLIS_ONE_MINUTE);
            return resources.getQuantityString(R.plurals.presence_sdk_minutes, minutes, minutes);
        } else if (millisTillEvent < 2 * MILLIS_ONE_HOUR) { // At least 60 min, less than 2 hr away
            return resources.getQuantityString(R.plurals.presence_sdk_hours, 1);
        } else if (millisTillEvent < MILLIS_ONE_DAY) { // At least 2 hr, less than 24 hr away
            int hours = (int) (millisTillEvent / MILLIS_ONE_HOUR);
            return resources.getQuantityString(R.plurals.presence_sdk_hours, hours, hours);
        } else if (millisTillEvent < 2 * MILLIS_ONE_DAY) { // At least 24 hr, less than 48 hr away
            return resources.getQuantityString(R.plurals.presence_sdk_days, 1);
        } else { // At least 48 hr
            int days = (int) (millisTillEvent / MILLIS_ONE_DAY);
            return resources.getQuantityString(R.plurals.presence_sdk_days, days, days);
        }
    }

    /**
     * A game day means the start is less than 12 hours away in either direction. A multi-day event
     * that has already started stays a game day while its end is still ahead. For example, if it
     * started 30 hours ago and ends in 5 hours, the 12-hour test fails but the end check makes it
     * true. When the start offset is NOT_AVAILABLE, defaultOnEmptyDate decides.
     */
    public static boolean isGameDay(@Nullable TmxEventListResponseBody.EventDate eventDate, boolean defaultOnEmptyDate) {
        long eventStartMilliSeconds = getMillisToEventStart(eventDate);
        if (eventDate == null || eventStartMilliSeconds == NOT_AVAILABLE) {
            return defaultOnEmptyDate;
        }
        boolean isTodayGameDay = Math.abs(eventStartMilliSeconds) < 12 * DateUtil.MILLIS_ONE_HOUR;
        if (eventDate.mIsMultiDayEvent && eventStartMilliSeconds < 0) {
            final long eventEndMilliSeconds = getMillisToEventEnd(eventDate);
            if (eventEndMilliSeconds != NOT_AVAILABLE) {
                isTodayGameDay = eventEndMilliSeconds > 0;
            }
        }
        return isTodayGameDay;
    }

    @Nullable
    private static TimeZone getTimeZoneIfAvailable(@Nullable final TmxEventListResponseBody.EventDate eventDate) {
        TimeZone timeZone = null;
        // TimeZone.getTimeZone returns GMT for an unknown ID instead of failing, so the ID is
        // checked against the available list first; this separates an unknown zone (null) from a
        // real GMT zone. A null ID is not in the list and also gives null.
        List<String> validTimezoneIds = Arrays.asList(TimeZone.getAvailableIDs());
        if (eventDate != null && validTimezoneIds.contains(eventDate.mTimeZone)) {
            timeZone = TimeZone.getTimeZone(eventDate.mTimeZone);
        }
        return timeZone;
    }
}
