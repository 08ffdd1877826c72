/*
 * Logger instances filter messages against two levels: a static global level shared by every
 * instance and a per-instance local level. A message passes only when both allow it. The arguments
 * are joined into one string by buildMsg, written to Android Log under the instance tag, and
 * passed to a shared static LogFileSaver when file logging is active. startLoggingToFile creates
 * that saver and stopLoggingToFile saves and drops it. Until a saver exists, the static file
 * methods only log an error and return an empty array, null or nothing. Thread-ID display and
 * assert behaviour are also static and affect every instance.
 */
package com.ralrevio.common.log;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Log messages at a particular level.
 */
public class Logger {

    /**
     * One formatter is shared by all threads, and DecimalFormat is not thread-safe, so buildMsg
     * locks it around each use; for example 3.14159 prints as "3.14" and 2.0f as "2.00".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

    /**
     * Compared with <= against the Android level constants, so a message passes at this level or
     * above; with the default WARN, d, i and v output is suppressed until setLogLevel lowers it.
     */
    private static int logLevel = Log.WARN; // Log level

    private static boolean showThreadId = true; // Show thread ID prefix

    private static boolean throwOnAssert = false; // Failed asserts throw an AssertionError when true

    @Nullable
    private Provider prefix; // added as second token

    @NonNull
    private final String tag;

    /**
     * -1 is below every Android level constant, so by default only the global level filters;
     * disable raises it above all of them.
     */
    private int localLogLevel = -1; // Per-instance log level, checked in addition to the global log level - set by Logger.setLocalLogLevel()

    @Nullable
    private static LogFileSaver fileSaver; // Log messages are logged to this file - set by Logger#startLoggingToFile()

    /**
     * @deprecated Use Logger(String tag) instead
     */
    @Deprecated
    public Logger(@NonNull Class<?> clazz) {
        // The tag is the simple name as returned, which is empty for an anonymous class.
        tag = clazz.getSimpleName();
    }

    public Logger(@NonNull String tag) {
        // Spaces in the tag become hyphens, e.g. "Net Client" becomes "Net-Client".
        this.tag = tag.replaceAll(" ", "-");
    }

    /**
     * The provider is queried on every message that passes the level checks, so a prefix can
     * reflect state that changes over time.
     */
    public interface Provider {
        @NonNull
        String getLogPrefix();
    }

    private class StringProvider implements Provider {
        @NonNull
        final String prefix;

        public StringProvider(@NonNull String prefix) {
            this.prefix = prefix;
        }

        @NonNull
        @Override
        public String getLogPrefix() {
            return prefix;
        }
    }

    /**
     * DEBUG is 3, so with the global level at WARN (5) the test 5 <= 3 fails and the message is
     * dropped even if the local level is -1.
     */
    public synchronized void d(@NonNull Object... msgs) {
        if (logLevel <= Log.DEBUG && localLogLevel <= Log.DEBUG) {
            final String s = buildMsg(prefix, msgs);
            Log.d(tag, s);
            // The static field is read once into a local because this method locks the instance,
            // while stopLoggingToFile locks the class and can null the field between the check and
            // the call.
            final LogFileSaver saver = fileSaver;
            if (saver != null) {
                saver.addEntry(Log.DEBUG, tag, s);
            }
        }
    }

    /**
     * Each branch keeps its own level check, so under the default WARN level the debug branch
     * prints nothing but the error branch does.
     */
    public synchronized void de(boolean debug, @NonNull Object... msgs) {
        if (debug) {
            d(msgs);
        } else {
            e(msgs);
        }
    }

    public static boolean isThrowOnAssert() {
        return throwOnAssert;
    }

    public synchronized void we(boolean warn, @NonNull Object... msgs) {
        if (warn) {
            w(msgs);
        } else {
            e(msgs);
        }
    }

    /**
     * @param msgs message objects
     */
    public synchronized void e(@NonNull Object... msgs) {
        if (logLevel <= Log.ERROR && localLogLevel <= Log.ERROR) {
            final String s = buildMsg(prefix, msgs);
            Log.e(tag, s);
            final LogFileSaver saver = fileSaver;
            if (saver != null) {
                saver.addEntry(Log.ERROR, tag, s);
            }
        }
    }

    /**
     * After logging the error, the stack at the call site is printed through printStackTrace; that
     * bypasses the level checks and the file saver.
     */
    public synchronized void es(@NonNull Object... msgs) {
        e(msgs);
        try {
            throw new Exception("Logger Stack Trace");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @return tag used by logger
     */
    @NonNull
    public synchronized String getTag() {
        return tag;
    }

    /**
     * @param msgs message objects
     */
    public synchronized void i(@NonNull Object... msgs) {
        if (logLevel <= Log.INFO && localLogLevel <= Log.INFO) {
            final String s = buildMsg(prefix, msgs);
            Log.i(tag, s);
            final LogFileSaver saver = fileSaver;
            if (saver != null) {
                saver.addEntry(Log.INFO, tag, s);
            }
        }
    }

    public synchronized void iw(boolean info, @NonNull Object... msgs) {
        if (info) {
            i(msgs);
        } else {
            w(msgs);
        }
    }

    public synchronized void ie(boolean info, @NonNull Object... msgs) {
        if (info) {
            i(msgs);
        } else {
            e(msgs);
        }
    }

    @NonNull
    public synchronized Logger setPrefix(@NonNull Logger.Provider prefix) {
        this.prefix = prefix;
        return this;
    }

    /**
     * Returns this so it can be chained, e.g. new Logger("Net").setPrefix("conn1") produces
     * messages such as "[12] [conn1] opened".
     */
    @NonNull
    public synchronized Logger setPrefix(@NonNull String prefix) {
        this.prefix = new StringProvider(prefix);
        return this;
    }

    public synchronized void v(@NonNull Object... msgs) {
        if (isv()) {
            final String s = buildMsg(prefix, msgs);
            Log.v(tag, s);
            final LogFileSaver saver = fileSaver;
            if (saver != null) {
                saver.addEntry(Log.VERBOSE, tag, s);
            }
        }
    }

    /**
     * Lets callers skip building costly arguments when verbose output would be dropped anyway.
     */
    public synchronized boolean isv() {
        return logLevel <= Log.VERBOSE && localLogLevel <= Log.VERBOSE;
    }

    public synchronized void ve(boolean debug, @NonNull Object... msgs) {
        if (debug) {
            v(msgs);
        } else {
            e(msgs);
        }
    }

    /**
     * @param msgs message objects
     */
    public synchronized void w(@NonNull Object... msgs) {
        if (logLevel <= Log.WARN && localLogLevel <= Log.WARN) {
            final String s = buildMsg(prefix, msgs);
            Log.w(tag, s);
            final LogFileSaver saver = fileSaver;
            if (saver != null) {
                saver.addEntry(Log.WARN, tag, s);
            }
        }
    }

    /**
     * @return the list of the saved file names
     */
    public static synchronized File[] getAllLogFiles() {
        final File[] files;
        // Returns an empty array rather than null when no saver exists, so callers can iterate
        // without a null check.
        if (fileSaver != null) {
            files = fileSaver.listFiles();
        } else {
            Log.e("Logger", "getAllLogFiles not logging to file");
            files = new File[0];
        }
        return files;
    }

    /**
     * @return the current global log level
     */
    public static synchronized int getLogLevel() {
        return logLevel;
    }

    /**
     * @return the current logging to file level or null if not logging to file
     */
    @Nullable
    public static Integer getLogLevelFile() {
        if (fileSaver != null) {
            return fileSaver.getLogLevel();
        } else {
            Log.e("Logger", "getLogLevelFile not logging to file");
            return null;
        }
    }

    public static synchronized void saveLogFile(@Nullable final SaveLogFileListener listener) {
        if (fileSaver != null) {
            // The caller's listener is adapted to the saver's own listener type, so callers depend
            // only on Logger.SaveLogFileListener; a null listener is accepted and nothing is
            // notified. With no saver, the listener is never called.
            fileSaver.saveLogFile(new LogFileSaver.SaveLogFileListener() {
                @Override
                public void onSaveLogFileComplete(File file) {
                    if (listener != null) {
                        listener.onSaveLogFileComplete(file);
                    }
                }
            });
        } else {
            Log.e("Logger", "saveLogFile not logging to file");
        }
    }

    /**
     * Set global log level
     */
    public static synchronized void setLogLevel(int level) {
        Log.i("Logger", "setLogLevel " + level);
        Logger.logLevel = level;
    }

    /**
     * Affects only this instance and returns it for chaining; e.g. setLocalLogLevel(Log.ERROR)
     * keeps only errors from this logger even when the global level is VERBOSE.
     */
    public Logger setLocalLogLevel(int level) {
        Log.i("Logger", "setLocalLogLevel " + level);
        localLogLevel = level;
        return this;
    }

    public Logger disable() {
        Log.i("Logger", "disable");
        // 999 exceeds every Android level constant, so d, v, i, w and e all drop their messages;
        // the static assertTrue is unaffected.
        localLogLevel = 999;
        return this;
    }

    /**
     * Set the Logging to file log level independent of the global log level.<br>
     * Has no effect if not logging to file - {@link #startLoggingToFile(int, String, String)}.
     */
    public static synchronized void setLogLevelFile(int logLevelFile) {
        Log.i("Logger", "setLogLevelFile " + logLevelFile);

        if (fileSaver != null) {
            fileSaver.setLogLevel(logLevelFile);
        } else {
            Log.e("Logger", "setLogLevelFile not logging to file");
        }
    }

    public static synchronized void showThreadId(boolean show) {
        Logger.showThreadId = show;
    }

    public static synchronized void startLoggingToFile(int logLevelFile,
            @NonNull String folderName,
            @NonNull String filenamePrefix) {
        // Delegates with the pattern "yyyyMMdd", 2 as maxFilesToKeep and 10.0f as maxFileSizeMb.
        startLoggingToFile(logLevelFile, folderName, filenamePrefix, "yyyyMMdd", 2, 10.0f);
    }

    public static synchronized void startLoggingToFile(int logLevelFile,
            @NonNull String folderName,
            @NonNull String filenamePrefix,
            @NonNull String filenameTimeFormat,
            int maxFilesToKeep,
            float maxFileSizeMb) {
        // Only one saver exists at a time; a second call logs an error and leaves the existing
        // settings in place.
        if (fileSaver == null) {
            final File folder = createLogFolder(folderName);
            // If the folder cannot be obtained, no saver is created and later file calls keep
            // reporting that file logging is off.
            if (folder != null) {
                fileSaver = new LogFileSaver(logLevelFile, folder, filenamePrefix, filenameTimeFormat,
                        maxFilesToKeep, maxFileSizeMb);
                Log.i("Logger", "startLoggingToFile " +
                        logLevelFile + " " +
                        folder + " " +
                        filenamePrefix + " " +
                        filenameTimeFormat + " " +
                        maxFilesToKeep);

            } else {
                Log.e("Logger", "startLoggingToFile failed to create folder " + folderName);
            }
        } else {
            Log.e("Logger", "startLoggingToFile already logging to file");
        }
    }

    public static synchronized void stopLoggingToFile() {
        if (fileSaver != null) {
            Log.i("Logger", "stopLoggingToFile");
            // The saver is asked to save, with no listener, before it is dropped; once the field
            // is null, log calls stop forwarding entries.
            fileSaver.saveLogFile(null);
            fileSaver = null;
        } else {
            Log.e("Logger", "stopLoggingToFile not logging to file");
        }
    }

    /**
     * Example: showThreadId on, thread 12, prefix "conn", msgs ("took", 1.5, "s", null) gives
     * "[12] [conn] took 1.50 s null"; trim removes the trailing space, and empty msgs give just
     * "[12]".
     */
    public static String buildMsg(@Nullable Provider logPrefix, Object ... msgs) {
        final StringBuilder builder = new StringBuilder();

        if (showThreadId) {
            final long threadId = Thread.currentThread().getId();
            builder.append("[").append(threadId).append("] ");
        }

        if (logPrefix != null) {
            builder.append("[").append(logPrefix.getLogPrefix()).append("] ");
        }

        for (Object o : msgs) {
            // Only Double and Float go through the two-decimal format; other numbers such as Long
            // print in full via String.valueOf.
            if ((o instanceof Double) || (o instanceof Float)) {
                synchronized (decimalFormat) {
                    builder.append(decimalFormat.format(o)).append(" ");
                }
            } else {
                builder.append(String.valueOf(o)).append(" ");
            }
        }

        return builder.toString().trim();
    }

    @Nullable
    private static File createLogFolder(String folderName) {

        String externalStorageState;
        // Any exception while reading the storage state makes the method return null instead of
        // propagating into startLoggingToFile.
        try {
            externalStorageState = Environment.getExternalStorageState();
        } catch (Exception ex) {
            Log.e("Logger", "getFolder getExternalStorageState Exception " + ex);
            ex.printStackTrace();
            return null;
        }

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            // folderName is passed as the type argument, naming a directory in the top-level
            // public external storage.
            final File folder = Environment.getExternalStoragePublicDirectory(folderName);

            assert (folder != null); // suppress inspection warning

            // A failed mkdirs is only logged; the exists check below decides whether a folder is
            // returned.
            if (!folder.exists() && !folder.mkdirs()) {
                Log.e("Logger", "getFolder mkdirs failed " + folder);
            }

            if (folder.exists()) {
                return folder;
            } else {
                Log.e("Logger", "getFolder folder created but not found " + folder);
                return null;
            }

        } else {
            Log.e("Logger", "getFolder external storage not available " + folderName);
            return null;
        }
    }

    /**
     * Asserts provided condition is true.<br>
     * Logs an error if it is not, and throws an AssertionError if throwOnAssert is set.
     */
    public static synchronized void assertTrue(boolean ok, @NonNull Object... msgs) {
        // Asserts ignore both log levels and the file saver; a failure is always logged under the
        // tag "ASSERT". It throws only when throwOnAssert is set.
        if (!ok) {
            String s = buildMsg(null, msgs);
            Log.e("ASSERT", s);
            if (throwOnAssert) {
                throw new AssertionError(s);
            }
        }
    }

    /**
     * Same as {@link #assertTrue} but with false argument.
     */
    public static synchronized void assert_(@NonNull Object... msgs) {
        assertTrue(false, msgs);
    }

    public static void setThrowOnAssert(boolean throwOnAssert) {
        Log.i("Logger", "sThrowOnAssert " + throwOnAssert);
        Logger.throwOnAssert = throwOnAssert;
    }

    public interface SaveLogFileListener {
        void onSaveLogFileComplete(File file);
    }

}
