/*
 * Builds telemetry events as Span objects and forwards some of them to a LogProducerClient. init
 * stores the SdkConfig, fills the static globalAttributes map with app, device, OS and resource
 * fields, then builds the producer client against the URL from buildUploadUrl. newEvent starts
 * each Span from globalAttributes. buildEvent adds session, view, user, network and context fields
 * to the caller's map without overwriting keys already there, copies them onto the Span and can
 * submit it. submitEvent ends and records every event but hands it to the producer only when its
 * session id ends in "-01". instance, globalAttributes and producerClient are static and shared.
 */
package com.tordenix.rum.android.sdk.otel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.r0.AppContextHelper;
import com.tordenix.rum.android.sdk.device.DeviceInfo;
import com.tordenix.rum.android.sdk.event.LogEventRecorder;
import com.tordenix.rum.android.sdk.event.Span;
import com.tordenix.rum.android.sdk.holder.ComponentHolder;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.model.DeviceMetrics;
import com.tordenix.rum.android.sdk.model.SessionInfo;
import com.tordenix.rum.android.sdk.network.ClientIpRecorder;
import com.tordenix.rum.android.sdk.session.SessionManager;
import com.tordenix.rum.android.sdk.timing.SpanHolder;
import com.tordenix.rum.android.sdk.util.LogMessageBuilder;
import com.tordenix.rum.android.sdk.view.AppInfoProvider;
import com.tordenix.rum.core.model.network.NetworkData;
import com.tordenix.rum.producer.Log;
import com.tordenix.rum.producer.LogProducerClient;
import com.tordenix.rum.producer.LogProducerConfig;
import com.tordenix.rum.producer.LogProducerException;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.TestOnly;
import org.json.JSONObject;

public class OTelExporter
{

  public static final String TAG = "AlibabaCloudOTel";

  /**
   * Holds the most recently constructed exporter and stays null until a constructor runs.
   */
  public static OTelExporter instance;

  public static synchronized OTelExporter getInstance ()
  {
    return instance;
  }

  /**
   * Each construction replaces the shared instance, so the last exporter built is the one
   * getInstance returns.
   */
  public OTelExporter ()
  {
    instance = this;
  }

  public SdkConfig config;

  public static String sdkVersion = "2.2.2";

  /**
   * Order matters: config is assigned before buildCommonAttributes and buildUploadUrl, because
   * both read it. If building the producer fails, the exception is logged and rethrown and
   * producerClient is left unchanged, although globalAttributes has already been filled.
   */
  public void init (final SdkConfig config) throws LogProducerException
  {

    RumLogger.verbose (TAG, "Init otel start");

    // Sets a process-wide system property that any code in the same JVM can read.
    System.setProperty ("otel.logging.level", "DEBUG");

    this.config = config;

    buildCommonAttributes (config);

    try
    {
      LogProducerConfig logConfig = new LogProducerConfig (buildUploadUrl (),
          "project",
          "logstore",
          "ak",
          "sk",
          "RUM");
      producerClient = new LogProducerClient (logConfig);
      RumLogger.info (TAG, "Init otel success");
    }
    catch (LogProducerException e)
    {
      RumLogger.error (TAG, LogMessageBuilder.newMessage ("Init otel failed ").append (e.getMessage ()).toString ());

      throw e;
    }
  }

  /**
   * Only checks for nulls, so an empty key or empty string still counts as valid.
   */
  public static boolean isValidAttribute (final Span event,
                                          final String key,
                                          final Object item)
  {
    if (event == null || key == null || item == null)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  public static Span newEvent (final String name)
  {
    return new Span (globalAttributes, name);
  }

  /**
   * Strings longer than 1024000 characters keep only their first 1024000; for example, a
   * 1500000-character value is stored as 1024000 characters. A null event, key or value is ignored
   * without error.
   */
  public static void putString (final Span event, final String key, final String value)
  {
    if (!isValidAttribute (event, key, value))
    {
      return;
    }
    String valueTemp = value;
    if (valueTemp.length () > 1024000)
    {
      valueTemp = valueTemp.substring (0, 1024000);
    }

    event.set (key, valueTemp);
  }

  /**
   * Like putString but with no truncation; null inputs skip the set, so no attribute is written
   * instead of a null one.
   */
  public static void putBoolean (final Span event, final String key, final Boolean value)
  {
    if (!isValidAttribute (event, key, value))
    {
      return;
    }

    event.set (key, value);
  }

  public static void putLong (final Span event, final String key, final Long value)
  {
    if (!isValidAttribute (event, key, value))
    {
      return;
    }
    event.set (key, value);
  }

  public static void putInt (final Span event, final String key, final Integer value)
  {
    if (!isValidAttribute (event, key, value))
    {
      return;
    }

    event.set (key, value);
  }

  /**
   * Ends the span before logging and recording it, so the recorded event carries its end state.
   * Only a session-start event is turned into a JSON Log and added to producerClient, which init
   * or initForTest sets.
   */
  public static void submitEvent (final Span event)
  {
    if (event == null)
    {
      return;
    }
    event.end();
    RumLogger.verbose (TAG, event.toString ());
    LogEventRecorder.record (event);

    if (isSessionStart (event))
    {
      Log log = new Log();
      log.putContent(new JSONObject (event.getAttributes()));
      producerClient.addLog(log);
    }
  }
  /**
   * Always submits immediately; newEventWithSend lets the caller choose.
   */
  public static Span newEventWithDefaults (final String name, final Map<String, Object> attrs)
  {
    return buildEvent (name, attrs, true, false);
  }

  public static Span newEventWithSend (final String name,
      final Map<String, Object> attrs, final boolean send)
  {
    return buildEvent (name, attrs, send, false);
  }

  public static Map<String, Object> globalAttributes = new HashMap<String, Object> ();

  /**
   * Adds defaults into the caller's attrs map itself, so a reused map keeps them for later calls.
   * With null attrs the Span holds only what newEvent gave it and nothing is added. Caller keys
   * always win: if attrs already holds "view.name", AppInfoProvider.viewName is not used.
   */
  public static Span buildEvent (final String name,
      final Map<String, Object> attrs, final boolean send, final boolean deviceInfo)
  {
    Span event = newEvent (name);
    if (attrs != null)
    {
      putIfAbsent (attrs, "session.id", SessionManager.sessionId);

      putIfAbsent (attrs, "view.id", AppInfoProvider.viewId);

      putIfAbsent (attrs, "view.name", AppInfoProvider.viewName);

      // user
      putIfAbsent (attrs, "user.id", SdkConfig.AppConfigHolder.getInstance().getUserId());

      putIfAbsent (attrs, "user.name", SdkConfig.AppConfigHolder.getInstance().getUserName());

      putIfAbsent (attrs, "user.tags", SdkConfig.AppConfigHolder.getInstance().getUserTags());

      putIfAbsent (attrs, "properties", SdkConfig.AppConfigHolder.getInstance().getProperties());

      // A caller may pass its own count; otherwise 1 is stored.
      putIfAbsent (attrs, "times", 1);

      // Network fields are added only when NetworkData is available.
      NetworkData networkData = ClientIpRecorder.getNetworkData ();
      if (networkData != null)
      {
        putIfAbsent (attrs, "net.model", networkData.getConnectionType ());

        putIfAbsent (attrs, "net.ip", networkData.getLocalAddress ());
      }

      // context
      putIfAbsent (attrs, "context", AppContextHelper.getInstance (SdkConfig.AppConfigHolder.getInstance()
          .getContext ())
          .getDeviceInfo ()
          .toJson ());

      // Copies every entry, both the caller's and the defaults added above, onto the span.
      for (String key : attrs.keySet ())
      {
        event.set (key, attrs.get (key));
      }
    }
    if (send)
    {
      submitEvent (event);
    }
    return event;
  }

  /**
   * A key that is already present is kept even if its value is null, and a null val is never
   * stored. For example, with {"times":3}, putting ("times",1) leaves 3.
   */
  public static void putIfAbsent (final Map<String, Object> attrs, final String key, final Object val)
  {
    if (attrs.containsKey (key))
    {
      return;
    }
    if (val == null)
    {
      return;
    }
    attrs.put (key, val);
  }

  /**
   * Returns true only for a non-empty session.id ending in "-01": "abc-01" gives true, while
   * "abc-02" or "" gives false. The stored value is cast to String.
   */
  public static boolean isSessionStart (final Span event)
  {
    if (event.getAttributes() == null || event.getAttributes().containsKey("session.id") == false)
    {
      return false;
    }

    String sessionId = (String)event.getAttributes().get("session.id");
    if (TextUtils.isEmpty (sessionId))
    {
      return false;
    }
    return sessionId.endsWith ("-01");
  }

  /**
   * Writes into the shared static globalAttributes, so a later call overwrites earlier values
   * under the same keys; it returns that same map.
   */
  public final Map<String, Object> buildCommonAttributes (SdkConfig config)
  {
    globalAttributes.put ("app.version", config.getAppVersion ());
    globalAttributes.put ("app.channel", config.getAppChannel ());
    globalAttributes.put ("app.type", config.getAppType ());
    globalAttributes.put ("app.package", config.getAppPackage ());
    globalAttributes.put ("app.env", config.getAppEnv ());

    globalAttributes.put ("workspace", config.getWorkspace ());
    globalAttributes.put ("service_id", config.getServiceId ());

    globalAttributes.put ("_v", sdkVersion);
    globalAttributes.put ("alr.protocol.version", "0.1.0-2025011401");

    // CPU and memory utilization are copied only when the holder has both a span and an interval,
    // and they are a snapshot taken at this call.
    SpanHolder holder = ComponentHolder.component;
    if (holder != null && holder.getSpan () != null && holder.getInterval () != null) {

      globalAttributes.put ("system.cpu.utilization", holder.getSpan().systemCpuUtilization);
      globalAttributes.put ("process.cpu.utilization", holder.getSpan().processCpuUtilization);

      globalAttributes.put ("system.memory.utilization", holder.getInterval().getSystemMemoryUtilization());
      globalAttributes.put ("process.memory.utilization", holder.getInterval().processMemoryUtilization);
    }


    DeviceInfo deviceInfo = DeviceInfo.getInstance (config.getContext ());

    SessionInfo identity = deviceInfo.getCategoryInfo ();
    // A device id set in config wins; a null or empty one falls back to the id from DeviceInfo.
    // The chosen id is also stored back into AppConfigHolder.
    String deviceId = TextUtils.isEmpty (config.getDeviceId ()) ? identity.getDeviceId () : config.getDeviceId ();
    globalAttributes.put ("device.id", deviceId);
    globalAttributes.put ("device.brand", identity.getBrand ());
    globalAttributes.put ("device.model", identity.getModel ());
    globalAttributes.put ("device.name", identity.getName ());
    globalAttributes.put ("device.arch", identity.getArch ());
    globalAttributes.put ("device.sr", identity.getScreenResolution ());
    globalAttributes.put ("device.type", "mobile");
    SdkConfig.AppConfigHolder.getInstance().setDeviceId (deviceId);

    DeviceMetrics metrics = deviceInfo.getMetrics ();
    globalAttributes.put ("os.build_id", metrics.getBuildId ());
    globalAttributes.put ("os.description", metrics.getDescription ());
    globalAttributes.put ("os.type", metrics.getType ());
    globalAttributes.put ("os.version", metrics.getVersion ());
    globalAttributes.put ("os.container", config.getContainer ());
    globalAttributes.put ("os.container_version", config.getAppVersion ());
    globalAttributes.put ("android.os.api_level", metrics.getApiLevel ());
    globalAttributes.put ("system.uptime", metrics.getUptime ());
    globalAttributes.put ("system.language", metrics.getLanguage ());
    globalAttributes.put ("os.user_agent", "");
    globalAttributes.put ("signal.strength", metrics.getSignalStrength ());

    // Memory, disk and battery keys are left out, not stored as null, when the metric is
    // unavailable.
    if (metrics.getTotalMemory () != null)
    {
      globalAttributes.put ("system.memory.limit", metrics.getTotalMemory ());
    }
    if (metrics.getDiskLimit () != null)
    {
      globalAttributes.put ("system.disk.limit", metrics.getDiskLimit ());
    }
    if (metrics.getBattery () != null)
    {
      globalAttributes.put ("system.battery", metrics.getBattery ());
    }

    // Saves the current user id in a private preferences file named after the service id plus
    // "_rum"; apply() writes asynchronously.
    SharedPreferences preferences = SdkConfig.AppConfigHolder.getInstance().getContext()
        .getSharedPreferences (SdkConfig.AppConfigHolder.getInstance().getServiceId() + "_rum", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor edit = preferences.edit ();
      edit.putString("user.id", SdkConfig.AppConfigHolder.getInstance().getUserId());
      edit.apply ();
    }

    return globalAttributes;
  }

  /**
   * Reads this.config, so config must be set first. The endpoint gets an https scheme and the
   * /rum/mobile/upload path, plus deviceId and version query parameters; workspace and service_id
   * are appended only when non-empty.
   */
  public final String buildUploadUrl ()
  {
    DeviceInfo deviceInfo = DeviceInfo.getInstance(config.getContext ());
    String url = String.format ("https://%s%s?deviceId=%s&version=%s",
        config.getEndpoint (), "/rum/mobile/upload", deviceInfo.getCategoryInfo ().getDeviceId (), sdkVersion);
    if (!TextUtils.isEmpty (config.getWorkspace ()))
    {
      url += "&workspace=" + config.getWorkspace ();
    }
    if (!TextUtils.isEmpty (config.getServiceId ()))
    {
      url += "&service_id=" + config.getServiceId ();
    }
    return url;
  }

  /**
   * Shared by all submitEvent calls and set by init or initForTest.
   */
  public static LogProducerClient producerClient;

  /**
   * Same setup as init but uses the given client instead of building one, so no upload URL is
   * computed.
   */
  @TestOnly
  public void initForTest (final SdkConfig config, final LogProducerClient client) {
    this.config = config;

    buildCommonAttributes (config);

    producerClient = client;
  }
}
