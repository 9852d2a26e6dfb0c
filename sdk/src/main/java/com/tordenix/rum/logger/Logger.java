/*
 * Static level filter over Android's Log, used by the SDK to write diagnostics. Each public method
 * pairs a message with its level and decides whether it passes: it passes when the current
 * threshold's ordinal is at or below that level's ordinal. defaultLogger then maps the level to a
 * Log priority. All output is written under the one fixed TAG, with the caller's tag placed inside
 * the message text.
 */
package com.tordenix.rum.logger;

import android.util.Log;

public class Logger {
   public static final String TAG = "AlibabaCloudRUM";
   /**
    * Process-wide threshold shared by every call. It starts at DEBUG and only setLoggerLevel
    * changes it, so filtering depends on the declaration order of LoggerLevelEnum's constants.
    */
   private static LoggerLevelEnum CurrentLoggerLevel = LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG;

   public static void setLoggerLevel(LoggerLevelEnum loggerLevel) {
       Logger.CurrentLoggerLevel = loggerLevel;
   }

   public static void verbose(String tag, String str) {
       defaultLogger(tag, str, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE, CurrentLoggerLevel.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE.ordinal());
   }

   /**
    * The f variants format their text before the level check, so formatting still runs, and a bad
    * pattern still throws, when the message is filtered out.
    */
   public static void verbosef(String tag, String str, Object... formatArgs) {
       str = String.format(str, formatArgs);
       defaultLogger(tag, str, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE, CurrentLoggerLevel.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE.ordinal());
   }

   public static void debug(String tag, String str) {
       defaultLogger(tag, str, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG, CurrentLoggerLevel.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG.ordinal());
   }

   public static void debugf(String tag, String str, Object... formatArgs) {
       str = String.format(str, formatArgs);
       defaultLogger(tag, str, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG, CurrentLoggerLevel.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_DEBUG.ordinal());
   }

   public static void info(String tag, String str) {
       defaultLogger(tag, str, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO, CurrentLoggerLevel.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO.ordinal());
   }

   public static void infof(String tag, String str, Object... formatArgs) {
       str = String.format(str, formatArgs);
       defaultLogger(tag, str, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO, CurrentLoggerLevel.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO.ordinal());
   }

   public static void warn(String tag, String str) {
       defaultLogger(tag, str, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING, CurrentLoggerLevel.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING.ordinal());
   }

   public static void warnf(String tag, String str, Object... formatArgs) {
       str = String.format(str, formatArgs);
       defaultLogger(tag, str, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING, CurrentLoggerLevel.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_WARNING.ordinal());
   }

   public static void error(String tag, String str) {
       defaultLogger(tag, str, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR, CurrentLoggerLevel.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR.ordinal());
   }

   public static void errorf(String tag, String str, Object... formatArgs) {
       str = String.format(str, formatArgs);
       defaultLogger(tag, str, LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR, CurrentLoggerLevel.ordinal() <= LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_ERROR.ordinal());
   }

   /**
    * With match false nothing is written. Otherwise the caller's tag and text become "[tag] text",
    * so tag "Net" and text "sent" give "[Net] sent" under TAG. ASSERT can be reached only by
    * calling this directly, and a null level throws from the switch.
    */
   public static void defaultLogger(String tag, String str, LoggerLevelEnum level, boolean match) {
        if (!match) {
            return ;
        }

        switch (level) {
            case ALIBABACLOUD_RUM_LEVEL_VERBOSE:
                Log.println(Log.VERBOSE, TAG, String.format("[%s] %s", tag, str));
                break;
            case ALIBABACLOUD_RUM_LEVEL_DEBUG:
                Log.println(Log.DEBUG, TAG, String.format("[%s] %s", tag, str));
                break;
            case ALIBABACLOUD_RUM_LEVEL_INFO:
                Log.println(Log.INFO, TAG, String.format("[%s] %s", tag, str));
                break;
            case ALIBABACLOUD_RUM_LEVEL_WARNING:
                Log.println(Log.WARN, TAG, String.format("[%s] %s", tag, str));
                break;
            case ALIBABACLOUD_RUM_LEVEL_ERROR:
                Log.println(Log.ERROR, TAG, String.format("[%s] %s", tag, str));
                break;
            case ALIBABACLOUD_RUM_LEVEL_ASSERT:
                Log.println(Log.ASSERT, TAG, String.format("[%s] %s", tag, str));
                break;
            // Levels without a case of their own write a fixed error line in place of the caller's
            // message.
            default:
                Log.println(Log.ERROR, TAG, "Log level not support!");
                break;
        }
   }
}
