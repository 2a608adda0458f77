package com.dranotix.presencesdk.util;

import androidx.annotation.VisibleForTesting;

import java.util.Calendar;

/**
 * This is to keep the calender instance for method getTime() which will be mocked.
 */
public class MyCalendar {
    /**
     * Override set for tests. When null, every caller gets a new instance holding the current time.
     */
    private static Calendar Instance = null;

    private MyCalendar(){}

    public static Calendar getInstance() {
        return Instance != null ? Instance : Calendar.getInstance();
    }

	@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static void setCalendar(Calendar calendar) {
        // Replaces the instance for every caller. Nothing restores the original.
        MyCalendar.Instance = calendar;
    }
}
