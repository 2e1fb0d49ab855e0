package com.calvira.dradavo.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/** A GPS fix time keeps its time of day but is moved to today's date. */
public class TimeUtilsTest {

    @Test
    public void alignsFixTimeToToday() {
        Calendar fix = Calendar.getInstance();
        fix.set(2019, Calendar.APRIL, 7, 8, 30, 15);
        fix.set(Calendar.MILLISECOND, 250);
        Calendar aligned = Calendar.getInstance();
        aligned.setTimeInMillis(TimeUtils.alignToToday(fix.getTimeInMillis()));
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.YEAR), aligned.get(Calendar.YEAR));
        assertEquals(today.get(Calendar.DAY_OF_YEAR), aligned.get(Calendar.DAY_OF_YEAR));
        assertEquals(8, aligned.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, aligned.get(Calendar.MINUTE));
        assertEquals(15, aligned.get(Calendar.SECOND));
        assertEquals(250, aligned.get(Calendar.MILLISECOND));
    }
}
