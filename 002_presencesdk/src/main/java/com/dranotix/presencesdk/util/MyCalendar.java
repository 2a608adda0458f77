package com.dranotix.presencesdk.util;

import android.support.annotation.VisibleForTesting;

import java.util.Calendar;

/**
 * This class is introduced to add a scope to Calendar de-referencing. It helps in
 * overriding that particular scenario for tests.
 */
public class MyCalendar {
    /**
     * Override set for tests. When null, every caller gets a new instance holding the current time.
     */
    private static Calendar calendar = null;

    private MyCalendar() {
        // do nothing.
    }

    public static Calendar getInstance() {
        return calendar != null ? calendar : Calendar.getInstance();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static void setCalendar(Calendar mockCalendar) {
        calendar = mockCalendar;
    }
}
