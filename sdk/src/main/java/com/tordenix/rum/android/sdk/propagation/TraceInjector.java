/*
 * Adds trace headers to a request or connection through a Carrier adapter. It creates a carrier,
 * writes the protocol-specific headers from the span, adds a tracestate header, and then unwraps
 * the carrier back into the caller's type.
 */
package com.tordenix.rum.android.sdk.propagation;

import android.net.Uri;

import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.trace.TraceSpan;

public class TraceInjector {
  public static final String TAG = "TraceInjector";

  public interface Carrier {
    <T> T newCarrier();

    <T> T unwrap(T carrier);

    <T> void putHeader(T carrier, String key, String value);
  }

  public static <T> T injectHeaders(
      T requestOrConnection,
      final Uri uri,
      TraceSpan span,
      String usingTraceProtocol,
      Carrier accessor) {

    final Object carrier = accessor.newCarrier();

    Injector injector;
    // The protocol must be non-null, because switching on a null String throws a
    // NullPointerException. Only "sw8" selects Sw8Injector, which receives the full URI string as
    // its path; any other value uses DefaultInjector.
    switch (usingTraceProtocol) {
      case "sw8":
        final String path = uri.toString();
        final String host = uri.getHost();
        final Integer port = uri.getPort();
        injector = Sw8Injector.of(path, host, port);
        break;
      default:
        injector = DefaultInjector.create();
        break;
    }


    injector.inject(carrier, (c, key, value) -> accessor.putHeader(c, key, value), span);


    final String rumVersion = "0.0.0.99-SNAPSHOT";
    final String appName = SdkConfig.AppConfigHolder.getInstance().getAppName();
    // tracestate carries the fixed SDK version string and the configured app name, and is added
    // whichever injector ran.
    final String tracestate = String.format("alibabacloud_rum=Android/%s/%s_APK", rumVersion, appName);
    accessor.putHeader(carrier, "tracestate", tracestate);

    // An unchecked cast; the caller gets whatever unwrap returns for the carrier.
    return (T) accessor.unwrap(carrier);
  }
}
