/*
 * Holds one native crash parsed from a minidump: reason, address, requesting thread, timing, OS,
 * CPU and GL details, and stack traces as a list of string maps. BreakpadInit's native parser
 * returns these objects, and CaptureNativeCrashService reads them to build an exception event.
 * getStackTraces is the only accessor with logic. It caps the stack data near 1 MB and stores the
 * capped list in place of the original.
 */
package com.tordenix.rum.capture.nativecrash;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class NativeCrashInfo implements Serializable {

    /**
     * Fixed id for Java serialization. Changing it makes streams written with the old id fail to
     * deserialize.
     */
    private static final long serialVersionUID = -5422447670155283747L;

    /**
     * Defaults to crash and native, so an instance counts as a native crash unless a setter
     * changes these values.
     */
    private String CrashType = "crash";
    private String SubCrashType = "native";
    private String crashReason;
    private long crashAddress;
    private String assertion;
    /**
     * CaptureNativeCrashService uses this value as both the thread id and the thread name of the
     * event.
     */
    private int requestingThread;
    /**
     * CaptureNativeCrashService multiplies this by 1000 for the event timestamp, so the value is
     * read as seconds.
     */
    private long timeDateStamp;
    private long processCreateTime;

    private String os;
    private String osVersion;
    private String cpu;
    private String cpuInfo;
    private int cpuCount;

    private String glVersion;
    private String glVendor;
    private String glRenderer;

    private String threads;
    private ArrayList<HashMap<String, String>> stackTraces;

    /**
     * 获取并截断堆栈信息，确保JSON序列化后的大小不超过1MB
     *
     * @return 处理后的堆栈轨迹列表
     */
    public ArrayList<HashMap<String, String>> getStackTraces() {
        // With no traces, a new empty list is returned rather than null, so callers can serialize
        // the result directly.
        if (stackTraces == null) {
            return new ArrayList<>();
        }

        // 1MB的限制
        final int SIZE_LIMIT = 1000 * 1024;
        // Fast path: if the whole list serialized as JSON is shorter than 1,024,000 characters,
        // the original list is returned as is.
        if (new JSONArray(stackTraces).toString().length() < SIZE_LIMIT) {
            return stackTraces;
        }

        // 创建新列表进行处理
        ArrayList<HashMap<String, String>> traces = new ArrayList<>();
        int size = 0;

        // Keeps whole maps in order and stops at the first map that brings the running total to
        // the limit. That map and every map after it are dropped.
        for (HashMap<String, String> map : stackTraces) {
            // 统计map中所有值的字节数
            int mapSize = 0;

            Set<Map.Entry<String, String>> entries = map.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                if (entry.getValue() != null) {
                    // Counts only the bytes of the values in the default charset, not the keys. A
                    // null value adds nothing.
                    mapSize += entry.getValue().getBytes().length;
                }
            }

            size += mapSize;

            // Example: with maps of 400,000 bytes each, the totals are 400,000, 800,000 and
            // 1,200,000. The third total reaches 1,024,000, so only the first two maps are kept.
            if (size >= SIZE_LIMIT) {
                Log.e("NativeCrashInfo", "Content exceeds 1MB limit, discarding remaining stack traces.");
                break;
            }

            // 添加当前元素到列表
            traces.add(map);
        }

        // 更新stackTraces
        stackTraces = traces;

        // The capped list has already replaced the field, so later calls and toString see the
        // shortened traces.
        return traces;
    }

    public void setStackTraces(ArrayList<HashMap<String, String>> stackTraces) {
        this.stackTraces = stackTraces;
    }

    public String getThreads() {
        return threads;
    }

    public void setThreads(String threads) {
        this.threads = threads;
    }

    public String getSubCrashType() {
        return SubCrashType;
    }

    public void setSubCrashType(String subCrashType) {
        SubCrashType = subCrashType;
    }

    public String getCrashType() {
        return this.CrashType;
    }

    public void setCrashType(String CrashType) {
        this.CrashType = CrashType;
    }

    public long getTimeDateStamp() {
        return this.timeDateStamp;
    }

    public void setTimeDateStamp(long timeDateStamp) {
        this.timeDateStamp = timeDateStamp;
    }

    public long getProcessCreateTime() {
        return this.processCreateTime;
    }

    public void setProcessCreateTime(long processCreateTime) {
        this.processCreateTime = processCreateTime;
    }

    public String getCrashReason() {
        return this.crashReason;
    }

    public void setCrashReason(String crashReason) {
        this.crashReason = crashReason;
    }

    public long getCrashAddress() {
        return this.crashAddress;
    }

    public void setCrashAddress(long crashAddress) {
        this.crashAddress = crashAddress;
    }

    public String getAssertion() {
        return this.assertion;
    }

    public void setAssertion(String assertion) {
        this.assertion = assertion;
    }

    public int getRequestingThread() {
        return this.requestingThread;
    }

    public void setRequestingThread(int requestingThread) {
        this.requestingThread = requestingThread;
    }

    public String getOs() {
        return this.os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getCpu() {
        return this.cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public String getCpuInfo() {
        return this.cpuInfo;
    }

    public void setCpuInfo(String cpuInfo) {
        this.cpuInfo = cpuInfo;
    }

    public int getCpuCount() {
        return this.cpuCount;
    }

    public void setCpuCount(int cpuCount) {
        this.cpuCount = cpuCount;
    }

    public String getGlVersion() {
        return this.glVersion;
    }

    public void setGlVersion(String glVersion) {
        this.glVersion = glVersion;
    }

    public String getGlVendor() {
        return this.glVendor;
    }

    public void setGlVendor(String glVendor) {
        this.glVendor = glVendor;
    }

    public String getGlRenderer() {
        return this.glRenderer;
    }

    public void setGlRenderer(String glRenderer) {
        this.glRenderer = glRenderer;
    }

    @Override
    public String toString() {
        // Prints the stackTraces field directly, without the cap that getStackTraces applies, and
        // leaves out SubCrashType.
        return "NativeCrashInfo{" +
                "CrashType='" + CrashType + '\'' +
                ", crashReason='" + crashReason + '\'' +
                ", crashAddress=" + crashAddress +
                ", assertion='" + assertion + '\'' +
                ", requestingThread=" + requestingThread +
                ", timeDateStamp=" + timeDateStamp +
                ", processCreateTime=" + processCreateTime +
                ", os='" + os + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", cpu='" + cpu + '\'' +
                ", cpuInfo='" + cpuInfo + '\'' +
                ", cpuCount=" + cpuCount +
                ", glVersion='" + glVersion + '\'' +
                ", glVendor='" + glVendor + '\'' +
                ", glRenderer='" + glRenderer + '\'' +
                ", threads='" + threads + '\'' +
                ", stackTraces=" + stackTraces +
                '}';
    }
}
