/*
 * Mutable holder for one HTTP post result: status code, error message, request id and body bytes,
 * all starting at zero or null until set.
 */
package com.tordenix.rum.config;

/**
 * The answer of {@link ConfigServerHttpTool#android_http_post}, read by the native config library.
 */
public class LogHttpResponse {
    private int statusCode;
    private String errorMessage;
    private String requestId;
    private byte[] body;

    public LogHttpResponse() {
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Error message and request id have setters only; no Java getter reads them here.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        // Keeps the array passed in, not a copy.
        this.body = body;
    }
}
