/*
 * Receives raw JSON messages from web content and turns each into per-event calls on a
 * MapEnricher. processEvent only logs and hands the message to the TaskExecutor. The later task
 * parses it, requires a non-empty events list and a non-empty view map, and dispatches every event
 * by its event_type together with the shared view. The identity string appears only in log lines,
 * where it tells message sources apart.
 */
package com.tordenix.rum.android.sdk.webview5;

import com.tordenix.rum.android.sdk.hooks.MapEnricher;
import com.tordenix.rum.android.sdk.hooks.StringSink;
import com.tordenix.rum.android.sdk.hooks.TaskExecutor;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.utils.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageProcessor implements StringSink {
    public static final String TAG = "WebView [MessageProcessor]";

    public final MapEnricher eventProcessor;
    public final TaskExecutor executor;
    public final String identity;

    public MessageProcessor(
            MapEnricher eventProcessor,
            TaskExecutor executor,
            String identity) {
        this.eventProcessor = eventProcessor;
        this.executor = executor;
        this.identity = identity;
    }

    @Override
    public void processEvent(String message) {
        RumLogger.verbose(TAG, "<processEvent> identity: %s, data: %s", identity, message);
        // Parsing happens inside the executed task, so this returns before the message is checked.
        // With a main-thread executor, the work runs on a later pass of the main loop.
        executor.execute(() -> sendEvents(message));
    }

    @Override
    public void processGetConfig(String callbackId) {
        RumLogger.verbose(TAG, "<processGetConfig> identity: %s, callbackId: %s", identity, callbackId);
    }

    /**
     * Expects a message shaped like {"events":[...],"view":{...}}. An empty, unparsable or
     * incomplete message is logged and dropped as a whole.
     */
    public final void sendEvents(String message) {
        RumLogger.verbose(TAG, "<sendEvent> start, identity: %s, data: %s", identity, message);

        if (message == null || message.isEmpty()) {
            RumLogger.warning(TAG, "<sendEvent> h5 data is empty");
            return;
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(message);
        } catch (Exception e) {
            RumLogger.warning(TAG, "<sendEvent> failed to parse h5 data: %s", e.getMessage());
            return;
        }

        try {
            Map<String, Object> eventData = Utils.jsonToMap(jsonObject);

            // These generic casts are unchecked, so a wrong element type can surface in the loop
            // below. A ClassCastException there is caught too and stops the remaining events,
            // while events already dispatched stay processed.
            List<Map<String, Object>> events = (List<Map<String, Object>>) eventData.get("events");
            if (events == null || events.isEmpty()) {
                RumLogger.warning(TAG, "<sendEvent> h5 events is empty, identity: %s", identity);
                return;
            }

            Map<String, String> view = (Map<String, String>) eventData.get("view");
            if (view == null || view.isEmpty()) {
                RumLogger.warning(TAG, "<sendEvent> h5 View is empty, identity: %s", identity);
                return;
            }

            for (Map<String, Object> event : events) {
                processEventByType(event, view);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (ClassCastException e) {
            RumLogger.warning(TAG, "<sendEvent> h5 events or view has a wrong type, identity: %s", identity);
        }
    }

    public final void processEventByType(Map<String, Object> event, Map<String, String> view) {
        // An event with no event_type is skipped without affecting the other events in the batch.
        if (event == null || event.get("event_type") == null) {
            RumLogger.warning(TAG, "<processEventByType> event or event_type is null, identity: %s", identity);
            return;
        }
        
        String eventType = event.get("event_type").toString();
        if (eventType == null) {
            RumLogger.warning(TAG, "<processEventByType> the event type is null, identity: %s", identity);
            return;
        }
        
        try {
            // Keys are exact lowercase strings, so long tasks must arrive as "longtask". Unknown
            // types are only logged.
            switch (eventType) {
                case "view":
                    eventProcessor.enrichView(event, view);
                    break;
                case "action":
                    eventProcessor.enrichAction(event, view);
                    break;
                case "longtask":
                    eventProcessor.enrichLongTask(event, view);
                    break;
                case "exception":
                    eventProcessor.enrichException(event, view);
                    break;
                case "resource":
                    eventProcessor.enrichResource(event, view);
                    break;
                default:
                    RumLogger.warning(TAG, 
                        "<processEventByType> the event type is not supported. event_type: %s, identity: %s", 
                        eventType, identity);
                    break;
            }
        } catch (Exception e) {
            RumLogger.warning(TAG,
                    "<processEventByType> error processing, identity: %s, error: %s",
                    identity, e.getMessage());
        }
    }
}
