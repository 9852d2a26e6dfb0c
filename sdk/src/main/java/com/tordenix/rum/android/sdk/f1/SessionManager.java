/*
 * Creates and persists the current session ID. initSessionId and updateSessionId each generate a
 * fresh ID with generateSessionId, publish it in the static field, and write it under "session.id"
 * to a private preferences file named by the service ID plus "_rum". The ID ends in "-01" when the
 * session falls inside the configured sample rate and "-00" otherwise, so the sampling decision
 * travels with the ID.
 */
package com.tordenix.rum.android.sdk.f1;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.q0.AppConfig;

public class SessionManager {

    public static final String TAG = "SessionManager";

    /**
     * Volatile so an ID set on one thread is visible to readers on others; null until an ID is
     * generated.
     */
    public static volatile String sessionId;

    public static String getSessionId() {
        return sessionId;
    }

    public static void initSessionId() {
        sessionId = generateSessionId();
        RumLogger.debug(TAG, "initSessionId now sessionId: " + sessionId);
        String appKey = SdkConfig.AppConfigHolder.getInstance().getServiceId();
        SharedPreferences sp = SdkConfig.AppConfigHolder.getInstance().getContext().getSharedPreferences(appKey + "_rum", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("session.id", sessionId);
            // apply方法是异步的无返回值，不会阻塞应用程序的UI线程
            editor.apply();
        }
    }

    public static void updateSessionId() {
        sessionId = generateSessionId();
        RumLogger.debug(TAG, "updateSessionId now sessionId: " + sessionId);
        String appKey = SdkConfig.AppConfigHolder.getInstance().getServiceId();
        SharedPreferences sp = SdkConfig.AppConfigHolder.getInstance().getContext().getSharedPreferences(appKey + "_rum", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("session.id", sessionId);
            // apply方法是异步的无返回值，不会阻塞应用程序的UI线程
            editor.apply();
        }
    }

    public static String generateSessionId() {
        AppConfig samplingConfig = SdkConfig.AppConfigHolder.getInstance().getAppConfig();
        if (samplingConfig != null) {
            double sessionSampling = samplingConfig.getSampleRate();
            if (sessionSampling >= 0) {
                // random lies in [0, 100), so the rate acts as a percentage: rate 30 with random
                // 12.5 gives "-01" and with 45.0 gives "-00"; rate 0 never samples and 100 always
                // does.
                double random = Math.random() * 100;
                RumLogger.debug(TAG, "generateSessionId sessionSampling: " + sessionSampling + " random: " + random);
                return random < sessionSampling ? Utils.randomUuid() + "-01" : Utils.randomUuid() + "-00";
            }
        }
        // No config or a negative rate means unsampled.
        return Utils.randomUuid() + "-00";
    }

}
