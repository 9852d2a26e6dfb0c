/*
 * Carries one ANR record: timestamp, process and pid, thread dump, CPU and memory text, cause and
 * snapshots, plus session, view, user, network and sampling context. toJson and fromJson turn it
 * into and back from a flat JSON object string so it can be kept as text, each returning null
 * instead of throwing when JSON handling fails; toString gives a shorter multi-line summary.
 */
package com.tordenix.rum.android.sdk.h;

import org.json.JSONException;
import org.json.JSONObject;

import com.tordenix.rum.android.sdk.g.TextBuilders;

public class ANRInfo {

    public long timestamp;
    public String processName;
    public int pid;
    public String threadDump;
    public String cpuInfo;
    public String memoryInfo;
    /**
     * Starts empty rather than null; fromJson also yields an empty string when the key is missing.
     */
    public String message = "";
    /**
     * Default kind label, reused by fromJson when the key is absent.
     */
    public String name = "ApplicationNotResponding";
    public String cause;
    public String snapshots;
    public String sessionId;
    public String viewId;
    public String viewName;
    public String userId;
    public String userName;
    public String userTags;
    public String properties;
    public String netIp;
    public String netType;
    /**
     * Boxed so null can mean not known; toJson writes it only when set and fromJson sets it only
     * when the key exists.
     */
    public Boolean inForeground;
    /**
     * Both sampling flags default to true here and in fromJson when their keys are missing.
     */
    public boolean viewSampled = true;
    public boolean moduleSampled = true;

    public static ANRInfo fromJson(String json) {
        // A null input returns null; malformed JSON is caught below and also returns null.
        if (json == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            ANRInfo anrInfo = new ANRInfo();

            // optLong and optInt give 0 for a missing or unreadable value.
            anrInfo.timestamp = jsonObject.optLong("timestamp");
            // optString returns an empty string for a missing key. Android's put drops keys whose
            // value is null, so a field that was null when written comes back as an empty string
            // after a round trip.
            anrInfo.processName = jsonObject.optString("processName");
            anrInfo.pid = jsonObject.optInt("pid");
            anrInfo.threadDump = jsonObject.optString("threadDump");
            anrInfo.cpuInfo = jsonObject.optString("cpuInfo");
            anrInfo.memoryInfo = jsonObject.optString("memoryInfo");
            anrInfo.message = jsonObject.optString("message");
            anrInfo.name = jsonObject.optString("name", "ApplicationNotResponding");
            anrInfo.cause = jsonObject.optString("cause");
            anrInfo.snapshots = jsonObject.optString("snapshots");
            anrInfo.sessionId = jsonObject.optString("sessionId");
            anrInfo.viewId = jsonObject.optString("viewId");
            anrInfo.viewName = jsonObject.optString("viewName");
            anrInfo.userId = jsonObject.optString("userId");
            anrInfo.userName = jsonObject.optString("userName");
            anrInfo.userTags = jsonObject.optString("userTags");
            anrInfo.properties = jsonObject.optString("properties");
            anrInfo.netIp = jsonObject.optString("netIp");
            anrInfo.netType = jsonObject.optString("netType");
            anrInfo.viewSampled = jsonObject.optBoolean("viewSampled", true);
            anrInfo.moduleSampled = jsonObject.optBoolean("moduleSampled", true);
            // Checking has keeps the field null when the key is absent; a present value that can't
            // be read as a boolean reads as false.
            if (jsonObject.has("inForeground")){
                anrInfo.inForeground = jsonObject.optBoolean("inForeground");
            }

            return anrInfo;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * sessionId and snapshots are the only fields with setters; the rest are public fields.
     */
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
            jsonObject.put("viewSampled", viewSampled);
            jsonObject.put("moduleSampled", moduleSampled);

            // Left out when null so a reader can tell unknown from false.
            if (inForeground != null){
                jsonObject.put("inForeground", inForeground);
            }

            return jsonObject.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Lists only timestamp, processName, pid, threadDump, cpuInfo and memoryInfo, one per line
        // with strings in single quotes, closed by a brace.
        return TextBuilders.newBuilder("ANRInfo{" +
                "\ntimestamp=")
                .append(timestamp)
                .append(",\nprocessName='")
                .append(processName)
                .append("',\npid=")
                .append(pid)
                .append(",\nthreadDump='")
                .append(threadDump)
                .append("',\ncpuInfo='")
                .append(cpuInfo)
                .append("',\nmemoryInfo='")
                .append(memoryInfo)
                .append("'\n")
                .append('}')
                .toString();
    }
}
