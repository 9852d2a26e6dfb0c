/*
 * Serializable record of one captured network resource, whose public fields are written directly.
 * Text fields start empty and measured numbers start at -1. The header maps, property and snapshot
 * start as empty maps, while timingData, traceId and the session and view fields start null.
 */
package com.tordenix.rum.core.model.network;

import com.tordenix.rum.android.sdk.clock2.ClockSync;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * description：网络资源的bean类 ， 用于呈现采集到的网络数据
 */
public class ResourceBean implements Serializable {
    private static final long serialVersionUID = -2053581915737330528L;
    public String url = "";
    public String urlHost = "";
    public String urlProtocol = "";
    public String urlProtocolVersion = "";
    public String urlPath = "";
    public String resourceType = "";
    /**
     * Defaults to "api" until another type is assigned.
     */
    public String type = "api";
    public String requestHeader = "";
    public Map<String, List<String>> requestHeaderMap = new HashMap<>();
    public String responseHeader = "";
    public Map<String, List<String>> responseHeaderMap = new HashMap<>();
    public String responseConnection = "";
    public String responseContentType = "";
    public String resourceMethod = "";
    public String resourceUrlQuery = "";
    public String errorStack = "";
    public String errorMsg = "";
    public int resourceStatus = 0;
    /**
     * Starts at 1, so a bean counts as successful unless this is changed.
     */
    public int success = 1;
    public long resourceSize = -1;
    public long resourceLoad = -1;
    public long resourceDNS = -1;
    public long resourceConnect = -1;
    public long resourceSSL = -1;
    public long resourceRedirect = -1;
    public long resourceTTFB = -1;
    public long resourceTrans = -1;
    public long resourceFirstByte = -1;
    public Integer resourceHostPort = 80;


    /**
     * Read from ClockSync when the bean is constructed, so creating the bean marks the start;
     * endTime stays -1 until it is assigned.
     */
    public long startTime = ClockSync.monotonicNanos();

    public long endTime = -1;
    public String sessionId;
    public String viewId;
    public String viewReferrer;
    public String viewName;

    public HashMap<String, Object> property = new HashMap<>();

    public boolean netStateSet = false;

    public boolean contentSet = false;


    public long responseBodySize = 0;

    public String traceId;

    public Map<String, Object> timingData;

    public Map<String, Object> snapshot = new HashMap<>();


}
