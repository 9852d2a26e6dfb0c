package com.tordenix.rum.core.config;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * network strategy config
 *
 * @ClassName: NETWORKSTRATEGYCONFIG
 */
public class NetworkStrategyConfig {
    /**
     * 0、fasle，1、相似页面策略
     */
    @JSONField(name = "fc")
    private int collectorType;

    /**
     * host 白名单
     */
    @JSONField(name = "wl")
    private WhiteListConfig whiteListModel;
}
