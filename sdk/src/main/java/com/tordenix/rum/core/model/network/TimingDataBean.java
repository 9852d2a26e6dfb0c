/*
 * Holds one network resource's timing and size values, following the browser Resource Timing field
 * names, plus an extra request body size. Every value is a nullable object, so an unset field can
 * be told apart from zero. toMap turns the set fields into a map whose keys equal the field names,
 * leaving out every null field.
 */
package com.tordenix.rum.core.model.network;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TimingDataBean implements Serializable {
    /**
     * The fixed id keeps serialized instances readable across builds, as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = -3153998143775199718L;
    /** 标准定义
     *  资源的 URL。
     * */
    public String name;

    /** 标准定义
     *  返回资源完成时间和开始时间的差值。
     * */
    public Long duration;

    /** 标准定义
     *  initiatorType 属性返回初始化该资源的类型
     * */
    public String initiatorType;

    /** 标准定义
     *  nextHopProtocol 属性返回下一跃点协议
     * */
    public String nextHopProtocol;

    /** 标准定义
     *  workerStart 属性在 Service Worker 线程启动之前返回一个时间戳
     * */
    public Long workerStart;

    /** 标准定义
     *  redirectStart 属性返回经过的第一次重定向，开始获取某个资源时的一个时间戳
     * */
    public Long redirectStart;

    /** 标准定义
     *  redirectEnd 属性返回最后一次重定向期间接收到最后字节时的一个时间戳
     * */
    public Long redirectEnd;

    /** 标准定义
     *  fetchStart 属性返回用户代理开始检查相关缓存之前的一个时间戳
     * */
    public Long fetchStart;

    /** 标准定义
     *  domainLookupStart 属性返回域名查询开始时的一个时间戳
     * */
    public Long domainLookupStart;

    /** 标准定义
     *  domainLookupEnd 属性访问域名查询结束后的一个时间戳
     * */
    public Long domainLookupEnd;

    /** 标准定义
     *  connectStart 属性返回服务器会话开始时的一个时间戳
     * */
    public Long connectStart;

    /** 标准定义
     *  connectEnd 属性返回服务器会话建立完成时的一个时间戳
     * */
    public Long connectEnd;

    /** 标准定义
     *  secureConnectionStart 属性返回开始 SSL 握手前的一个时间戳
     * */
    public Long secureConnectionStart;

    /** 标准定义
     *  requestStart 属性返回开始请求资源之前的一个时间戳
     * */
    public Long requestStart;

    /** 标准定义
     * responseStart 属性返回从服务器、缓存或本地资源响应接收到第一个字节时的一个时间戳
     * */
    public Long responseStart;

    /** 标准定义
     * responseEnd 属性返回接收到最后一个字节 (被传输的资源) 或关闭连接之前的一个时间戳 (两者发生在首位)
     * */
    public Long responseEnd;

    /** 标准定义
     * transferSize 属性返回获取资源的大小（以八位字节为单位）。该大小包括响应头字段加上消息主体。
     * */
    public Long transferSize;

    /** 标准定义
     * encodedBodySize 属性返回接收到的消息正文（在删除任何应用内容编码之前）的大小（以八位字节为单位）。
     * */
    public Long encodedBodySize;

    /** 标准定义
     * decodedBodySize 属性返回接收到的消息正文（在删除任何应用内容编码之后）的大小（以八位字节为单位）
     * */
    public Long decodedBodySize;

    /** 标准定义
     * serverTiming 属性返回服务器计时信息。
     * */
    public String[] serverTiming;

    /**
     * Entry kind name; it carries no standard comment, but toMap exports it like the other fields.
     */
    public String entryType;
    /**
     * Start timestamp of the entry; toMap puts it under the key "startTime" when it is set.
     */
    public Long startTime;

    /**自定义*/
    public Long requestBodySize;

    /**
     * Builds a new HashMap on every call, so changing the result does not touch the bean. A bean
     * with only name "a" and duration 120 yields a two-entry map {name=a, duration=120}; a bean
     * with no fields set yields an empty map. Because HashMap keeps no order, the order of the
     * checks below does not affect the output.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        // Each check skips a null field, so the key is absent rather than mapped to null; keys
        // match the field names exactly.
        if (name != null) {
            map.put("name", name);
        }
        if (entryType != null) {
            map.put("entryType", entryType);
        }

        if (startTime != null) {
            map.put("startTime", startTime);
        }

        if (duration != null) {
            map.put("duration", duration);
        }

        if (initiatorType != null) {
            map.put("initiatorType", initiatorType);
        }

        if (nextHopProtocol != null) {
            map.put("nextHopProtocol", nextHopProtocol);
        }

        if (workerStart != null) {
            map.put("workerStart", workerStart);
        }

        if (redirectStart != null) {
            map.put("redirectStart", redirectStart);
        }

        if (redirectEnd != null) {
            map.put("redirectEnd", redirectEnd);
        }

        if (fetchStart != null) {
            map.put("fetchStart", fetchStart);
        }

        if (domainLookupStart != null) {
            map.put("domainLookupStart", domainLookupStart);
        }

        if (domainLookupEnd != null) {
            map.put("domainLookupEnd", domainLookupEnd);
        }

        if (connectStart != null) {
            map.put("connectStart", connectStart);
        }

        if (connectEnd != null) {
            map.put("connectEnd", connectEnd);
        }

        if (secureConnectionStart != null) {
            map.put("secureConnectionStart", secureConnectionStart);
        }

        if (requestStart != null) {
            map.put("requestStart", requestStart);
        }

        if (responseStart != null) {
            map.put("responseStart", responseStart);
        }

        if (responseEnd != null) {
            map.put("responseEnd", responseEnd);
        }

        if (transferSize != null) {
            map.put("transferSize", transferSize);
        }

        if (encodedBodySize != null) {
            map.put("encodedBodySize", encodedBodySize);
        }

        if (decodedBodySize != null) {
            map.put("decodedBodySize", decodedBodySize);
        }

        // The array itself is placed in the map, not a copy, so later changes to it show through
        // the map.
        if (serverTiming != null) {
            map.put("serverTiming", serverTiming);
        }

        if (requestBodySize != null) {
            map.put("requestBodySize", requestBodySize);
        }

        // The keys present are exactly the fields that were non-null at the time of the call.
        return map;
    }
}
