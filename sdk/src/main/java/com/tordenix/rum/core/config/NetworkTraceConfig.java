/*
 * Carries the network trace rules: request header rules, plus host allow and block lists of
 * HostRule. fastjson fills each of them from its own short JSON key.
 */
package com.tordenix.rum.core.config;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class NetworkTraceConfig {

    /**
     * Each list starts empty rather than null, so a freshly built object can be iterated without a
     * null check. The setters below store whatever list they receive, including null.
     */
    @JSONField(name = "utl")
    private List<RequestHeaderRule> requestHeaderRules = new ArrayList<>();

    @JSONField(name = "uwl")
    private List<HostRule> hostWhiteRules = new ArrayList<>();

    @JSONField(name = "ubl")
    private List<HostRule> hostBlackRules = new ArrayList<>();

    public NetworkTraceConfig() {
    }

    public List<RequestHeaderRule> getRequestHeaderRules() {
        return requestHeaderRules;
    }

    public void setRequestHeaderRules(List<RequestHeaderRule> requestHeaderRules) {
        this.requestHeaderRules = requestHeaderRules;
    }

    public List<HostRule> getHostWhiteRules() {
        return hostWhiteRules;
    }

    public void setHostWhiteRules(List<HostRule> hostWhiteRules) {
        this.hostWhiteRules = hostWhiteRules;
    }

    public List<HostRule> getHostBlackRules() {
        return hostBlackRules;
    }

    public void setHostBlackRules(List<HostRule> hostBlackRules) {
        this.hostBlackRules = hostBlackRules;
    }
}
