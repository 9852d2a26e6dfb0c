/*
 * Holds one Java crash record (exception details, thread, time, session, view, user and network
 * fields) and converts it to and from a flat JSON string whose keys match the field names. toJson
 * and fromJson must change together, since each reads or writes the same fifteen keys.
 */
package com.tordenix.rum.android.sdk.javacrash;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashInfo {

    public String exceptionMessage;
    public String exceptionStacktrace;
    public String exceptionType;
    /**
     * Boxed, so it is null on a newly built object, but fromJson always fills it, with 0 when the
     * key is absent.
     */
    public Long threadId;
    public String threadName;

    /**
     * Read and written by both getTimestamp/setTimestamp and getTimestampMs/setTimestampMs; the
     * two pairs share this one field.
     */
    public long timestamp;
    public String sessionId;
    /**
     * viewId and the fields below it have no accessors and are read and written directly.
     */
    public String viewId;

    public String viewName;

    public String userId;
    public String userName;
    public String userTags;
    public String properties;
    public String netIp;
    public String netType;

    public static CrashInfo fromJson(String json) {
        // A null input returns null instead of throwing; malformed JSON also returns null through
        // the catch below.
        if(json == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            CrashInfo crashInfo = new CrashInfo();
            // optString returns an empty string for a missing key and optLong returns 0, so absent
            // fields come back as "" or 0, never as null.
            crashInfo.exceptionMessage = jsonObject.optString("exceptionMessage");
            crashInfo.exceptionStacktrace = jsonObject.optString("exceptionStacktrace");
            crashInfo.exceptionType = jsonObject.optString("exceptionType");
            crashInfo.threadId = jsonObject.optLong("threadId");
            crashInfo.threadName = jsonObject.optString("threadName");
            crashInfo.timestamp = jsonObject.optLong("timestamp");
            crashInfo.sessionId = jsonObject.optString("sessionId");
            crashInfo.viewId = jsonObject.optString("viewId");
            crashInfo.viewName = jsonObject.optString("viewName");
            crashInfo.userId = jsonObject.optString("userId");
            crashInfo.userName = jsonObject.optString("userName");
            crashInfo.userTags = jsonObject.optString("userTags");
            crashInfo.properties = jsonObject.optString("properties");
            crashInfo.netIp = jsonObject.optString("netIp");
            crashInfo.netType = jsonObject.optString("netType");
            return crashInfo;
        } catch (JSONException e) {
            return null;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public String getExceptionStacktrace() {
        return exceptionStacktrace;
    }

    public void setExceptionStacktrace(String exceptionStacktrace) {
        this.exceptionStacktrace = exceptionStacktrace;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public Long getThreadId() {
        return threadId;
    }

    public void setThreadId(Long threadId) {
        this.threadId = threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void setTimestampMs(long crashTime) {
        this.timestamp = crashTime;
    }

    public long getTimestampMs() {
        return this.timestamp;
    }

    public String toJson() {
        JSONObject result = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so null fields are left out. For
            // example, a null viewName is omitted here and fromJson then restores it as "", while
            // a null threadId comes back as 0.
            result.put("exceptionMessage", exceptionMessage);
            result.put("exceptionStacktrace", exceptionStacktrace);
            result.put("exceptionType", exceptionType);
            result.put("threadId", threadId);
            result.put("threadName", threadName);
            result.put("timestamp", timestamp);
            result.put("sessionId", sessionId);
            result.put("viewId", viewId);
            result.put("viewName", viewName);
            result.put("userId", userId);
            result.put("userName", userName);
            result.put("userTags", userTags);
            result.put("properties", properties);
            result.put("netIp", netIp);
            result.put("netType", netType);
            return result.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
