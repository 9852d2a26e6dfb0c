/*
 * Holds a mutable set of device, OS, battery, memory, storage and network attributes and turns
 * them into a flat JSON object string. Each field is volatile, and each setter bumps a shared
 * version counter after storing its value. toJson builds the string from scratch on every call and
 * writes only non-null fields under dotted keys. toJsonCached reuses the last string while the
 * version is unchanged and rebuilds it under the object's lock otherwise. Readers need no lock,
 * and setters and readers may run on different threads.
 */
package com.tordenix.rum.android.sdk.context;

import com.tordenix.rum.android.sdk.logger.RumLogger;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class AppContext {
    /**
     * Log tag used when serialization fails in toJson.
     */
    public static final String APP_CONTEXT_TAG = "AppContext";
    
    // Screen properties
    public volatile Float screenDensity;
    /**
     * Each field stays null until its setter is called, and a null field is left out of the JSON
     * entirely rather than written as a JSON null.
     */
    public volatile Integer screenDpi;
    public volatile String orientation;
    
    // CPU/Device properties
    public volatile Boolean simulator;
    /**
     * Chipset through architecture are written under the device. prefix, alongside the screen,
     * locale and system fields.
     */
    public volatile String chipset;
    public volatile Integer processorCount;
    public volatile Double processorFrequency;
    public volatile String cpuDescription;
    public volatile String architecture;
    
    // Locale & Timezone
    public volatile String locale;
    public volatile String timezone;
    /**
     * Both locale and locales are free-form strings written unchanged; nothing here parses or
     * validates them.
     */
    public volatile String locales;
    
    // System properties
    public volatile Boolean powerSavingMode;
    /**
     * Power saving mode and brightness also go under device., not under a separate system prefix.
     */
    public volatile Float brightnessLevel;
    
    // OS Properties
    public volatile String osVersionMajor;
    /**
     * OS fields map to os.version_major, os.kernel_version and os.rooted; the major version is a
     * string, not a number.
     */
    public volatile String kernelVersion;
    public volatile Boolean rooted;
    
    // Battery Properties
    public volatile Float batteryLevel;
    /**
     * Battery values are written as given; no range is enforced on level or temperature.
     */
    public volatile Boolean batteryCharging;
    public volatile Float batteryTemperature;
    
    // Memory Properties
    public volatile Long memorySize;
    /**
     * Memory and storage sizes are Long values written as JSON numbers with no unit conversion.
     */
    public volatile Long memoryFree;
    public volatile Boolean memoryLow;
    
    // Storage Properties
    public volatile Long storageSize;
    public volatile Long storageFree;
    
    // Network Properties
    public volatile String connectivityStatus;
    /**
     * Network fields go under network.; the interfaces value is a single string, not a JSON array.
     */
    public volatile String connectivityInterfaces;
    public volatile Integer signalStrength;
    public volatile Boolean supportsIpv6;
    public volatile Boolean isExpensive;
    public volatile Boolean isConstrained;
    
    // Incremented on every change; used to invalidate the cached JSON
    public final AtomicLong version = new AtomicLong(0);

    /**
     * Immutable pairing of a version with the JSON built for it, so one volatile read of
     * cachedJson yields a matching pair without locking.
     */
    public static final class JsonSnapshot {
        public final long version;
        public final String json;

        public JsonSnapshot(long version, String json) {
            this.version = version;
            this.json = json;
        }
    }

    /**
     * Holds the last snapshot built by toJsonCached; it is null until the first call and is
     * replaced, never changed in place, on each rebuild.
     */
    public volatile JsonSnapshot cachedJson;
    
    // JSON serialization
    public final String toJson() {
        // Builds a fresh JSONObject on each call and caches nothing here, so every call walks all
        // fields.
        try {
            JSONObject json = new JSONObject();
            
            // Write fields
            if (screenDensity != null) {
                // Example: with only screenDensity 2.0 and locale "en-US" set, the result holds
                // just the keys device.screen_density and device.locale.
                json.put("device.screen_density", screenDensity);
            }
            if (screenDpi != null) {
                json.put("device.screen_dpi", screenDpi);
            }
            if (orientation != null) {
                json.put("device.orientation", orientation);
            }
            if (simulator != null) {
                json.put("device.simulator", simulator);
            }
            if (chipset != null) {
                json.put("device.chipset", chipset);
            }
            if (processorCount != null) {
                json.put("device.processor_count", processorCount);
            }
            if (processorFrequency != null) {
                json.put("device.processor_frequency", processorFrequency);
            }
            if (cpuDescription != null) {
                json.put("device.cpu_description", cpuDescription);
            }
            if (architecture != null) {
                json.put("device.architecture", architecture);
            }
            if (locale != null) {
                json.put("device.locale", locale);
            }
            if (timezone != null) {
                json.put("device.timezone", timezone);
            }
            if (locales != null) {
                json.put("device.locales", locales);
            }
            if (powerSavingMode != null) {
                json.put("device.power_saving_mode", powerSavingMode);
            }
            if (brightnessLevel != null) {
                json.put("device.brightness_level", brightnessLevel);
            }
            if (osVersionMajor != null) {
                json.put("os.version_major", osVersionMajor);
            }
            if (kernelVersion != null) {
                json.put("os.kernel_version", kernelVersion);
            }
            if (rooted != null) {
                json.put("os.rooted", rooted);
            }
            if (batteryLevel != null) {
                json.put("battery.level", batteryLevel);
            }
            if (batteryCharging != null) {
                json.put("battery.charging", batteryCharging);
            }
            if (batteryTemperature != null) {
                json.put("battery.temperature", batteryTemperature);
            }
            if (memorySize != null) {
                json.put("memory.size", memorySize);
            }
            if (memoryFree != null) {
                json.put("memory.free", memoryFree);
            }
            if (memoryLow != null) {
                json.put("memory.low", memoryLow);
            }
            if (storageSize != null) {
                json.put("storage.size", storageSize);
            }
            if (storageFree != null) {
                json.put("storage.free", storageFree);
            }
            if (connectivityStatus != null) {
                json.put("network.connectivity_status", connectivityStatus);
            }
            if (connectivityInterfaces != null) {
                json.put("network.connectivity_interfaces", connectivityInterfaces);
            }
            if (signalStrength != null) {
                json.put("network.signal_strength", signalStrength);
            }
            if (supportsIpv6 != null) {
                json.put("network.supports_ipv6", supportsIpv6);
            }
            if (isExpensive != null) {
                json.put("network.is_expensive", isExpensive);
            }
            if (isConstrained != null) {
                json.put("network.is_constrained", isConstrained);
            }
            
            // With every field null, the result is the empty object "{}".
            return json.toString();
        } catch (JSONException e) {
            // Any JSONException discards every field gathered so far, so callers get "{}" rather
            // than a partial object.
            RumLogger.error(APP_CONTEXT_TAG, "Error serializing AppContext to JSON: %s", e.getMessage());
            return "{}";
        }
    }
    
    // Screen property setters/getters
    public Float getScreenDensity() {
        // Getters return the current volatile value without locking, so a series of getter calls
        // may mix values from different updates.
        return screenDensity;
    }
    
    /**
     * Setters store the value first and then increment version. Both are volatile writes in that
     * order, so a reader that sees the new version also sees the new value.
     */
    public void setScreenDensity(Float screenDensity) {
        this.screenDensity = screenDensity;
        // The counter grows on every call, even when the new value equals the old one, so an
        // identical set still forces toJsonCached to rebuild once.
        this.version.incrementAndGet();
    }
    
    public Integer getScreenDpi() {
        return screenDpi;
    }
    
    public void setScreenDpi(Integer screenDpi) {
        this.screenDpi = screenDpi;
        this.version.incrementAndGet();
    }
    
    public String getOrientation() {
        return orientation;
    }
    
    public void setOrientation(String orientation) {
        this.orientation = orientation;
        this.version.incrementAndGet();
    }
    
    // CPU/Device property setters/getters
    public Boolean getSimulator() {
        return simulator;
    }
    
    public void setSimulator(Boolean simulator) {
        this.simulator = simulator;
        this.version.incrementAndGet();
    }
    
    public String getChipset() {
        return chipset;
    }
    
    public void setChipset(String chipset) {
        this.chipset = chipset;
        this.version.incrementAndGet();
    }
    
    public Integer getProcessorCount() {
        return processorCount;
    }
    
    /**
     * Passing null here, as in every setter, drops the key from the next JSON but still counts as
     * a change.
     */
    public void setProcessorCount(Integer processorCount) {
        this.processorCount = processorCount;
        this.version.incrementAndGet();
    }
    
    public Double getProcessorFrequency() {
        return processorFrequency;
    }
    
    public void setProcessorFrequency(Double processorFrequency) {
        this.processorFrequency = processorFrequency;
        this.version.incrementAndGet();
    }
    
    public String getCpuDescription() {
        return cpuDescription;
    }

    public void setCpuDescription(String cpuDescription) {
        this.cpuDescription = cpuDescription;
        this.version.incrementAndGet();
    }
    
    public String getArchitecture() {
        return architecture;
    }
    
    public void setArchitecture(String architecture) {
        this.architecture = architecture;
        this.version.incrementAndGet();
    }
    
    // Locale & Timezone setters/getters
    public String getLocale() {
        return locale;
    }
    
    public void setLocale(String locale) {
        this.locale = locale;
        this.version.incrementAndGet();
    }
    
    public String getTimezone() {
        return timezone;
    }
    
    public void setTimezone(String timezone) {
        this.timezone = timezone;
        this.version.incrementAndGet();
    }

    public String getLocales() {
        return locales;
    }

    public void setLocales(String locales) {
        this.locales = locales;
        this.version.incrementAndGet();
    }
    
    // System property setters/getters
    public Boolean getPowerSavingMode() {
        return powerSavingMode;
    }
    
    public void setPowerSavingMode(Boolean powerSavingMode) {
        this.powerSavingMode = powerSavingMode;
        this.version.incrementAndGet();
    }
    
    public Float getBrightnessLevel() {
        return brightnessLevel;
    }
    
    public void setBrightnessLevel(Float brightnessLevel) {
        this.brightnessLevel = brightnessLevel;
        this.version.incrementAndGet();
    }
    
    // OS property setters/getters
    public String getOsVersionMajor() {
        return osVersionMajor;
    }
    
    public void setOsVersionMajor(String osVersionMajor) {
        this.osVersionMajor = osVersionMajor;
        this.version.incrementAndGet();
    }
    
    public String getKernelVersion() {
        return kernelVersion;
    }
    
    public void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
        this.version.incrementAndGet();
    }
    
    public Boolean getRooted() {
        return rooted;
    }
    
    public void setRooted(Boolean rooted) {
        this.rooted = rooted;
        this.version.incrementAndGet();
    }
    
    // Battery property setters/getters
    public Float getBatteryLevel() {
        return batteryLevel;
    }
    
    /**
     * Example: two setter calls after a cache built at version 5 leave the counter at 7, so the
     * next toJsonCached call rebuilds once and stores version 7.
     */
    public void setBatteryLevel(Float batteryLevel) {
        this.batteryLevel = batteryLevel;
        this.version.incrementAndGet();
    }
    
    public Boolean getBatteryCharging() {
        return batteryCharging;
    }
    
    public void setBatteryCharging(Boolean batteryCharging) {
        this.batteryCharging = batteryCharging;
        this.version.incrementAndGet();
    }
    
    public Float getBatteryTemperature() {
        return batteryTemperature;
    }
    
    public void setBatteryTemperature(Float batteryTemperature) {
        this.batteryTemperature = batteryTemperature;
        this.version.incrementAndGet();
    }
    
    // Memory property setters/getters
    public Long getMemorySize() {
        return memorySize;
    }
    
    public void setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
        this.version.incrementAndGet();
    }
    
    public Long getMemoryFree() {
        return memoryFree;
    }
    
    public void setMemoryFree(Long memoryFree) {
        this.memoryFree = memoryFree;
        this.version.incrementAndGet();
    }
    
    public Boolean getMemoryLow() {
        return memoryLow;
    }
    
    public void setMemoryLow(Boolean memoryLow) {
        this.memoryLow = memoryLow;
        this.version.incrementAndGet();
    }
    
    // Storage property setters/getters
    public Long getStorageSize() {
        return storageSize;
    }
    
    public void setStorageSize(Long storageSize) {
        this.storageSize = storageSize;
        this.version.incrementAndGet();
    }
    
    public Long getStorageFree() {
        return storageFree;
    }
    
    public void setStorageFree(Long storageFree) {
        this.storageFree = storageFree;
        this.version.incrementAndGet();
    }
    
    // Network property setters/getters
    public String getConnectivityStatus() {
        return connectivityStatus;
    }
    
    public void setConnectivityStatus(String connectivityStatus) {
        this.connectivityStatus = connectivityStatus;
        this.version.incrementAndGet();
    }
    
    public String getConnectivityInterfaces() {
        return connectivityInterfaces;
    }
    
    public void setConnectivityInterfaces(String connectivityInterfaces) {
        this.connectivityInterfaces = connectivityInterfaces;
        this.version.incrementAndGet();
    }
    
    public Integer getSignalStrength() {
        return signalStrength;
    }
    
    public void setSignalStrength(Integer signalStrength) {
        this.signalStrength = signalStrength;
        this.version.incrementAndGet();
    }
    
    public Boolean getSupportsIpv6() {
        return supportsIpv6;
    }
    
    public void setSupportsIpv6(Boolean supportsIpv6) {
        this.supportsIpv6 = supportsIpv6;
        this.version.incrementAndGet();
    }
    
    public Boolean getIsExpensive() {
        return isExpensive;
    }
    
    public void setIsExpensive(Boolean isExpensive) {
        this.isExpensive = isExpensive;
        this.version.incrementAndGet();
    }
    
    public Boolean getIsConstrained() {
        return isConstrained;
    }
    
    public void setIsConstrained(Boolean isConstrained) {
        this.isConstrained = isConstrained;
        this.version.incrementAndGet();
    }

    /**
     * Returns the cached JSON when its version matches the counter and otherwise builds and stores
     * a new snapshot. The first check runs without a lock, so the unchanged case costs only two
     * volatile reads.
     */
    public String toJsonCached() {
        long latestVersion = version.get();
        JsonSnapshot snapshot = cachedJson;
        if (snapshot != null && snapshot.version == latestVersion) {
            return snapshot.json;
        }
        // Locks on this instance so that concurrent callers holding a stale cache rebuild only
        // once; the others wait and then pass the second check.
        synchronized (this) {
            // Re-reads both values because another thread may have rebuilt the snapshot while this
            // one waited for the lock.
            latestVersion = version.get();
            snapshot = cachedJson;
            if (snapshot != null && snapshot.version == latestVersion) {
                return snapshot.json;
            }
            // The version is read before serializing. If a setter runs during toJson, the counter
            // moves past latestVersion, so the stored snapshot is stale at once and the next call
            // rebuilds instead of keeping a mix of old and new values.
            String json = toJson();
            // Setters do not take this lock, so fields and the counter can keep changing while the
            // snapshot is built.
            cachedJson = new JsonSnapshot(latestVersion, json);
            return json;
        }
    }

}
