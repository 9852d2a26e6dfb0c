/*
 * Builds the sw8 trace header from a span and writes it through the setter under the key "sw8".
 * The value has eight dash-separated fields. The variable fields are Base64-encoded without
 * wrapping, and since the Base64 alphabet contains no dash, a field's content cannot split the
 * header.
 */
package com.tordenix.rum.android.sdk.propagation;

import android.util.Base64;

import com.tordenix.rum.android.sdk.base.LogMessageBuilder;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.trace.TraceSpan;
import com.tordenix.rum.android.sdk.utils.Utils;

import org.jetbrains.annotations.Nullable;

public class Sw8Injector implements Injector {

  public static final String SEPARATOR = "-";

  public String path;
  public String host;
  public Integer port;

  public Sw8Injector(String path, String host, Integer port) {

    this.path = path;
    this.host = host;
    this.port = port;
  }

  public static Sw8Injector of(String path, String host, Integer port) {
    return new Sw8Injector(path, host, port);
  }

  @Override
  public <C> void inject(@Nullable C carrier, Setter<C> setter, TraceSpan span) {
    // SkyWalking sw8 propagation header
    StringBuilder builder = LogMessageBuilder.newStringBuilder("1" + SEPARATOR);

    final String sw8 =
        builder
            .append(encode(span.getTraceId()))
            .append(SEPARATOR)
            .append(encode(span.getSpanId()))
            .append(SEPARATOR)
            .append("0")
            .append(SEPARATOR)
            .append(encode(Utils.getAppName(SdkConfig.AppConfigHolder.getInstance().getContext())))
            .append(SEPARATOR)
            .append(encode(Utils.getAppVersion(SdkConfig.AppConfigHolder.getInstance().getContext())))
            .append(SEPARATOR)
            .append(encode(this.path == null ? "/" : this.path))
            .append(SEPARATOR)
            .append(encode("0.0.0.0"))
            .toString();

    setter.set(carrier, "sw8", sw8);
  }

  /**
   * Inverse of encode: a null or empty input gives "", and otherwise Base64 is decoded into a
   * String using the platform default charset.
   */
  public final String decode(String value) {
    if (value == null || value.isEmpty()) {
      return "";
    }

    return new String(Base64.decode(value, Base64.NO_WRAP));
  }

  public final String encode(String value) {
    // A null value becomes an empty field, so the dash separators and field positions stay intact.
    if (value == null) {
      return "";
    }

    return Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
  }
}
