/*
 * Defines the string names used as attribute keys on RUM events, plus a few plain values such as
 * platform words and bare scope prefixes. Most keys are dotted, and the part before the first dot
 * matches a scope constant such as appScope, osKey, deviceKey, netKey or userKey. The literals are
 * written out in full, so a key and its scope prefix stay in step only if both are edited
 * together.
 */
package com.tordenix.rum.android.sdk.core;

/**
 * Attribute keys used on RUM events.
 */
@SuppressWarnings("unused")
public class AttributeKeys {

    // platform
    public static final String platformAndroid = "android";
    /**
     * The three platform fields hold single lower-case words without dots, unlike the dotted key
     * names below.
     */
    public static final String platformFlutter = "flutter";
    public static final String platformReactNative = "reactnative";

    // event
    public static final String eventTypeKey = "event_type";
    public static final String eventIdKey = "event_id";
    /**
     * versionKey is the short name "_v", while protocolVersionKey is a separate dotted name, so
     * the two never collide.
     */
    public static final String versionKey = "_v";
    public static final String protocolVersionKey = "alr.protocol.version";
    /**
     * timestampKey is a plain word with no scope prefix, as are the other event-level keys in this
     * group.
     */
    public static final String timestampKey = "timestamp";
    public static final String timesKey = "times";
    public static final String workspaceKey = "workspace";
    public static final String serviceIdKey = "service_id";
    /**
     * Same string as timesKey, so a write through either name replaces the other's entry in a
     * shared map.
     */
    public static final String timesAltKey = "times";

    // app
    public static final String appScope = "app";
    /**
     * Each app key is appScope followed by a dot and a segment; renaming appScope does not change
     * these literals.
     */
    public static final String appIdKey = "app.id";
    public static final String appNameKey = "app.name";
    public static final String appVersionKey = "app.version";
    public static final String appChannelKey = "app.channel";
    public static final String appTypeKey = "app.type";
    public static final String appPackageKey = "app.package";
    public static final String appFrameworkKey = "app.framework";
    public static final String appEnvKey = "app.env";

    // session
    public static final String sessionIdKey = "session.id";
    /**
     * sessionPreviousIdKey differs from sessionIdKey only in its last segment, so the two can sit
     * side by side in one flat map.
     */
    public static final String sessionPreviousIdKey = "session.previous_id";

    // os
    public static final String osKey = "os";
    /**
     * osKey is the bare prefix; every other os key, here and near the end of the class, extends it
     * with a dot and a segment.
     */
    public static final String osTypeKey = "os.type";
    public static final String osBuildIdKey = "os.build_id";
    public static final String osDescriptionKey = "os.description";
    public static final String osVersionKey = "os.version";
    public static final String osContainerKey = "os.container";
    public static final String osContainerVersionKey = "os.container_version";
    public static final String osUserAgentKey = "os.user_agent";

    // device
    public static final String deviceKey = "device";
    /**
     * deviceKey is the bare prefix for this group and also for the later device keys, such as
     * device.locale, declared near the end of the class.
     */
    public static final String deviceIdKey = "device.id";
    public static final String deviceBrandKey = "device.brand";
    public static final String deviceModelKey = "device.model";
    public static final String deviceNameKey = "device.name";
    public static final String deviceArchKey = "device.arch";
    /**
     * deviceScreenResKey's value ends in the two-letter segment "sr". deviceArchKey
     * ("device.arch") is a different string from deviceArchitectureKey ("device.architecture")
     * declared later.
     */
    public static final String deviceScreenResKey = "device.sr";
    public static final String deviceTypeKey = "device.type";

    // network
    public static final String netKey = "net";
    /**
     * netKey prefixes only these two keys; networkProtocolKey further down starts with "network."
     * instead, so it falls outside this prefix.
     */
    public static final String netModelKey = "net.model";
    public static final String netIpKey = "net.ip";

    // user
    public static final String userKey = "user";
    /**
     * All three user keys extend userKey with a dot.
     */
    public static final String userIdKey = "user.id";
    public static final String userNameKey = "user.name";
    public static final String userTagsKey = "user.tags";

    // properties
    public static final String propertiesKey = "properties";

    /**
     * The android, system, signal and process keys below use their own prefixes and have no
     * matching bare prefix constant.
     */
    public static final String androidApiLevelKey = "android.os.api_level";
    public static final String systemUptimeKey = "system.uptime";
    public static final String systemMemoryLimitKey = "system.memory.limit";
    public static final String systemDiskLimitKey = "system.disk.limit";
    public static final String systemLanguageKey = "system.language";
    public static final String systemBatteryKey = "system.battery";
    public static final String signalStrengthKey = "signal.strength";
    /**
     * Utilization keys exist for both the system and the process; each system key differs from its
     * process counterpart only in its first segment.
     */
    public static final String systemCpuKey = "system.cpu.utilization";
    public static final String systemMemoryUsageKey = "system.memory.utilization";
    public static final String processCpuKey = "process.cpu.utilization";
    public static final String processMemoryKey = "process.memory.utilization";

    // view
    public static final String viewIdKey = "view.id";
    public static final String viewNameKey = "view.name";
    /**
     * viewViewTypeKey ("view.view_type") and viewTypeKey ("view.type") are separate strings, so
     * each names its own attribute.
     */
    public static final String viewViewTypeKey = "view.view_type";
    public static final String viewTypeKey = "view.type";
    public static final String viewLoadEventKey = "view.load_event";
    public static final String viewTimeSpentKey = "view.time_spent";
    /**
     * screenIsCustomKey sits among the view keys but uses the "screen" prefix.
     */
    public static final String screenIsCustomKey = "screen.is_custom";
    public static final String viewUrlKey = "view.url";
    public static final String viewReferrerKey = "view.referrer";
    public static final String viewLoadingTypeKey = "view.loading_type";
    /**
     * The paint, input, layout-shift and DOM keys spell out full words in the string even where
     * the field name abbreviates them; for example, viewFcpKey is "view.first_contentful_paint".
     */
    public static final String viewFcpKey = "view.first_contentful_paint";
    public static final String viewFpKey = "view.first_paint";
    public static final String viewFidDelayKey = "view.first_input_delay";
    public static final String viewFidTimeKey = "view.first_input_time";
    public static final String viewClsKey = "view.cumulative_layout_shift";
    public static final String viewDomInteractiveKey = "view.dom_interactive";
    public static final String viewDomContentLoadedKey = "view.dom_content_loaded";
    public static final String viewDomCompleteKey = "view.dom_complete";
    /**
     * Each event group has its own snapshots key: view, action, resource, exception, longtask and
     * custom.
     */
    public static final String viewSnapshotsKey = "view.snapshots";
    public static final String viewLcpKey = "view.largest_contentful_paint";

    // action
    public static final String actionTypeKey = "action.type";
    public static final String actionNameKey = "action.name";
    /**
     * actionTargetResourceIdKey below adds a third segment ("action.target.resource_id"), while
     * actionTargetNameKey keeps two ("action.target_name").
     */
    public static final String actionMethodInfoKey = "action.method_info";
    public static final String actionTargetNameKey = "action.target_name";
    public static final String actionIsCustomKey = "action.is_custom";
    public static final String actionDurationKey = "action.duration";
    public static final String actionSnapshotsKey = "action.snapshots";
    public static final String actionTargetResourceIdKey = "action.target.resource_id";
    public static final String actionGestureDirectionKey = "action.gesture.direction";
    /**
     * The four position keys form two points, start and end, each split into separate x and y
     * keys.
     */
    public static final String actionStartXKey = "action.position.start_x";
    public static final String actionStartYKey = "action.position.start_y";
    public static final String actionEndXKey = "action.position.end_x";
    public static final String actionEndYKey = "action.position.end_y";

    // resource
    public static final String resourceUrlKey = "resource.url";
    public static final String resourceNameKey = "resource.name";
    /**
     * urlFragmentKey and urlSchemeKey use the "url" prefix and httpMethodOriginalKey uses
     * "http.request", though all three sit in the resource group.
     */
    public static final String urlFragmentKey = "url.fragment";
    public static final String urlSchemeKey = "url.scheme";
    public static final String resourceDomainKey = "resource.domain";
    public static final String resourceMethodKey = "resource.method";
    public static final String resourceMessageKey = "resource.message";
    public static final String httpMethodOriginalKey = "http.request.method_original";
    public static final String resourceStatusCodeKey = "resource.status_code";
    public static final String networkProtocolKey = "network.protocol.name";
    public static final String resourceTypeKey = "resource.type";
    public static final String resourceTimingDataKey = "resource.timing_data";
    public static final String resourceSuccessKey = "resource.success";
    /**
     * resourceDurationKey is plain "resource.duration"; each phase key after it adds its phase
     * name before "_duration".
     */
    public static final String resourceDurationKey = "resource.duration";
    public static final String resourceSizeKey = "resource.size";
    public static final String resourceDnsKey = "resource.dns_duration";
    public static final String resourceConnectKey = "resource.connect_duration";
    public static final String resourceSslKey = "resource.ssl_duration";
    public static final String resourceRedirectKey = "resource.redirect_duration";
    public static final String resourceDownloadKey = "resource.download_duration";
    public static final String resourceFirstByteKey = "resource.first_byte_duration";
    public static final String resourceTraceIdKey = "resource.trace_id";
    /**
     * The request and response trace header keys share the "resource." prefix and differ only in
     * the second segment.
     */
    public static final String resourceRequestTraceHeaderKey = "resource.request.trace.header";
    public static final String resourceResponseTraceHeaderKey= "resource.response.trace.header";
    public static final String resourceTraceDataKey = "resource.trace_data";
    public static final String resourceProviderTypeKey = "resource.provider_type";
    public static final String resourceSnapshotsKey = "resource.snapshots";

    // exception
    public static final String exceptionEscapedKey = "exception.escaped";
    /**
     * Every key in this group uses the "exception." prefix except threadNameKey, which is
     * "thread.name".
     */
    public static final String exceptionTypeKey = "exception.type";
    public static final String exceptionSubtypeKey = "exception.subtype";
    public static final String exceptionNameKey = "exception.name";
    public static final String exceptionCausedByKey = "exception.caused_by";
    public static final String exceptionStackKey = "exception.stack";
    public static final String exceptionSnapshotsKey = "exception.snapshots";
    public static final String exceptionMessageKey = "exception.message";
    public static final String exceptionThreadIdKey = "exception.thread_id";
    /**
     * exceptionBinaryImagesKey and longtaskBinaryImagesKey are separate strings, although both end
     * in "binary_images".
     */
    public static final String exceptionBinaryImagesKey = "exception.binary_images";
    public static final String exceptionLineKey = "exception.line";
    public static final String exceptionColumnKey = "exception.column";
    public static final String exceptionFileKey = "exception.file";
    public static final String exceptionSourceKey = "exception.source";
    public static final String threadNameKey = "thread.name";

    // longtask
    public static final String longtaskBinaryImagesKey = "longtask.binary_images";
    /**
     * The longtask keys repeat the stack, source, type, message, snapshots and binary images
     * segments of the exception group under the "longtask." prefix.
     */
    public static final String longtaskStackKey = "longtask.stack";
    public static final String longtaskSourceKey = "longtask.source";
    public static final String longtaskTypeKey = "longtask.type";
    public static final String longtaskMessageKey = "longtask.message";
    public static final String longtaskSnapshotsKey = "longtask.snapshots";

    // custom
    public static final String customTypeKey = "custom.type";
    public static final String customNameKey = "custom.name";
    public static final String customValueKey = "custom.value";
    public static final String customGroupKey = "custom.group";
    public static final String customSnapshotsKey = "custom.snapshots";
    /**
     * customParentTypeKey and customPropertiesKey carry the "custom." prefix, so they differ from
     * propertiesKey, which has none.
     */
    public static final String customParentTypeKey = "custom.parent_type";
    public static final String customPropertiesKey = "custom.properties";
    /**
     * The two log keys also live under "custom." rather than under a log prefix.
     */
    public static final String customLogLevelKey = "custom.log_level";
    public static final String customLogContentKey = "custom.log_content";

    // application
    public static final  String applicationStateKey = "application.state";
    /**
     * Only two of the five keys here start with "application."; the start and thread keys use
     * their own prefixes.
     */
    public static final  String applicationDurationKey = "application.duration";
    public static final  String startIsFirstKey = "start.is_first";
    public static final  String startIsSlowKey = "start.is_slow";
    /**
     * threadMethodKey shares the "thread." prefix with threadNameKey from the exception group.
     */
    public static final  String threadMethodKey = "thread.method";

    /**
     * From here the fields are declared final static rather than static final; the two orders mean
     * the same in Java.
     */
    public final static String contextKey = "context";
    public final static String deviceScreenDensityKey = "device.screen_density";
    public final static String deviceScreenDpiKey = "device.screen_dpi";
    public final static String deviceOrientationKey = "device.orientation";
    public final static String deviceSimulatorKey = "device.simulator";
    public final static String deviceChipsetKey = "device.chipset";
    public final static String deviceProcessorCountKey = "device.processor_count";
    public final static String deviceProcessorFrequencyKey = "device.processor_frequency";
    public final static String deviceCpuDescriptionKey = "device.cpu_description";
    public final static String deviceArchitectureKey = "device.architecture";
    /**
     * deviceLocaleKey and deviceLocalesKey differ by one trailing letter, so a slip between them
     * writes a different attribute without any error.
     */
    public final static String deviceLocaleKey = "device.locale";
    public final static String deviceTimezoneKey = "device.timezone";
    public final static String deviceLocalesKey = "device.locales";
    public final static String devicePowerSavingKey = "device.power_saving_mode";
    public final static String deviceBrightnessKey = "device.brightness_level";
    /**
     * These os keys extend osKey like the earlier ones, so the os prefix covers both blocks.
     */
    public final static String osVersionMajorKey = "os.version_major";
    public final static String osKernelVersionKey = "os.kernel_version";
    public final static String osRootedKey = "os.rooted";

}
