/*
 * Console logging with a common prefix: debug output goes to stdout only while the static flag is
 * on (true by default), and errors always go to stderr.
 */
package com.tordenix.rum.android.plugin.logger;

import static com.tordenix.rum.android.plugin.common.Constants.LOG_TAG_PREFIX;

public class Logger {
    private static boolean debug = true;

    /**
     * Prints unconditionally, so turning debug off is still announced.
     */
    public static void setDebug(boolean debug) {
        Logger.debug = debug;
        System.out.println(LOG_TAG_PREFIX + "setDebug:" + debug);
    }

    public static void debug(Object message) {
        if (debug) {
            System.out.println(LOG_TAG_PREFIX + message);
        }
    }

    public static void error(Object message) {
        System.err.println(LOG_TAG_PREFIX + message);
    }

}
