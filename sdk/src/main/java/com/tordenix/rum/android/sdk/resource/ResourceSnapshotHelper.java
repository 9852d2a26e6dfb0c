/*
 * Prepares request and response headers and bodies for recording by passing them through a
 * supplied ResourceSnapshotProvider and capping their size. All four filter methods share one
 * shape: with no provider they return null. Headers are first reshaped by normalizeHeaders, then
 * filtered by the provider, then cut to 64 KiB of estimated JSON by truncateHeaderMap. Bodies come
 * from the provider and are cut to 150 KiB of UTF-8 by truncateString. Any exception from the
 * provider or the trimming is logged and turns into null.
 */
package com.tordenix.rum.android.sdk.resource;

import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.core.ResourceSnapshotProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ResourceSnapshotHelper<REQ, RES> {

    public static final String TAG = "ResourceSnapshotHelper";
    public static final int MAX_HEADER_BYTES = 64 * 1024;
    public static final int MAX_BODY_BYTES = 150 * 1024;

    public final ResourceSnapshotProvider<REQ, RES> provider;

    public ResourceSnapshotHelper(ResourceSnapshotProvider<REQ, RES> provider) {
        this.provider = provider;
    }

    public Map<String, Object> filterRequestHeaders(Map<String, List<String>> originalHeaders) {
        if (provider == null) {
            return null;
        }

        try {
            Map<String, Object> headers = normalizeHeaders(originalHeaders);

            // Only the map the provider returns is size-checked and handed back; the normalized
            // map is not kept.
            Map<String, Object> filteredHeaders = provider.requestHeaders(headers);

            return truncateHeaderMap(filteredHeaders, MAX_HEADER_BYTES);
        } catch (Exception e) {
            RumLogger.warning(TAG, "Failed to filter request headers: %s", e.getMessage());
            return null;
        }
    }

    public String filterRequestBody(REQ requestEntity) {
        if (provider == null) {
            return null;
        }

        try {
            String filteredBody = provider.requestBodyForRequest(requestEntity);

            return truncateString(filteredBody, MAX_BODY_BYTES);
        } catch (Exception e) {
            RumLogger.warning(TAG, "Failed to filter request body: %s", e.getMessage());
            return null;
        }
    }

    public Map<String, Object> filterResponseHeaders(Map<String, List<String>> originalHeaders) {
        if (provider == null) {
            return null;
        }

        try {
            Map<String, Object> headers = normalizeHeaders(originalHeaders);
            Map<String, Object> filteredHeaders = provider.responseHeaders(headers);
            return truncateHeaderMap(filteredHeaders, MAX_HEADER_BYTES);
        } catch (Exception e) {
            RumLogger.warning(TAG, "Failed to filter response headers: %s", e.getMessage());
            return null;
        }
    }

    public String filterResponseBody(RES responseEntity) {
        if (provider == null) {
            return null;
        }

        try {
            String filteredBody = provider.responseBody(responseEntity);

            return truncateString(filteredBody, MAX_BODY_BYTES);
        } catch (Exception e) {
            RumLogger.warning(TAG, "Failed to filter response body: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Example: {Accept=[a], Cookie=[x, y], X=[]} becomes {Accept=a, Cookie=[x, y]}. Null or empty
     * value lists are dropped, single values become plain Strings, and longer lists are kept as
     * the same List. A null input gives an empty map. LinkedHashMap keeps the input's iteration
     * order, which truncateHeaderMap relies on when it keeps a leading run of entries.
     */
    public final Map<String, Object> normalizeHeaders(Map<String, List<String>> originalHeaders) {
        if (originalHeaders == null) {
            return new LinkedHashMap<>();
        }

        Map<String, Object> normalizedHeaders = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : originalHeaders.entrySet()) {
            List<String> values = entry.getValue();
            if (values == null || values.isEmpty()) {
                continue;
            }

            if (values.size() == 1) {
                normalizedHeaders.put(entry.getKey(), values.get(0));
            } else {
                normalizedHeaders.put(entry.getKey(), values);
            }
        }

        return normalizedHeaders;
    }

    /**
     * Returns null for a null or empty map as well as on a JSON failure, so callers cannot tell
     * these cases apart.
     */
    public final String toJsonString(Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        try {
            return Utils.mapToJson(map).toString();
        } catch (JSONException e) {
            RumLogger.warning(TAG, "Failed to convert map to JSON string: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Example: a 200,000-byte body is cut to its first 153,600 bytes and decoded again. A
     * multi-byte character split at the cut decodes to the replacement character, so the logged
     * truncated size can differ from the limit.
     */
    public final String truncateString(String str, int maxLengthBytes) {
        if (str == null) {
            return null;
        }

        try {
            byte[] bytes = str.getBytes("UTF-8");
            if (bytes.length <= maxLengthBytes) {
                return str;
            }

            String truncated = new String(bytes, 0, maxLengthBytes, "UTF-8");

            RumLogger.debug(TAG, "String truncated: original size=%d bytes, truncated size=%d bytes, limit=%d bytes",
                    bytes.length, truncated.getBytes("UTF-8").length, maxLengthBytes);

            return truncated;
        } catch (Exception e) {
            RumLogger.warning(TAG, "Failed to truncate string: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Returns null or empty input unchanged, and returns the same map when its JSON form fits.
     * Otherwise it builds a new map from the leading entries whose estimated size fits, stopping
     * at the first that does not, so later smaller entries are dropped too.
     */
    public final Map<String, Object> truncateHeaderMap(Map<String, Object> headerMap, int maxLengthBytes) {
        if (headerMap == null || headerMap.isEmpty()) {
            return headerMap;
        }

        try {
            String headerString = toJsonString(headerMap);
            if (headerString == null) {
                return null;
            }

            byte[] headerBytes = headerString.getBytes("UTF-8");
            if (headerBytes.length <= maxLengthBytes) {
                return headerMap;
            }

            Map<String, Object> truncatedMap = new LinkedHashMap<>();
            // Starts at 2 for the enclosing braces. Each entry adds a comma unless it is first,
            // plus the quoted key and a colon. A String value adds its quoted bytes; a List adds
            // brackets, commas and quoted non-null items; null adds 4 for the literal; anything
            // else adds its quoted toString. Escape characters are not counted. Example:
            // {"a":"bc"} gives 2 + 4 + 4 = 10, its exact length.
            int totalBytes = 2;
            boolean first = true;

            for (Map.Entry<String, Object> entry : headerMap.entrySet()) {
                try {
                    int entrySize = (first ? 0 : 1)
                            + 1
                            + entry.getKey().getBytes("UTF-8").length
                            + 1
                            + 1;

                    Object value = entry.getValue();
                    if (value instanceof String) {
                        entrySize += 1 + ((String) value).getBytes("UTF-8").length + 1;
                    } else if (value instanceof List) {
                        List<?> list = (List<?>) value;
                        entrySize += 2;
                        for (int i = 0; i < list.size(); i++) {
                            if (i > 0) {
                                entrySize += 1;
                            }
                            if (list.get(i) != null) {
                                entrySize += 1 + list.get(i).toString().getBytes("UTF-8").length + 1;
                            }
                        }
                    } else if (value == null) {
                        entrySize += 4;
                    } else {
                        entrySize += 1 + value.toString().getBytes("UTF-8").length + 1;
                    }

                    if (totalBytes + entrySize <= maxLengthBytes) {
                        truncatedMap.put(entry.getKey(), entry.getValue());
                        totalBytes += entrySize;
                        first = false;
                    } else {
                        // 第一个放不下的条目处停止
                        break;
                    }
                } catch (Exception e) {
                    // An entry whose size cannot be computed, such as one with a null key, is
                    // skipped and the loop goes on.
                    RumLogger.warning(TAG, "Failed to calculate entry size for key: %s, skipping...", entry.getKey());
                }
            }

            // The logged truncated size is the running estimate, not a re-serialised length.
            RumLogger.debug(TAG, "Header map truncated: original size=%d bytes, truncated size=%d bytes",
                    headerBytes.length, totalBytes);
            return truncatedMap;
        } catch (Exception e) {
            RumLogger.warning(TAG, "Failed to truncate header map: %s", e.getMessage());
            return null;
        }
    }
}
