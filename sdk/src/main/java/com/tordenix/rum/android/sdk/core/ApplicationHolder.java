/*
 * Supplies the process Application object, found lazily by reflection on the framework's
 * ActivityThread unless a test has set it. It also records a nanoTime start mark when the class is
 * first initialised.
 */
package com.tordenix.rum.android.sdk.core;

import android.app.Application;

import java.lang.reflect.Method;

import com.tordenix.rum.android.sdk.clock2.ClockSync;
import org.jetbrains.annotations.VisibleForTesting;

public class ApplicationHolder {
    public static long startTimeNanos;

    static {
        // Read once during static initialisation; every later read returns that same mark.
        startTimeNanos = ClockSync.monotonicNanos();
    }

    public static volatile Application application;

    public static Application getApplication() {
        // Double-checked locking: the volatile field lets the unlocked read see a fully published
        // value. A null result from findApplication leaves the field null, so the next call tries
        // again.
        if (application == null) {
            synchronized (ApplicationHolder.class) {
                if (application == null) {
                    application = findApplication();
                }
            }
        }
        return application;
    }

    @VisibleForTesting
    public static void setApplication(Application application) {
        ApplicationHolder.application = application;
    }

    public static Application findApplication() {
        try {
            Method currentApplication;
            // ActivityThread
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThreadClass.getMethod("currentActivityThread");
            if (currentActivityThread == null) {
                return null;
            }
            // activity thread
            currentActivityThread.setAccessible(true);
            // A null thread makes the getClass call below throw NullPointerException, which the
            // catch turns into a null result.
            Object thread = currentActivityThread.invoke(null);

            // application
            currentApplication = thread.getClass().getMethod("getApplication");
            if (currentApplication == null) {
                return null;
            }

            return (Application) currentApplication.invoke(thread);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
