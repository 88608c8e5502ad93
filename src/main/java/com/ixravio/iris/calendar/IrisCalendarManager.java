package com.ixravio.iris.calendar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.ixravio.iris.calendar.utils.IcsFileParser;

import java.util.TimeZone;

public class IrisCalendarManager {

    /**
     * Reads the given ics file, maps its fields and opens the native calendar with them.
     *
     * @param uri The ics file to be processed
     * @param callerContext The context of the view holder
     * @throws Exception Thrown if the ics file cannot be read or its fields cannot be mapped
     */
    public static void handleIcsFileCalendarIntent(Uri uri, Context callerContext) throws Exception {
        // The parser deletes the ics file after reading it, so the same uri cannot be processed
        // twice. A missing DESCRIPTION aborts before any intent is built.
        IcsFileParser.IcsFields rawIcsFields = IcsFileParser.extractCalendarDetailsFromIcs(uri);
        IcsFileParser.CalendarIntentMapping mappedIcsDetails = IcsFileParser.mapIcsFieldsToCalendarIntentMapping(rawIcsFields);
        displayCalendarIntent(mappedIcsDetails, callerContext);
    }

    /**
     * Launches the native calendar window with pre-populated fields based on the mapped ICS fields.
     *
     * @param mappedIcsDetails The retrieved and mapped ics fields
     * @param callerContext The context to launch the intent from
     * @throws Exception Thrown if the calendar intent cannot be started
     */
    public static void displayCalendarIntent(IcsFileParser.CalendarIntentMapping mappedIcsDetails, Context callerContext) throws Exception {
        // Opens a prefilled insert screen, and nothing is saved until the user confirms in the
        // calendar app. Times are epoch millis. The end time is null when the duration could not
        // be parsed.
        Intent calendarIntent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra("calendar_timezone", TimeZone.getDefault().getID())
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mappedIcsDetails.getStartTime())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, mappedIcsDetails.getEndTime())
                .putExtra(CalendarContract.Events.TITLE, mappedIcsDetails.getTitle())
                .putExtra(CalendarContract.Events.DESCRIPTION, mappedIcsDetails.getDescription())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, mappedIcsDetails.getLocation())
                .putExtra(CalendarContract.Events.ACCESS_LEVEL, mappedIcsDetails.getPrivacy())
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        // Throws if no installed app handles the insert action.
        callerContext.startActivity(calendarIntent);
    }
}
