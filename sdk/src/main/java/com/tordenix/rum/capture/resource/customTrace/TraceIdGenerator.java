/*
 * Creates and checks trace and span ids for each protocol, drawing all randomness from one shared
 * SecureRandom. W3C ids are lowercase hex, 32 characters for a trace and 16 for a span, and never
 * all zeros. SkyWalking trace ids are dash-free UUIDs, and span ids are the decimal form of a
 * random long. The validators, which TraceContext calls, apply full format rules only to W3C;
 * unmatched protocols fall back to the W3C rules.
 */
package com.tordenix.rum.capture.resource.customTrace;

import java.security.SecureRandom;
import java.util.UUID;

public class TraceIdGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generateTraceId(TraceProtocol protocol) {
        switch (protocol) {
            case W3C:
                return generateHexString(32, 0);
            case SKYWALKING:
                return generateUUID();
            default:
                return generateHexString(32, 0);
        }
    }

    public static String generateSpanId(TraceProtocol protocol) {
        switch (protocol) {
            case W3C:
                return generateHexString(16, 0);
            case SKYWALKING:
                return String.valueOf(generateLong());
            default:
                return generateHexString(16, 0);
        }
    }

    public static boolean isValidTraceId(String traceId, TraceProtocol protocol) {
        if (traceId == null || traceId.isEmpty()) {
            return false;
        }

        switch (protocol) {
            case W3C:
                // Hex in either case is accepted. An all-zero id, such as 32 '0' characters, is
                // rejected because the W3C format treats it as invalid.
                return traceId.matches("^[0-9a-fA-F]{32}$") && !traceId.matches("^0+$");
            case SKYWALKING:
                // The earlier empty check makes this always true here, so any non-empty SkyWalking
                // trace id passes.
                return traceId.length() > 0;
            default:
                return isValidTraceId(traceId, TraceProtocol.W3C);
        }
    }

    public static boolean isValidSpanId(String spanId, TraceProtocol protocol) {
        if (spanId == null || spanId.isEmpty()) {
            return false;
        }

        switch (protocol) {
            case W3C:
                return spanId.matches("^[0-9a-fA-F]{16}$") && !spanId.matches("^0+$");
            case SKYWALKING:
                // Any non-empty SkyWalking span id is accepted, including non-numeric text.
                return true;
            default:
                return isValidSpanId(spanId, TraceProtocol.W3C);
        }
    }

    /**
     * Each random byte yields two hex characters, so the length must be even; 32 characters take
     * 16 bytes.
     */
    private static String generateHexString(int length, int retryCount) {
        if (length <= 0 || length % 2 != 0) {
            throw new IllegalArgumentException("Length must be positive and even, got: " + length);
        }

        byte[] bytes = new byte[length / 2];
        RANDOM.nextBytes(bytes);

        StringBuilder sb = new StringBuilder(length);
        for (byte b : bytes) {
            // Byte formatting treats negative values as unsigned, so the byte -1 becomes "ff" and
            // each byte always yields exactly two characters.
            sb.append(String.format("%02x", b));
        }

        String result = sb.toString();
        // An all-zero result is redrawn up to three more times.
        if (isAllZeros(result) && retryCount < 3) {
            return generateHexString(length, retryCount + 1);
        }

        if (isAllZeros(result)) {
            // If all draws came out zero, the first character is forced to '1', so "0000..."
            // becomes "1000..." and the result is never all zeros.
            sb.setCharAt(0, '1');
            return sb.toString();
        }

        return result;
    }

    private static boolean isAllZeros(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != '0') {
                return false;
            }
        }
        return true;
    }

    private static String generateUUID() {
        // Removing the dashes from a UUID leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static long generateLong() {
        long value = RANDOM.nextLong();
        // A draw of zero is replaced by 1, and other values pass through Math.abs.
        return value == 0 ? 1 : Math.abs(value);
    }
}
