/*
 * Compile-time constants shared inside the SDK: a debug switch, a network capture module id and a
 * channel name.
 */
package com.tordenix.rum.android.sdk.r;

/**
 * 存放一些 SDK 内部使用的常量
 */
public final class SdkConstants {
    public static final boolean DEBUG = false;

    /**
     * HttpUrlConnection 网络捕获模块标识
     */
    public static final String NETWORK_CAPTURE_MODULE = "com.tordenix.rum.capture.network.httpurlconnection";

    /**
     * 分发渠道
     */
    public static final String DISTRIBUTE_CHANNEL = "distribute";
}
