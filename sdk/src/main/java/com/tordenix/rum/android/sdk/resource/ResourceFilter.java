package com.tordenix.rum.android.sdk.resource;

import com.tordenix.rum.android.sdk.trace.TraceSpan;

import java.util.List;
import java.util.Map;

/**
 * 过滤接口类
 */
public interface ResourceFilter {
    /**
     * 是否忽略的URL
     *
     * @param url 忽略的URL
     */
    boolean isIgnoredUrl(String url);

    /**
     * 过滤操作放这
     * @param url 原始的url
     */
    FilterResult evaluateSampling(String url);

    /**
     * 从头部提取追踪上下文
     *
     * @param headers 请求或相应头
     * @param span    请求或响应追踪的span
     */
    boolean extractTraceContext(Map<String, List<String>> headers, TraceSpan span);
}
