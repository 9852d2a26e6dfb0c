/*
 * Static helpers shared across the SDK. They cover UUIDs, foreground and process checks, request
 * identity keys, stream reading, URL and package lookups, process start time, sampling, time
 * conversion, and conversion between org.json values and plain maps and lists. isAppForeground,
 * isMainProcess, and getProcessName below Android P read the Application from ApplicationHolder,
 * so it must be set before they run. Several read helpers turn IO failures into null or an empty
 * string instead of throwing.
 */
package com.tordenix.rum.android.sdk.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.tordenix.rum.android.sdk.core.ApplicationHolder;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.clock2.ClockSync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
  public static String TAG = "Utils";
  /**
   * Chunk size used by readToOutputStream; copyStream uses its own 4096-byte buffer.
   */
  public static final int bufferSize = 8 * 1024;

  public static boolean isNullOrEmpty(String value) {
    return value == null || value.isEmpty();
  }

  /**
   * Generate a random UUID.
   */
  @NonNull
  public static String randomUuid() {
    return UUID.randomUUID().toString();
  }

  /**
   * Generate a zero UUID without '-'.
   */
  @NonNull
  public static String zeroUuid() {
    UUID zero = new UUID(0L, 0L);
    return zero.toString().replace("-", "");
  }

  /**
   * whether app is foreground
   */
  public static boolean isAppForeground() {
    ActivityManager am = (ActivityManager) ApplicationHolder.getApplication()
        .getSystemService(Context.ACTIVITY_SERVICE);
    if (am == null) {
      return false;
    }
    List<ActivityManager.RunningAppProcessInfo> procList = am
        .getRunningAppProcesses();
    // Foreground means a running process with IMPORTANCE_FOREGROUND whose name equals the package
    // name. The app's other processes do not count, and a null or empty list gives false.
    if (procList != null && !procList.isEmpty()) {
      for (ActivityManager.RunningAppProcessInfo appProc : procList) {
        if (appProc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            && appProc.processName.equals(ApplicationHolder.getApplication().getPackageName())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Build an identifier from the HttpURLConnection parameters, two http requests with the same parameters share the same identifier.
   */
  public static String identifyConnection(HttpURLConnection connection) {
    String method = connection.getRequestMethod();
    String url = connection.getURL().toString();

    String contentType = connection.getContentType();

    // Without a content type the key is just method_url. The content length, which
    // HttpURLConnection reports as -1 when unknown, is added only together with a content type.
    if (TextUtils.isEmpty(contentType)) {
      return method + "_" + url;
    }

    int length = connection.getContentLength();
    return method + "_" + url + "_" + contentType + "_" + length;
  }

  /**
   * Reads to the end of the stream and propagates any IOException; unlike readBytesOrNull, it
   * leaves input open.
   */
  public static byte[] readBytes(final InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    copyStream(input, output);
    output.close();
    return output.toByteArray();
  }

  public static void copyStream(InputStream src, OutputStream dst) throws IOException {
    byte[] buffer = new byte[4096];
    int bytes;
    // Copies until read returns -1; neither stream is closed or flushed.
    while ((bytes = src.read(buffer)) != -1) {
      dst.write(buffer, 0, bytes);
    }
  }

  /**
   * Uri.parse does no validation, so the string is wrapped as given.
   */
  public static Uri parseUri(String url) throws URISyntaxException, MalformedURLException {
    return Uri.parse(url);
  }

  @Nullable
  public static String readAssetAsString(Context context, String filename) {
    // Gives null when reading fails, because readBytesOrNull swallows that IOException, but gives
    // "" when opening the asset throws.
    try {
      byte[] bytes = readBytesOrNull(context.getApplicationContext().getAssets().open(filename));
      if (bytes == null) {
        return null;
      }
      return new String(bytes, "UTF-8");
    } catch (IOException e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * A null input or a failed read gives null; readToOutputStream closes input in every case.
   */
  public static byte[] readBytesOrNull(final InputStream input) {
    if (input == null) {
      return null;
    }
    ByteArrayOutputStream output = readToOutputStream(input);
    return output == null ? null : output.toByteArray();
  }

  /**
   * An IOException mid-read discards everything read so far and returns null, so a partial result
   * is never returned. Errors on close are printed and ignored.
   */
  public static ByteArrayOutputStream readToOutputStream(final InputStream input) {
    if (input == null) {
      return null;
    }

    ByteArrayOutputStream output = null;
    try {
      output = new ByteArrayOutputStream();

      byte[] buffer = new byte[bufferSize];

      int bytes = 0;
      while ((bytes = input.read(buffer, 0, bufferSize)) != -1) {
        output.write(buffer, 0, bytes);
      }
    } catch (IOException e) {
      e.printStackTrace();
      output = null;
    } finally {
      try {
        input.close();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
    return output;
  }

  /**
   * A null or empty encoding means UTF-8. Any failure is caught and gives null, including a null
   * byte array from a null or failed stream, or an unknown encoding.
   */
  public static String readString(final InputStream input, String encoding) {
    try {
      byte[] bytes = readBytesOrNull(input);
      if (TextUtils.isEmpty(encoding)) {
        encoding = "utf-8";
      }
      return new String(bytes, encoding);
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Null in gives null out; otherwise the string's UTF-8 bytes are wrapped in a new in-memory
   * stream.
   */
  public static InputStream toInputStream(String data) {
    if (data == null) {
      return null;
    }
    try {
      return new ByteArrayInputStream(data.getBytes("utf-8"));
    } catch (Throwable t) {
      t.printStackTrace();
      return null;
    }
  }

  /**
   * An empty or malformed URL gives "". java.net.URL also rejects schemes it has no handler for,
   * so a custom-scheme URL gives "" as well.
   */
  public static String getUrlScheme(String url) {
    if (TextUtils.isEmpty(url)) {
      return "";
    }

    try {
      URL u = new URL(url);
      return u.getProtocol();
    } catch (MalformedURLException e) {
      RumLogger.warning(TAG, "getSchemeFromUrl failed, err: %s", e.getMessage());
    }
    return "";
  }

  /**
   * Gives "" if the package manager cannot find this package.
   */
  public static String getAppName(Context context) {
    PackageManager pm = context.getPackageManager();
    ApplicationInfo applicationInfo;
    try {
      applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      RumLogger.warning(TAG, "getAppName failed, err: %s", e.getMessage());
      return "";
    }
    return pm.getApplicationLabel(applicationInfo).toString();
  }

  public static String getAppVersion(Context context) {
    PackageManager pm = context.getPackageManager();
    PackageInfo packageInfo;
    try {
      packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      RumLogger.warning(TAG, "getAppVersion failed, err: %s", e.getMessage());
      return "";
    }
    // versionName can itself be null when the package declares none.
    return packageInfo.versionName;
  }

  public static boolean isMainProcess() {
    Context context = ApplicationHolder.getApplication();
    String processName = getProcessName();
    String packageName = context.getPackageName();

    // True only when the current process name equals the package name. Secondary processes such as
    // pkg:remote, and a null process name, give false.
    return !TextUtils.isEmpty(packageName) && TextUtils.equals(packageName, processName);
  }

  public static String getProcessName() {
    String processName = null;

    // From Android P the name comes straight from Application. Earlier versions look up this pid
    // in the running-process list, and null is returned when no entry matches.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      processName = Application.getProcessName();
    } else {
      Context context = ApplicationHolder.getApplication();
      int pid = android.os.Process.myPid();
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
      if (processInfoList != null && !processInfoList.isEmpty()) {
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : processInfoList) {
          if (pid == appProcessInfo.pid) {
            processName = appProcessInfo.processName;
            break;
          }
        }
      }
    }
    return processName;
  }

  /**
   * Process start time in nanoseconds on the Clock timeline.
   */
  public static long processStartTimeNanos() {
    // Subtracts the elapsed time since process start from the ClockSync.monotonicNanos timeline.
    // For example, 1500 ms elapsed at monotonic 10,000,000,000 gives 8,500,000,000. Below Android
    // N it falls back to ApplicationHolder.startTimeNanos.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      long millis = SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime();
      return ClockSync.monotonicNanos() - TimeUnit.MILLISECONDS.toNanos(millis);
    } else {
      return ApplicationHolder.startTimeNanos;
    }
  }

  /**
   * sampled with a rate in percent (0-100)
   */
  public static boolean shouldSample(double rate) {
    // Math.random is in [0,1), so a rate of 0 never samples, 100 or more always samples, and 25
    // samples about one call in four.
    return Math.random() * 100 < rate;
  }

  public static long nanosToMillis(Long nanos) {
    // Null or negative input gives -1. Otherwise integer division truncates, so 2,999,999 ns gives
    // 2 ms.
    if (nanos == null || nanos < 0) {
      return -1;
    }
    return nanos / 1000L / 1000;
  }

  /**
   * single-value headers as the multi-value map of a request
   */
  public static Map<String, List<String>> toMultiValueMap(Map<String, String> map) {
    // Each value becomes a one-element list; a null map gives an empty map, not null.
    Map<String, List<String>> result = new HashMap<>();
    if (map == null) {
      return result;
    }
    for (Map.Entry<String, String> entry : map.entrySet()) {
      List<String> values = new ArrayList<>();
      values.add(entry.getValue());
      result.put(entry.getKey(), values);
    }
    return result;
  }

  /**
   * Converts nested objects and arrays recursively. JSONObject.NULL becomes a real null, so the
   * result holds no org.json sentinel values.
   */
  public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
    if (json == null) return null;
    Map<String, Object> map = new HashMap<String, Object>();
    Iterator<String> keysItr = json.keys();
    while (keysItr.hasNext()) {
      String key = keysItr.next();
      Object value = json.get(key);
      if (value == JSONObject.NULL) {
        map.put(key, null);
      } else {
        if (value instanceof JSONArray) {
          value = jsonArrayToList((JSONArray) value);
        } else if (value instanceof JSONObject) {
          value = jsonToMap((JSONObject) value);
        }
        map.put(key, value);
      }
    }
    return map;
  }

  /**
   * Mirrors jsonToMap for each element, keeping index order.
   */
  public static List<Object> jsonArrayToList(JSONArray array) throws JSONException {
    if (array == null) return null;
    List<Object> list = new ArrayList<Object>();
    for (int i = 0; i < array.length(); i++) {
      Object value = array.get(i);
      if (value == JSONObject.NULL) {
        list.add(null);
      } else {
        if (value instanceof JSONArray) {
          value = jsonArrayToList((JSONArray) value);
        } else if (value instanceof JSONObject) {
          value = jsonToMap((JSONObject) value);
        }
        list.add(value);
      }
    }
    return list;
  }

  /**
   * Inverse of jsonToMap: a null becomes JSONObject.NULL, and nested Map and List values are
   * converted recursively. Other values go to JSONObject.put as they are, which throws
   * JSONException for values such as NaN or infinite doubles.
   */
  public static JSONObject mapToJson(Map<String, Object> map) throws JSONException {
    if (map == null) {
      return null;
    }
    JSONObject jsonObject = new JSONObject();
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      if (value == null) {
        jsonObject.put(key, JSONObject.NULL);
      } else {
        if (value instanceof Map) {
          Map<String, Object> subMap = (Map<String, Object>) value;
          jsonObject.put(key, mapToJson(subMap));
        } else if (value instanceof List) {
          List<Object> subList = (List<Object>) value;
          jsonObject.put(key, listToJsonArray(subList));
        } else {
          jsonObject.put(key, value);
        }
      }
    }
    return jsonObject;
  }

  /**
   * Applies the same rules as mapToJson to each list element.
   */
  public static JSONArray listToJsonArray(List<?> list) throws JSONException {
    if (list == null) {
      return null;
    }
    JSONArray jsonArray = new JSONArray();
    for (Object value : list) {
      if (value == null) {
        jsonArray.put(JSONObject.NULL);
      } else {
        if (value instanceof Map) {
          Map<String, Object> map = (Map<String, Object>) value;
          jsonArray.put(mapToJson(map));
        } else if (value instanceof List) {
          List<Object> subList = (List<Object>) value;
          jsonArray.put(listToJsonArray(subList));
        } else {
          jsonArray.put(value);
        }
      }
    }
    return jsonArray;
  }
}
