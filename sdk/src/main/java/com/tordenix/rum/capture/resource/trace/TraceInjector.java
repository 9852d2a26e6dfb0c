package com.tordenix.rum.capture.resource.trace;

import android.net.Uri;

import com.tordenix.rum.core.BuildConfig;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.utils.AppUtils;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapPropagator;

/**
 * 跨进程传播调用链结构的类
 */
public class TraceInjector {
    private final static String TAG = "TraceInjector";

    /**
     * 将trace信息注入到自定义的某中类中，回调结构类中的所有信息设置匿名类
     *
     * @param carrier      需要插入header、tag等的类，一般为invocation或request
     * @param uri          当前请求的uri
     * @param span         当前tracer的Span
     * @param callbackType trace回调方式类型
     * @param callback     设置trace回调
     * @return 属性设置后的实例
     */
    public static <T> T inject(T carrier, Uri uri, Span span, String callbackType, InjectCallback callback) {
        // The propagator writes the ids of the passed span, not of whatever span is current on
        // this thread.
        Context context = Context.current().with(Span.wrap(span.getSpanContext()));
        // Headers go onto the builder from prepare(), and create() turns that builder into the
        // returned object.
        T carrierBuilder = callback.prepare();
        // trace injector
        TextMapPropagator injector;
        // "skywalking" selects the SkyWalking propagator, and any other value uses W3C. A null
        // type throws NullPointerException in the string switch.
        switch (callbackType) {
            case "skywalking":
                injector = SkywalkingV3TraceContextPropagator.getINSTANCE(uri.toString(), uri.getHost(), uri.getPort());
                break;
            default:
                injector = W3CTraceContextPropagator.getInstance();
                break;
        }
        injector.inject(context, carrierBuilder, callback::set);
        // set trace state
        callback.set(carrierBuilder, "tracestate", String.format("alibabacloud_rum=Android/%s/%s_NSURLSession", AppUtils.getAppName(Options.getInstance().getContext()), BuildConfig.RUM_ANDROID_SDK_VERSION));

        return callback.create(carrierBuilder);
    }

    public interface InjectCallback {
        /**
         * 准备某类的builder
         *
         * @return 某类的builder对象
         */
        <T> T prepare();

        /**
         * 设置字段
         *
         * @param builder 某类的builder
         * @param name    字段名称
         * @param value   字段值
         */
        <T> void set(T builder, String name, String value);

        /**
         * 创建某类的实例
         *
         * @param builder 某类的builder对象
         * @return 创建的实例
         */
        <T> T create(T builder);
    }
}
