/*
 * Keeps the current session id in a static field and saves it to private SharedPreferences; the id
 * is a random UUID plus a "-01" sampled or "-00" unsampled suffix. initSessionId and
 * updateSessionId run identical steps, and both need SdkConfig.AppConfigHolder to supply an app id
 * and a context; getSessionId returns null until one of them has run.
 */
package com.tordenix.rum.android.sdk.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.text.MessageBuilder;
import com.tordenix.rum.android.sdk.a1.CommonUtils;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.q0.AppConfig;

/**
 * This class is used to manage the session id of the app.
 */
public class SessionManager {
    public static final String LOG_TAG = "SessionManager";

    /**
     * Written by init and update and read by getSessionId; volatile makes a new value visible to
     * other threads at once.
     */
    public static volatile String sessionId;

    /**
     * Get the session id of the app.
     *
     * @return session id of the app
     */
    public static String getSessionId() {
        return sessionId;
    }

    /**
     * Init the session id of the app.
     *
     */
    public static void initSessionId() {
        sessionId = generateSessionId();
        RumLogger.debug(LOG_TAG, MessageBuilder.create("initSessionId now sessionId: ").append(sessionId).toString());

        String app = SdkConfig.AppConfigHolder.getInstance().getAppId();
        Context context = SdkConfig.AppConfigHolder.getInstance().getContext();
        // The preferences file name is the app id plus "_rum"; apply() writes asynchronously, so
        // the field changes before the stored copy does.
        SharedPreferences sharedPreferences = context.getSharedPreferences(app + "_rum", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("session.id", sessionId);
            edit.apply();
        }
    }

    /**
     * Update the session id of the app.
     *
     */
    public static void updateSessionId() {
        sessionId = generateSessionId();
        RumLogger.debug(LOG_TAG, MessageBuilder.create("updateSessionId now sessionId: ").append(sessionId).toString());
        String app = SdkConfig.AppConfigHolder.getInstance().getAppId();
        Context context = SdkConfig.AppConfigHolder.getInstance().getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(app + "_rum", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("session.id", sessionId);
            edit.apply();
        }

    }

    /**
     * Generate the session id of the app.
     *
     * @return session id of the app
     */
    public static String generateSessionId() {
        AppConfig appConfig = SdkConfig.AppConfigHolder.getInstance().getAppConfig();
        if (appConfig == null) {
            return CommonUtils.randomUuid() + "-00";
        }
        double sessionSampling = appConfig.getSampleRate();
        // The negated test treats a NaN rate, which fails every comparison, like a negative one,
        // so both yield an unsampled id.
        if (!(sessionSampling >= 0)) {
            return CommonUtils.randomUuid() + "-00";
        }
        // Math.random() gives [0,1), scaled here to [0,100), so the rate acts as a percentage:
        // with a rate of 25, a draw of 24.9 gives "-01" and 25.0 gives "-00", while a rate of 100
        // or more always samples.
        double random = Math.random() * 100;
        RumLogger.debug(LOG_TAG, "generateSessionId sessionSampling: " + sessionSampling + " random: " + random);
        Boolean sampled = random < sessionSampling;
        if (sampled) {
            return CommonUtils.randomUuid() + "-01";
        }
        return CommonUtils.randomUuid() + "-00";
    }
}
