/*
 * Plain holder for resource attributes as a string-to-string map.
 */
package com.tordenix.rum.otel.spans;

import java.util.Map;

public class AlibabaCloudRumSpanResource {
    public Map<String, String> attributes;
}
