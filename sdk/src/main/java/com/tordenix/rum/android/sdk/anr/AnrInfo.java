/*
 * Holds one ANR record (process, thread dump, CPU and memory text, session, view, user and network
 * context) and converts it to and from a flat JSON string. toJson and fromJson use the same
 * nineteen keys, so a string stored by AnrCapturePipeline can be rebuilt with fromJson. The round
 * trip is not exact: null fields are dropped on write and read back as empty strings. toString
 * prints only a subset of the fields for logging.
 */
package com.tordenix.rum.android.sdk.anr;

import com.tordenix.rum.android.sdk.base.LogMessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class AnrInfo {
    public String sessionId;
    public String message;
    public String name;
    public long timestamp;
    public String processName;
    public String cause;
    public int pid;
    public String threadDump;
    public String cpuInfo;
    public String memoryInfo;
    public String snapshots;
    public String viewId;
    public String viewName;
    public String userId;
    public String userName;
    public String userTags;
    public String properties;
    public String netIp;
    public String netType;

    /**
     * Only message and name get values here; every other String field stays null and the numeric
     * fields stay 0 until they are assigned.
     */
    public AnrInfo() {
        message = "";
        name = "ApplicationNotResponding";
    }

    /**
     * Returns null for null input or for text that does not parse as a JSON object. Otherwise
     * missing keys fall back to org.json defaults: 0 for timestamp and pid, and empty strings for
     * text fields.
     */
    public static AnrInfo fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            AnrInfo info = new AnrInfo();
            info.timestamp = jsonObject.optLong("timestamp");
            info.processName = jsonObject.optString("processName");
            info.pid = jsonObject.optInt("pid");
            info.threadDump = jsonObject.optString("threadDump");
            info.cpuInfo = jsonObject.optString("cpuInfo");
            info.memoryInfo = jsonObject.optString("memoryInfo");
            info.message = jsonObject.optString("message");
            // An absent name gets the same default as the constructor, while other absent text
            // fields become empty strings, not null.
            info.name = jsonObject.optString("name", "ApplicationNotResponding");
            info.cause = jsonObject.optString("cause");
            info.snapshots = jsonObject.optString("snapshots");
            info.sessionId = jsonObject.optString("sessionId");
            info.viewId = jsonObject.optString("viewId");
            info.viewName = jsonObject.optString("viewName");
            info.userId = jsonObject.optString("userId");
            info.userName = jsonObject.optString("userName");
            info.userTags = jsonObject.optString("userTags");
            info.properties = jsonObject.optString("properties");
            info.netIp = jsonObject.optString("netIp");
            info.netType = jsonObject.optString("netType");
            return info;
        }catch (JSONException e) {
            return null;
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getProcessName() {
        return processName;
    }

    public int getPid() {
        return pid;
    }

    public String getThreadDump() {
        return threadDump;
    }

    public String getCpuInfo() {
        return cpuInfo;
    }

    public String getMemoryInfo() {
        return memoryInfo;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getCause() {
        return cause;
    }

    public String getSnapshots() {
        return snapshots;
    }

    public void setSnapshots(String snapshots) {
        this.snapshots = snapshots;
    }

    /**
     * Android's org.json put removes the key when the value is null, so unset String fields are
     * left out rather than written as null. Any JSONException makes the result null, which
     * saveLocalAnr logs as a serialization failure.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("processName", processName);
            jsonObject.put("pid", pid);
            jsonObject.put("threadDump", threadDump);
            jsonObject.put("cpuInfo", cpuInfo);
            jsonObject.put("memoryInfo", memoryInfo);
            jsonObject.put("message", message);
            jsonObject.put("name", name);
            jsonObject.put("cause", cause);
            jsonObject.put("snapshots", snapshots);
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("viewId", viewId);
            jsonObject.put("viewName", viewName);
            jsonObject.put("userId", userId);
            jsonObject.put("userName", userName);
            jsonObject.put("userTags", userTags);
            jsonObject.put("properties", properties);
            jsonObject.put("netIp", netIp);
            jsonObject.put("netType", netType);
            return jsonObject.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Lists only timestamp, process name, pid, thread dump, CPU and memory info and leaves out
     * session, view, user and network fields. This string is what the ANR debug log line shows.
     */
    @Override
    public String toString() {
        return LogMessageBuilder.newStringBuilder("ANRInfo{\ntimestamp=").append(timestamp)
                .append(",\nprocessName='").append(processName).append('\'')
                .append(",\npid=").append(pid)
                .append(",\nthreadDump='").append(threadDump).append('\'')
                .append(",\ncpuInfo='").append(cpuInfo).append('\'')
                .append(",\nmemoryInfo='").append(memoryInfo).append('\'')
                .append('\n')
                .append('}').toString();
    }
}
