/*
 * Builds and reads an sw8 header that carries trace data across processes. inject joins eight
 * dash-separated fields: three from the current span context, a fixed "0", the app name and
 * version from Options, and the path and host:port passed to the constructor. extract turns the
 * header back into a remote span context. Each instance holds one request's path, host and port,
 * so getINSTANCE returns a new object on every call. fields reports no header names.
 */
package com.tordenix.rum.capture.resource.trace;

import android.util.Base64;

import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.utils.AppUtils;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.util.Collection;
import java.util.Collections;

/**
 * 跨进程传递追踪相关信息，此版本为skywalking v3版本
 */
public class SkywalkingV3TraceContextPropagator implements TextMapPropagator {
    private static final String SW8 = "sw8";
    private static final String SW8_SEPARATOR = "-";

    private String path;
    private String host;
    private Integer port;

    /**
     * 构造函数
     *
     * @param path    当前请求的http path
     * @param host    当前请求的http host
     * @param port    当前请求的http port
     */
    public SkywalkingV3TraceContextPropagator(String path, String host, Integer port) {
        this.path = path;
        this.host = host;
        this.port = port;
    }

    /**
     * 获取新实例，需传入path、host、port字段
     *
     * @return 新实例
     */
    public static SkywalkingV3TraceContextPropagator getINSTANCE(String path, String host, Integer port) {
        return new SkywalkingV3TraceContextPropagator(path, host, port);
    }

    @Override
    public Collection<String> fields() {
        return Collections.emptyList();
    }

    @Override
    public <C> void inject(Context context, C c, TextMapSetter<C> textMapSetter) {
        SpanContext spanContext = Span.fromContext(context).getSpanContext();
        // Without a valid span there is nothing to propagate, so the carrier is left untouched and
        // no header is set.
        if (!spanContext.isValid()) {
            return;
        }
        // Text fields are standard Base64, which has no '-' in its alphabet, so the separator
        // can't appear inside an encoded field.
        String sw8 = "";
        // 是否采样，1采样，0否
        sw8 += spanContext.isSampled() ? "1" : "0";
        sw8 += SW8_SEPARATOR;
        sw8 += this.base64Encode(spanContext.getTraceId());
        sw8 += SW8_SEPARATOR;
        sw8 += this.base64Encode(spanContext.getSpanId());
        sw8 += SW8_SEPARATOR;
        // parent span id，固定为0
        sw8 += "0";
        sw8 += SW8_SEPARATOR;
        // 收集监控的app的名称
        sw8 += this.base64Encode(AppUtils.getAppName(Options.getInstance().getContext()));
        sw8 += SW8_SEPARATOR;
        // 收集的app版本信息
        sw8 += this.base64Encode(AppUtils.getAppVersion(Options.getInstance().getContext()));
        sw8 += SW8_SEPARATOR;
        sw8 += this.base64Encode(path);
        sw8 += SW8_SEPARATOR;
        // 目标服务ip或域名:端口
        sw8 += this.base64Encode(host + ":" + port);

        textMapSetter.set(c, SW8, sw8);
    }

    @Override
    public <C> Context extract(Context context, C c, TextMapGetter<C> textMapGetter) {
        String sw8 = textMapGetter.get(c, SW8);
        if (sw8 == null) {
            // Nothing to extract from the carrier.
            return context.with(Span.wrap(SpanContext.getInvalid()));
        }
        // Only parts 0 to 2 are read back. A header with fewer than three parts makes the array
        // access throw.
        String[] spanArray = sw8.split(SW8_SEPARATOR);
        TraceFlags traceFlags = TraceFlags.getDefault();
        // Only the exact text "1" marks the trace as sampled; any other value keeps the default
        // flags.
        if (spanArray[0].equals("1")) {
            traceFlags = TraceFlags.getSampled();
        }
        return context.with(Span.wrap(SpanContext.createFromRemoteParent(
                base64Decode(spanArray[1]),
                base64Decode(spanArray[2]),
                traceFlags,
                TraceState.getDefault())));
    }

    /**
     * base64解码
     *
     * @param encodedStr base64编码字符串
     * @return 解码结果
     */
    private String base64Decode(String encodedStr) {
        // Empty or missing fields decode to "" without calling the decoder.
        if (encodedStr == null || encodedStr.isEmpty()) {
            return "";
        }
        byte[] result = Base64.decode(encodedStr, Base64.NO_WRAP);
        return new String(result);
    }

    /**
     * 将明文使用Base64进行编码
     *
     * @param decodedStr 明文
     * @return Base64编码结果
     */
    private String base64Encode(String decodedStr) {
        // A null value becomes an empty field, so the header keeps its eight-part layout.
        if (decodedStr == null) {
            return "";
        }
        return Base64.encodeToString(decodedStr.getBytes(), Base64.NO_WRAP);
    }
}
