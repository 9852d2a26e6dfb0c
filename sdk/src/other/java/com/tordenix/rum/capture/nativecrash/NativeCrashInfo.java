/*
 * Holds the details of one parsed native crash as a mutable bean with a getter and setter for each
 * field. The constructor presets the type to crash and the subtype to native. All other fields
 * keep Java defaults (null for references, 0 for numbers) until a setter runs. BreakpadInit's
 * native parser returns instances of it, and the capture service reads the reason, thread and
 * stack traces from them.
 */
package com.tordenix.rum.capture.nativecrash;

import java.util.ArrayList;
import java.util.HashMap;

public class NativeCrashInfo {

    //崩溃类型
    private String CrashType;

    /**
     * Preset to "native" by the constructor.
     */
    private String SubCrashType;

    //崩溃的时间
    private long timeDateStamp;

    //进程启动时间戳
    private long processCreateTime;

    //崩溃的原因
    private String crashReason;

    //崩溃的地址
    private long crashAddress;

    //断言信息
    private String assertion;

    //崩溃的线程
    private int requestingThread;

    //操作系统
    private String os;

    //操作系统版本
    private String osVersion;

    //CPU架构
    private String cpu;

    //CPU详情
    private String cpuInfo;

    /**
     * A free-form string, shown only by toString among the members here.
     */
    private String threads;

    //CPU个数
    private int cpuCount;

    //OpenGl版本
    private String glVersion;

    //OpenGl制造商
    private String glVendor;

    //OpenGl渲染器
    private String glRenderer;

    /**
     * Null until set. The capture service serializes the whole list as JSON for the stacktrace
     * attribute.
     */
    private ArrayList<HashMap<String, String>> stackTraces;

    /**
     * Returns the stored list itself, so changes made by the caller show up in this object.
     */
    public ArrayList<HashMap<String, String>> getStackTraces() {
        return stackTraces;
    }

    /**
     * Keeps the given reference rather than a copy.
     */
    public void setStackTraces(ArrayList<HashMap<String, String>> stackTraces) {
        this.stackTraces = stackTraces;
    }

    public String getThreads() {
        return threads;
    }

    public void setThreads(String threads) {
        this.threads = threads;
    }

    /**
     * Presets the category values. setCrashType and setSubCrashType can replace them later.
     */
    public NativeCrashInfo() {
        this.CrashType = "crash";
        this.SubCrashType = "native";
    }

    public String getSubCrashType() {
        return SubCrashType;
    }

    public void setSubCrashType(String subCrashType) {
        SubCrashType = subCrashType;
    }

    public String getCrashType() {
        return CrashType;
    }

    public void setCrashType(String crashType) {
        CrashType = crashType;
    }

    public long getTimeDateStamp() {
        return timeDateStamp;
    }

    public void setTimeDateStamp(long timeDateStamp) {
        this.timeDateStamp = timeDateStamp;
    }

    public long getProcessCreateTime() {
        return processCreateTime;
    }

    public void setProcessCreateTime(long processCreateTime) {
        this.processCreateTime = processCreateTime;
    }

    /**
     * May be null if never set. In that case both the event's message and type attributes carry
     * null.
     */
    public String getCrashReason() {
        return crashReason;
    }

    public void setCrashReason(String crashReason) {
        this.crashReason = crashReason;
    }

    public long getCrashAddress() {
        return crashAddress;
    }

    public void setCrashAddress(long crashAddress) {
        this.crashAddress = crashAddress;
    }

    public String getAssertion() {
        return assertion;
    }

    public void setAssertion(String assertion) {
        this.assertion = assertion;
    }

    /**
     * Defaults to 0 when no thread was set.
     */
    public int getRequestingThread() {
        return requestingThread;
    }

    /**
     * The value is kept as given, with no range check.
     */
    public void setRequestingThread(int requestingThread) {
        this.requestingThread = requestingThread;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public String getCpuInfo() {
        return cpuInfo;
    }

    public void setCpuInfo(String cpuInfo) {
        this.cpuInfo = cpuInfo;
    }

    /**
     * Defaults to 0 until set; no validation is done on the count.
     */
    public int getCpuCount() {
        return cpuCount;
    }

    public void setCpuCount(int cpuCount) {
        this.cpuCount = cpuCount;
    }

    public String getGlVersion() {
        return glVersion;
    }

    public void setGlVersion(String glVersion) {
        this.glVersion = glVersion;
    }

    public String getGlVendor() {
        return glVendor;
    }

    public void setGlVendor(String glVendor) {
        this.glVendor = glVendor;
    }

    public String getGlRenderer() {
        return glRenderer;
    }

    public void setGlRenderer(String glRenderer) {
        this.glRenderer = glRenderer;
    }

    /**
     * Lists every field except SubCrashType. Null references print as "null", and the stack traces
     * print through the list's own toString.
     */
    @Override
    public String toString() {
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
