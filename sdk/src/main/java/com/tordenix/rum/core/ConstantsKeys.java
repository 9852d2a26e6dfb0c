/*
 * Defines the attribute names under which event fields are stored, grouped by event kind: SDK,
 * app, user, session, OS, device and network keys first, then view, action, HTTP resource, trace,
 * exception, long task, custom and application groups. Names are dotted strings, and many follow
 * OpenTelemetry semantic convention naming. Changing a string changes the attribute name that
 * reaches whatever reads the events, so such edits are not local to the SDK.
 */
package com.tordenix.rum.core;

public class ConstantsKeys {

    /**
     * Three keys share the alr. prefix; BuildConfig defines RUM_ANDROID_SDK_VERSION and
     * RUM_ANDROID_PROTOCOL_VERSION, whose names match the two version keys.
     */
    public final static String KEY_EVENT_TYPE = "alr.event";
    public final static String KEY_ALR_SDK_VERSION = "alr.sdk.version";
    public final static String KEY_ALR_PROTOCOL_VERSION = "alr.protocol.version";

    public final static String KEY_APP_ID = "app.id";
    public final static String KEY_APP_NAME = "app.name";
    public final static String KEY_APP_VERSION = "app.version";
    public final static String KEY_APP_CHANNEL = "app.channel";
    public final static String KEY_APP_TYPE = "app.type";
    public final static String KEY_APP_PACKAGE = "app.package";
    public final static String KEY_APP_FRAMEWORK = "app.framework";
    /**
     * The only app-level key outside the app. prefix; Options keeps an environment string
     * alongside its app fields.
     */
    public final static String KEY_DEPLOYMENT_ENVIRONMENT_NAME = "deployment.environment.name";

    public final static String KEY_USER_ID = "user.id";
    public final static String KEY_USER_NAME = "user.name";
    /**
     * Options can render user extra info as a JSON string through getUserExtraInfoStr, which
     * returns null when no map is set.
     */
    public final static String KEY_USER_EXTRA_INFO = "user.extra_info";

    public final static String KEY_SESSION_ID = "session.id";
    /**
     * Pairs with session.id; SessionOptions holds both a sessionId and a previousSessionId.
     */
    public final static String KEY_PREVIOUS_SESSION_ID = "session.previous_id";

    public final static String KEY_OS_TYPE = "os.type";
    public final static String KEY_OS_BUILD_ID = "os.build_id";
    public final static String KEY_OS_DESCRIPTION = "os.description";
    public final static String KEY_OS_NAME = "os.name";
    public final static String KEY_OS_VERSION = "os.version";
    public final static String KEY_OS_CONTAINER = "os.container";
    public final static String KEY_OS_CONTAINER_VERSION = "os.container_version";
    /**
     * The one OS key that carries an android. prefix instead of os.
     */
    public final static String KEY_OS_API_LEVEL = "android.os.api_level";
    public final static String KEY_SYSTEM_UPTIME = "system.uptime";
    public final static String KEY_SYSTEM_MEMORY_LIMIT = "system.memory.limit";
    public final static String KEY_SYSTEM_DISK_LIMIT = "system.disk.limit";
    public final static String KEY_SYSTEM_LANGUAGE = "system.language";
    public final static String KEY_OS_USER_AGENT = "os.user_agent";

    public final static String KEY_SYSTEM_BATTERY = "system.battery";
    public final static String KEY_SIGNAL_STRENGTH = "signal.strength";
    public final static String KEY_DEVICE_ID = "device.id";
    public final static String KEY_DEVICE_MANUFACTURER = "device.manufacturer";
    public final static String KEY_DEVICE_MODEL_IDENTIFIER = "device.model.identifier";
    public final static String KEY_DEVICE_MODEL_NAME = "device.model.name";
    public final static String KEY_HOST_ARCH = "host.arch";
    public final static String KEY_DEVICE_RESOLUTION = "device.resolution";
    /**
     * Constants defines DEVICE_TYPE_MOBILE, whose name matches this key.
     */
    public final static String KEY_DEVICE_TYPE = "device.type";

    public final static String KEY_SYSTEM_CPU_UTILIZATION = "system.cpu.utilization";
    public final static String KEY_SYSTEM_MEMORY_UTILIZATION = "system.memory.utilization";
    public final static String KEY_PROCESS_CPU_UTILIZATION = "process.cpu.utilization";
    public final static String KEY_PROCESS_MEMORY_UTILIZATION = "process.memory.utilization";

    public final static String KEY_NETWORK_TYPE = "network.connection.type";
    public final static String KEY_NETWORK_SUBTYPE = "network.connection.subtype";
    public final static String KEY_NETWORK_LOCAL_ADDRESS = "network.local.address";

    /**
     * A bare, undotted key; Options keeps properties as a single String, not as a map.
     */
    public final static String KEY_PROPERTIES = "properties";


    // ===============================VIEW===
    public final static String KEY_VIEW_SCREEN_ID = "screen.id";
    public final static String KEY_VIEW_SCREEN_NAME = "screen.name";
    public final static String KEY_VIEW_SCREEN_TYPE = "screen.type";
    public final static String KEY_VIEW_SCREEN_LOAD_DURATION = "screen.load.duration";
    public final static String KEY_VIEW_SCREEN_DURATION = "screen.duration";
    public final static String KEY_VIEW_SCREEN_IS_CUSTOM = "screen.is_custom";
    public final static String KEY_VIEW_SCREEN_URL = "screen.url";
    public final static String KEY_VIEW_LAST_SCREEN_URL = "last.screen.url";
    /**
     * Constants defines VIEW_LOADING_TYPE_INITIAL_LOAD and VIEW_LOADING_TYPE_ROUTE_CHANGE, whose
     * names match this key.
     */
    public final static String KEY_VIEW_SCREEN_LOADING_TYPE = "screen.loading_type";

    // WEB VITALS
    public final static String KEY_VIEW_SCREEN_FIRST_CONTENTFUL_PAINT = "screen.first_contentful_paint";
    public final static String KEY_VIEW_SCREEN_FIRST_PAINT = "screen.first_paint";
    public final static String KEY_VIEW_SCREEN_FIRST_INPUT_DELAY = "screen.first_input_delay";
    public final static String KEY_VIEW_SCREEN_FIRST_INPUT_TIME = "screen.first_input_time";
    public final static String KEY_VIEW_SCREEN_CUMULATIVE_LAYOUT_SHIFT = "screen.cumulative_layout_shift";

    // PERF
    public final static String KEY_VIEW_SCREEN_DOM_INTERACTIVE = "screen.dom_interactive";
    public final static String KEY_VIEW_SCREEN_DOM_CONTENT_LOADED = "screen.dom_content_loaded";
    /**
     * Its string starts with view. while the other screen keys start with screen., so code that
     * groups attributes by the screen. prefix will not include it.
     */
    public final static String KEY_VIEW_SCREEN_DOM_COMPLETE = "view.dom_complete";


    // Action
    public final static String KEY_ACTION_TYPE = "action.type";
    public final static String KEY_ACTION_NAME = "action.name";
    public final static String KEY_ACTION_INFO = "action.info";
    public final static String KEY_ACTION_XPATH = "action.xpath";
    public final static String KEY_ACTION_IS_CUSTOM = "action.is_custom";
    public final static String KEY_ACTION_DURATION = "action.duration";
    public final static String KEY_ACTION_SNAPSHOTS = "action.snapshots";


    // HTTP
    public final static String KEY_URL_FULL = "url.full";
    public final static String KEY_URL_PATH = "url.path";
    public final static String KEY_URL_FRAGMENT = "url.fragment";
    public final static String KEY_URL_QUERY = "url.query";
    public final static String KEY_URL_SCHEME = "url.scheme";
    public final static String KEY_URL_HOST = "url.host";
    public final static String KEY_HTTP_REQUEST_METHOD = "http.request.method";

    public final static String KEY_CLIENT_ADDRESS = "client.address";
    public final static String KEY_CLIENT_PORT = "client.port";
    public final static String KEY_SERVER_ADDRESS = "server.address";
    public final static String KEY_SERVER_PORT = "server.port";
    public final static String KEY_ERROR_TYPE = "error.type";

    public final static String KEY_HTTP_REQUEST_METHOD_ORIGINAL = "http.request.method_original";

    public final static String KEY_HTTP_RESPONSE_STATUS_CODE = "http.response.status_code";

    public final static String KEY_NETWORK_PROTOCOL_NAME = "network.protocol.name";
    public final static String KEY_NETWORK_PROTOCOL_VERSION = "network.protocol.version";

    /**
     * These header keys are single names; whether one header or a serialized set goes under each
     * is decided by the writer, not by this class.
     */
    public final static String KEY_HTTP_REQUEST_HEADER = "http.request.header";
    public final static String KEY_HTTP_RESPONSE_HEADER = "http.response.header";
    public final static String KEY_USER_AGENT_ORIGINAL = "user_agent.original";

    public final static String KEY_HTTP_REQUEST_BODY = "http.request.body";
    public final static String KEY_HTTP_RESPONSE_BODY = "http.response.body";

    /**
     * Constants lists resource type strings such as api, image and XHR. XHR is upper case while
     * the rest are lower case, so comparisons must match case.
     */
    public final static String KEY_RESOURCE_TYPE = "resource.type";
    public final static String KEY_RESOURCE_TIMING_DATA = "resource.timing_data";

    // RESOURCE
    public final static String KEY_HTTP_CLIENT_SUCCESS = "http.client.success";
    public final static String KEY_HTTP_CLIENT_REQUEST_DURATION = "http.client.request.duration";
    public final static String KEY_HTTP_REQUEST_RESEND_COUNT = "http.request.resend_count";
    public final static String KEY_HTTP_REQUEST_BODY_SIZE = "http.request.body.size";
    public final static String KEY_HTTP_REQUEST_SIZE = "http.request.size";

    public final static String KEY_HTTP_RESPONSE_BODY_SIZE = "http.response.body.size";
    public final static String KEY_HTTP_RESPONSE_SIZE = "http.response.size";
    public final static String KEY_DNS_LOOKUP_DURATION = "dns.lookup.duration";
    public final static String KEY_NETWORK_CONNECT_DURATION = "network.connect.duration";
    public final static String KEY_TLS_HANDSHAKE_DURATION = "tls.handshake.duration";
    public final static String KEY_HTTP_REDIRECT_DURATION = "http.redirect.duration";
    public final static String KEY_HTTP_CLIENT_RESPONSE_DURATION = "http.client.response.duration";

    public final static String KEY_HTTP_CLIENT_RESPONSE_FIRST_BYTE_DURATION = "http.client.response.first_byte.duration";

    // TRACE
    public final static String KEY_RESOURCE_TRACE_ID = "resource.trace_id";
    public final static String KEY_RESOURCE_REQUEST_TRACE_HEADER = "resource.request.trace.header";
    public final static String KEY_RESOURCE_RESPONSE_TRACE_HEADER = "resource.response.trace.header";


    // Exception
    public final static String KEY_EXCEPTION_ESCAPED = "exception.escaped";
    public final static String KEY_EXCEPTION_CATEGORY_TYPE = "exception.category.type";
    public final static String KEY_EXCEPTION_CATEGORY_SUBTYPE = "exception.category.subtype";
    public final static String KEY_EXCEPTION_TYPE = "exception.type";
    public final static String KEY_EXCEPTION_MESSAGE = "exception.message";
    public final static String KEY_EXCEPTION_NAME = "exception.name";
    public final static String KEY_EXCEPTION_CAUSED_BY = "exception.caused_by";
    public final static String KEY_EXCEPTION_STACKTRACE = "exception.stacktrace";
    public final static String KEY_EXCEPTION_SNAPSHOTS = "exception.snapshots";
    public final static String KEY_THREAD_ID = "thread.id";
    public final static String KEY_THREAD_NAME = "thread.name";
    /**
     * Same string as KEY_LONGTASK_BINARY_IMAGES below, so both constants name one attribute.
     */
    public final static String KEY_BINARY_IMAGES = "binary.images";
    public final static String KEY_EXCEPTION_LINE = "exception.line";
    public final static String KEY_EXCEPTION_COLUMN = "exception.column";
    public final static String KEY_EXCEPTION_FILE = "exception.file";
    public final static String KEY_EXCEPTION_SOURCE = "exception.source";



    /**
     * Equal to KEY_BINARY_IMAGES; the two strings are interchangeable, and changing one without
     * the other splits them into two attribute names.
     */
    public final static String KEY_LONGTASK_BINARY_IMAGES = "binary.images";
    public final static String KEY_LONGTASK_STACKTRACE = "longtask.stacktrace";
    public final static String KEY_LONGTASK_SOURCE = "longtask.source";
    public final static String KEY_LONGTASK_TYPE = "longtask.type";
    public final static String KEY_LONGTASK_MESSAGE = "longtask.message";
    public final static String KEY_LONGTASK_SNAPSHOTS = "longtask.snapshots";

    /**
     * Constants defines CUSTOM_TYPE_EVENT and CUSTOM_TYPE_LOG, whose names match custom.type.
     */
    public final static String KEY_CUSTOM_TYPE = "custom.type";
    public final static String KEY_CUSTOM_NAME = "custom.name";
    public final static String KEY_CUSTOM_VALUE = "custom.value";
    public final static String KEY_CUSTOM_GROUP = "custom.group";
    public final static String KEY_CUSTOM_SNAPSHOTS = "custom.snapshots";

    public final static String KEY_CUSTOM_PARENT_TYPE = "custom.parent_type";
    /**
     * Constants defines four level strings, debug, info, warn and error, whose names match this
     * key.
     */
    public final static String KEY_CUSTOM_LOG_LEVEL = "custom.log_level";
    public final static String KEY_CUSTOM_LOG_CONTENT = "custom.log_content";

    // APPLICATION
    public final static String KEY_APPLICATION_START_TYPE = "start.type";
    public final static String KEY_APPLICATION_START_DURATION = "start.duration";
    public final static String KEY_APPLICATION_START_IS_FIRST = "start.is_first";
    public final static String KEY_APPLICATION_START_IS_SLOW = "start.is_slow";
    public final static String KEY_APPLICATION_THREAD_METHOD = "thread.method";
    public final static String KEY_APPLICATION_STATE_CHANGE_TYPE = "app.state_change.type";
    /**
     * Unlike the keys around them, these two strings are undotted; by their names they are the two
     * values for app.state_change.type rather than attribute names.
     */
    public final static String KEY_APP_STATE_CHANGE_TYPE_FOREGROUND = "foreground";
    public final static String KEY_APP_STATE_CHANGE_TYPE_BACKGROUND = "background";
}
