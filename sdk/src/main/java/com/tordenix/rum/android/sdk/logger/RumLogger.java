/*
 * Writes SDK log lines to Android Log under one fixed tag, in the form "[module] msg". Each level
 * has two methods: a plain one and a format-with-arguments one. Both decide whether to print by
 * comparing the ordinal of the message's level with the shared static level, then pass the result
 * to print. print picks the matching android.util.Log priority.
 */
package com.tordenix.rum.android.sdk.logger;

import android.util.Log;

import com.tordenix.rum.logger.LoggerLevelEnum;

public class RumLogger {

    public static final String LOG_TAG = "AlibabaCloudRUM";

    /**
     * Static and shared by every caller. A message prints when its level's ordinal is greater than
     * or equal to the ordinal stored here.
     */
    public static LoggerLevelEnum level = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO;

    /**
     * Takes effect at once for all later calls, because every method reads this field each time it
     * runs.
     */
    public static void setLevel(LoggerLevelEnum level) {
        RumLogger.level = level;
    }

    public static void verbose(String module, String msg) {
        boolean printAble = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE.ordinal() >= level.ordinal();
        print(module, msg, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE, printAble);
    }

    /**
     * With null or empty arguments the text goes to the plain overload unformatted, so a stray
     * percent sign in it cannot make String.format throw.
     */
    public static void verbose(String module, String format, Object... args) {
        if (args == null || args.length == 0) {
            verbose(module, format);
            return;
        }
        // String.format throws IllegalFormatException when the format and the arguments do not
        // match. Nothing catches it, so it reaches the caller.
        String msg = String.format(format, args);
        boolean printAble = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE.ordinal() >= level.ordinal();
        print(module, msg, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE, printAble);
    }

    public static void debug(String module, String msg) {
        boolean printAble = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG.ordinal() >= level.ordinal();
        print(module, msg, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG, printAble);
    }

    public static void debug(String module, String format, Object... args) {
        if (args == null || args.length == 0) {
            debug(module, format);
            return;
        }
        String msg = String.format(format, args);
        boolean printAble = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG.ordinal() >= level.ordinal();
        print(module, msg, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG, printAble);
    }

    public static void info(String module, String msg) {
        boolean printAble = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO.ordinal() >= level.ordinal();
        print(module, msg, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO, printAble);
    }

    public static void info(String module, String format, Object... args) {
        if (args == null || args.length == 0) {
            info(module, format);
            return;
        }
        String msg = String.format(format, args);
        boolean printAble = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO.ordinal() >= level.ordinal();
        print(module, msg, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO, printAble);
    }

    public static void warning(String module, String msg) {
        boolean printAble = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING.ordinal() >= level.ordinal();
        print(module, msg, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING, printAble);
    }

    public static void warning(String module, String format, Object... args) {
        if (args == null || args.length == 0) {
            warning(module, format);
            return;
        }
        String msg = String.format(format, args);
        boolean printAble = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING.ordinal() >= level.ordinal();
        print(module, msg, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING, printAble);
    }

    public static void error(String module, String msg) {
        boolean printAble = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR.ordinal() >= level.ordinal();
        print(module, msg, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR, printAble);
    }

    public static void error(String module, String format, Object... args) {
        if (args == null || args.length == 0) {
            error(module, format);
            return;
        }
        String msg = String.format(format, args);
        boolean printAble = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR.ordinal() >= level.ordinal();
        print(module, msg, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR, printAble);
    }

    /**
     * When printAble is false the method does nothing. Callers may pass their own flag instead of
     * the level check.
     */
    public static void print(String module, String msg, LoggerLevelEnum loggerLevel, boolean printAble) {
        if (printAble) {
            // Each branch builds the same "[module] msg" text and only the Log priority differs.
            switch (loggerLevel) {
                case ALIBABACLOUD_RUM_LEVEL_VERBOSE:
                    Log.println(Log.VERBOSE, LOG_TAG, String.format("[%s] %s", module, msg));
                    break;
                case ALIBABACLOUD_RUM_LEVEL_DEBUG:
                    Log.println(Log.DEBUG, LOG_TAG, String.format("[%s] %s", module, msg));
                    break;
                case ALIBABACLOUD_RUM_LEVEL_WARNING:
                    Log.println(Log.WARN, LOG_TAG, String.format("[%s] %s", module, msg));
                    break;
                case ALIBABACLOUD_RUM_LEVEL_INFO:
                    Log.println(Log.INFO, LOG_TAG, String.format("[%s] %s", module, msg));
                    break;
                case ALIBABACLOUD_RUM_LEVEL_ERROR:
                    Log.println(Log.ERROR, LOG_TAG, String.format("[%s] %s", module, msg));
                    break;
                case ALIBABACLOUD_RUM_LEVEL_ASSERT:
                    Log.println(Log.ASSERT, LOG_TAG, String.format("[%s] %s", module, msg));
                    break;
                // A level with no case here drops the caller's message and writes a fixed error
                // line instead.
                default:
                    Log.println(Log.ERROR, LOG_TAG, "Log level not support!");
            }
        }
    }
}
