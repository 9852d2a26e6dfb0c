/*
 * Groups a list of span details under one scope description.
 */
package com.tordenix.rum.otel.spans;

import java.util.List;

public class AlibabaCloudRumSpanScopes {
    public AlibabaCloudRumSpanScopeDetail scope;

    public List<AlibabaCloudRumSpanDetail> spans;
}
