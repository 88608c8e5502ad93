/*
 * Feeds small VEVENT texts to IcsFileParser. parseIcs joins folded lines, resolves escapes and
 * keeps the first of repeated fields. mapIcsFieldsToCalendarIntentMapping then builds the
 * calendar-intent values from those fields: it rejects an event with no description, leaves the
 * end unset for a bad duration, and fills in missing title, location and class.
 */
package com.ixravio.iris.calendar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcsFileParserTest {

    /**
     * Wraps the given property lines in BEGIN and END, so each test lists only the fields it
     * needs. Each line must end with a newline.
     */
    private static IcsFileParser.CalendarIntentMapping map(String event) throws Exception {
        return IcsFileParser.mapIcsFieldsToCalendarIntentMapping(IcsFileParser.parseIcs("BEGIN:VEVENT\n" + event + "END:VEVENT\n"));
    }

    @Test
    public void foldedLinesJoinEscapesResolveAndOnlyTheFirstDescriptionIsKept() {
        // The continuation line starts with two spaces; unfolding drops one, so "Bring" and " your
        // card" join as "Bring your card". The escaped \n becomes a newline, and \, \; \: become
        // literal characters. The second DESCRIPTION is ignored.
        IcsFileParser.IcsFields fields = IcsFileParser.parseIcs("BEGIN:VEVENT\nDESCRIPTION:Bring\n  your card\\nand a list\n"
                + "LOCATION:Room 4\\, Floor 2\\; East\\: Desk\nDESCRIPTION:Second\nSUMMARY:Checkup\nEND:VEVENT\n");

        assertEquals("Bring your card\nand a list", fields.getDescription());
        assertEquals("Room 4, Floor 2; East: Desk", fields.getLocation());
        assertEquals("Checkup", fields.getSummary());
    }

    @Test
    public void missingDescriptionIsRejected() throws Exception {
        // Any exception counts as a rejection, and the test fails only if mapping returns
        // normally.
        try {
            map("DTSTART:20270105T143000Z\nSUMMARY:Checkup\n");
            fail("an event without a description was mapped");
        } catch (Exception expected) {
        }
    }

    @Test
    public void badDurationLeavesTheEndEmptyAndTitleAndLocationDefaultToEmpty() throws Exception {
        // An unparsable duration leaves the end time null instead of throwing, and the absent
        // SUMMARY and LOCATION become empty strings.
        IcsFileParser.CalendarIntentMapping mapping = map("DTSTART:20270105T143000Z\nDURATION:PTXM\nDESCRIPTION:Visit\n");

        assertNull(mapping.getEndTime());
        assertEquals("", mapping.getTitle());
        assertEquals("", mapping.getLocation());
    }

    @Test
    public void onlyAPublicClassIsPublic() throws Exception {
        // Privacy is 0 only for CLASS:PUBLIC. CONFIDENTIAL gives 1, and so does a missing CLASS.
        assertEquals(0, map("DTSTART:20270105T143000Z\nDESCRIPTION:Visit\nCLASS:PUBLIC\n").getPrivacy());
        assertEquals(1, map("DTSTART:20270105T143000Z\nDESCRIPTION:Visit\nCLASS:CONFIDENTIAL\n").getPrivacy());
        assertEquals(1, map("DTSTART:20270105T143000Z\nDESCRIPTION:Visit\n").getPrivacy());
    }
}
