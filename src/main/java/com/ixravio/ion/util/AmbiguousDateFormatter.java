package com.ixravio.ion.util;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Formats the date or date and time with an indication if it is ambiguous.
 *
 * WARNINGS:
 *  - If the pattern contains timezones, the timezone name can be replaced, if ambiguous.
 *  - This class is not thread safe.
 */
public class AmbiguousDateFormatter {

    /**
     * Combining Enclosing Circle surrounding a question mark (an actual Unicode character)
     */
    public static final String COMBINING_ENCLOSING_CIRCLE = '?' + "\u20DD";  // Circle
    private static final String TAG = AmbiguousDateFormatter.class.getSimpleName();
    private DateTimeZone serverTimeZone;
    private boolean utcEnabled = true;
    private DateFormat dateStyle;
    private DateTimeFormatter df;
    private Locale currentLocale;

    /**
     * Create a default formatter with the medium style
     */
    public AmbiguousDateFormatter() {
        init(DateFormat.MEDIUM, null);
    }

    public AmbiguousDateFormatter(final DateFormat style) {
        init(style, null);
    }

    public AmbiguousDateFormatter(final DateFormat style, final Locale locale) {
        init(style, locale);
    }

    /**
     * The locale is applied to the formatter only when both are non-null. currentLocale takes the
     * same locale, so zone names are looked up in the language the formatter prints; null means
     * the default locale.
     */
    private void init(final DateFormat style, final Locale locale) {
        dateStyle = style;
        currentLocale = locale;
        df = style.getFormatter();
        if (df != null && locale != null) {
            df = df.withLocale(locale);
        }
    }

    public DateTimeZone getServerTimeZone() {
        return serverTimeZone;
    }

    public void setServerTimeZone(final DateTimeZone serverTimeZone) {
        this.serverTimeZone = serverTimeZone;
    }

    public boolean isUTCmode() {
        return utcEnabled;
    }

    public void setUTCmode(boolean newMode) {
        utcEnabled = newMode;
    }

    /**
     * Updates both the zone-name locale and the formatter, so the printed text and the zone name
     * come out in the same language.
     */
    public void setLocale(Locale locale) {
        currentLocale = locale;
        df = df.withLocale(locale);
    }

    /**
     * Formats the given date and time to a String.
     *
     * @see {@link AmbiguousDateFormatter#isAmbiguousTimeForTimeZone(long, DateTimeZone)}
     * @param date the date as DateTime to be formatted
     * @return The date and time as formatted String.
     */
    public String formatAmbiguousDateString(final DateTime date) {
        boolean isAmbiguousPeriod = false;
        String dateString;
        long millisec = date.getMillis();
        // check if the date is at an ambiguous period in time.
        isAmbiguousPeriod = isAmbiguousTime(date);

        // With UTC mode on, this stays false, so the circle is never shown and only a zone name
        // can mark an ambiguous time.
        boolean isAmbiguousInServerTimezone = false;
        if (serverTimeZone != null) {
            // UTC mode is off and the time is ambiguous in the server timezone
            isAmbiguousInServerTimezone = !utcEnabled && isAmbiguousTimeForTimeZone(millisec, serverTimeZone);
        } else {
            // No server timezone, so use the ambiguity in the date's own timezone
            isAmbiguousInServerTimezone = !utcEnabled && isAmbiguousPeriod;
        }

        // Format time in the event's timezone and print ambiguity warning in event's timezone
        DateTimeZone tz = date.getZone();
        // The time is printed in the date's own zone, which is the zone whose name is appended or
        // replaced below.
        DateTimeFormatter fmt = this.df.withZone(tz);
        // Add the full name for the full styles and the short display name otherwise

        if (!isAmbiguousInServerTimezone & !isAmbiguousPeriod) {
            // The date can be displayed without timezone
            dateString = fmt.print(millisec);
        } else {
            // The date is ambiguous -> display timezone
            String tzName;
            // FULL and FULL_TIME print the zone with "zzzz", so the long name is needed to find it
            // in the output.
            if (dateStyle == DateFormat.FULL || dateStyle == DateFormat.FULL_TIME) {
                tzName = tz.getName(millisec, currentLocale);
            } else {
                tzName = tz.getShortName(millisec, currentLocale);  // get Timezone name
            }
            String indicator;
            // Server-zone ambiguity wins: the circle replaces the zone name even when the date's
            // own zone is ambiguous too.
            if (isAmbiguousInServerTimezone) {
                // Mark ambiguous times with the combining circle
                indicator = " " + COMBINING_ENCLOSING_CIRCLE;
            } else {
                indicator = " " + tzName;
            }
            // SHORT, MEDIUM and the 24-hour styles print no zone, so the indicator is appended.
            // Every other style replaces the zone name in place. If neither name appears in the
            // output, the text is left unchanged.
            switch (dateStyle) {
                case SHORT:
                case SHORT_TIME:
                case MEDIUM:
                case MEDIUM_TIME:
                case SHORT_TIME_24:
                case SHORT_DATE_TIME_24:
                    dateString = fmt.print(millisec) + indicator;
                    break;

                case LONG:
                case LONG_TIME:
                case FULL:
                case FULL_TIME:
                default:
                    dateString = fmt.print(millisec);
                    if (dateString.contains(tzName)) {
                        dateString = dateString.replace(tzName, indicator);
                    } else {
                        // Falls back to the short name in the same locale, for patterns that
                        // print the short form.
                        dateString = dateString.replace(tz.getShortName(millisec, currentLocale), indicator);
                    }
            }
        }
        return dateString;
    }

    /**
     * Returns if the given date and time are ambiguous, means, another timezone offset can get this time also.
     *
     * @param dateTime The Date and time to be checked
     * @return true if the given date and time can also be a time in another timezone
     */
    public static boolean isAmbiguousTime(final DateTime dateTime) {
        // True only within one rollback span on either side of a transition back to standard time.
        // For example, a one-hour fall-back at instant T gives [T - 1h, T + 1h). Zones that never
        // leave their standard offset always return false.
        DateTimeZone tz = dateTime.getZone();

        long millisec = dateTime.getMillis();

        // Check whether the hour before and the hour after are on standard time. The check needs a
        // non-standard offset before and a standard offset after.
        boolean pastIsStandard = tz.isStandardOffset(millisec - DateTimeConstants.MILLIS_PER_HOUR);
        boolean futureIsStandard = tz.isStandardOffset(millisec + DateTimeConstants.MILLIS_PER_HOUR);
        if ((!pastIsStandard) && futureIsStandard) {
            // If the previous hour is daylight savings time, and the next hour is standard time, then
            // at this time we rolled back
            long nextTrans = tz.nextTransition(millisec - DateTimeConstants.MILLIS_PER_HOUR);
            // One second before the transition the old offset still applies, so the difference is
            // the size of the shift, e.g. 3,600,000 ms for one hour.
            long prevSec = nextTrans - DateTimeConstants.MILLIS_PER_SECOND;
            long rollbackAmount = Math.abs(tz.getStandardOffset(prevSec) - tz.getOffset(prevSec));

            if ((nextTrans - rollbackAmount <= millisec) && (millisec < nextTrans + rollbackAmount)) {
                // We're in the rollback window
                return true;
            }
        }
        return false;
    }


    /**
     * Returns if the given date and time are ambiguous for the given timezone, means, when it is ambiguous in the given timezone.
     *
     * @param instant The epoch timestamp to be checked
     * @param timeZone The TimeZone to be checked
     * @return true if the given date and time can also be a time in another timezone
     */
    public static boolean isAmbiguousTimeForTimeZone(final long instant, final DateTimeZone timeZone) {
        DateTime dateTime = new DateTime(instant, timeZone);
        return isAmbiguousTime(dateTime);
    }

    public static boolean isAmbiguousTimeForTimeZone(final Date date, final TimeZone timeZone) {
        // The java.util zone is converted through its ID.
        return isAmbiguousTimeForTimeZone(date.getTime(), DateTimeZone.forID(timeZone.getID()));
    }

    /**
     * FULL and FULL_TIME use explicit patterns that end in the full zone name, and the name
     * replacement above depends on this.
     */
    public enum DateFormat {
        SHORT(DateTimeFormat.shortDateTime()),
        MEDIUM(DateTimeFormat.mediumDateTime()),
        LONG(DateTimeFormat.longDateTime()),
        FULL(DateTimeFormat.forPattern("EEEE, MMMM d, yyyy h:mm:ss a zzzz")),

        SHORT_TIME(DateTimeFormat.shortTime()),
        MEDIUM_TIME(DateTimeFormat.mediumTime()),
        LONG_TIME(DateTimeFormat.longTime()),
        FULL_TIME(DateTimeFormat.forPattern("hh:mm:ss a zzzz")),

        SHORT_TIME_24(DateTimeFormat.forPattern("H:mm")),
        SHORT_DATE_TIME_24(DateTimeFormat.forPattern("M/d/YYYY H:mm"));

        private final DateTimeFormatter df;

        DateFormat(final DateTimeFormatter df) {
            this.df = df;
        }

        DateTimeFormatter getFormatter() {
            return df;
        }
    }
}
