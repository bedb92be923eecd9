package com.pspdfkit.framework.utilities;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Logging facade. */
public final class PDFLog {

    /*
     * The logger that handles all logging calls.
     */
    private static Logger logger = new DefaultLogger();

    /**
     * Form the logger's perspective, a logger is essentially a function that takes a
     * log-level and tag, as well as a format string, an arbitrary number of arguments for the
     * format string and a throwable and prints it.
     */
    public abstract static class Logger {
        /**
         * Non-volatile, so a change made by setLoggingEnabled on another thread may not be seen
         * right away.
         */
        boolean enabled = true;

        /**
         * @param level the Android log level the message is printed with
         * @param logLevel the level checked by {@link #isLoggable(int)}
         * @param tag the logging tag
         * @param throwable throwable to append to the message
         * @param format format string
         * @param context The context arguments for the format string
         */
        final void log(int level, int logLevel, @NonNull String tag, @Nullable Throwable throwable, @Nullable String format, Object... context) {
            if (!enabled) {
                return;
            }

            // Check if it's loggable, if not return immediately.
            if (!isLoggable(logLevel)) {
                // The level check runs before any formatting, so filtered entries cost no
                // String.format work.
                return;
            }

            // This is an invariant.
            if (tag == null) {
                throw new NullPointerException("PDFLog needs valid log tag");
            }

            // Here we transform the logging parameters into a single string message.
            String logMessage = null;

            // We can parse either with format or with the exception itself.
            if (format != null && !format.equals("")) {
                // An empty format string is treated the same as a missing one.
                logMessage = format;
            }

            // If we have nothing to log we disregard this entry
            if (logMessage == null && throwable == null) {
                // Null and empty formats without a throwable are dropped silently.
                return;
            }

            if (logMessage != null) {
                // Do the parsing of the format string.
                if (context.length > 0) {
                    // Without arguments the format is printed as it is, so a literal '%' does not
                    // throw.
                    logMessage = String.format(logMessage, context);
                }
                // We also add the exception at the end, if necessary.
                if (throwable != null) {
                    logMessage += "\n" + Log.getStackTraceString(throwable);
                }
            } else {
                // With no message, the stack trace alone is logged.
                logMessage = Log.getStackTraceString(throwable);
            }

            println(level, tag, logMessage);
        }

        public abstract void println(int level, @NonNull String tag, @NonNull String msg);

        /**
         * Returns whether entries with the given log level should be logged. It's also used as a fast
         * check to avoid formatting log messages in case they would be discarded.
         */
        protected boolean isLoggable(int level) {
            return true;
        }
    }

    /** Logger that writes to logcat. */
    public abstract static class LogcatLogger extends Logger {
        @Override
        public final void println(int level, @NonNull String tag, @NonNull String msg) {
            Log.println(level, tag, msg);
        }
    }

    /**
     * Logcat logger that only lets through entries whose log level is {@link Log#ERROR}.
     */
    public static class ErrorOnlyLogger extends LogcatLogger {

        @Override
        protected final boolean isLoggable(int level) {
            // Compares the second, checked level argument and not the Android level. Calls that
            // pass -1 or 2 as priority are therefore dropped by this logger.
            return level == Log.ERROR;
        }
    }


    /**
     * Enables or disables all logging calls in this framework.
     */
    public static void setLoggingEnabled(boolean isEnabled) {
        // This changes only the current logger instance.
        logger.enabled = isEnabled;
    }

    /**
     * Log a line at the given Android log level.
     */
    public static void log(int level, @NonNull String tag, @Nullable String message) {
        logger.log(level, -1, tag, null, message);
    }

    /**
     * Log a line and exception at the given Android log level.
     */
    public static void log(int level, @NonNull String tag, @Nullable String message, @Nullable Throwable tr) {
        logger.log(level, -1, tag, tr, message);
    }

    /**
     * Log an exception and a formatted line at the given Android log level.
     */
    public static void log(int level, @NonNull String tag, @Nullable Throwable tr, @Nullable String format, Object... args) {
        logger.log(level, -1, tag, tr, format, args);
    }

    /**
     * Log an exception and a line to the informational level.
     */
    public static void i(@NonNull String tag, @NonNull Throwable tr, @Nullable String message) {
        logInfo(tag, tr, message);
    }

    /**
     * Log a line to the warning level.
     */
    public static void w(@NonNull String tag, @Nullable String message) {
        logWarning(tag, message);
    }

    /**
     * Log a line to the error level.
     */
    public static void e(@NonNull String tag, @Nullable String message) {
        logError(tag, message);
    }

    /**
     * Log an exception and a line to the error level.
     */
    public static void e(@NonNull String tag, @NonNull Throwable tr, @Nullable String message) {
        logError(tag, tr, message);
    }

    /**
     * Log a line to the informational level
     */
    public static void logInfo(int priority, @NonNull String tag, @Nullable String format, Object... args) {
        logger.log(Log.INFO, priority, tag, null, format, args);
    }

    /**
     * Log an exception to the informational level
     */
    public static void logInfo(@NonNull String tag, @NonNull Throwable tr, @Nullable String format, Object... args) {
        logger.log(Log.INFO, -1, tag, tr, format, args);
    }

    /**
     * Log a line to the warning level
     */
    public static void logWarning(int priority, @NonNull String tag, @Nullable String format, Object... args) {
        logger.log(Log.WARN, priority, tag, null, format, args);
    }

    /**
     * Log a line and exception to the warning level
     */
    public static void logWarning(@NonNull String tag, @NonNull Throwable tr, @Nullable String format, Object... args) {
        // Unlike the other overloads, this one passes a fixed checked level of 2 rather than -1.
        logger.log(Log.WARN, 2, tag, tr, format, args);
    }

    /**
     * Log a line to the warning level
     */
    public static void logWarning(@NonNull String tag, @Nullable String format, Object... args) {
        logger.log(Log.WARN, -1, tag, null, format, args);
    }

    /**
     * Log an exception to the warning level with the default priority
     */
    public static void logWarningWithDefaultPriority(@NonNull String tag, @NonNull Throwable tr, @Nullable String format, Object... args) {
        logger.log(Log.WARN, -1, tag, tr, format, args);
    }


    /**
     * Log a line to the error level
     */
    public static void logError(int priority, @NonNull String tag, @Nullable String format, Object... args) {
        logger.log(Log.ERROR, priority, tag, null, format, args);
    }

    /**
     * Log a line and exception to the error level
     */
    public static void logError(int priority, @NonNull String tag, @NonNull Throwable tr, @Nullable String format, Object... args) {
        logger.log(Log.ERROR, priority, tag, tr, format, args);
    }

    /**
     * Log a line to the error level with the default priority
     */
    public static void logError(@NonNull String tag, @Nullable String format, Object... args) {
        logger.log(Log.ERROR, -1, tag, null, format, args);
    }

    /**
     * Log an exception to the error level with the default priority
     */
    public static void logError(@NonNull String tag, @NonNull Throwable tr, @Nullable String format, Object... args) {
        logger.log(Log.ERROR, -1, tag, tr, format, args);
    }
}
