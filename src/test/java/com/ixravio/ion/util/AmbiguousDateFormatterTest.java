/*
 * Checks that AmbiguousDateFormatter marks a wall-clock time that occurs twice at the Chicago
 * fall-back. In UTC mode it adds the zone's short name; otherwise it adds a combining enclosing
 * circle. Full styles swap the long zone name for the marker in place, and a configured server
 * zone can override the choice. Times that are not repeated print exactly as the plain Joda
 * formatter prints them.
 */
package com.ixravio.ion.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class AmbiguousDateFormatterTest {

    private static final DateTimeZone CHICAGO = DateTimeZone.forID("America/Chicago");
    /** 1:30 in the morning of the fall-back day, a time that happens twice. */
    private static final DateTime REPEATED = new DateTime("2026-11-01T06:30:00Z").withZone(CHICAGO);

    /**
     * Builds a new formatter for each call, sets the locale again after construction, and sets UTC
     * mode before formatting.
     */
    private static String format(AmbiguousDateFormatter.DateFormat style, DateTime time, boolean utc) {
        AmbiguousDateFormatter formatter = new AmbiguousDateFormatter(style, Locale.US);
        formatter.setLocale(Locale.US);
        formatter.setUTCmode(utc);
        return formatter.formatAmbiguousDateString(time);
    }

    @Test
    public void repeatedHourIsMarkedWithTheZoneOrTheCircleAndOrdinaryTimesPrintPlain() {
        // The expected prefix is the style's own Joda formatter printed in the same zone and
        // locale, so only the appended marker is under test.
        String plain = AmbiguousDateFormatter.DateFormat.MEDIUM.getFormatter().withLocale(Locale.US).withZone(CHICAGO).print(REPEATED);
        assertEquals(plain + " CDT", format(AmbiguousDateFormatter.DateFormat.MEDIUM, REPEATED, true));
        assertEquals(plain + " " + AmbiguousDateFormatter.COMBINING_ENCLOSING_CIRCLE, format(AmbiguousDateFormatter.DateFormat.MEDIUM, REPEATED, false));

        DateTime ordinary = new DateTime("2026-11-02T18:00:00Z").withZone(CHICAGO);
        assertEquals(AmbiguousDateFormatter.DateFormat.MEDIUM.getFormatter().withLocale(Locale.US).withZone(CHICAGO).print(ordinary),
                format(AmbiguousDateFormatter.DateFormat.MEDIUM, ordinary, false));
        // Two hours later the clock is past the repeated hour, so the time is not ambiguous.
        assertFalse(AmbiguousDateFormatter.isAmbiguousTime(REPEATED.plusHours(2)));
    }

    @Test
    public void fullStylesReplaceTheZoneNameInPlace() {
        String full = format(AmbiguousDateFormatter.DateFormat.FULL_TIME, REPEATED, false);
        // The full time style keeps the time text, then puts the circle where the long zone name
        // was, so "Central" no longer appears.
        assertTrue(full.startsWith("01:30:00 AM "));
        assertTrue(full.endsWith(AmbiguousDateFormatter.COMBINING_ENCLOSING_CIRCLE));
        assertFalse(full.contains("Central"));
    }

    @Test
    public void twentyFourHourStylesAppendTheZoneAsTheShortStylesDo() {
        // The 24-hour short style prints the hour unpadded and appends the abbreviation, giving
        // "1:30 CDT".
        assertEquals("1:30 CDT", format(AmbiguousDateFormatter.DateFormat.SHORT_TIME_24, REPEATED, true));
    }

    @Test
    public void serverZoneDecidesTheCircle() {
        AmbiguousDateFormatter formatter = new AmbiguousDateFormatter(AmbiguousDateFormatter.DateFormat.SHORT_TIME, Locale.US);
        formatter.setUTCmode(false);
        // With UTC as the server zone, the repeated time ends in the zone name rather than the
        // circle, even though UTC mode is off.
        formatter.setServerTimeZone(DateTimeZone.UTC);
        assertTrue(formatter.formatAmbiguousDateString(REPEATED).endsWith(" CDT"));
    }
}
