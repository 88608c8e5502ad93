package com.ixravio.iris.calendar.utils;

import android.net.Uri;
import android.provider.CalendarContract;

import com.ixravio.iris.utils.IrisDateTime;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

/**
 * Line-based reader for six ics properties. Every other line is ignored and also ends any field
 * being collected.
 */
public class IcsFileParser {
    private static final String TAG = "IcsFileParser";
    private static final Map<String, Integer> ICS_FIELDS;
    /**
     * Both sentinels lie outside the field indexes 0 to 5 used in ICS_FIELDS.
     */
    private static final int IS_CONTINUED_VALUE = -1;
    private static final int IGNORABLE_FIELD = Integer.MAX_VALUE;

    /**
     * static initializer map to map all ics fields appropriately.
     */
    static {
        // These indexes must match the cases in saveIcsFieldValue. Keys end in a colon, so a
        // header with parameters such as "DTSTART;TZID=..." is not recognized. No key is a prefix
        // of another, so HashMap iteration order does not matter.
        Map<String, Integer> staticMap = new HashMap<>();
        staticMap.put("DTSTART:", 0);
        staticMap.put("DURATION:", 1);
        staticMap.put("CLASS:", 2);
        staticMap.put("DESCRIPTION:", 3);
        staticMap.put("LOCATION:", 4);
        staticMap.put("SUMMARY:", 5);
        ICS_FIELDS = Collections.unmodifiableMap(staticMap);
    }

    /**
     * Extracts all fields necessary to propagate the calendar intent and stores them into the given data model.
     * @param uri The downloaded ics file
     * @return The ics fields represented as a data model
     * @throws Exception Thrown when the ics file does not exist or cannot be opened
     */
    public static IcsFields extractCalendarDetailsFromIcs(Uri uri) throws Exception {
        String fileContents = icsFileToString(uri);
        return parseIcs(fileContents);
    }

    /**
     * Reads the given ics file and stores the contents in a string, then deletes the ics file.
     *
     * @param uri The downloaded ics file
     * @return The contents of the ics file
     * @throws Exception Thrown when the ics file does not exist or cannot be opened
     */
    protected static String icsFileToString(Uri uri) throws Exception {
        // Only the uri path is used, so it must point to a local file.
        File icsFile = new File(uri.getPath());
        FileInputStream fileStream = new FileInputStream(icsFile);
        Scanner fileScanner = new Scanner(fileStream);
        StringBuilder fileContents = new StringBuilder();
        while (fileScanner.hasNextLine()) {
            fileContents.append(fileScanner.nextLine()).append("\n");
        }
        // Closing the scanner also closes the file stream before the file is deleted. The boolean
        // result of delete is ignored, so the contents are returned even if the file remains.
        fileScanner.close();
        icsFile.delete();
        return fileContents.toString();
    }

    /**
     * The ics file format consists of headers, multiline fields, and non multiline fields. Line folding is done by placing
     * a space at the beginning of the subsequent line.
     *
     * @param icsFileContents The string contents of the ics file
     * @return The ics fields represented as a data model
     */
    public static IcsFields parseIcs(String icsFileContents) {
        // currentFieldIndex holds the state, and IGNORABLE_FIELD means no field is open. An open
        // field holds its header line plus unfolded continuations until the next header or
        // unmapped line.
        IcsFields rawIcsFields = new IcsFields();
        Scanner icsScanner = new Scanner(icsFileContents);
        StringBuilder currentField = new StringBuilder();
        int currentFieldIndex = IGNORABLE_FIELD;
        while (icsScanner.hasNextLine()) {
            String line = icsScanner.nextLine();

            int readFieldIndex = findIcsFieldHeader(line);
            // A continuation line while no field is open matches no branch and is dropped.
            if (readFieldIndex == IS_CONTINUED_VALUE && currentFieldIndex != IGNORABLE_FIELD) { // folded lines (begin field in first line, and continued into a second line)
                // Drops only the single leading space and joins with no separator. For example,
                // "DESCRIPTION:Bring" followed by " your card" gives "DESCRIPTION:Bringyour card".
                currentField.append(line.substring(1, line.length()));
            } else if (readFieldIndex == IGNORABLE_FIELD && currentFieldIndex != IGNORABLE_FIELD) { // an unmapped line marks the end of the current field
                saveIcsFieldValue(rawIcsFields, currentFieldIndex, cleanAndFormatValue(currentField.toString()));
                currentFieldIndex = IGNORABLE_FIELD;
            } else if ((readFieldIndex != IGNORABLE_FIELD) && (readFieldIndex != IS_CONTINUED_VALUE)) {
                if (currentFieldIndex == IGNORABLE_FIELD) { // no field is being read yet
                    currentField = new StringBuilder(line);
                    currentFieldIndex = readFieldIndex;
                } else {
                    // A new header closes the previous field first, so consecutive headers are
                    // each saved.
                    saveIcsFieldValue(rawIcsFields, currentFieldIndex, cleanAndFormatValue(currentField.toString()));
                    currentField = new StringBuilder(line);
                    currentFieldIndex = readFieldIndex;
                }
            }
        }
        // Saves a field that is still open at the end of input.
        if (currentFieldIndex != IGNORABLE_FIELD) {
            saveIcsFieldValue(rawIcsFields, currentFieldIndex, cleanAndFormatValue(currentField.toString()));
        }
        icsScanner.close();
        return rawIcsFields;
    }

    /**
     * In the content, the comma, semicolon and colon have a reserved meaning, therefore in the value they are stored with a preceding
     * backslash. New lines are stored as the escape sequence \n.
     *
     * @param value the escaped field value
     * @return the value with the escapes resolved
     */
    protected static String cleanAndFormatValue(String value) {
        // Resolves each backslash escape. For example, "Room 4\, Floor 2\nBring ID" becomes "Room
        // 4, Floor 2", a new line, then "Bring ID". The pattern "\\\\n" matches a backslash
        // followed by n.
        return value.replaceAll("\\\\n", "\n").replaceAll("\\\\,", ",").replaceAll("\\\\;", ";").replaceAll("\\\\:", ":");
    }

    /**
     * Saves the Field value into the mapped data model object, when it finds the header.
     *
     * @param rawIcsFields the current data model where values for the ics file are being stored
     * @param icsFieldIndex the index storing the type of field value that is being saved
     * @param fieldLine the current line in the ics file
     */
    protected static void saveIcsFieldValue(IcsFields rawIcsFields, int icsFieldIndex, String fieldLine) {
        // value stays null if the index is not in ICS_FIELDS. The header is cut off by its length,
        // e.g. "SUMMARY:Checkup" minus 8 characters gives "Checkup".
        String value = null;
        Iterator<Map.Entry<String, Integer>> iterator = ICS_FIELDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> searchField = iterator.next();
            if (icsFieldIndex == searchField.getValue()) {
                value = fieldLine.substring(searchField.getKey().length(), fieldLine.length()); // chops off field name and continues, saving content
            }
        }

        switch (icsFieldIndex) {
           //case 0 is the start time
            case 0:
                rawIcsFields.setStartTime(value);
                break;
            case 1:
                   //stores the duration
                rawIcsFields.setDuration(value);
                break;
            case 2:
                //class is a reserved word
                rawIcsFields.setIcsClass(value);
                break;
            case 3:
                // Only the first DESCRIPTION is kept. For the other fields, a later line
                // overwrites an earlier one.
                if (rawIcsFields.getDescription() == null) {
                    rawIcsFields.setDescription(value);
                }
                break;
            case 4:
                //location, such as a physical address
                rawIcsFields.setLocation(value);
                break;
            case 5:
                //title
                rawIcsFields.setSummary(value);
                break;
            default:
                // ignore
        }
    }

    /**
     * Checks the current line to see if it contains an ics field header and returns the type of ics field header it is.
     *
     * @param line The current line in the Ics file to be parsed
     * @return The index value of the given ics header field if it exists. Otherwise, returns either an ignorable field or the
     * "continued field" indicator
     */
    protected static int findIcsFieldHeader(String line) {
        // A line starting with a space is a continuation. Any other line returns the index of the
        // header it starts with, or IGNORABLE_FIELD, which an empty line also gives.
        if (!line.startsWith(" ")) {
            Iterator<String> iterator = ICS_FIELDS.keySet().iterator();
            String fieldHeader;
            while (iterator.hasNext()) {
                fieldHeader = iterator.next();
                if (line.startsWith(fieldHeader)) {

                    return ICS_FIELDS.get(fieldHeader);
                }
            }
        } else {
            return IS_CONTINUED_VALUE;
        }
        return IGNORABLE_FIELD;
    }

    /**
     * Maps the given ics fields to the contract Android defines for calendar intents.
     *
     * @param rawIcsFields The retrieved ics fields
     * @return A mapping of the necessary ics fields into the calendar Intent extra contract
     * @throws Exception Thrown if any of the fields cannot be mapped to the appropriate datatype for the contract
     */
    public static CalendarIntentMapping mapIcsFieldsToCalendarIntentMapping(IcsFields rawIcsFields) throws Exception {
        CalendarIntentMapping icsDetails = new CalendarIntentMapping();

        //check to see if the class is public
        if ("PUBLIC".equals(rawIcsFields.getIcsClass())) {
            // Only an exact "PUBLIC" class gives the default access level. Any other value, or
            // none, gives confidential.
            icsDetails.setPrivacy(CalendarContract.Events.ACCESS_DEFAULT);
        } else {
            icsDetails.setPrivacy(CalendarContract.Events.ACCESS_CONFIDENTIAL);
        }

        // Unlike the end time, a start time that fails to parse is not caught, and the whole
        // mapping fails.
        icsDetails.setStartTime(IrisDateTime.iso8601ToDateTime(rawIcsFields.getStartTime()).getMillis());


        try {
            // The parsed duration is added straight to the start millis, so it must be in
            // milliseconds. For example, a start of 1,000,000 plus 1,800,000 gives an end of
            // 2,800,000. Any exception leaves the end time null.
            long duration = IrisDateTime.iso8601ToEpoch(rawIcsFields.getDuration());
            // start time plus the duration
            icsDetails.setEndTime(icsDetails.getStartTime() + duration);
        } catch (Exception e) {
            // if the end time cannot be successfully parsed, leave it as null
            icsDetails.setEndTime(null);
        }
        // The description is the only required field. Location and title default to the empty
        // string.
        if (rawIcsFields.getDescription() == null) {
            throw new Exception("The description field was not set and so liable for a chia if not present");
        } else {
            icsDetails.setDescription(rawIcsFields.getDescription());
        }

        if (rawIcsFields.getLocation() == null) {
            icsDetails.setLocation("");
        } else {
            icsDetails.setLocation(rawIcsFields.getLocation());
        }
        if (rawIcsFields.getSummary() == null) {
            icsDetails.setTitle("");
        } else {
            icsDetails.setTitle(rawIcsFields.getSummary());
        }
        return icsDetails;
    }

    /**
     * Class to store all the fields that could be present in the ics file.
     */
    public static class IcsFields {
        /**
         * Each field stays null unless its header was read.
         */
        private String summary;
        private String location;
        private String icsClass;
        private String description;
        private String startTime;
        private String duration;

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public String getIcsClass() {
            return icsClass;
        }

        public void setIcsClass(String icsClass) {
            this.icsClass = icsClass;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }
    }

    /**
     * A mapping of the necessary ics fields into the calendar Intent extra contract
     */
    public static class CalendarIntentMapping {
        private String title;
        private String location;
        private int privacy;
        private String description;
        /**
         * A Long, so it can be null when no duration was parsed.
         */
        private Long endTime;
        private Long startTime;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public int getPrivacy() {
            return privacy;
        }

        public void setPrivacy(int privacy) {
            this.privacy = privacy;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Long getEndTime() {
            return endTime;
        }

        public void setEndTime(Long endTime) {
            this.endTime = endTime;
        }

        public Long getStartTime() {
            return startTime;
        }

        public void setStartTime(Long startTime) {
            this.startTime = startTime;
        }
    }

}
