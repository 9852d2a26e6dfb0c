/*
 * Holds shared SDK constants: event, view, action, resource and trace type names, log levels,
 * launch states, server paths, storage keys, and size, retry and time limits. Two fields,
 * sdkContext and bridgeName, are non-final statics, so they are mutable state shared by every user
 * of the class.
 */
package com.tordenix.rum.android.sdk.core;

public class CommonConstants {

    /**
     * Not final and null until something assigns it; every reader sees whatever config was last
     * stored.
     */
    public static SdkConfig sdkContext;
    public final static String logPrefix = "[ALIBABACLOUD-RUM-SDK] ";

    public final static String rootName = "root";

    // one minute in nanoseconds
    public static final long timeoutNanos = 60_000_000_000L;

    public static final String viewType = "view";
    public static final String applicationType = "application";
    public static final String resourceType = "resource";
    public static final String actionType = "action";
    /**
     * longTaskType is "longTask" with a capital T, and rnType and flutterType below are
     * capitalised too, so matching them needs exact case.
     */
    public static final String longTaskType = "longTask";
    public static final String exceptionType = "exception";
    public static final String customType = "custom";
    public static final String anrType = "anr";
    public static final String mobileType = "mobile";
    public static final String initialLoadType = "initial_load";
    public static final String routeChangeType = "route_change";
    public static final String pageViewType = "pv";
    public static final String perfType = "perf";
    public static final String webVitalsType = "webvitals";
    /**
     * customEventType has the same value as customType, and customSource below does too, so the
     * string alone cannot tell these three uses apart.
     */
    public static final String customEventType = "custom";
    public static final String h5Type = "h5";

    public static final String activityType = "activity";
    public static final String fragmentType = "fragment";
    public static final String windowType = "window";
    public static final String controllerType = "controler";
    public static final String rnType = "RN";
    public static final String flutterType = "Flutter";

    public static final String clickType = "click";
    public static final String scrollType = "scroll";
    public static final String swipeType = "swipe";
    public static final String backType = "back";
    public final static String tapType = "tap";

    public final static String apiType = "api";

    public static final String cssType = "css";
    public static final String mediaType = "media";
    public static final String imageType = "image";
    public static final String fontType = "font";
    public static final String jsType = "js";

    /**
     * bridgeName is not final, so it can be reassigned at run time, unlike the constants around
     * it.
     */
    public static String bridgeName = "ALRBridge";

    public final static String w3cTraceType = "w3c";
    public final static String skywalkingType = "skywalking";
    public final static String sw8Header = "sw8";
    public final static String traceContextType = "tracecontext";
    /**
     * traceparent is the request header name defined by the W3C Trace Context standard.
     */
    public final static String traceParentHeader = "traceparent";
    public final static String eventType = "event";

    public final static String logType = "log";
    public final static String debugLevel = "debug";
    public final static String infoLevel = "info";
    public final static String warnLevel = "warn";
    public final static String errorLevel = "error";

    public final static String crashType = "crash";
    public final static String errorType = "error";
    public final static String customSource = "custom";

    public final static String mainThreadName = "main";
    public final static String mainThreadBlockType = "MainThreadBlock";
    public final static String fpsType = "fps";

    public final static String eventSource = "EVENT";
    public final static String nativeSource = "native";

    public final static  String coldLaunchType  = "cold_launch";
    /**
     * warnState repeats warnLevel's value "warn", and errorType above repeats errorLevel's
     * "error".
     */
    public final static  String warnState = "warn";
    public final static  String hotLaunchType  = "hot_launch";
    public final static  String foregroundState = "foreground";
    public final static  String backgroundState = "background";

    public final static String uploadPath = "/rum/mobile/upload";
    public final static String configPath = "/RUM/config";

    public final static String rumTag = "_rum";
    public final static String localConfigKey = "localConfig";
    public final static String localAnrKey = "localAnr";
    public final static String localJavaCrashKey = "localJavaCrash";
    public final static String defaultValue = "default";

    /**
     * maxFileBytes is 8 × 1024 × 1024, maxCacheBytes is 200 × 1024 × 1024 and chunkBytes is 1000 ×
     * 1024, so one cache limit equals 25 file limits.
     */
    public final static int maxFileBytes = 8_388_608;
    public final static int maxCacheBytes = 209_715_200;
    public final static int chunkBytes = 1_024_000;

    public final static int maxRetryCount = 10;
    public final static int retryIntervalSeconds = 60;
    /**
     * 604,800 seconds is 7 × 24 × 3600; multiplied by millisPerSecond it gives 604,800,000 ms,
     * which still fits in an int.
     */
    public final static int expireSeconds = 604_800;
    public final static int millisPerSecond = 1000;

    /**
     * maxPayloadBytes is a decimal 64,000, not 64 × 1024.
     */
    public final static int maxPayloadBytes = 64_000;


    public final static String suffixFirst = "-01";
    public final static String suffixZero = "-00";

    public final static String httpUrlConnName = "HttpURLConnection";
    public final static String httpsUrlConnName = "HttpsURLConnection";
    public final static String okHttp2Name = "OkHttp2";
    public final static String okHttp3Name = "OkHttp3";

}
