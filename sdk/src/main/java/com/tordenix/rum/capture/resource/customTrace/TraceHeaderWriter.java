/*
 * Builds the trace-propagation header for a TraceContext and attaches it to outgoing requests. W3C
 * contexts produce a "traceparent" header and SkyWalking contexts produce an "sw8" header. The
 * header is added to either an OkHttp Request.Builder or an HttpURLConnection, and a header the
 * caller already set is never overwritten. The SkyWalking value reads the app name and version
 * through SdkConfig.AppConfigHolder's context, so that holder must be set up before a SkyWalking
 * header is built.
 */
package com.tordenix.rum.capture.resource.customTrace;

import android.util.Base64;

import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.android.sdk.core.SdkConfig;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

public class TraceHeaderWriter {

    /**
     * Returns a map holding the one header name and value that matches the context's protocol.
     */
    public static Map<String, String> generateHeaders(TraceContext traceContext) {
        Map<String, String> headers = new HashMap<>();
        
        switch (traceContext.getProtocol()) {
            case W3C:
                headers.put("traceparent", generateW3CTraceParent(traceContext));
                break;
            case SKYWALKING:
                headers.put("sw8", generateSkyWalkingHeader(traceContext));
                break;
        }
        
        return headers;
    }

    /**
     * Returns only the header value, without its name. The default branch returns null.
     */
    public static String generateSingleHeader(TraceContext traceContext) {
        switch (traceContext.getProtocol()) {
            case W3C:
                return generateW3CTraceParent(traceContext);
            case SKYWALKING:
                return generateSkyWalkingHeader(traceContext);
            default:
                return null;
        }
    }

    public static String generateW3CTraceParent(TraceContext context) {
        // The sampled flag becomes two lowercase hex digits: 1 gives "01" and 0 gives "00". A
        // result therefore looks like "00-<32 hex trace id>-<16 hex span id>-01", with the version
        // field fixed at "00".
        String sampledHex = String.format("%02x", context.getSampled());
        return String.format("00-%s-%s-%s", 
            context.getTraceId(),
            context.getSpanId(),
            sampledHex
        );
    }

    public static String generateSkyWalkingHeader(TraceContext context) {
        // Any nonzero sampled value collapses to "1"; for example, 3 becomes "1".
        String sampled = String.valueOf(context.getSampled() == 0 ? 0 : 1);
        String traceId = base64Encode(context.getTraceId());
        String segmentId = base64Encode(context.getSpanId());
        // The context's span id is sent as the segment id, and the span index within that segment
        // is always "0".
        String spanId = "0";
        String serviceName = base64Encode(Utils.getAppName(SdkConfig.AppConfigHolder.getInstance().getContext()));
        String instanceId = base64Encode(Utils.getAppVersion(SdkConfig.AppConfigHolder.getInstance().getContext()));
        String endpoint = base64Encode("/");
        String address = base64Encode("0.0.0.0");
        
        // Joins the eight fields with '-'. Standard Base64 output uses only letters, digits, '+',
        // '/' and '=', so the dashes stay unambiguous field separators.
        return String.format("%s-%s-%s-%s-%s-%s-%s-%s",
            sampled, traceId, segmentId, spanId,
            serviceName, instanceId, endpoint, address
        );
    }

    public static void setTraceHeaders(Request.Builder requestBuilder, TraceContext traceContext) {
        Map<String, String> headers = generateHeaders(traceContext);
        // Builds the request only to read the headers already present. Without this check,
        // addHeader would append a second value next to a caller's existing header.
        Request currentRequest = requestBuilder.build();
        
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (currentRequest.header(header.getKey()) == null) {
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }
    }

    public static void setTraceHeaders(HttpURLConnection connection, TraceContext traceContext) {
        Map<String, String> headers = generateHeaders(traceContext);
        
        for (Map.Entry<String, String> header : headers.entrySet()) {
            try {
                // A header is set only when the connection lacks it. setRequestProperty throws
                // IllegalStateException once the connection is open; the catch then skips that
                // header and the loop moves on to the next one.
                if (connection.getRequestProperty(header.getKey()) == null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            } catch (IllegalStateException e) {
                // the connection is already established; headers can no longer be set
            }
        }
    }

    /**
     * A null input becomes an empty string, so a missing app name leaves an empty field between
     * two dashes. NO_WRAP keeps line breaks out of the header value.
     */
    private static String base64Encode(String value) {
        if (value == null) {
            return "";
        }
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
