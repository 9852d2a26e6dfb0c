/*
 * Static entry point that starts, stops and feeds a monitoring pipeline through one shared
 * SdkConfig and one OTelExporter. start runs a fixed chain of guards, then fills the config from
 * the device and from a SharedPreferences file named after the service id, and initializes the
 * exporter, then ConfigManager, then a CaptureManager that is installed and registered for config
 * changes. The initialized and stopped flags gate the record and Flutter-report methods, which
 * either delegate to capture helpers or build an attribute map and pass it to
 * OTelExporter.newEventWithDefaults. The user and extra-info setters can run before start and
 * write their values to the same preferences file that start later reads back.
 */
package com.tordenix.rum.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.tordenix.rum.android.sdk.base.CaptureManager;
import com.tordenix.rum.android.sdk.capture.StringHelper;
import com.tordenix.rum.android.sdk.a1.DeviceInfoUtils;
import com.tordenix.rum.android.sdk.a1.ContextUtils;
import com.tordenix.rum.android.sdk.a1.JsonUtils;
import com.tordenix.rum.android.sdk.a1.IntParser;
import com.tordenix.rum.android.sdk.a1.ProcessUtils;
import com.tordenix.rum.android.sdk.a1.ThrowableUtils;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OTelExporter;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.q0.AppConfig;
import com.tordenix.rum.android.sdk.r0.AppContextHelper;
import com.tordenix.rum.android.sdk.device.DeviceInfo;
import com.tordenix.rum.android.sdk.customresource.CustomResourceCaptureService;
import com.tordenix.rum.capture.custom.CustomSetting;
import com.tordenix.rum.capture.resource.customResource.Measuring;
import com.tordenix.rum.capture.resource.customTrace.TraceContext;
import com.tordenix.rum.capture.view.ViewManager;
import com.tordenix.rum.config.ConfigManager;
import com.tordenix.rum.core.ResourceSnapshotProvider;
import com.tordenix.rum.logger.LoggerLevelEnum;
import com.tordenix.rum.producer.LogProducerException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class AlibabaCloudRum {
    public static final String LOG_TAG = "AlibabaCloudRum";

    /**
     * True only after every step of start has succeeded, and reset by stop. The record and Flutter
     * methods check only this flag, so they refuse calls both before start and after stop.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Set once by stop and never cleared, so after stop every later start returns early for the
     * life of the process.
     */
    public static final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Shared by every method here. setServiceId and setWorkspace write into it, and
     * isValidServiceId reads it, so both must be called before start.
     */
    public static final SdkConfig sdkConfig = SdkConfig.AppConfigHolder.getInstance();
    /**
     * Initialized inside start. A failed init returns before initialized is set, so a later start
     * call can try again.
     */
    public static final OTelExporter logProducer = new OTelExporter();

    /**
     * @param endpoint data receiving endpoint
     * @param appId    app id
     */
    public static void start(String endpoint, String appId) {
        // Forwards to the three-argument start with ContextUtils.getAppContext(). If that gives
        // null, the null-context guard logs a warning and nothing is initialized.
        start(ContextUtils.getAppContext(), endpoint, appId);
    }

    /**
     * @param context  application context
     * @param endpoint data receiving endpoint
     * @param appId    app id
     */
    public static void start(Context context, String endpoint, String appId) {
        RumLogger.verbose(LOG_TAG, "AlibabaCloudRum start");
        // The guards run in this order, and each one logs a warning and returns without changing
        // any state. A duplicate start is therefore a harmless no-op.
        if (initialized.get()) {
            RumLogger.warning(LOG_TAG, "rum has been initialized!");
            return;
        }
        if (stopped.get()) {
            RumLogger.warning(LOG_TAG, "rum has been stopped!");
            return;
        }
        if (context == null) {
            RumLogger.warning(LOG_TAG, "context must not be null!");
            return;
        }
        // The application context is the one stored in the shared config, so a passed Activity is
        // not kept alive by this static state.
        context = context.getApplicationContext();
        // A call from any process other than the main one returns here, so a secondary process
        // never initializes capture.
        if (!ProcessUtils.isMainProcess(context, context.getPackageName())) {
            RumLogger.warning(LOG_TAG, "rum should be initialized only in the main process!");
            return;
        }
        if (TextUtils.isEmpty(endpoint)) {
            RumLogger.warning(LOG_TAG, "endpoint must not be null or empty!");
            return;
        }
        // Fails when the service id or workspace was never set, or when the service id holds a
        // character that isValidServiceId rejects.
        if (!isValidServiceId()) {
            RumLogger.warning(LOG_TAG, "serviceId and workspace must not be null or empty or invalid!");
            return;
        }
        final SdkConfig config = sdkConfig;
        config.setEndpoint(endpoint);
        // The stored endpoint is read back instead of trusting the argument, so start stops if
        // setEndpoint left an empty value.
        if (TextUtils.isEmpty(config.getEndpoint())) {
            RumLogger.warning(LOG_TAG, "endpoint must not be invalid!");
            return;
        }
        config.setContext(context);
        config.setOsVersion(DeviceInfoUtils.getOsVersion(context));
        config.setDeviceModel(DeviceInfoUtils.getDeviceModel(context));
        // The platform is switched only when the plugin class can be loaded, which lets a host app
        // report as flutter without any extra call.
        if (isFlutterSupported()) {
            config.setPlatform("flutter");
        }
        // The file name is the service id plus "_rum", so service id "shop" reads "shop_rum". The
        // setters below write to the same file, and a different service id on the next launch
        // reads a different file.
        final SharedPreferences prefs = context.getSharedPreferences(config.getServiceId() + "_rum",
                Context.MODE_PRIVATE);
        // Restores the previous run's session, view, user, network and properties state. Keys that
        // were never written come back as null.
        if (prefs != null) {
            config.setViewId(prefs.getString("view.id", null));
            config.setViewName(prefs.getString("view.name", null));
            config.setSessionId(prefs.getString("session.id", null));
            config.setUserId(prefs.getString("user.id", null));
            config.setLastUserName(prefs.getString("user.name", null));
            config.setUserTags(prefs.getString("user.tags", null));
            config.setNetIp(prefs.getString("net.ip", null));
            config.setNetModel(prefs.getString("net.model", null));
            config.setProperties(prefs.getString("properties", null));
        }

        RumLogger.debug(LOG_TAG, "lastSession :%s, lastViewId : %s, lastViewName : %s, lastUserId : %s, lastUserName : %s, lastUserTags : %s",
                config.getSessionId(), config.getViewId(), config.getViewName(), config.getUserId(), config.getLastUserName(), config.getLastUserTags());

        final OTelExporter oTel = logProducer;
        try {
            // A LogProducerException here aborts start before ConfigManager is touched, and
            // initialized stays false.
            oTel.init(config);
        } catch (LogProducerException e) {
            RumLogger.warning(LOG_TAG, StringHelper.newStringBuilder("sOtel init error : ").append(e.getMessage()).toString());
            return;
        }
        final ConfigManager configManager = ConfigManager.getInstance();
        try {
            // ConfigManager gets the already-initialized exporter, which is why the exporter must
            // be set up first.
            configManager.init(config, oTel);
        } catch (Exception e) {
            RumLogger.warning(LOG_TAG, StringHelper.newStringBuilder("config init error : ").append(e.getMessage()).toString());
            return;
        }
        // A null AppConfig aborts start. The exporter and ConfigManager set up above stay
        // initialized, but initialized stays false, so every record call is still refused.
        final AppConfig appConfig = configManager.start();
        if (appConfig == null) {
            RumLogger.warning(LOG_TAG, "config must not be null!");
            return;
        }
        config.setAppConfig(appConfig);
        // Whether the SDK is enabled comes from the AppConfig that ConfigManager returned, not
        // from anything the caller passed in.
        config.setSdkEnabled(appConfig.getEnabled());

        final CaptureManager captureManager = new CaptureManager(config, oTel);
        // The CaptureManager is registered before installAll, so config changes from ConfigManager
        // reach the same instance that installs the captures.
        configManager.registerConfigChanged(captureManager);
        captureManager.installAll();
        AppContextHelper.getInstance(context).startListening();

        // Set last, so the record methods accept calls only after every earlier step, including
        // installing the captures and starting the listener, has succeeded.
        initialized.set(true);
        RumLogger.info(LOG_TAG, "rum init success");

    }

    /**
     * Returns false for a null or empty service id or workspace. The service id must also contain
     * none of \ / : * ? " < > |, so "my/app" fails and "my-app" passes. The workspace gets no
     * character check, and the service id is used in the preferences file name.
     */
    private static boolean isValidServiceId() {
        final SdkConfig config = sdkConfig;
        if (config.getServiceId() == null || config.getServiceId().isEmpty()) {
            return false;
        }
        if (config.getWorkspace() == null || config.getWorkspace().isEmpty()) {
            return false;
        }

        // 使用正则表达式排除不合法字符
        Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|]");
        return !pattern.matcher(config.getServiceId()).find();
    }

    /**
     * True only between a successful start and stop.
     */
    private static boolean isSDKActive() {
        return initialized.get();
    }

    /**
     * Catching Throwable instead of just ClassNotFoundException means linkage errors while loading
     * the class also count as "not supported".
     */
    private static boolean isFlutterSupported() {
        try {
            Class.forName("com.tordenix.rum.flutter_plugin.AlibabaCloudRUMFlutterPlugin");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null until a context is stored in the config, which start does. An id passed to
     * setDeviceId wins over the one from DeviceInfo, but setDeviceId before start still yields
     * null here because the context check comes first.
     */
    public static String getDeviceId() {
        if (sdkConfig == null || null == sdkConfig.getContext()) {
            return null;
        }
        if (null != sdkConfig.getDeviceId()) {
            return sdkConfig.getDeviceId();
        }

        return DeviceInfo
                .getInstance(sdkConfig.getContext())
                .getIdentity()
                .getId();
    }

    /**
     * Works only after a successful start and only once. Captures are uninstalled through the
     * static CaptureManager.INSTANCE, and the listener is stopped only if a context was stored.
     */
    public static void stop() {
        if (!initialized.get()) {
            RumLogger.warning(LOG_TAG, "rum sdk not started");
            return;
        }
        if (stopped.get()) {
            RumLogger.warning(LOG_TAG, "rum sdk has been stopped");
            return;
        }

        CaptureManager.INSTANCE.uninstallAll();
        final SdkConfig config = sdkConfig;
        if (config.getContext() != null) {
            AppContextHelper.getInstance(config.getContext()).stopListening();
        }
        // Both config flags are written here, so other code that reads the config sees the SDK as
        // disabled and stopped.
        config.setSdkEnabled(false);
        config.setSdkStopped(true);

        // Because stopped stays true, this transition is one-way and start can never run again.
        initialized.set(false);
        stopped.set(true);
    }

    public static void setDebuggable(boolean debuggable) {
        // true selects verbose logging and false selects info; there is no way here to pick any
        // other level.
        sdkConfig.setLogLevel(debuggable ?
                LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_VERBOSE :
                LoggerLevelEnum.ALIBABACLOUD_RUM_LEVEL_INFO);
    }

    /**
     * Takes effect only if called before start, because start validates the workspace once.
     */
    public static void setWorkspace(String workspace) {
        sdkConfig.setWorkspace(workspace);
    }

    /**
     * Must precede start, because the service id is validated there and names the preferences file
     * used by start and by the setters.
     */
    public static void setServiceId(String serviceId) {
        sdkConfig.setServiceId(serviceId);
    }

    /**
     * Record custom event
     *
     * @param customName      event name
     * @param customValue     event value
     * @param customGroup     event group
     * @param customSnapshots snapshots
     * @param customExtraInfo additional information
     */
    public static void setCustomEvent(String customName, String customValue, String customGroup,
                                      String customSnapshots, Map<String, Object> customExtraInfo) {
        // Refused both before start and after stop, because isSDKActive reads only the initialized
        // flag.
        if (!isSDKActive()) {
            RumLogger.error("AlibabaCloudRUM", "<setCustomEvent> SDK is not started or has been stopped");
            return;
        }
        CustomSetting.recordCustomEvent(customName, customValue, customGroup, customSnapshots, customExtraInfo);
    }

    /**
     * Record custom log
     *
     * @param customLogContent log content
     * @param customName       log name
     * @param customLogLevel   log level
     * @param customSnapshots  snapshots
     * @param customExtraInfo  extra information
     */
    public static void setCustomLog(String customLogContent, String customName, String customLogLevel,
                                    String customSnapshots, Map<String, Object> customExtraInfo) {
        if (!isSDKActive()) {
            RumLogger.error("AlibabaCloudRUM", "<setCustomLog> SDK is not started or has been stopped");
            return;
        }
        CustomSetting.recordCustomLog(customLogContent, customName, customLogLevel, customSnapshots, customExtraInfo);
    }

    /**
     * Record custom exception
     *
     * @param exception throwable
     */

    public static void setCustomException(Throwable exception) {
        if (!isSDKActive()) {
            RumLogger.error("AlibabaCloudRUM", "<setCustomException> SDK is not started or has been stopped");
            return;
        }
        // The exception name is passed as both the type and the name, and only the message
        // differs.
        CustomSetting.recordCustomException(ThrowableUtils.getExceptionName(exception),
                ThrowableUtils.getExceptionName(exception),
                ThrowableUtils.getExceptionMessage(exception));
    }

    /**
     * Record custom exception
     *
     * @param type         exception type
     * @param crashName    exception name
     * @param crashMessage exception message
     */
    public static void setCustomException(String type, String crashName, String crashMessage) {
        if (!isSDKActive()) {
            RumLogger.error("AlibabaCloudRUM", "<setCustomException> SDK is not started or has been stopped");
            return;
        }
        CustomSetting.recordCustomException(type, crashName, crashMessage);
    }

    /**
     * Record Resource
     *
     * @param type         Resource type
     * @param url          Resource url
     * @param method       Resource Method
     * @param statusCode   Resource Status Code
     * @param errorMessage Resource Message
     * @param success      whether the request succeeded
     * @param provider     provider
     * @param traceContext Trace context
     * @param measuring    Measuring
     */
    public static void reportCustomResource(String type, String url, String method,
                                            int statusCode, String errorMessage, boolean success,
                                            String provider, TraceContext traceContext, Measuring measuring) {
        if (!isSDKActive()) {
            RumLogger.error("AlibabaCloudRUM", "<reportCustomResource> SDK is not started or has been stopped");
            return;
        }
        // Argument checks and building the event are left to CustomResourceCaptureService.create.
        // This method only adds the initialized gate.
        CustomResourceCaptureService.create(type, url, method, statusCode,
                errorMessage, success, provider, traceContext, measuring);
    }


    /**
     * Set the user name
     *
     * @param userName user name
     */
    public static void setUserName(String userName) {
        // Not gated on start, because getContext falls back to ContextUtils. The preferences file
        // name uses the service id at call time, so call setServiceId first or start will not read
        // the saved value back.
        final Context context = getContext();
        if (null == context) {
            return;
        }
        final SdkConfig config = sdkConfig;
        config.setUserName(userName);
        final SharedPreferences prefs = context.getSharedPreferences(config.getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            // Saves the value read back from the config rather than the raw argument, so anything
            // the setter changed is what gets persisted. apply writes to disk asynchronously.
            editor.putString("user.name", config.getUserName());
            editor.apply();
        }
    }

    /**
     * Set environment
     *
     * @param env environment
     */
    public static void setEnvironment(String env) {
        // Held only in memory, neither persisted nor gated, so it must be set again on every
        // launch.
        sdkConfig.setEnvironment(env);
    }

    /**
     * Set application version
     *
     * @param appVersion app version
     */
    public static void setAppVersion(String appVersion) {
        sdkConfig.setAppVersion(appVersion);
    }

    /**
     * Set the application framework
     *
     * @param framework application framework
     */
    public static void setAppFramework(String framework) {

        sdkConfig.setAppFramework(framework);
    }

    /**
     * Set application channel
     *
     * @param appChannel application channel
     */
    public static void setAppChannel(String appChannel) {

        sdkConfig.setAppChannel(appChannel);
    }

    /**
     * Set extra information
     *
     * @param extraInfo extra information
     */
    public static void setExtraInfo(Map<String, Object> extraInfo) {
        final Context context = getContext();
        if (null == context) {
            return;
        }
        final SdkConfig config = sdkConfig;
        // Saves config.getProperties() after the change; start later restores it through
        // setProperties under the same "properties" key.
        config.setExtraInfo(extraInfo);
        final SharedPreferences prefs = context.getSharedPreferences(config.getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("properties", config.getProperties());
            editor.apply();
        }
    }

    /**
     * Add extra information
     *
     * @param extraInfo extra information
     */
    public static void addExtraInfo(Map<String, Object> extraInfo) {
        final Context context = getContext();
        if (null == context) {
            return;
        }
        final SdkConfig config = sdkConfig;
        // Same flow as setExtraInfo, but it calls config.addExtraInfo and then saves the resulting
        // properties string.
        config.addExtraInfo(extraInfo);
        final SharedPreferences prefs = context.getSharedPreferences(config.getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("properties", config.getProperties());
            editor.apply();
        }
    }

    /**
     * Set the device ID
     *
     * @param deviceId device ID
     */
    public static void setDeviceId(String deviceId) {
        if (sdkConfig != null) {
            sdkConfig.setDeviceId(deviceId);
        }
    }

    /**
     * Add additional user information
     *
     * @param extraInfo additional user information
     */
    public static void addUserExtraInfo(Map<String, Object> extraInfo) {
        final Context context = getContext();
        if (null == context) {
            return;
        }
        final SdkConfig config = sdkConfig;
        // Saves the resulting user tags under "user.tags", which start restores through
        // setUserTags.
        config.addUserExtraInfo(extraInfo);
        final SharedPreferences prefs = context.getSharedPreferences(config.getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("user.tags", config.getUserTags());
            editor.apply();
        }
    }

    /**
     * Set additional user information
     *
     * @param extraInfo additional user information
     */
    public static void setUserExtraInfo(Map<String, Object> extraInfo) {
        final Context context = getContext();
        if (null == context) {
            return;
        }
        final SdkConfig config = sdkConfig;
        // Same persistence as addUserExtraInfo, but it calls setUserExtraInfo on the config.
        config.setUserExtraInfo(extraInfo);
        final SharedPreferences prefs = context.getSharedPreferences(config.getServiceId() + "_rum", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("user.tags", config.getUserTags());
            editor.apply();
        }
    }

    public static void flutterReportException(String type, String causedBy, String message) {
        if (!isSDKActive()) {
            RumLogger.error("AlibabaCloudRUM", "<flutterReportException> SDK is not started or has been stopped");
            return;
        }
        // Recorded as a Flutter crash through CustomSetting, unlike flutterReportCustomException,
        // which records a custom exception.
        CustomSetting.recordFlutterCrash(type, causedBy, message);
    }

    public static void flutterReportCustomException(String type, String causedBy, String message) {
        if (!isSDKActive()) {
            RumLogger.error("AlibabaCloudRUM", "<flutterReportCustomException> SDK is not started or has been stopped");
            return;
        }
        // Delegates to setCustomException, which repeats the initialized check.
        setCustomException(type, causedBy, message);
    }

    public static void flutterReportResource(
            String url,
            String method,
            final int connectTime,
            final int responseTime,
            String type,
            final long responseDataSize,
            String errorCode,
            String errorMessage,
            Map<String, Object> requestHeaders,
            Map<String, Object> responseHeaders,
            String snapshots) {
        // Gated like the other record methods. An empty url is also rejected before anything is
        // parsed.
        if (!isSDKActive()) {
            RumLogger.error("AlibabaCloudRUM", "<flutterReportResource> SDK is not started or has been stopped");
            return;
        }
        RumLogger.verbose(LOG_TAG, "<flutterReportResource> start");
        if (TextUtils.isEmpty(url)) {
            RumLogger.warning(LOG_TAG, "<flutterReportResource> url is null or empty");
            return;
        }
        RumLogger.verbose("AlibabaCloudRUM", "<flutterReportResource> " +
                "url: %s, " +
                "method: %s, " +
                "connectTime: %d, " +
                "responseTime: %d, " +
                "type: %s, " +
                "responseDataSize: %d, " +
                "errorCode: %s, " +
                "errorMessage: %s, " +
                "requestHeaders: %s, " +
                "responseHeaders: %s",
                url, method, connectTime, responseTime, type,
                responseDataSize, errorCode, errorMessage, responseHeaders, responseHeaders);
        // Of the parsed URL parts, only the encoded path and the host go into the event, and each
        // defaults to "" when absent.
        final Uri uri = Uri.parse(url);
        String scheme = "";
        if (!TextUtils.isEmpty(uri.getScheme())) {
            scheme = uri.getScheme();
        }
        String path = "";
        if (!TextUtils.isEmpty(uri.getEncodedPath())) {
            path = uri.getEncodedPath();
        }
        String host = "";
        if (!TextUtils.isEmpty(uri.getHost())) {
            host = uri.getHost();
        }
        String fragment = "";
        if (!TextUtils.isEmpty(uri.getFragment())) {
            fragment = uri.getFragment();
        }
        String query = "";
        if (!TextUtils.isEmpty(uri.getQuery())) {
            query = uri.getQuery();
        }
        // Final copies are needed because the double-brace map's put calls run in an anonymous
        // class initializer, which can only capture effectively final locals.
        final String finalPath = path;
        final String finalHost = host;
        OTelExporter.newEventWithDefaults(finalPath, new HashMap<String, Object>() {{
            put("timestamp", ClockSync.correctedTimeMillis());
            put("event_type", "resource");
            put("resource.url", url);
            put("resource.name", finalPath);
            put("resource.domain", finalHost);
            put("resource.method", TextUtils.isEmpty(method) ? "GET" : method);
            put("resource.type", "api");
            // success is 0 exactly when IntParser.parse returns the -1 default passed in, and 1
            // otherwise, whatever the code's value.
            put("resource.success", IntParser.parse(errorCode, -1) == -1 ? 0 : 1);
            // Negative sizes and times are clamped to 0 before they are turned into strings.
            put("resource.size", String.valueOf(Math.max(responseDataSize, 0)));
            put("resource.connect_duration", String.valueOf(Math.max(connectTime, 0)));
            put("resource.first_byte_duration", String.valueOf(Math.max(responseTime, 0)));
            // Duration is the clamped connect time plus the clamped response time, so connect 30
            // and response -5 give "30".
            put("resource.duration", String.valueOf(Math.max(connectTime, 0) + Math.max(responseTime, 0)));
            put("resource.message", TextUtils.isEmpty(errorMessage) ? "" : errorMessage);
            put("resource.status_code", TextUtils.isEmpty(errorCode) ? "" : errorCode);

            // Only the traceparent, tracestate and sw8 headers are kept, and entries with empty
            // keys are skipped.
            if (requestHeaders != null && !requestHeaders.isEmpty()) {
                RumLogger.verbose(LOG_TAG, "<flutterReportResource> process trace header start");
                Map<String, Object> headers = new HashMap<>();
                for (Map.Entry<String, Object> entry : requestHeaders.entrySet()) {
                    String key = entry.getKey();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    if ("traceparent".equals(key) || "tracestate".equals(key) || "sw8".equals(key)) {
                        headers.put(key, entry.getValue());
                    }
                }

                if (!headers.isEmpty()) {
                    String spanId = "";
                    String traceId = "";
                    // traceparent takes priority over sw8. Split on "-", the header
                    // "00-abc-def-01" gives trace id "abc" and span id "def".
                    traceId = (String) headers.get("traceparent");
                    if (traceId != null) {
                        String[] parts = traceId.split("-");
                        // With fewer than three parts, the trace id stays as the whole header
                        // value and the span id stays "".
                        if (parts.length >= 3) {
                            traceId = parts[1];
                            spanId = parts[2];
                        }
                    } else {
                        // Used only when traceparent is absent. For sw8, the second and third
                        // dash-separated fields are Base64-decoded into the trace and span ids.
                        traceId = (String) headers.get("sw8");
                        if (traceId != null) {
                            String[] parts = traceId.split("-");
                            if (parts.length >= 3) {
                                traceId = new String(Base64.decode(parts[1], Base64.NO_WRAP));
                                spanId = new String(Base64.decode(parts[2], Base64.NO_WRAP));
                            }
                        }
                    }

                    // If the only kept header is tracestate, neither branch finds an id, and the
                    // trace id put here is null.
                    put("resource.trace_id", traceId);
                    JSONObject traceHeader = new JSONObject(headers);

                    JSONObject traceData = new JSONObject();
                    // The kept headers are extended with fixed sampling fields and the span id,
                    // then wrapped under "headers" and stored as a JSON string.
                    JsonUtils.put(traceHeader, "sample", 100);
                    JsonUtils.put(traceHeader, "sampled", true);
                    JsonUtils.put(traceHeader, "spanId", spanId);
                    JsonUtils.put(traceData, "headers", traceHeader);
                    put("resource.trace_data", traceData.toString());
                    // Set only when at least one trace header was kept.
                    put("times", 1);
                }
                RumLogger.verbose(LOG_TAG, "<flutterReportResource> process trace header end");
            }


            if (!TextUtils.isEmpty(snapshots)) {
                put("resource.snapshots", snapshots);
            }
        }});
        RumLogger.verbose(LOG_TAG, "<flutterReportResource> end");
    }

    public static void flutterReportView(String viewId, int loadTime,
                                         boolean enter, String name, String method,
                                         Map<String, Object> map) {
        if (!isSDKActive()) {
            RumLogger.error("AlibabaCloudRUM", "<flutterReportView> SDK is not started or has been stopped");
            return;
        }
        // View enter and exit handling, including load time, is left entirely to ViewManager.
        ViewManager.Holder.INSTANCE.reportView(viewId, loadTime, enter, name, method, map);
    }

    public static void flutterReportAction(final String type, final String name, final String info) {
        if (!isSDKActive()) {
            RumLogger.error("AlibabaCloudRUM", "<flutterReportAction> SDK is not started or has been stopped");
            return;
        }
        // Type and name are required because name becomes the event name; a null info is passed
        // through.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(name)) {
            RumLogger.warning("AlibabaCloudRUM", "<flutterReportAction> type or name should not be null or empty");
            return;
        }
        RumLogger.verbose(LOG_TAG, "<flutterReportAction> start");
        RumLogger.verbose("AlibabaCloudRUM", "<flutterReportAction> type: %s, name: %s, info: %s",
                type, name, info);
        // A LinkedHashMap keeps the attributes in the order they are put.
        OTelExporter.newEventWithDefaults(name, new LinkedHashMap<String, Object>() {{
            put("timestamp", ClockSync.correctedTimeMillis());
            put("event_type", "action");
            put("action.type", type);
            put("action.name", name);
            put("action.method_info", info);
        }});
        RumLogger.verbose(LOG_TAG, "<flutterReportAction> end");
    }

    public static void flutterReportLongTask(final String message, final String stack) {
        if (!isSDKActive()) {
            RumLogger.error("AlibabaCloudRUM", "<flutterReportLongTask> SDK is not started or has been stopped");
            return;
        }
        RumLogger.verbose(LOG_TAG, "<flutterReportLongTask>start, message: %s, stack: %s",
                message, stack);
        // Every Flutter long task uses this one fixed event name and fixed source and type values;
        // only the message and stack vary.
        OTelExporter.newEventWithDefaults("longtask-flutter", new LinkedHashMap<String, Object>() {{
            put("timestamp", ClockSync.correctedTimeMillis());
            put("event_type", "longTask");
            put("longtask.source", "EVENT");
            put("longtask.type", "fps");
            put("longtask.message", message);
            put("longtask.stack", stack);
        }});
        RumLogger.verbose(LOG_TAG, "<flutterReportLongTask> end");
    }

    public static Map<String, Object> getNetworkTraceConfig() {
        if (!isSDKActive()) {
            RumLogger.error("AlibabaCloudRUM", "<getNetworkTraceConfig> SDK is not started or has been stopped");
            // Returns an empty map rather than null, so callers can iterate without checking.
            return Collections.emptyMap();
        }
        return ConfigManager.getInstance().getNetworkTraceConfig();
    }


    /**
     * Falling back to ContextUtils lets the preference-writing setters work before start has
     * stored a context. When both are null, those setters return without doing anything.
     */
    private static Context getContext() {
        final SdkConfig config = sdkConfig;
        return config.getContext() == null ? ContextUtils.getAppContext() : config.getContext();
    }

    public static void setOkHttp3ResourceSnapshotProvider(ResourceSnapshotProvider provider) {
        // Goes through SdkConfig.AppConfigHolder.getInstance(), the same accessor sdkConfig was
        // initialized from. Like the other setters it is not gated on start.
        SdkConfig.AppConfigHolder.getInstance()
                .setOkHttp3SnapshotProvider(provider);
    }

    public static void setOkHttp2ResourceSnapshotProvider(ResourceSnapshotProvider provider) {
        SdkConfig.AppConfigHolder.getInstance()
                .setOkHttp2SnapshotProvider(provider);
    }

    public static void setHttpUrlConnectionResourceSnapshotProvider(ResourceSnapshotProvider provider) {
        SdkConfig.AppConfigHolder.getInstance()
                .setHttpUrlConnectionSnapshotProvider(provider);
    }
}
