/*
 * Turns the date fields of an event list response into display strings, absolute Date values and
 * countdowns. getEventDateTime finds start and end instants from the first usable of three
 * sources: a UTC datetime, a local datetime, or a separate date plus time. Parsing goes through
 * parseToDateInSystemTimeZone, using the venue zone from getTimeZoneIfAvailable. The two
 * getFormattedDate overloads build "date, time" text from these values, respect override texts and
 * add an end part for multi-day events; the Context overload takes its hour patterns from string
 * resources. The countdown helpers return 0 (NOT_AVAILABLE) when data is missing, and isGameDay
 * builds on them.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
     * Millisecond units kept as int; a full day is 86,400,000, well inside int range.
     */
    public static final int MILLIS_ONE_SECOND = 1000;
    public static final int MILLIS_ONE_MINUTE = MILLIS_ONE_SECOND * 60;
    public static final int MILLIS_ONE_HOUR = MILLIS_ONE_MINUTE * 60;
    public static final int MILLIS_ONE_DAY = MILLIS_ONE_HOUR * 24;
    /**
     * Zero serves both as the "no data" result of the countdown methods and as the sign threshold
     * in isGameDay.
     */
    public static final int NOT_AVAILABLE = 0;
    private static final String FORMAT_DATE = "EEE, MMM d";
    private static final String FORMAT_HOUR = "h a";
    private static final String FORMAT_HOUR_MINUTE = "h:mm a";
    private static final String SEPARATOR_DATE_TIME = ", ";
    private static final String SEPARATOR_START_END = " - ";
    private static final String TIMEZONE_UTC = "UTC";

    /**
     * Calculates the time remaining till the start of an event, based on
     * {@link TmxEventListResponseBody.EventDate#mDateTimeUtc}.
     *
     * @param eventDate the date info of the event. If null, this method returns {@link #NOT_AVAILABLE}
     * @return the time difference of start datetime of the event and current system time in millis,
     * or {@link #NOT_AVAILABLE} if the UTC start datetime is missing or cannot be parsed.
     */

    public static long getMillisToEventStart(@Nullable TmxEventListResponseBody.EventDate eventDate) {
        return getMillisToEvent(eventDate, true);
    }

    /**
     * Calculates the difference of the event's end-time and now, based on
     * {@link TmxEventListResponseBody.EventDate#mEndDatetimeUtc}.
     *
     * @see DateUtil#getMillisToEventStart(TmxEventListResponseBody.EventDate) for nuanced information
     */
    public static long getMillisToEventEnd(@Nullable TmxEventListResponseBody.EventDate eventDate) {
        return getMillisToEvent(eventDate, false);
    }

    /**
     * Only the UTC field is read here, unlike getEventDateTime. A positive result means the moment
     * is still ahead and a negative one means it has passed; for example, a start 3 hours from now
     * gives about 10,800,000.
     */
    private static long getMillisToEvent(@Nullable TmxEventListResponseBody.EventDate eventDate, boolean isStartDate) {
        if (eventDate == null) {
            return NOT_AVAILABLE;
        }

        long millisToEvent = NOT_AVAILABLE;
        String date = isStartDate ? eventDate.mDateTimeUtc : eventDate.mEndDatetimeUtc;

        if (!TextUtils.isEmpty(date)) {
            Date eventDateUtc = parseToDateInSystemTimeZone(TmxConstants.DATE_TIME_FORMAT, date, TimeZone.getTimeZone(TIMEZONE_UTC));
            if (eventDateUtc != null) {
                millisToEvent = eventDateUtc.getTime() - new Date().getTime();
            }
        }

        return millisToEvent;
    }

    /**
     * The start date and start time are joined with ", " only when both are non-empty, so a
     * missing part never leaves a stray separator. For example, a start at 19:30 gives a time part
     * of "7:30 PM", added after the weekday-month-day part.
     */
    public static String getFormattedDate(@Nullable TmxEventListResponseBody.EventDate eventDate) {
        String result = "";
        if (eventDate != null) {
            TimeZone venueTimeZone = getTimeZoneIfAvailable(eventDate);
            Date eventStartDate = getEventStartDate(eventDate);
            String date = getFormattedStartDate(eventDate, venueTimeZone, eventStartDate);
            String time = getFormattedStartTime(eventDate, venueTimeZone, eventStartDate);
            result = date;
            if (!TextUtils.isEmpty(date) && !TextUtils.isEmpty(time)) {
                result += SEPARATOR_DATE_TIME;
            }
            result += time;
            // Multi-day events with some start text get the end appended after " - ". The end
            // always shows weekday, month and day, and adds an hour part when any end time field
            // is set; for example, an end at 17:00 adds ", 5 PM".
            if (eventDate.mIsMultiDayEvent && !TextUtils.isEmpty(result)) {
                Date eventEndDate = getEventEndDate(eventDate);
                String indicator = "";
                if (eventEndDate != null) {
                    String endDatePattern = FORMAT_DATE;
                    if (hasEndTime(eventDate)) {
                        // The end time drops ":mm" when its minute in the venue zone is zero, the
                        // same rule used for start times.
                        endDatePattern += SEPARATOR_DATE_TIME + (hasMinutes(eventEndDate, venueTimeZone) ? FORMAT_HOUR_MINUTE : FORMAT_HOUR);
                    }
                    SimpleDateFormat dfVenueEndDate = new SimpleDateFormat(endDatePattern);
                    // If no venue zone is known, this formatter keeps the device default zone.
                    if (venueTimeZone != null) dfVenueEndDate.setTimeZone(venueTimeZone);
                    indicator = dfVenueEndDate.format(eventEndDate);
                }
                if (!TextUtils.isEmpty(indicator)) result += SEPARATOR_START_END + indicator;
            }
        }
        return result;
    }

    /**
     * Builds the same result as the overload above, except that the start and end hour patterns
     * come from string resources instead of the fixed "h a" and "h:mm a".
     */
    public static String getFormattedDate(Context context, @Nullable TmxEventListResponseBody.EventDate eventDate) {
        String result = "";
        if (eventDate != null) {
            TimeZone venueTimeZone = getTimeZoneIfAvailable(eventDate);
            Date eventStartDate = getEventStartDate(eventDate);
            String date = getFormattedStartDate(eventDate, venueTimeZone, eventStartDate);
            String time = getFormattedStartTime(context, eventDate, venueTimeZone, eventStartDate);
            result = date;
            if (!TextUtils.isEmpty(date) && !TextUtils.isEmpty(time)) {
                result += SEPARATOR_DATE_TIME;
            }
            result += time;
            String formatHour = context.getResources().getString(R.string.presence_sdk_national_time_format_hour);
            String formatHourMinute = context.getResources().getString(R.string.presence_sdk_national_time_format_hour_minute);
            if (eventDate.mIsMultiDayEvent && !TextUtils.isEmpty(result)) {
                Date eventEndDate = getEventEndDate(eventDate);
                String indicator = "";
                if (eventEndDate != null) {
                    String endDatePattern = FORMAT_DATE;
                    if (hasEndTime(eventDate)) {
                        endDatePattern += SEPARATOR_DATE_TIME;
                        endDatePattern += hasMinutes(eventEndDate, venueTimeZone) ? formatHourMinute : formatHour;
                    }
                    SimpleDateFormat dfVenueEndDate = new SimpleDateFormat(endDatePattern);
                    if (venueTimeZone != null) dfVenueEndDate.setTimeZone(venueTimeZone);
                    indicator = dfVenueEndDate.format(eventEndDate);
                }
                if (!TextUtils.isEmpty(indicator)) result += SEPARATOR_START_END + indicator;
            }
        }
        return result;
    }

    /**
     * An override counts only when it is both flagged and non-empty. Its text is parsed as a time
     * in the venue zone and reformatted; if parsing fails or no zone is known, the raw override
     * text is shown instead. Otherwise a start time exists only when the UTC datetime, local
     * datetime or time field is set.
     */
    private static String getFormattedStartTime(@NonNull TmxEventListResponseBody.EventDate eventDate, TimeZone venueTimeZone, Date eventStartDate) {
        String time = "";
        if (eventDate.mHasTimeOverride && !TextUtils.isEmpty(eventDate.mTimeOverrideText)) {
            Date formattedStartTimeOverride = parseToDateInSystemTimeZone(TmxConstants.TIME_FORMAT, eventDate.mTimeOverrideText, venueTimeZone);
            time = getTimeString(formattedStartTimeOverride, venueTimeZone);
            if (TextUtils.isEmpty(time)) {
                time = eventDate.mTimeOverrideText;
            }
        } else if (hasStartTime(eventDate)) {
            Date eventStartTime = eventStartDate;
            // If the full start could not be resolved, the time field is parsed on its own. The
            // resulting Date falls on the epoch day, but only its hour and minute are shown.
            if (eventStartTime == null && !TextUtils.isEmpty(eventDate.mTime)) {
                eventStartTime = parseToDateInSystemTimeZone(TmxConstants.TIME_FORMAT, eventDate.mTime, venueTimeZone);
            }

            time = getTimeString(eventStartTime, venueTimeZone);
        }
        return time;
    }

    /**
     * Uses the same override-first order as the method above, with resource patterns, and returns
     * as soon as a branch applies.
     */
    private static String getFormattedStartTime(Context context, @NonNull TmxEventListResponseBody.EventDate eventDate, TimeZone venueTimeZone, Date eventStartDate) {
        if (eventDate.mHasTimeOverride && !TextUtils.isEmpty(eventDate.mTimeOverrideText)) {
            return parseDateTimeStartOverride(context, eventDate, venueTimeZone);
        } else if (hasStartTime(eventDate)) {
            Date eventStartTime = eventStartDate;
            if (eventStartTime == null && !TextUtils.isEmpty(eventDate.mTime)) {
                eventStartTime = parseToDateInSystemTimeZone(TmxConstants.TIME_FORMAT, eventDate.mTime, venueTimeZone);
            }

            return getTimeString(context, eventStartTime, venueTimeZone);
        }

        return "";
    }

    /**
     * Falls back to the raw override text whenever the resource-formatted time comes out empty.
     */
    private static String parseDateTimeStartOverride(Context context, @NonNull TmxEventListResponseBody.EventDate eventDate, TimeZone venueTimeZone) {
        Date formattedStartTimeOverride = parseToDateInSystemTimeZone(TmxConstants.TIME_FORMAT, eventDate.mTimeOverrideText, venueTimeZone);
        String time = getTimeString(context, formattedStartTimeOverride, venueTimeZone);
        if (TextUtils.isEmpty(time)) {
            return eventDate.mTimeOverrideText;
        }

        return time;
    }

    /**
     * Dates follow the same override rule as times. Without an override, the already-resolved
     * start is formatted, which gives an empty string if it is null or the venue zone is unknown.
     */
    private static String getFormattedStartDate(@NonNull TmxEventListResponseBody.EventDate eventDate, TimeZone venueTimeZone, Date eventStartDate) {
        String date = "";
        if (eventDate.mHasDateOverride && !TextUtils.isEmpty(eventDate.mDateOverrideText)) {
            Date formattedStartDateOverride = parseToDateInSystemTimeZone(TmxConstants.DATE_FORMAT, eventDate.mDateOverrideText, venueTimeZone);
            date = getDateString(formattedStartDateOverride, venueTimeZone);
            if (TextUtils.isEmpty(date)) {
                date = eventDate.mDateOverrideText;
            }
        } else {
            date = getDateString(eventStartDate, venueTimeZone);
        }
        return date;
    }

    /**
     * @param eventDate the date info of the event
     * @return start date of the event with corresponding time.
     * Return null if the event's startDate cannot be computed.
     */
    public static Date getEventStartDate(@Nullable TmxEventListResponseBody.EventDate eventDate) {
        return getEventDateTime(eventDate, true);
    }

    /**
     * @param eventDate the date info of the event
     * @return end date of the event with corresponding time.
     * Return null if the event's endDate cannot be computed.
     */
    public static Date getEventEndDate(@Nullable TmxEventListResponseBody.EventDate eventDate) {
        return getEventDateTime(eventDate, false);
    }

    /**
     * Tries each source in turn and keeps the first one that parses, so a malformed UTC string
     * still lets the local fields decide.
     */
    private static Date getEventDateTime(@Nullable TmxEventListResponseBody.EventDate eventDate, boolean isStartDate) {
        if (eventDate == null) {
            return null;
        }

        Date result = null;
        TimeZone venueTimeZone = getTimeZoneIfAvailable(eventDate);
        String dateTimeString = isStartDate ? eventDate.mDateTime : eventDate.mEndDateTime;
        String dateTimeUtcString = isStartDate ? eventDate.mDateTimeUtc : eventDate.mEndDatetimeUtc;
        String dateString = isStartDate ? eventDate.mDate : eventDate.mEndDate;
        String timeString = isStartDate ? eventDate.mTime : eventDate.mEndTime;

        //prefer the UTC datetime, then the local datetime, then separate date and time
        if (!TextUtils.isEmpty(dateTimeUtcString)) {
            result = parseToDateInSystemTimeZone(TmxConstants.DATE_TIME_FORMAT,
                    dateTimeUtcString, TimeZone.getTimeZone(TIMEZONE_UTC));
        }
        if (result == null && !TextUtils.isEmpty(dateTimeString)) {
            // A local datetime ending in "Z" is read as UTC instead of in the venue zone.
            if (dateTimeString.endsWith("Z")) {
                result = parseToDateInSystemTimeZone(TmxConstants.DATE_TIME_FORMAT,
                        dateTimeString, TimeZone.getTimeZone(TIMEZONE_UTC));
            } else {
                result = parseToDateInSystemTimeZone(TmxConstants.DATE_TIME_FORMAT,
                        dateTimeString, venueTimeZone);
            }
        }
        // The date is parsed in the venue zone, and its hour and minute are then replaced by those
        // of the time field read in the same zone. For example, a date at venue midnight plus a
        // time of 19:30 gives 19:30 venue time. If the time does not parse, the bare date is
        // returned.
        if (result == null && !TextUtils.isEmpty(dateString)) {
            result = parseToDateInSystemTimeZone(TmxConstants.DATE_FORMAT, dateString, venueTimeZone);
            if (result != null && !TextUtils.isEmpty(timeString)) {
                Date time = parseToDateInSystemTimeZone(TmxConstants.TIME_FORMAT, timeString, venueTimeZone);
                if (time != null) {
                    //combine date and time to return result
                    Calendar resultCal = Calendar.getInstance(venueTimeZone);
                    resultCal.setTime(result);

                    Calendar timeCal = Calendar.getInstance(venueTimeZone);
                    timeCal.setTime(time);

                    resultCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
                    resultCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));

                    result = resultCal.getTime();
                }
            }
        }
        return result;
    }

    /**
     * Only checks that some start field is non-empty, not that it parses.
     */
    static boolean hasStartTime(TmxEventListResponseBody.EventDate eventDate) {
        if (eventDate == null) {
            return false;
        } else {
            return !TextUtils.isEmpty(eventDate.mDateTimeUtc) || !TextUtils.isEmpty(eventDate.mDateTime) || !TextUtils.isEmpty(eventDate.mTime);
        }
    }

    static boolean hasEndTime(TmxEventListResponseBody.EventDate eventDate) {
        if (eventDate == null) {
            return false;
        } else {
            return !TextUtils.isEmpty(eventDate.mEndDatetimeUtc) || !TextUtils.isEmpty(eventDate.mEndDateTime) || !TextUtils.isEmpty(eventDate.mEndTime);
        }
    }

    /**
     * Returns true only when the minute in the given zone is non-zero, using the device default
     * zone when none is given. For example, 19:00 gives false and picks "h a" (7 PM), while 19:05
     * gives true and picks "h:mm a" (7:05 PM).
     */
    static boolean hasMinutes(@Nullable Date date, @Nullable TimeZone timeZone) {
        if (date != null) {
            Calendar calendar = timeZone != null ? Calendar.getInstance(timeZone) : Calendar.getInstance();
            if (calendar != null) {
                calendar.setTime(date);
                int minutes = calendar.get(Calendar.MINUTE);
                return (minutes > 0);
            }
        }
        return false;
    }

    /**
     * Needs both the date and the zone; with no venue zone it returns an empty string rather than
     * text in the device's local zone.
     */
    static String getDateString(@Nullable Date date, @Nullable TimeZone timeZone) {
        String eventDateStr = "";
        if (date != null && timeZone != null) {
            DateFormat dfVenueDate = new SimpleDateFormat(FORMAT_DATE);
            dfVenueDate.setTimeZone(timeZone);
            eventDateStr = dfVenueDate.format(date);
        }
        return eventDateStr;
    }

    static String getTimeString(@Nullable Date date, @Nullable TimeZone timeZone) {
        String eventTimeStr = "";
        if (date != null && timeZone != null) {
            String formatString = hasMinutes(date, timeZone) ? FORMAT_HOUR_MINUTE : FORMAT_HOUR;
            DateFormat dfVenueTime = new SimpleDateFormat(formatString);
            dfVenueTime.setTimeZone(timeZone);
            eventTimeStr = dfVenueTime.format(date);
        }
        return eventTimeStr;
    }

    /**
     * Same as the other getTimeString, but the hour patterns come from string resources.
     */
    private static String getTimeString(Context context, @Nullable Date date, @Nullable TimeZone timeZone) {
        String eventTimeStr = "";
        if (date != null && timeZone != null) {
            String formatString = hasMinutes(date, timeZone)
                    ? context.getString(R.string.presence_sdk_national_time_format_hour_minute)
                    : context.getString(R.string.presence_sdk_national_time_format_hour);
            DateFormat dfVenueTime = new SimpleDateFormat(formatString);
            dfVenueTime.setTimeZone(timeZone);
            eventTimeStr = dfVenueTime.format(date);
        }
        return eventTimeStr;
    }

    /**
     * Sets the zone on the given formatter before parsing, and the passed formatter keeps that
     * zone afterwards. A null input string raises NullPointerException, which is logged and turned
     * into null just like a ParseException.
     */
    @Nullable
    static Date parseToDateInSystemTimeZone(DateFormat dateFormatter, @Nullable String toBeParsed, @Nullable TimeZone parsedDateTimeZone) {
        try {
            dateFormatter.setTimeZone(parsedDateTimeZone);
            return dateFormatter.parse(toBeParsed);
        } catch (ParseException | NullPointerException exception) {
            Log.e("parseToDateInSystemTimeZone", "Message: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Picks one unit by range: seconds below a minute, then minutes, hours and days, each
     * truncated by integer division. Between one and two of a unit, the quantity-1 plural is used
     * without a count argument. For example, 90,000 gives the one-minute text, 150,000 gives 2
     * minutes and 7,200,000 gives 2 hours.
     */
    public static String makeIntervalTimeText(@Nullable Context context, long intervalInMillis) {

        if (context == null) {
            return "";
        }

        Resources res = context.getResources();

        if (intervalInMillis < MILLIS_ONE_MINUTE) {

            int seconds = (int) (intervalInMillis / MILLIS_ONE_SECOND);
            return res.getQuantityString(R.plurals.presence_sdk_seconds, seconds, seconds);

        } else if (intervalInMillis < 2 * MILLIS_ONE_MINUTE) {

            return res.getQuantityString(R.plurals.presence_sdk_minutes, 1);

        } else if (intervalInMillis < MILLIS_ONE_HOUR) {

            int minutes = (int) (intervalInMillis / MILLIS_ONE_MINUTE);
            return res.getQuantityString(R.plurals.presence_sdk_minutes, minutes, minutes);

        } else if (intervalInMillis < 2 * MILLIS_ONE_HOUR) {

            return res.getQuantityString(R.plurals.presence_sdk_hours, 1);

        } else if (intervalInMillis < MILLIS_ONE_DAY) {

            int hours = (int) (intervalInMillis / MILLIS_ONE_HOUR);
            return res.getQuantityString(R.plurals.presence_sdk_hours, hours, hours);

        } else if (intervalInMillis < 2 * MILLIS_ONE_DAY) {

            return res.getQuantityString(R.plurals.presence_sdk_days, 1);

        } else {

            int days = (int) (intervalInMillis / MILLIS_ONE_DAY);
            return res.getQuantityString(R.plurals.presence_sdk_days, days, days);

        }
    }

    /**
     * Without an event or a parseable UTC start, the caller's fallback is returned. Otherwise it
     * is game day when the start lies within 12 hours either way; for example, a start 5 hours ago
     * or 11 hours ahead gives true, and 13 hours ahead gives false.
     */
    public static boolean isGameDay(@Nullable TmxEventListResponseBody.EventDate eventDate, boolean returnValueOnNoInformation) {
        long millisToEventStart = getMillisToEventStart(eventDate);
        if (eventDate == null || millisToEventStart == NOT_AVAILABLE) {
            return returnValueOnNoInformation;
        }

        boolean result = Math.abs(millisToEventStart) < (MILLIS_ONE_DAY / 2);
        // Once a multi-day event has started, the answer depends only on whether its end is still
        // ahead. A missing or unparseable end leaves the 12-hour window in force.
        if (eventDate.mIsMultiDayEvent && millisToEventStart < NOT_AVAILABLE) {
            long millisToEventEnd = getMillisToEventEnd(eventDate);
            if (millisToEventEnd != NOT_AVAILABLE) {
                result = millisToEventEnd > NOT_AVAILABLE;
            }
        }
        return result;
    }

    /**
     * Only ids listed by TimeZone.getAvailableIDs are accepted, because TimeZone.getTimeZone maps
     * an unknown id to GMT. Returning null here makes the string formatters return empty text.
     */
    @Nullable
    static TimeZone getTimeZoneIfAvailable(@Nullable TmxEventListResponseBody.EventDate eventDate) {
        TimeZone result = null;
        List<String> validIds = Arrays.asList(TimeZone.getAvailableIDs());
        if (eventDate != null && validIds.contains(eventDate.mTimeZone)) {
            result = TimeZone.getTimeZone(eventDate.mTimeZone);
        }
        return result;
    }
}
