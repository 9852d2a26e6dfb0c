/*
 * Decides per URL whether a request is sampled, and reads incoming trace identifiers from headers.
 * isIgnoredUrl screens out the upload and config paths. evaluateSampling looks up the URL's host
 * among the configured tracking rules, draws a decision through applySampling and picks the trace
 * protocol. extractTraceContext copies a trace id and span id from a traceparent or sw8 header
 * into a TraceSpan. Only the first matching rule, or the first valid header, counts.
 */
package com.tordenix.rum.android.sdk.resource;

import android.text.TextUtils;
import android.util.Base64;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.trace.TraceSpan;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.q0.TrackingRule;
import com.tordenix.rum.capture.resource.customTrace.TraceIdGenerator;
import com.tordenix.rum.capture.resource.customTrace.TraceProtocol;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class ResourceUrlFilterHandler implements ResourceFilter {
    public static final String TAG = "ResourceUrlFilterHandler";

    public final SdkConfig context;

    public ResourceUrlFilterHandler(SdkConfig context) {
        this.context = context;
    }
    /**
     * 是否被忽略的URL
     * @param url 网址
     */
    @Override
    public boolean isIgnoredUrl(String url) {
        // Plain case-sensitive substring tests, so a match anywhere in the URL, including the
        // query, counts.
        return url.contains("/rum/mobile/upload") || url.contains("/RUM/config");
    }

    /**
     * 确认是否采样
     * @param urlString 单URL字符串（不是全部）
     */
    @Override
    public FilterResult evaluateSampling(String urlString) {
        URL url =null;
        // Starts unsampled with an empty protocol, and stays that way for a malformed URL, missing
        // configuration or no matching rule.
        FilterResult result = new FilterResult();
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            RumLogger.error(TAG, "url error: " + urlString, e);
            return result;
        }
        if (this.context.getAppConfig() == null || this.context.getAppConfig().getCaptureSettings() == null || this.context.getAppConfig().getCaptureSettings().getCaptures() == null) {
            return result;
        }

        List<TrackingRule> rules = this.context.getAppConfig().getCaptureSettings().getCaptures();
        int count = rules.size();
        // At most the first 200 rules are examined; later ones are ignored.
        if (rules.size() > 200) {
            count = 200;
        }

        TrackingRule rule;
        for (int i = 0; i < count; i++) {
            // A rule matches when its match type is "equals" in any case and its pattern equals
            // the URL host ignoring case; port, path and query play no part.
            rule = rules.get(i);
            if (rule == null) {
                continue;
            }

            //只支持equals比较
            if (rule.getMatchType().equalsIgnoreCase("equals") && url.getHost().equalsIgnoreCase(rule.getUrlPattern())) {
                result= applySampling(rule.getSamplingRate(), result);

                // The first listed protocol decides: "sw8" in any case gives "sw8", any other
                // value gives "w3c", and an empty or null list leaves the protocol empty.
                List<String> protocols = rule.getProtocols();
                if (protocols != null && protocols.size() > 0) {
                    String protocol = protocols.get(0);
                    result.protocol = protocol.equalsIgnoreCase("sw8") ? "sw8" : "w3c";
                }
                return result;
            }
        }
        return result;
    }

    /**
     * 从头部提取追踪上下文并写入 span
     * @param span 用于写入 traceId 与 spanId
     * @param headers 需要处理的头部，通过找一下两个头
     */
    @Override
    public boolean extractTraceContext(Map<String, List<String>> headers, TraceSpan span) {
        if (headers == null|| headers.isEmpty() || span == null) {
            return false;
        }

        // 遍历头部字段
        for (String key : headers.keySet()) {
            //只放两个头字段
            if (key.equalsIgnoreCase("traceparent") || key.equalsIgnoreCase("sw8")) {
                List<String> values = headers.get(key);
                if (values == null || values.isEmpty()) {
                    continue;
                }

                String value = values.get(0);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }

                // Both formats need at least four dash-separated parts, with the ids in parts 1
                // and 2; for a W3C traceparent of the form version-traceid-parentid-flags, those
                // are the trace id and parent id.
                String[] traceContext = value.split("-");
                if (traceContext.length  < 4) {
                    continue;
                }

                if(key.equalsIgnoreCase("sw8")) {
                    String traceID;
                    String spanID;
                    try {
                        // sw8 parts are Base64 text. Bad Base64 skips the header; otherwise the
                        // decoded bytes become Strings in the platform default charset before
                        // SkyWalking validation.
                        traceID = new String(Base64.decode(traceContext[1], Base64.NO_WRAP));
                        spanID = new String(Base64.decode(traceContext[2], Base64.NO_WRAP));
                    } catch (IllegalArgumentException ex) {
                        RumLogger.warning(TAG, "Failed to decode SW8 header: %s", ex.getMessage());
                        continue;
                    }
                    if (!TraceIdGenerator.isValidTraceId(traceID, TraceProtocol.SKYWALKING) || !TraceIdGenerator.isValidSpanId(spanID, TraceProtocol.SKYWALKING)) {
                        continue;
                    }
                    span.setTraceId(traceID);
                    span.setSpanId(spanID);
                    return  true;
                }

                // traceparent parts are used as they are and checked against W3C rules; a failing
                // check moves on to the next header.
                String traceID = traceContext[1];
                String spanID = traceContext[2];
                if (!TraceIdGenerator.isValidTraceId(traceID, TraceProtocol.W3C) || !TraceIdGenerator.isValidSpanId(spanID, TraceProtocol.W3C)) {
                    continue;
                }
                span.setTraceId(traceID);
                span.setSpanId(spanID);
                return true;
            }
        }
        return false;
    }

    /**
     * 进行采样，采样率越高可能性越大
     * @param samplingRate 采样率，最大100
     * @param result 写入采样结果
     */
    public final FilterResult applySampling(double samplingRate, FilterResult result) {
        // Example: a rate of 25 samples when the random integer 0–99 is below 25, about one call
        // in four. A rate of 100 or more always samples, and 0 or less never does.
        boolean shouldSample = true;
        if (samplingRate < 100) {
            int randomNumber = (int) (Math.random() * 100);
            if (randomNumber < samplingRate) {
                shouldSample =  true;
            } else {
                shouldSample =  false;
            }
        }
        result.sampled = shouldSample;
        return result;
    }

}
