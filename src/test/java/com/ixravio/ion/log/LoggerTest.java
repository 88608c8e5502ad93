/*
 * Exercises the static Logger buffer. Entries keep their tag and level text, and an entry with a
 * null tag or a null message is not stored. getLogs(level) returns entries at or above a level,
 * and the oldest entries are dropped once the maximum is passed, even after the maximum is
 * lowered. The buffer is static, so clear runs before and after every test to empty it and restore
 * a limit of 100.
 */
package com.ixravio.ion.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoggerTest {

    @Before
    @After
    public void clear() {
        Logger.resetLogs();
        Logger.setMaxLogs(100);
    }

    @Test
    public void messagesKeepTheirLevelAndTagAndAreFilteredByLevel() {
        Logger.d("Cart", "opened");
        Logger.w("Cart", "slow");
        Logger.e("Cart", "failed", new IllegalStateException("no stock"));
        // A null tag and a null message each keep the entry out, which is why only three of the
        // five calls are counted below.
        Logger.i(null, "no tag");
        Logger.i("Cart", null);

        List<String> all = Logger.getLogs();
        assertEquals(3, all.size());
        assertTrue(all.get(0).contains("Cart :/ DEBUG :/ opened"));
        // Filtering at Log.WARN keeps the warning and the error and drops the debug entry, which
        // leaves 2.
        List<String> warnings = Logger.getLogs(Log.WARN);
        assertEquals(2, warnings.size());
        assertTrue(warnings.get(0).contains("Cart :/ WARNING :/ slow"));
        assertTrue(warnings.get(1).contains("Cart :/ ERROR :/ failed"));
        // An error entry carries the throwable's class, its message and its stack trace after the
        // logged text.
        assertTrue(warnings.get(1).contains("java.lang.IllegalStateException: no stock\n\tat "));
    }

    @Test
    public void theOldestAreDroppedPastTheMaximumEvenALoweredOne() {
        Logger.setMaxLogs(2);
        Logger.v("Queue", "first");
        Logger.v("Queue", "second");
        Logger.v("Queue", "third");

        List<String> kept = Logger.getLogs();
        assertEquals(2, kept.size());
        // Each stored entry ends with the message followed by a single space.
        assertTrue(kept.get(0).endsWith("second "));
        assertTrue(kept.get(1).endsWith("third "));

        // Two entries are stored when the limit is cut to 1, and after the next write only
        // "fourth" remains.
        Logger.setMaxLogs(1);
        Logger.v("Queue", "fourth");
        kept = Logger.getLogs();
        assertEquals(1, kept.size());
        assertTrue(kept.get(0).endsWith("fourth "));
    }
}
