/*
 * Holds the timestamps of one network call, where -1 means a phase was not recorded, and derives
 * phase durations from them. Each duration getter returns end minus start only when both are
 * positive and end is later, otherwise 0, so missing or out-of-order stamps never give negative
 * values. toTimingMap exports only the positive stamps under fixed key names, plus requestType and
 * the total duration when they are present.
 */
package com.tordenix.rum.core.model.network;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * description：网络时序
 */
public class NetStatusBean implements Serializable {

    private static final long serialVersionUID = -5525550931491637661L;
    //拦截请求开始时间
    public long fetchStartTime = -1;
    //请求发送前实际时间
    public long requestStartTime = -1;
    //tcp 连接时间
    public long tcpStartTime = -1;
    public long tcpEndTime = -1;
    //dns
    public long dnsStartTime = -1;
    public long dnsEndTime = -1;
    //首字节返回时间
    public long responseStartTime = -1;
    //最后字节返回时间
    public long responseEndTime = -1;
    //SSL
    public long sslStartTime = -1;
    public long sslEndTime = -1;
    /**
     * isConnectionReused reads this together with the DNS and TCP start stamps.
     */
    public long connectionAcquiredTime = -1;

    public long firstCallStartTime = -1;
    public long requestHeadersEndTime = -1;
    public long requestBodyStartTime = -1;
    public long requestBodyEndTime = -1;
    public long responseHeadersEndTime = -1;
    public long responseBodyStartTime = -1;
    public long callEndTime = -1;
    public long connectionReleasedTime = -1;
    /**
     * Stays 0 unless redirects are counted; getRedirectTime and the redirect keys in toTimingMap
     * require it to be above 0.
     */
    public int redirectCount = 0;


    /**
     * Null by default, unlike the timing fields.
     */
    public HashMap<String, Object> property;

    /**
     * Empty and port 80 are the defaults until a host and port are assigned.
     */
    public String requestHost = "";


    public Integer requestPort = 80;

    public long getConnectDuration() {
        if (this.tcpEndTime > this.tcpStartTime && this.tcpEndTime > 0 && this.tcpStartTime > 0) {
            return this.tcpEndTime - this.tcpStartTime;
        }
        return 0;
    }


    /**
     * Subtracts the SSL span from the full connect span: connect from 100 to 180 with SSL from 130
     * to 170 gives 80 minus 40, which is 40. When SSL is not shorter, it returns 0.
     */
    public long getTcpTime() {
        long ssl = getSSLTime();
        long connect = getConnectDuration();
        if (connect > ssl) {
            return connect - ssl;
        } else {
            return 0;
        }
    }


    public long getDNSTime() {
        if (this.dnsEndTime > this.dnsStartTime && this.dnsEndTime > 0 && this.dnsStartTime > 0) {
            return this.dnsEndTime - this.dnsStartTime;
        }
        return 0;
    }

    /**
     * 从第一个字节到结束
     */
    public long getResponseTime() {
        if (this.responseEndTime > this.responseStartTime && this.responseEndTime > 0 && this.responseStartTime > 0) {
            return this.responseEndTime - this.responseStartTime;
        }
        return 0;
    }

    /**
     * 从请求开始到首字节返回
     */
    public long getTTFB() {
        if (this.responseStartTime > this.requestStartTime && this.responseStartTime > 0 && this.requestStartTime > 0) {
            return this.responseStartTime - this.requestStartTime;
        }
        return 0;
    }

    /**
     * use getTTFB
     */
    @Deprecated
    public long getFirstByteTime() {
        return getTTFB();
    }


    /**
     * Measures from firstCallStartTime to fetchStartTime: with one redirect, 1000 and 1250 give
     * 250. With no redirects it returns 0.
     */
    public long getRedirectTime() {
        if (redirectCount > 0 && this.fetchStartTime > this.firstCallStartTime && this.firstCallStartTime > 0) {
            return this.fetchStartTime - this.firstCallStartTime;
        } else {
            return 0;
        }
    }

    /**
     * 判断连接是否复用
     */
    public boolean isConnectionReused() {
        // A connection acquired with no DNS or TCP start stamp means no new connection was opened
        // here, so it counts as reused.
        if (this.connectionAcquiredTime > 0 && this.dnsStartTime <= 0 && this.tcpStartTime <= 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Total span from fetchStartTime to responseEndTime; toTimingMap exports it as duration.
     */
    public long getHoleRequestTime() {
        if (responseEndTime > fetchStartTime && responseEndTime > 0 && fetchStartTime > 0) {
            return responseEndTime - fetchStartTime;
        }
        return 0;
    }


    public long getSSLTime() {
        if (sslEndTime > sslStartTime && sslEndTime > 0 && sslStartTime > 0) {
            return sslEndTime - sslStartTime;
        }
        return 0;
    }

    private String requestType;

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    /**
     * Keys follow each phase rather than the field name: fetchStartTime is callStart,
     * requestStartTime is requestHeadersStart, responseStartTime is responseHeadersStart and
     * responseEndTime is responseBodyEnd.
     */
    public Map<String, Object> toTimingMap() {
        Map<String, Object> timingDataMap = new HashMap<>();
        if (requestType != null && !requestType.isEmpty()) {
            timingDataMap.put("requestType", requestType);
        }

        //hole request duration
        long duration = this.getHoleRequestTime();
        if (duration > 0) {
            timingDataMap.put("duration", duration);
        }

        // redirectEnd is written only together with redirectStart, so the map never has a redirect
        // end without a start.
        if (redirectCount > 0 && firstCallStartTime > 0) {
            timingDataMap.put("redirectStart", firstCallStartTime);
            if (fetchStartTime > 0) {
                timingDataMap.put("redirectEnd", fetchStartTime);
            }
        }

        if (fetchStartTime > 0) {
            timingDataMap.put("callStart", fetchStartTime);
        }

        if (dnsStartTime > 0) {
            timingDataMap.put("dnsStart", dnsStartTime);
        }

        if (dnsEndTime > 0) {
            timingDataMap.put("dnsEnd", dnsEndTime);
        }

        if (tcpStartTime > 0) {
            timingDataMap.put("connectStart", tcpStartTime);
        }

        if (tcpEndTime > 0) {
            timingDataMap.put("connectEnd", tcpEndTime);
        }

        if (sslStartTime > 0) {
            timingDataMap.put("secureConnectStart", sslStartTime);
        }

        if (sslEndTime > 0) {
            timingDataMap.put("secureConnectEnd", sslEndTime);
        }

        if (connectionAcquiredTime > 0) {
            timingDataMap.put("connectionAcquired", connectionAcquiredTime);
        }

        if (connectionReleasedTime > 0) {
            timingDataMap.put("connectionReleased", connectionReleasedTime);
        }

        if (requestStartTime > 0) {
            timingDataMap.put("requestHeadersStart", requestStartTime);
        }

        if (requestHeadersEndTime > 0) {
            timingDataMap.put("requestHeadersEnd", requestHeadersEndTime);
        }
        if (requestBodyStartTime > 0) {
            timingDataMap.put("requestBodyStart", requestBodyStartTime);
        }

        if (requestBodyEndTime > 0) {
            timingDataMap.put("requestBodyEnd", requestBodyEndTime);
        }

        if (responseStartTime > 0) {
            timingDataMap.put("responseHeadersStart", responseStartTime);
        }

        if (responseHeadersEndTime > 0) {
            timingDataMap.put("responseHeadersEnd", responseHeadersEndTime);
        }

        if (responseBodyStartTime > 0) {
            timingDataMap.put("responseBodyStart", responseBodyStartTime);
        }

        if (responseEndTime > 0) {
            timingDataMap.put("responseBodyEnd", responseEndTime);
        }

        if (callEndTime > 0) {
            timingDataMap.put("callEnd", callEndTime);
        }
        return timingDataMap;
    }
}
