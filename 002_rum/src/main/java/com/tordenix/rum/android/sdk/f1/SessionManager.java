package com.tordenix.rum.android.sdk.f1;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.b1.MapJsonConverter;
import com.tordenix.rum.android.sdk.c1.Logger;
import com.tordenix.rum.android.sdk.p0.CaptureConfig;
import com.tordenix.rum.android.sdk.r0.SamplingConfig;

public class SessionManager {

    public static final String TAG = "SessionManager";

    public static volatile String sessionId;

    public static String getSessionId() {
        return sessionId;
    }

    public static void initSessionId() {
        sessionId = generateSessionId();
        Logger.debug(TAG, "initSessionId now sessionId: " + sessionId);
        String appKey = CaptureConfig.Companion.getInstance().getAppKey();
        SharedPreferences sp = CaptureConfig.Companion.getInstance().getContext().getSharedPreferences(appKey + "_rum", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("session.id", sessionId);
            // apply方法是异步的无返回值，不会阻塞应用程序的UI线程
            editor.apply();
        }
    }

    public static void updateSessionId() {
        sessionId = generateSessionId();
        Logger.debug(TAG, "updateSessionId now sessionId: " + sessionId);
        String appKey = CaptureConfig.Companion.getInstance().getAppKey();
        SharedPreferences sp = CaptureConfig.Companion.getInstance().getContext().getSharedPreferences(appKey + "_rum", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("session.id", sessionId);
            // apply方法是异步的无返回值，不会阻塞应用程序的UI线程
            editor.apply();
        }
    }

    public static String generateSessionId() {
        SamplingConfig samplingConfig = CaptureConfig.Companion.getInstance().getSamplingConfig();
        if (samplingConfig != null) {
            double sessionSampling = samplingConfig.getSessionSampling();
            if (sessionSampling >= 0) {
                double random = Math.random() * 100;
                Logger.debug(TAG, "generateSessionId sessionSampling: " + sessionSampling + " random: " + random);
                return random < sessionSampling ? MapJsonConverter.generateTimeId() + "-01" : MapJsonConverter.generateTimeId() + "-00";
            }
        }
        return MapJsonConverter.generateTimeId() + "-00";
    }

}
