/*
 * Sends SDK log messages to Android logcat under one fixed tag, filtered by a single process-wide
 * minimum level. Each level method compares the ordinal of the shared static level with its own
 * level's ordinal and passes the result to print as the enable flag. print then maps the level to
 * a logcat priority and prefixes the caller's tag in brackets. The varargs overloads call
 * String.format only when arguments are present, so a message containing a bare % is printed as
 * written when no arguments are given.
 */
package com.tordenix.rum.android.sdk.logging;

import android.util.Log;

import com.tordenix.rum.logger.LoggerLevelEnum;

public class RumLogger {

    public static final String TAG = "AlibabaCloudRUM";

    /**
     * A message prints only when this field's ordinal is at most the ordinal of the message's
     * level. The field is public and static, so one value applies to every caller and can also be
     * assigned directly.
     */
    public static LoggerLevelEnum level = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO;

    /**
     * Replaces the threshold for all later calls. A null value is stored as given, and every later
     * level method then throws NullPointerException when it calls ordinal().
     */
    public static void setLevel(LoggerLevelEnum level) {
        RumLogger.level = level;
    }

    public static void verbose(String tag, String msg) {
        print(tag, msg, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE, level.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE.ordinal());
    }

    /**
     * String.format runs before print checks the enable flag, so the formatting cost is paid even
     * when the message is filtered out, and a format string that does not match its arguments
     * throws IllegalFormatException.
     */
    public static void verbose(String tag, String msg, Object... args) {
        if (args == null || args.length == 0) {
            verbose(tag, msg);
            return;
        }
        print(tag, String.format(msg, args), LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE, level.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE.ordinal());
    }

    public static void debug(String tag, String msg) {
        print(tag, msg, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG, level.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG.ordinal());
    }

    public static void debug(String tag, String msg, Object... args) {
        if (args == null || args.length == 0) {
            debug(tag, msg);
            return;
        }
        print(tag, String.format(msg, args), LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG, level.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG.ordinal());
    }

    public static void info(String tag, String msg) {
        print(tag, msg, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO, level.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO.ordinal());
    }

    public static void info(String tag, String msg, Object... args) {
        if (args == null || args.length == 0) {
            info(tag, msg);
            return;
        }
        print(tag, String.format(msg, args), LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO, level.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO.ordinal());
    }

    public static void warning(String tag, String msg) {
        print(tag, msg, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING, level.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING.ordinal());
    }

    public static void warning(String tag, String msg, Object... args) {
        if (args == null || args.length == 0) {
            warning(tag, msg);
            return;
        }
        print(tag, String.format(msg, args), LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING, level.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING.ordinal());
    }

    public static void error(String tag, String msg) {
        print(tag, msg, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR, level.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR.ordinal());
    }

    public static void error(String tag, String msg, Object... args) {
        if (args == null || args.length == 0) {
            error(tag, msg);
            return;
        }
        print(tag, String.format(msg, args), LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR, level.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR.ordinal());
    }

    /**
     * Does nothing when _enable is false. Otherwise it writes "[tag] msg" at the logcat priority
     * for _level, always under TAG rather than the caller's tag, which appears only inside the
     * brackets.
     */
    public static void print(String tag, String msg, LoggerLevelEnum _level, boolean _enable) {
        if (!_enable) return;

        // None of the level methods above passes ASSERT, so that case is reached only by calling
        // print directly. Any enum constant without a case logs a fixed error line in place of the
        // message, and a null _level throws NullPointerException at the switch.
        switch (_level) {
            case ALIBABACLOUD_RUM_LEVEL_ASSERT:
                Log.println(Log.ASSERT, TAG, String.format("[%s] %s", tag, msg));
                break;
            case ALIBABACLOUD_RUM_LEVEL_ERROR:
                Log.println(Log.ERROR, TAG, String.format("[%s] %s", tag, msg));
                break;
            case ALIBABACLOUD_RUM_LEVEL_WARNING:
                Log.println(Log.WARN, TAG, String.format("[%s] %s", tag, msg));
                break;
            case ALIBABACLOUD_RUM_LEVEL_INFO:
                Log.println(Log.INFO, TAG, String.format("[%s] %s", tag, msg));
                break;
            case ALIBABACLOUD_RUM_LEVEL_DEBUG:
                Log.println(Log.DEBUG, TAG, String.format("[%s] %s", tag, msg));
                break;
            case ALIBABACLOUD_RUM_LEVEL_VERBOSE:
                Log.println(Log.VERBOSE, TAG, String.format("[%s] %s", tag, msg));
                break;
            default:
                Log.println(Log.ERROR, TAG, "Log level not support!");
        }
    }
}
