package com.tordenix.rum.android.sdk.resource;

/**
 * 过滤结果
 */
public class FilterResult {
    /**
     * 是否需要采样
     */
    public boolean sampled = false;

    /**
     * 追踪协议：sw8 或 w3c
     */
    public String protocol = "";
}
