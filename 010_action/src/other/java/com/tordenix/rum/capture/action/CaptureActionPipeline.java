/*
 * Turns a click notification into a single recorded event: onClickView hands the action name and
 * type to a private helper, which calls recordEvent on the inherited otel field with the action
 * name as the event name and a fixed attribute map flagging it as a non-custom action.
 */
package com.tordenix.rum.capture.action;

import com.tordenix.rum.capture.core.BaseCapturePipeline;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.otel.AlibabaCloudOTel;

import java.util.LinkedHashMap;

public class CaptureActionPipeline extends BaseCapturePipeline {
    private static final String TAG = "CaptureActionPipeline";

    public CaptureActionPipeline(Options options, AlibabaCloudOTel otel) {
        super(options, otel);
    }

    public void onClickView(String actionName, final String actionType) {
        recordClickEvent(actionName, actionType);
    }

    private void recordClickEvent(final String actionName, final String actionType) {
        // The anonymous LinkedHashMap keeps insertion order, so the four attributes reach
        // recordEvent in the order they are put.
        otel.recordEvent(actionName, new LinkedHashMap<String, Object>() {
            {
                put("action.type", actionType);
                put("action.name", actionName);
                put("action.is_custom", false);
                put("alr.event", "action");
            }
        });
    }
}
