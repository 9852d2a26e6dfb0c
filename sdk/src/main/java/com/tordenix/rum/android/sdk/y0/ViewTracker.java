/*
 * Holds the current view's id and name, plus an on/off flag, in static fields that
 * CaptureActionPipeline reads when tagging action events; every accessor is static, so the
 * singleton made by the holder carries no state of its own.
 */
package com.tordenix.rum.android.sdk.y0;

public class ViewTracker {

    public static boolean enabled = true;

    public static class InstanceHolder {

        public static ViewTracker getInstance() {
            return INSTANCE;
        }

        public static final ViewTracker INSTANCE = new ViewTracker();
    }

    public static ViewTracker getInstance() {
        return InstanceHolder.getInstance();
    }

    public ViewTracker() {
    }

    /**
     * Both stay null until set, so actions recorded before then carry null view attributes.
     */
    public static String viewId;
    public static String viewName;


    public static String getViewId() {
        return viewId;
    }

    public static void setViewId(String newViewId) {
        viewId = newViewId;
    }

    public static String getViewName() {
        return viewName;
    }

    public static void setViewName(String newViewName) {
        viewName = newViewName;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }
}
