// Stand-in for the maker's log producer: its clock, corrected by the server time that ConfigServerHttpTool reports.
package com.tordenix.rum.producer.utils;

public class TimeUtils {
    private static final TimeUtils INSTANCE = new TimeUtils();

    private volatile long offsetMillis;

    public static TimeUtils getInstance() {
        return INSTANCE;
    }

    public void updateServerTime(long serverTimeMillis) {
        offsetMillis = serverTimeMillis - System.currentTimeMillis();
    }

    public long getTimeInMillis() {
        return System.currentTimeMillis() + offsetMillis;
    }
}
