/*
 * Hooks that turn headers and bodies of request type REQ and response type RES into maps and
 * strings.
 */
package com.tordenix.rum.core;

import java.util.Map;

public interface ResourceSnapshotProvider<REQ, RES> {
    Map<String, Object> requestHeaders(Map<String, Object> headers);


    String requestBodyForRequest(REQ request);


    Map<String, Object> responseHeaders(Map<String, Object> headers);

    String responseBody(RES response);
}
