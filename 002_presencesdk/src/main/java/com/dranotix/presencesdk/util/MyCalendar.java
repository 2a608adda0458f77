package com.dranotix.presencesdk.util;

import android.support.annotation.VisibleForTesting;

import java.util.Calendar;

/**
 * This class is introduced to add a scope to Calendar de-referencing. It helps in
 * overriding that particular scenario for tests.
 */
public class MyCalendar {
    /**
     * One instance, created at class load, is shared by every caller. Its time stays fixed unless
     * callers change it.
     */
    private static Calendar calendar = Calendar.getInstance();

    private MyCalendar() {
        // do nothing.
    }

    public static Calendar getInstance() {
        return calendar;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static void setCalendar(Calendar mockCalendar) {
        calendar = mockCalendar;
    }
}
