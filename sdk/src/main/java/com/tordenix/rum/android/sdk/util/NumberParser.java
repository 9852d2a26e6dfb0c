/*
 * Parses a trimmed decimal int; null, blank, non-numeric or out-of-range input returns the
 * default.
 */
package com.tordenix.rum.android.sdk.util;

/**
 * 解析整数, 失败返回默认值
 */
public class NumberParser {

    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
