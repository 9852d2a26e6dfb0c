package com.tordenix.rum.android.sdk.processor;

import java.util.Map;

/**
 * Event processor interface
 * Handles event name resolution and validation
 */
public interface EventProcessor {
    /**
     * Process event and return the effective event name
     * @param eventData Raw event data
     * @param viewData View context data
     * @return ProcessResult containing event name or error
     */
    ProcessResult process(Map<String, Object> eventData, Map<String, String> viewData);
}
