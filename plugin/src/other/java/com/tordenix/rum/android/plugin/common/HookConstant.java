/*
 * Slash-separated internal names of networking classes (URL connections, a Cronet engine builder,
 * OkHttp 3 and 2 clients, an OpenTelemetry HTTP exporter), together with the SDK's tracking class.
 */
package com.tordenix.rum.android.plugin.common;

public class HookConstant {
    // FOR RUM COMMON CONSTANT
    public static final String ALIBABACLOUD_RUM_TRACK_CLASS = "com/tordenix/rum/android/sdk/track/TrackInstrument";
    public static final String CLASS_NAME_RUL_CONNECTION = "java/net/URLConnection";
    public static final String CLASS_NAME_HTTP_RUL_CONNECTION = "java/net/HttpURLConnection";
    /**
     * The $ marks Builder as a nested class of ExperimentalCronetEngine in internal-name form.
     */
    public static final String CLASS_NAME_ORG_CHROMIUM_NET_EXPERIMENTAL_CRONET_ENGINE =
            "org/chromium/net/ExperimentalCronetEngine$Builder";
    public static final String CLASS_NAME_OKHTTP_CLIENT = "okhttp3/OkHttpClient";
    public static final String CLASS_NAME_OKHTTP_BUILDER = "okhttp3/OkHttpClient$Builder";
    public static final String CLASS_NAME_OKHTTP2_CLIENT = "com/squareup/okhttp/OkHttpClient";
    public static final String CLASS_NAME_OTEL_HTTP_EXPORTER = "io/opentelemetry/exporter/internal/http/HttpExporter";

    // other prefix

    public static final String IGNORE_ANNOTATION = "/IgnoreAOP";

}
