/*
 * Plain holder that pairs one resource with its spans grouped by scope.
 */
package com.tordenix.rum.otel.spans;

import java.util.List;

public class AlibabaCloudRumSpanData {
    public AlibabaCloudRumSpanResource resource;

    public List<AlibabaCloudRumSpanScopes> scopeSpans;
}
