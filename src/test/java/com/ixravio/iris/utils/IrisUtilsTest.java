/*
 * Robolectric tests for the static helpers. They cover ISO 8601 duration and basic-format date
 * parsing in IrisDateTime, quote escaping in the JavaScript built by IrisJavascriptUtil, and the
 * normalisation of the server URL kept by IrisURL.
 */
package com.ixravio.iris.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixravio.iris.iris_requests.IrisURL;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IrisUtilsTest {

    @Test
    public void durationsAddWeeksDaysAndTimeInAnyOrderIgnoringSigns() throws Exception {
        // One day is 86,400,000 ms; the L keeps the product in long.
        long day = 24 * 60 * 60 * 1000L;
        // 1W plus 2D is 9 days, and 3H4M5S is 11,045 s, so the expected total is 9 days plus
        // 11,045,000 ms.
        assertEquals(9 * day + (3 * 3600 + 4 * 60 + 5) * 1000L, IrisDateTime.iso8601ToEpoch("P1W2DT3H4M5S"));
        assertEquals(30 * 60 * 1000L, IrisDateTime.iso8601ToEpoch("PT30M"));
        // The leading minus sign is ignored, so -P1D gives one positive day.
        assertEquals(day, IrisDateTime.iso8601ToEpoch("-P1D"));
        // Months are not counted, so P2M gives 0.
        assertEquals(0L, IrisDateTime.iso8601ToEpoch("P2M"));
        // Both null and the empty string must throw, and any exception type is accepted.
        for (String bad : new String[] {null, ""}) {
            try {
                IrisDateTime.iso8601ToEpoch(bad);
                fail("parsed " + bad);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void isoDatesAreReadAsUtc() throws Exception {
        // The basic form with a Z suffix is read as UTC and compared with the same instant parsed
        // by java.time.
        assertEquals(Instant.parse("2027-01-05T14:30:00Z").toEpochMilli(), IrisDateTime.iso8601ToDateTime("20270105T143000Z").getMillis());
        try {
            // The extended, date-only form is rejected.
            IrisDateTime.iso8601ToDateTime("2027-01-05");
            fail("parsed a date in another form");
        } catch (Exception expected) {
        }
    }

    @Test
    public void javascriptValuesStayInsideTheirQuotes() {
        // The input has a quote, a backslash, a newline and a carriage return, and each comes out
        // escaped, so the value stays inside its single quotes.
        assertEquals("document.getElementById('id_login_username').value = 'o\\'hara\\\\x\\ny\\r';\n",
                IrisJavascriptUtil.getSetUsernameJs("o'hara\\x\ny\r"));
        // The toast text is escaped the same way.
        assertTrue(IrisJavascriptUtil.getHideFileUploadJs("It's off").contains("Android.displayToast('It\\'s off')"));
    }

    @Test
    public void serverUrlGetsSchemeAndTrailingSlash() {
        // IrisURL is static and keeps its value across tests, so the old URL is restored in
        // finally.
        String original = IrisURL.getURLString();
        try {
            IrisURL.setURLString("portal.example");
            // A missing scheme becomes https, and a trailing slash is added.
            assertEquals("https://portal.example/", IrisURL.getURLString());
            IrisURL.setURLString("http://127.0.0.1:8080");
            // An explicit http scheme and port are kept, and the callback path follows the added
            // slash.
            assertEquals("http://127.0.0.1:8080/login_callback", IrisURL.getLoginCallbackURLString());
        } finally {
            IrisURL.setURLString(original);
        }
    }
}
