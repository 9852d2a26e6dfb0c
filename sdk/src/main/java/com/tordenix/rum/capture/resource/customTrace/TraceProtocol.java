/*
 * Names the two trace formats that id generation, validation and header writing switch on.
 */
package com.tordenix.rum.capture.resource.customTrace;

public enum TraceProtocol {
    W3C,
    SKYWALKING
}
