package com.tordenix.rum.android.sdk.q0;

/**
 * 上报配置
 */
public class ReportConfig {
    /**
     * 上报间隔
     */
    public long flushInterval;
    /**
     * 单批最大条数
     */
    public long maxBatchCount;
}
