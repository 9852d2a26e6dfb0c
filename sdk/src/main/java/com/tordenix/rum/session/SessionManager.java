/*
 * Keeps one process-wide session id in static state and mirrors each change into ActiveData.
 * initSessionId takes a cached id or a fresh random UUID with a fixed suffix, and updateSession
 * passes ids through a one-step pending slot, so each new id becomes current only on the next
 * update.
 */
package com.tordenix.rum.session;

import android.text.TextUtils;

import com.tordenix.rum.core.ActiveData;
import com.tordenix.rum.core.utils.Utils;

import org.jetbrains.annotations.TestOnly;

public class SessionManager {
    private static final String TAG = "SessionManager";
    /**
     * Nanosecond spans, the unit of Utils.getCurrentNanoTime: 30 seconds here and 4 hours (14,400
     * seconds) below.
     */
    static final long SESSION_MAX_RESTING_TIME = 30 * 1000000000L;
    static final long SESSION_EXPIRE_TIME = 60 * 60 * 4L * 1000000000L;
    private static final String SESSION_ID_SUFFIX = "-11";
    private static String sessionId;
    private static String nextSessionId;
    private static long lastSessionTime;

    public static long lastActionTime;

    public static String getSessionId() {
        return sessionId;
    }

    static {
        ActiveData.setSessionId(sessionId);
        // Both timestamps start when the class is first initialized.
        lastSessionTime = Utils.getCurrentNanoTime();
        lastActionTime = lastSessionTime;
    }

    public static void initSessionId(String cachedSessionId) {
        if (TextUtils.isEmpty(cachedSessionId)) {
            sessionId = Utils.randomUUID() + SESSION_ID_SUFFIX;
        } else {
            sessionId = cachedSessionId;
        }
        ActiveData.setSessionId(sessionId);
    }

    public static void checkSessionRefresh() {
    }

    public static void updateSession(String newSessionId) {
        if (TextUtils.isEmpty(newSessionId)) {
            return;
        }
        // Empty ids are ignored above. With nothing pending, update("A") only stores A as pending;
        // a later update("B") makes A current and leaves B pending.
        if (!TextUtils.isEmpty(nextSessionId)) {
            sessionId = nextSessionId;
        }
        nextSessionId = newSessionId;
        ActiveData.setSessionId(sessionId);
    }

    @TestOnly
    public static void setLastSessionTimeForTest(long time) {
        lastSessionTime = time;
    }

    @TestOnly
    public static String getSessionIdForTest() {
        return sessionId;
    }

    @TestOnly
    public static void resetForTest() {
        lastSessionTime = 0;
        lastActionTime = 0;
    }
}
