package com.ixravio.iris.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class IrisDateTime {
    private static final String TAG = "IrisDateTime";

    /**
     * Convert the provided ISO 8601 duration, to the time difference from epoch
     * @param isoDuration the iso duration to convert
     * @return the duration in milliseconds
     * @throws Exception
     */
    public static long iso8601ToEpoch(String isoDuration) throws Exception {
        // Weeks and days are added to a DateTime in UTC, which has no daylight saving shifts, so
        // the result is the millisecond offset of that date from the epoch.
        DateTime timeValues = parseStringToIsoDuration(isoDuration);

        return timeValues.getMillis();
    }

    /**
     * This function supports parsing duration specified according to ISO8601 format
     * Note that the parsing in this function is not standard compliant. The designators
     * may appear in any order and only the first occurrence of each one is used.
     * Weeks and days are read from the period part, hours, minutes and seconds from the
     * time part; years and months are ignored.
     * @param duration The duration String
     * @return The joda DateTime that lies this duration after the epoch
     * @throws Exception if the duration is null or empty
     */
    public static DateTime parseStringToIsoDuration(String duration) throws Exception {
        if(duration == null || duration.isEmpty()) {
            Log.e(TAG, "Can't parse a null or empty ISO string duration");
            throw new Exception("Can't parse a null or empty ISO string duration");
        }

        // Signs are stripped, so "-P1D" parses the same as "P1D". A space goes after each
        // designator so the pieces can be split. For example "P1W2DT3H4M5S" becomes "1W 2D T 3H 4M
        // 5S ".
        duration = duration.toUpperCase()
                .replaceAll("P", "")
                .replaceAll("-", "")
                .replaceAll("\\+", "")
                .replaceAll("W", "W ")
                .replaceAll("Y", "Y ")
                .replaceAll("M", "M ")
                .replaceAll("D", "D ")
                .replaceAll("T", "T ")
                .replaceAll("H", "H ")
                .replaceAll("S", "S ");

        // Splitting on "T " keeps the date-part M (months) apart from the time-part M (minutes).
        // "1W 2D T 3H 4M 5S " gives "1W 2D " and "3H 4M 5S ".
        String[] splitDurationTimes = duration.split("T ");
        //date and time parts, the time part will be empty if no time is specified
        String[] dateComponents = splitDurationTimes[0].split(" ");
        String[] timeComponents = new String[0];
        // With no T designator there is only one piece, and every time field stays 0.
        if(splitDurationTimes.length == 2) {
            timeComponents = splitDurationTimes[1].split(" ");
        }

        DateTime dt = new DateTime(0L, DateTimeZone.UTC); // The 0 value is the epoch, Jan 01 00:00:00 1970 UTC
        dt = dt.plusWeeks(searchForTimeIdentifier(dateComponents, "W"));
        dt = dt.plusDays(searchForTimeIdentifier(dateComponents, "D"));

        // With 3H 4M 5S the time part adds 11045 seconds.
        dt = dt.plusHours(searchForTimeIdentifier(timeComponents, "H"));
        dt = dt.plusMinutes(searchForTimeIdentifier(timeComponents, "M"));
        dt = dt.plusSeconds(searchForTimeIdentifier(timeComponents, "S"));

        return dt;
    }

    /**
     * Find a number string value in the durationPieces around the
     * timeIdentifier passed in
     * @param durationPieces an array containing pieces of a time duration
     * @param timeIdentifier The time identifier to search around
     * @return the numeric value of the timeIdentifier, or 0 if it is not found
     */
    protected static int searchForTimeIdentifier(String[] durationPieces, String timeIdentifier) {
        // Returns 0 for an empty array or a missing designator. The first piece that contains the
        // designator wins.
        int number = 0;
        for(String durationPiece : durationPieces) {
            if (durationPiece.contains(timeIdentifier)) {
                // Every non-digit is dropped before parsing. A piece with a designator but no
                // digits, or with more digits than fit in an int, makes parseInt throw
                // NumberFormatException.
                number = Integer.parseInt(durationPiece.replaceAll("[^0-9]", ""));
                break;
            }
        }
        return number;
    }

    /**
     * Convert an ISO8601 date string into a joda DateTime object
     * @param iso8601DateStr the ISO8601 string to convert
     * @return The joda DateTime object created from the string
     * @throws Exception if the string could not be parsed
     */
    public static DateTime iso8601ToDateTime(final String iso8601DateStr) throws Exception {
        // Expects the iso form to be yyyyMMdd'T'HHmmss'Z'
        DateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        // The quoted 'Z' is a literal and is not read as a zone, so the zone has to be set to UTC
        // here.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        DateTime dtDateTime;
        try {
            dtDateTime = new DateTime(format.parse(iso8601DateStr));
        } catch (Exception e) {
            Log.e(TAG, "Couldn't parse ISO date with " + iso8601DateStr, e);
            throw new Exception("Couldn't parse ISO date with " + iso8601DateStr);
        }

        return dtDateTime;
    }
}
