package com.ixravio.ion.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Static Logger wrapper class that keeps an in-memory cache of the last *maxLogs* number of
 * messages logged via this Logger, and offers a method to obtain a List of those messages.
 * This is primarily intended for in-app log access.
 *
 * While log messages with the same tag and message, from multiple sources, will be stored and kept as
 * distinct entities, logging messages with a null tag or message will be ignored.
 *
 */
public final class Logger {

    /**
     * If enabled, will print messages going through Logger out to ADB via android.util.Log
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("MS_SHOULD_BE_FINAL") //we allow logADB to be toggleable, otherwise should be static final
    public static boolean logADB = false;
    /**
     * Capacity of LOGS. It is changed only through setMaxLogs, which accepts 1 to 499.
     */
    private static int maxLogs = 100;
    /**
     * LinkedList is not thread-safe, so every read and write of LOGS happens under SYNC.
     */
    private static final Queue<LogMessage> LOGS = new LinkedList<>();
    private static final Object SYNC = new Object();

    private Logger() {
        //Private constructor to prevent instantiation
    }

    /**
     * Clears the cached logs.
     */
    protected static void resetLogs() {
        synchronized (SYNC) {
            LOGS.clear();
        }
    }

    /**
     * Sends a verbose level log message
     *
     * @param tag tag to identify this message
     * @param msg message to log
     */
    public static void v(final String tag, final String msg) {
        log(android.util.Log.VERBOSE, tag, msg, null);
    }

    /**
     * Sends a verbose level log message, including a throwable
     *
     * @param tag       tag to identify this message
     * @param msg       message to log
     * @param throwable throwable to log
     */
    public static void v(final String tag, final String msg,
            final Throwable throwable) {
        log(android.util.Log.VERBOSE, tag, msg, throwable);
    }

    /**
     * Sends a debug level log message
     *
     * @param tag tag to identify this message
     * @param msg message to log
     */
    public static void d(final String tag, final String msg) {
        log(android.util.Log.DEBUG, tag, msg, null);
    }

    /**
     * Sends a debug level log message, including a throwable
     *
     * @param tag       tag to identify this message
     * @param msg       message to log
     * @param throwable throwable to log
     */
    public static void d(final String tag, final String msg,
            final Throwable throwable) {
        log(android.util.Log.DEBUG, tag, msg, throwable);
    }

    /**
     * Sends an info level log message
     *
     * @param tag tag to identify this message
     * @param msg message to log
     */
    public static void i(final String tag, final String msg) {
        log(android.util.Log.INFO, tag, msg, null);
    }

    /**
     * Sends an info level log message, including a throwable
     *
     * @param tag       tag to identify this message
     * @param msg       message to log
     * @param throwable throwable to log
     */
    public static void i(final String tag, final String msg,
            final Throwable throwable) {
        log(android.util.Log.INFO, tag, msg, throwable);
    }

    /**
     * Sends a warning level log message
     *
     * @param tag tag to identify this message
     * @param msg message to log
     */
    public static void w(final String tag, final String msg) {
        log(android.util.Log.WARN, tag, msg, null);
    }

    /**
     * Sends a warning level log message, including a throwable
     *
     * @param tag       tag to identify this message
     * @param msg       message to log
     * @param throwable throwable to log
     */
    public static void w(final String tag, final String msg,
            final Throwable throwable) {
        log(android.util.Log.WARN, tag, msg, throwable);
    }

    /**
     * Sends an error level log message
     *
     * @param tag tag to identify this message
     * @param msg message to log
     */
    public static void e(final String tag, final String msg) {
        log(android.util.Log.ERROR, tag, msg, null);
    }

    /**
     * Sends an error level log message, including a throwable
     *
     * @param tag       tag to identify this message
     * @param msg       message to log
     * @param throwable throwable to log
     */
    public static void e(final String tag, final String msg,
            final Throwable throwable) {
        log(android.util.Log.ERROR, tag, msg, throwable);
    }

    private static void log(final int level, final String tag, final String msg,
            final Throwable throwable) {
        // A null tag or message drops the call entirely: nothing is printed or cached.
        if (msg != null && tag != null) {
            LogMessage log = new LogMessage(tag, msg, level, throwable);

            // Printing to logcat happens before the cache update and outside the lock, so Log
            // calls never hold SYNC.
            if (logADB) {
                // The logcat line uses the full toString, so it repeats the tag and thread info.
                // Unknown levels print as verbose.
                switch (log.level) {
                case android.util.Log.DEBUG:
                    android.util.Log.d(log.tag, log.toString());
                    break;
                case android.util.Log.INFO:
                    android.util.Log.i(log.tag, log.toString());
                    break;
                case android.util.Log.WARN:
                    android.util.Log.w(log.tag, log.toString());
                    break;
                case android.util.Log.ERROR:
                    android.util.Log.e(log.tag, log.toString());
                    break;
                case android.util.Log.ASSERT:
                    android.util.Log.wtf(log.tag, log.toString());
                    break;
                case android.util.Log.VERBOSE:
                default:
                    android.util.Log.v(log.tag, log.toString());
                    break;
                }
            }

            // Guard the shared log queue; drop the oldest entries once full
            synchronized (SYNC) {
                // Drops oldest entries until there is room, so a lowered maximum is reached at the
                // next add. With the default of 100, the 101st message evicts the first.
                while (LOGS.size() >= maxLogs) {
                    LOGS.poll();
                }
                LOGS.add(log);
            }
        }
    }

    /**
     * Returns a String List containing the last maxLogs number of log messages from this Logger
     * which have a Log level equal to or higher-priority than logLevel.
     * Returned messages are printed in the format:
     * "ThreadInfo: {Thread Info} :/ {Tag Message} :/ {Log Level} :/ {Msg} \n{Stack Trace}"
     * Thread Info is of the format: "{Name}:(id){id}:(priority){priority}:(group){group}"
     *
     * @param logLevel minimum log level priority to be returned. Can be one of
     * {@link android.util.Log#DEBUG},
     * {@link android.util.Log#INFO},
     * {@link android.util.Log#WARN},
     * {@link android.util.Log#ERROR},
     * {@link android.util.Log#ASSERT},
     * {@link android.util.Log#VERBOSE}.
     * Use INFO to keep log messages which are either at an INFO, WARN, ERROR, or ASSERT level
     * Use ERROR to keep log messages which are either at an ERROR or ASSERT level
     * @return List of String log messages
     */
    public static List<String> getLogs(final int logLevel) {
        synchronized (SYNC) {
            // Builds a fresh list of strings formatted now, so callers never reach the cached
            // LogMessage objects. Stack traces are rendered while the lock is held.
            List<String> logList = new ArrayList<>();
            for (LogMessage message : LOGS) {
                //Add the log to the List to return if its level is greater than or equal to logLevel
                if (message.level >= logLevel) {
                    logList.add(message.toString());
                }
            }
            return logList;
        }
    }

    /**
     * Method which calls {@link #getLogs(int)} with
     * VERBOSE level log messages.
     * Returned messages are printed in the format:
     * "ThreadInfo: {Thread Info} :/ {Tag Message} :/ {Log Level} :/ {Msg} \n{Stack Trace}"
     * Thread Info is of the format: "{Name}:(id){id}:(priority){priority}:(group){group}"
     *
     * @return List of String log messages
     */
    public static List<String> getLogs() {
        return getLogs(android.util.Log.VERBOSE);
    }

    /**
     * Sets the maximum number of logs this Logger should keep in memory at one time.
     * @param max A number greater than 0 and less than 500
     */
    public static void setMaxLogs(int max) {
        // Out-of-range values are silently ignored. 0 or 500 leaves the current limit in place.
        if(max > 0 && max < 500) {
            synchronized (SYNC) {
                maxLogs = max;
            }
        }
    }

    /**
     * Class for encapsulating log message data into a single object
     */
    private static class LogMessage {

        private String tag;
        private int level;
        private String message;
        private Throwable throwable;
        /**
         * The Thread itself is kept, not a snapshot. Its name, priority and group are read when
         * the message is formatted, and the reference stays alive while the entry is cached.
         */
        private Thread thread;

        private LogMessage(String tag, String message, int level, Throwable throwable) {
            this.thread = Thread.currentThread();
            this.tag = tag;
            this.level = level;
            this.message = message;
            this.throwable = throwable;
        }

        @Override
        public String toString() {
            // With a throwable, the stack trace starts on its own line. Without one, the output
            // ends with a trailing space.
            String exceptionAsString = "";
            if (this.throwable != null) {
                StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));
                exceptionAsString = "\n" + sw.toString();
            }
            // Example: "ThreadInfo: main:(id)1:(priority)5:(group)main :/  Net :/ INFO :/ done ".
            // Thread info already ends in ":/ ", which gives two spaces before the tag.
            return String.format("%s %s :/ %s :/ %s %s",
                    getThreadInfo(this.thread),
                    this.tag,
                    getLogLevelString(this.level),
                    this.message,
                    exceptionAsString);
        }

        private static String getThreadInfo(Thread t) {
            String threadInfo = "";

            if(t != null) {
                // getThreadGroup returns null once a thread has terminated, which can happen
                // before the entry is formatted. The group then prints empty.
                String groupName = t.getThreadGroup() != null ? t.getThreadGroup().getName() : "";
                threadInfo = String.format("ThreadInfo: %s:(id)%s:(priority)%s:(group)%s :/ ",
                        t.getName(), t.getId(), t.getPriority(), groupName);
            }

            return threadInfo;
        }

        private static String getLogLevelString(int level) {
            String logLevel;
            // ASSERT has no case here, so it and any unknown level print as DEBUG.
            switch (level) {
                case android.util.Log.INFO:
                    logLevel = "INFO";
                    break;

                case android.util.Log.VERBOSE:
                    logLevel = "VERBOSE";
                    break;

                case android.util.Log.WARN:
                    logLevel = "WARNING";
                    break;

                case android.util.Log.ERROR:
                    logLevel = "ERROR";
                    break;

                case android.util.Log.DEBUG:
                default:
                    logLevel = "DEBUG";
                    break;
            }

            return logLevel;
        }
    }

}
