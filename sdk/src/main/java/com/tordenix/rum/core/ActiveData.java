/*
 * Keeps the current session id and the current screen's id and name in static fields, read and
 * written through static accessors. getInstance returns one instance, created on its first call,
 * but no state lives on it, so every caller shares the same three values.
 */
package com.tordenix.rum.core;

public class ActiveData {

    private static class Holder {
        private static final ActiveData INSTANCE = new ActiveData();
    }

    private ActiveData() {}

    public static ActiveData getInstance() {
        return ActiveData.Holder.INSTANCE;
    }

    private static String sessionId;

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String sessionId) {
        ActiveData.sessionId = sessionId;
    }

    private static String screenId;
    private static String screenName;


    public static String getScreenId() {
        return screenId;
    }

    public static void setScreenId(String screenId) {
        ActiveData.screenId = screenId;
    }

    public static String getScreenName() {
        return screenName;
    }

    public static void setScreenName(String screenName) {
        ActiveData.screenName = screenName;
    }
}
