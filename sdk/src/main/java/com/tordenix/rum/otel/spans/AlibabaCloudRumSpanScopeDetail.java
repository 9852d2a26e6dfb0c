/*
 * Plain holder for a scope's name, version and string attributes.
 */
package com.tordenix.rum.otel.spans;

import java.util.Map;

public class AlibabaCloudRumSpanScopeDetail {
    public String name;

    public String version;

    public Map<String, String> attributes;
}
