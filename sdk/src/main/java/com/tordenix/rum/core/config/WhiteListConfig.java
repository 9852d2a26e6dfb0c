package com.tordenix.rum.core.config;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * host 白名单
 *
 * @ClassName: WHITELISTCONFIG
 */
public class WhiteListConfig {

    /**
     * host white list
     */
    @JSONField(name = "hr")
    private String[] hostRules;

    /**
     * path rules
     */
    @JSONField(name = "pr")
    private String[] pathRule;
}
