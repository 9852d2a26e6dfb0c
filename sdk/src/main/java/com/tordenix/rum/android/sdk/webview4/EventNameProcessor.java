/*
 * Resolves the name for a WebView event and returns a ProcessResult instead of throwing. It
 * prefers the event's 'name' entry. It falls back to the view's 'name' only when the view also has
 * an id.
 */
package com.tordenix.rum.android.sdk.webview4;

import com.tordenix.rum.android.sdk.processor.EventProcessor;
import com.tordenix.rum.android.sdk.processor.ProcessResult;
import com.tordenix.rum.android.sdk.base.LogMessageBuilder;
import com.tordenix.rum.android.sdk.utils.Utils;

import java.util.Map;

/**
 * WebView-specific event name processor
 * Handles event name resolution from view context and event data
 */
public class EventNameProcessor implements EventProcessor {
    
    @Override
    public ProcessResult process(Map<String, Object> eventData, Map<String, String> viewData) {
        if (eventData == null) {
            return ProcessResult.failure("event is null");
        }
        
        if (viewData == null) {
            return ProcessResult.failure("view is null");
        }

        // Get name from event first, then fallback to view
        Object eventName = eventData.get("name");
        // Only an absent or null event name falls back to the view; an empty string stays and
        // fails below. Example: event {} with view {id: 'v1', name: 'Home'} gives success('Home').
        // A view {name: 'Home'} with no id gives 'event name is null'.
        if (eventName == null) {
            // Fallback to view context
            String id = viewData.get("id");
            String name = viewData.get("name");
            if (Utils.isNullOrEmpty(id) || Utils.isNullOrEmpty(name)) {
                return ProcessResult.failure("event name is null");
            }
            eventName = name;
        }

        // eventName can be any object whose toString may throw; the catch turns that into a
        // failure result.
        try {
            String stringName = eventName.toString();
            if (Utils.isNullOrEmpty(stringName)) {
                return ProcessResult.failure("event name is empty");
            }
            return ProcessResult.success(stringName);
        } catch (Throwable e) {
            return ProcessResult.failure(
                LogMessageBuilder.newStringBuilder("error converting event name to string: ")
                    .append(e.getMessage()).toString());
        }
    }
}
