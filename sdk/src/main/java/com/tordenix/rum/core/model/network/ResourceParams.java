/*
 * Serializable bag of raw request and response details. String fields default to "", and
 * responseContentLength and resourceStatus default to 0. The four header maps and property default
 * to null, so readers must check them before use.
 */
package com.tordenix.rum.core.model.network;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * description：网络资源的参数类
 */
public class ResourceParams implements Serializable {
    private static final long serialVersionUID = -6754613902596416988L;
    public String url = "";
    public String requestHeader = "";
    public String responseHeader = "";
    public Map<String, List<String>> requestHeaderMap;
    public Map<String, List<String>> responseHeaderMap;
    /**
     * Holds Object values, unlike the String-list header maps above.
     */
    public Map<String, Object> filteredRequestHeaders;
    public Map<String, Object> filteredResponseHeaders;
    public String responseConnection = "";
    public String responseContentType = "";
    public long responseContentLength = 0;
    public String resourceMethod = "";
    public String responseBody = "";
    public String requestBody = "";
    public int resourceStatus = 0;
    public String requestErrorStack = "";
    public String requestErrorMsg = "";
    public String protocolVersion = "";
    public HashMap<String, Object> property;
}
