/*
 * Holds the outcome of an EventProcessor call in final fields. A success carries the value with a
 * null error; a failure carries the error message with a null value. Callers should check success
 * before reading either field.
 */
package com.tordenix.rum.android.sdk.processor;

/**
 * Processing result encapsulation class
 */
public class ProcessResult {
    public final boolean success;
    public final String error;
    public final String value;
    
    public ProcessResult(boolean success, String error, String value) {
        this.success = success;
        this.error = error;
        this.value = value;
    }
    
    public static ProcessResult success(String value) {
        return new ProcessResult(true, null, value);
    }
    
    public static ProcessResult failure(String error) {
        return new ProcessResult(false, error, null);
    }
    
    public boolean isSuccess() { return success; }
    public String getError() { return error; }
    public String getValue() { return value; }
}
