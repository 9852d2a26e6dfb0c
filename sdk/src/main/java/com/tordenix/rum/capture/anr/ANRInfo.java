/*
 * Holds one ANR report: the process name, pid and timestamp, the thread dump and the CPU and
 * memory text, plus the message, name, cause and snapshots that become exception fields. The
 * collector sets the fields directly because they are public, and the pipeline reads them back
 * through the getters.
 */
package com.tordenix.rum.capture.anr;

public class ANRInfo {
    public long timeStamp;
    public String processName;
    public int pid;
    public String threadDump;
    public String cpuInfo;
    public String memoryInfo;
    public String message;
    public String name;
    public String cause;
    public String snapshots;

    /**
     * A new report starts with message and name set to fixed values, so these fields are filled
     * even though the collector never assigns them.
     */
    public ANRInfo() {
        this.message = "sleeping on <0x053c2e6d>";
        this.name = "ApplicationNotResponding";
    }

    public long getTimeStamp() {
        return timeStamp;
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

    @Override
    public String toString() {
        // Prints only the six capture fields, one per line, for logging. It leaves out message,
        // name, cause and snapshots.
        return "ANRInfo{" +
                "\n" +
                "timeStamp=" + timeStamp +
                ",\n" +
                "processName='" + processName + '\'' +
                ",\n" +
                "pid=" + pid +
                ",\n" +
                "threadDump='" + threadDump + '\'' +
                ",\n" +
                "cpuInfo='" + cpuInfo + '\'' +
                ",\n" +
                "memoryInfo='" + memoryInfo + '\'' +
                '\n' +
                '}';
    }
}
