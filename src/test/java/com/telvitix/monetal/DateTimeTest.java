package com.telvitix.monetal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.TimeZone;

public class DateTimeTest extends AppTestBase {
    /** Days between two dates are whole days across the spring daylight-saving change too. */
    @Test
    public void daysAcrossTheSpringChangeAreWhole() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            assertEquals(1, new DateTime(30, 2, 2026).getDaysBetween(new DateTime(29, 2, 2026)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
