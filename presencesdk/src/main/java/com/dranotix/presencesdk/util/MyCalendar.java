package com.dranotix.presencesdk.util;

import androidx.annotation.VisibleForTesting;

import java.util.Calendar;

/**
 * This is to keep the calender instance for method getTime() which will be mocked.
 */
public class MyCalendar {
    /**
     * One instance shared by all callers. It holds the time of class loading, not the current
     * time, and changes made through it are seen everywhere.
     */
    private static Calendar Instance = Calendar.getInstance();

    private MyCalendar(){}

    public static Calendar getInstance() {
        return Instance;
    }

	@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static void setCalendar(Calendar calendar) {
        // Replaces the instance for every caller. Nothing restores the original.
        MyCalendar.Instance = calendar;
    }
}
