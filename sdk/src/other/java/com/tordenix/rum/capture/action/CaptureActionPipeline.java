/*
 * Turns user actions into root spans through OtelTracer.startRootSpan, one span per action. Each
 * span is tagged as an action event and carries the current view from ViewTracker. Every public
 * entry first asks isActionCaptureEnabled, which needs CaptureActionService to have set its
 * instance, and drops the action when capture is off. The three recording paths differ in span
 * name, in whether a session id and duration are added, and in whether caller attributes may
 * override the view defaults.
 */
package com.tordenix.rum.capture.action;

import com.tordenix.rum.android.sdk.c1.Logger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.f1.SessionManager;
import com.tordenix.rum.android.sdk.j.BasePipeline;
import com.tordenix.rum.android.sdk.j.Capture;
import com.tordenix.rum.android.sdk.o0.Clock;
import com.tordenix.rum.android.sdk.p0.CaptureConfig;
import com.tordenix.rum.android.sdk.y0.ViewTracker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 动作事件捕获管道
 * 
 * 检查捕获开关，构建动作事件属性并上报
 */
public class CaptureActionPipeline extends BasePipeline {
    
    public static final String TAG = "CaptureActionPipeline";
    
    public CaptureActionPipeline(CaptureConfig captureConfig, OtelTracer otelTracer) {
        super(captureConfig, otelTracer);
    }
    
    /**
     * 记录点击事件
     */
    public void recordAction(String targetId, String actionType) {
        // 检查动作事件捕获功能是否开启
        if (!isActionCaptureEnabled()) {
            Logger.info(TAG, "Action capture is disabled, skip action: %s", actionType);
            return;
        }
        recordActionEvent(targetId, actionType);
    }
    
    /**
     * 记录带属性的动作事件
     */
    public void recordActionWithAttributes(String targetId, String actionType, Map<String, Object> attributes) {
        // 检查动作事件捕获功能是否开启
        if (!isActionCaptureEnabled()) {
            Logger.info(TAG, "Action capture is disabled, skip gesture action: %s", actionType);
            return;
        }

        // 构建基础属性
        Map<String, Object> baseAttributes = new LinkedHashMap<>();
        // The timestamp is taken now, at recording time, and the session id is read straight from
        // SessionManager's static field.
        baseAttributes.put("timestamp", Clock.timestamp());
        baseAttributes.put("session.id", SessionManager.sessionId);
        baseAttributes.put("action.type", actionType);
        baseAttributes.put("action.name", targetId);
        baseAttributes.put("view.id", ViewTracker.getViewId());
        baseAttributes.put("view.name", ViewTracker.getViewName());
        baseAttributes.put("action.is_custom", Boolean.FALSE);
        baseAttributes.put("event_type", "action");
        
        // 合并用户自定义属性
        if (attributes != null && !attributes.isEmpty()) {
            // Merged last, so caller keys override the defaults, e.g. a caller "view.name"
            // replaces the ViewTracker value.
            baseAttributes.putAll(attributes);
        }
        
        // The span is named after targetId.
        OtelTracer.startRootSpan(targetId, baseAttributes);
        Logger.info(TAG, "Recorded gesture action: %s (%s)", targetId, actionType);
    }
    
    /**
     * 记录带耗时的动作事件
     * 
     * @param actionType 动作类型
     * @param startTimestamp 开始时间戳（毫秒），用于显示事件发生的绝对时间
     * @param startTimeNano 开始时间（纳秒），用于计算时长
     * @param attributes 属性Map
     */
    public void recordTimedAction(String actionType, long startTimestamp, long startTimeNano, Map<String, Object> attributes) {
        // 检查动作事件捕获功能是否开启
        if (!isActionCaptureEnabled()) {
            Logger.info(TAG, "Action capture is disabled, skip gesture action: %s", actionType);
            return;
        }

        // 计算时长（毫秒）
        long endTimeNano = Clock.nanoTime();
        // startTimeNano must be a Clock.nanoTime reading for the difference to mean elapsed time.
        // Integer division truncates, e.g. a start of 1,000,000,000 ns and an end of 1,250,999,999
        // ns give 250 ms.
        long durationMs = (endTimeNano - startTimeNano) / 1000000; // 转换为毫秒
        
        // 构建基础属性
        Map<String, Object> baseAttributes = new LinkedHashMap<>();
        // Uses the caller's start time rather than now, so the event sits where the action began.
        baseAttributes.put("timestamp", startTimestamp);
        baseAttributes.put("session.id", SessionManager.sessionId);
        baseAttributes.put("action.type", actionType);
        baseAttributes.put("action.name", actionType); // 使用actionType作为name
        baseAttributes.put("action.duration", durationMs); // 毫秒时长
        baseAttributes.put("action.is_custom", Boolean.FALSE);
        baseAttributes.put("event_type", "action");
        
        // 合并用户自定义属性
        if (attributes != null && !attributes.isEmpty()) {
            baseAttributes.putAll(attributes);
        }
        
        // 如果属性中没有 view.id 和 view.name，添加默认值
        if (!baseAttributes.containsKey("view.id")) {
            // View defaults are added after the merge, only for keys the caller left out, which is
            // the reverse of recordActionWithAttributes. A caller key present with a null value
            // still wins.
            baseAttributes.put("view.id", ViewTracker.getViewId());
        }
        if (!baseAttributes.containsKey("view.name")) {
            baseAttributes.put("view.name", ViewTracker.getViewName());
        }
        
        // 创建 span
        OtelTracer.startRootSpan(actionType, baseAttributes);
        Logger.info(TAG, "Recorded gesture action: %s (%s), duration: %d ms", actionType, actionType, durationMs);
    }
    
    /**
     * 记录点击事件
     */
    public final void recordActionEvent(String targetId, String actionType) {
        // The double-brace anonymous LinkedHashMap keeps insertion order, and this path adds no
        // session id.
        OtelTracer.startRootSpan(targetId, new LinkedHashMap<String, Object>() {
            {
                put("timestamp", Clock.timestamp());
                put("action.type", actionType);
                put("action.name", targetId);
                put("view.id", ViewTracker.getViewId());
                put("view.name", ViewTracker.getViewName());
                put("action.is_custom", Boolean.FALSE);
                put("event_type", "action");
            }
        });
    }
    
    /**
     * 检查动作事件捕获功能是否开启
     */
    public final boolean isActionCaptureEnabled() {
        // Until CaptureActionService.instance is set, every action is dropped and each attempt
        // logs a line.
        Capture captureService = CaptureActionService.instance;
        if (captureService == null) {
            Logger.info(TAG, "CaptureActionService not available");
            return false;
        }
        
        return captureService.isEnabled();
    }
}
