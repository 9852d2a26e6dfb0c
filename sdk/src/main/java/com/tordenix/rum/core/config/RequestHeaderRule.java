package com.tordenix.rum.core.config;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Request header strategy, when the specified header supports X-B3, request headers are added automatically
 *
 * @ClassName: REQUESTHEADERRULE
 */
public class RequestHeaderRule {

    /**
     * Each rule carries its own sampling rate, separate from CaptureConfig's. The "rh" keys are
     * what fastjson matches, so edit field names freely but not these annotation values.
     */
    @JSONField(name = "rhsr")
    private int samplingRate;
    @JSONField(name = "rhk")
    private String headerKey; // the specified request header name supports X-B3
    @JSONField(name = "rht")
    private int type; //0 from APM，1 from Server
    @JSONField(name = "rhv")
    private String headerValue;//specified request header value

    public RequestHeaderRule() {
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public String getHeaderKey() {
        return headerKey;
    }

    public void setHeaderKey(String headerKey) {
        this.headerKey = headerKey;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getHeaderValue() {
        return headerValue;
    }

    public void setHeaderValue(String headerValue) {
        this.headerValue = headerValue;
    }
}
