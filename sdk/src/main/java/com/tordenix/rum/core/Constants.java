/*
 * Gathers the fixed strings the SDK writes into events or logs: event types, view, action,
 * resource, trace, custom and exception categories, application start types, the log tag prefix
 * and server paths. Each is a literal, so editing one changes it everywhere it is read.
 */
package com.tordenix.rum.core;

public class Constants {
    public final static String LOG_TAG_PREFIX = "[ALIBABACLOUD-RUM-SDK] ";

    public final static String VIEW_NAME_ROOT = "root";

    public final static String EVENT_TYPE_VIEW = "view";
    public final static String EVENT_TYPE_APPLICATION = "application";
    public final static String EVENT_TYPE_RESOURCE = "resource";
    public final static String EVENT_TYPE_ACTION = "action";
    public final static String EVENT_TYPE_LONGTASK = "longtask";
    public final static String EVENT_TYPE_EXCEPTION = "exception";
    public final static String EVENT_TYPE_CUSTOM = "custom";

    public final static String EXCEPTION_ANR_TYPE = "anr";

    public final static String DEVICE_TYPE_MOBILE = "mobile";

    public final static String VIEW_LOADING_TYPE_INITIAL_LOAD = "initial_load";
    public final static String VIEW_LOADING_TYPE_ROUTE_CHANGE = "route_change";

    public final static String VIEW_TYPE_PV = "pv";
    public final static String VIEW_TYPE_PERF = "perf";
    public final static String VIEW_TYPE_WEBVITALS = "webvitals";
    public final static String VIEW_TYPE_CUSTOM = "custom";

    public final static String VIEW_VIEW_TYPE_H5 = "h5";
    public final static String VIEW_VIEW_TYPE_ACTIVITY = "activity";
    public final static String VIEW_VIEW_TYPE_FRAGMENT = "fragment";
    public final static String VIEW_VIEW_TYPE_WINDOW = "window";
    public final static String VIEW_VIEW_TYPE_CONTROLER = "controler";

    public final static String VIEW_VIEW_TYPE_RN = "RN";
    public final static String VIEW_VIEW_TYPE_FLUTTER = "Flutter";

    public final static String ACTION_TYPE_CLICK = "click";

    public final static String RESOURCE_TYPE_API = "api";
    public final static String RESOURCE_TYPE_CSS = "css";
    public final static String RESOURCE_TYPE_JAVASCRIPT = "javascript";
    public final static String RESOURCE_TYPE_MEDIA = "media";
    public final static String RESOURCE_TYPE_XHR = "XHR";
    public final static String RESOURCE_TYPE_IMAGE = "image";
    public final static String RESOURCE_TYPE_NAVIGATION = "navigation";

    /**
     * Unlike the other strings here, this one is not final, so any code can reassign the bridge
     * name at runtime and later readers see the new value.
     */
    public static String ALI_WEB_VIEW_JAVASCRIPT_BRIDGE = "ALRBridge";

    public final static String TRACE_TYPE_W3C = "w3c";
    public final static String TRACE_TYPE_SKYWALKING = "skywalking";

    public final static String CUSTOM_TYPE_EVENT = "event";
    public final static String CUSTOM_TYPE_LOG = "log";

    public final static String CUSTOM_LOG_LEVEL_DEBUG = "debug";
    public final static String CUSTOM_LOG_LEVEL_INFO = "info";
    public final static String CUSTOM_LOG_LEVEL_WARN = "warn";
    public final static String CUSTOM_LOG_LEVEL_ERROR = "error";

    /**
     * Constants in different groups can hold equal strings, such as EXCEPTION_TYPE_ERROR and
     * CUSTOM_LOG_LEVEL_ERROR, so a value alone does not tell which group it came from.
     */
    public final static String EXCEPTION_TYPE_CRASH = "crash";
    public final static String EXCEPTION_TYPE_ERROR = "error";
    public final static String EXCEPTION_TYPE_CUSTOM = "custom";

    // application
    public final static String APPLICATION_START_TYPE_COLD = "cold";
    public final static String APPLICATION_START_TYPE_WARN = "warn";
    public final static String APPLICATION_START_TYPE_HOT = "hot";

    /**
     * These are relative paths beginning with a slash, not full URLs, so a host must be put in
     * front of them before use.
     */
    public final static String SERVER_URL_UPLOAD = "/rum/mobile/upload";
    public final static String SERVER_URL_CONFIG = "/rum/mobile/config";


    /**
     * Public, static and mutable; it stays null until some code assigns it, and
     * Options.getInstance does not set it.
     */
    public static Options options;
}
