/*
 * Holds device and operating-system attributes as nullable boxed fields, each with a plain getter
 * and setter, and turns them into a flat JSON string. toJson reads every field once and writes
 * only those that are set. Each goes under a dotted key with a device. or os. prefix, so a null
 * field is absent from the output rather than written as JSON null. Nothing is validated on set;
 * whatever the setters last stored is what toJson emits.
 */
package com.tordenix.rum.android.sdk.appcontext;

import com.tordenix.rum.android.sdk.logger.RumLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 容器配置 - 设备层面
 */
public class AppContext {
    /**
     * Log tag passed to RumLogger when serialization in toJson fails.
     */
    public final static String TAG = "AppContext";

    /**
     * 屏幕密度 例如 2.5
     */
    public Float screenDensity;

    /**
     * 屏幕 dpi 例如 480
     */
    public Integer screenDpi;

    /**
     * 屏幕方向 例如 portrait
     */
    public String orientation;

    /**
     * 是否是模拟器 例如 是否是模拟器
     */
    public Boolean simulator;

    /**
     * CPU芯片信息 例如 Qualcomm Snapdragon 845
     */
    public String chipset;

    /**
     * CPU核心数 例如 8
     */
    public Integer processorCount;

    /**
     * CPU频率 例如 2.8
     */
    public Double processorFrequency;

    /**
     * CPU描述 例如 AArch64 Processor rev 0 (aarch64)
     */
    public String cpuDescription;

    /**
     * CPU架构 例如 arm64
     */
    public String architecture;

    /**
     * 地区 例如 zh-CN
     */
    public String locale;

    /**
     * 时区 例如 Asia/Shanghai
     */
    public String timezone;

    /**
     * 设备支持的所有语言种类 例如 en, zh
     */
    public String locales;

    /**
     * 是否处于省电模式 例如 是否处于省电模式
     */
    public Boolean powerSavingMode;

    /**
     * 屏幕亮度 例如 1
     */
    public Float brightnessLevel;

    /**
     * OS主版本 例如 28
     */
    public String osVersionMajor;

    /**
     * 内核版本 例如 linux 4.4.0
     */
    public String kernelVersion;

    /**
     * 是否root了
     */
    public Boolean rooted;

    /**
     * Getters return the stored boxed value directly, so any of them may return null when the
     * field was never set; unboxing the result without a check throws a NullPointerException.
     */
    public Float getScreenDensity() {
        return screenDensity;
    }

    /**
     * Setters store the boxed value as given; passing null clears the field so toJson leaves its
     * key out.
     */
    public void setScreenDensity(Float screen_density) {
        this.screenDensity = screen_density;
    }

    public Integer getScreenDpi() {
        return screenDpi;
    }

    public void setScreenDpi(Integer screen_dpi) {
        this.screenDpi = screen_dpi;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public Boolean getSimulator() {
        return simulator;
    }

    public void setSimulator(Boolean simulator) {
        this.simulator = simulator;
    }

    public String getChipset() {
        return chipset;
    }

    public void setChipset(String chipset) {
        this.chipset = chipset;
    }

    public Integer getProcessorCount() {
        return processorCount;
    }

    public void setProcessorCount(Integer processor_count) {
        this.processorCount = processor_count;
    }

    public Double getProcessorFrequency() {
        return processorFrequency;
    }

    public void setProcessorFrequency(Double processor_frequency) {
        this.processorFrequency = processor_frequency;
    }

    public String getCpuDescription() {
        return cpuDescription;
    }

    public void setCpuDescription(String cpu_description) {
        this.cpuDescription = cpu_description;
    }

    public String getArchitecture() {
        return architecture;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getLocales() {
        return locales;
    }

    public void setLocales(String locales) {
        this.locales = locales;
    }

    public Boolean getPowerSavingMode() {
        return powerSavingMode;
    }

    public void setPowerSavingMode(Boolean power_saving_mode) {
        this.powerSavingMode = power_saving_mode;
    }

    public Float getBrightnessLevel() {
        return brightnessLevel;
    }

    public void setBrightnessLevel(Float brightness_level) {
        this.brightnessLevel = brightness_level;
    }

    public String getOsVersionMajor() {
        return osVersionMajor;
    }

    public void setOsVersionMajor(String os_version_major) {
        this.osVersionMajor = os_version_major;
    }

    public String getKernelVersion() {
        return kernelVersion;
    }

    public void setKernelVersion(String kernel_version) {
        this.kernelVersion = kernel_version;
    }

    public Boolean getRooted() {
        return rooted;
    }

    public void setRooted(Boolean rooted) {
        this.rooted = rooted;
    }

    /**
     * Builds a fresh JSONObject on each call, so repeated calls reflect the current field values;
     * the result is never null, falling back to "{}" when a JSONException is thrown.
     */
    public String toJson() {
        try {
            // 使用JSONObject构建JSON
            JSONObject tmpObj = new JSONObject();

            // Each null check keeps unset fields out of the object; for example, with only
            // screenDensity 2.5 and rooted false set, the output has just the keys
            // device.screen_density with 2.5 and os.rooted with false.
            if (screenDensity != null) {
                tmpObj.put("device.screen_density", screenDensity);
            }
            if (screenDpi != null) {
                tmpObj.put("device.screen_dpi", screenDpi);
            }
            if (orientation != null) {
                tmpObj.put("device.orientation", orientation);
            }
            if (simulator != null) {
                tmpObj.put("device.simulator", simulator);
            }
            if (chipset != null) {
                tmpObj.put("device.chipset", chipset);
            }
            if (processorCount != null) {
                tmpObj.put("device.processor_count", processorCount);
            }
            // Boxed numbers go through JSONObject.put(String, Object), which on Android rejects
            // NaN and infinite values with a JSONException; that aborts the whole object, not just
            // this key.
            if (processorFrequency != null) {
                tmpObj.put("device.processor_frequency", processorFrequency);
            }
            if (cpuDescription != null) {
                tmpObj.put("device.cpu_description", cpuDescription);
            }
            if (architecture != null) {
                tmpObj.put("device.architecture", architecture);
            }
            if (locale != null) {
                tmpObj.put("device.locale", locale);
            }
            if (timezone != null) {
                tmpObj.put("device.timezone", timezone);
            }
            if (locales != null) {
                tmpObj.put("device.locales", locales);
            }
            if (powerSavingMode != null) {
                tmpObj.put("device.power_saving_mode", powerSavingMode);
            }
            if (brightnessLevel != null) {
                tmpObj.put("device.brightness_level", brightnessLevel);
            }
            // From here the keys switch from the device. prefix to os.; key names are fixed
            // strings, so renaming a field does not change the JSON.
            if (osVersionMajor != null) {
                tmpObj.put("os.version_major", osVersionMajor);
            }
            if (kernelVersion != null) {
                tmpObj.put("os.kernel_version", kernelVersion);
            }
            if (rooted != null) {
                tmpObj.put("os.rooted", rooted);
            }

            // Serializes in JSONObject's compact form, without indentation.
            return tmpObj.toString();

        } catch (JSONException e) {
            // Any put failure discards the fields already written and returns an empty object, so
            // callers get valid JSON even when one value cannot be encoded.
            RumLogger.warning(TAG, "Error serializing AppContext to JSON: %s", e.getMessage());
            return "{}";
        }
    }

}
