/*
 * Turns user interactions into RUM action records. Static dispatch methods are reached from
 * instrumented click and touch handlers. They look up the single registered instance and forward
 * to the matching track method, which checks the enabled flag, reduces the widget to a target
 * description through AopUtils and passes it to the action pipeline with the type "click".
 * onInstall registers the instance and, when the context is an Application, hooks activity
 * lifecycle callbacks so each created or resumed activity is attached to the GestureTracker once
 * and detached on destroy. onUninstall reverses this, and startActionSpan separately opens a span
 * tagged with the current view and session.
 */
package com.tordenix.rum.capture.action;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import com.tordenix.rum.android.sdk.y0.ViewTracker;
import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.gesture.GestureTracker;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.f1.SessionManager;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.core.utils.AopUtils;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.core.capture.ICapturePipeline;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CaptureActionService extends BaseCaptureService implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "CaptureActionService";
    /**
     * Every static dispatch method reads this handle; the constructor and onInstall set it and
     * onUninstall nulls it, after which all dispatch calls return without effect until the next
     * install.
     */
    public static CaptureActionService instance;

    // Gesture tracking fields
    public Application application;
    /**
     * Null until initGestureTracking succeeds and again after stopGestureTracking; trackActivity
     * and the posted tracking task both check it, so gesture tracking stays off when the context
     * is not an Application.
     */
    public GestureTracker gestureTracker;
    /**
     * Identity hash codes of activities already handed to the gesture tracker, so the create and
     * resume callbacks for one activity attach it only once; entries leave on destroy or when
     * tracking stops.
     */
    public final List<Integer> trackedActivityHashes = new LinkedList<>();

    public static CaptureActionService create(SdkConfig settings, OtelTracer oTelExporter) {
        // Builds the action pipeline from the same settings and exporter, which satisfies the cast
        // in the constructor.
        return new CaptureActionService(settings, oTelExporter, new CaptureActionPipeline(settings, oTelExporter));
    }


    public CaptureActionService(SdkConfig settings, OtelTracer exporter, ICapturePipeline<?> pipeline) {
        super(settings, exporter, pipeline);
        // The cast requires a CaptureActionPipeline; passing any other ICapturePipeline
        // implementation makes construction throw ClassCastException.
        this.actionPipeline = (CaptureActionPipeline) pipeline;

        instance = this;
    }

    public final CaptureActionPipeline actionPipeline;

    /**
     * 初始化手势追踪（在 onInstall 中调用）
     */
    public final void initGestureTracking() {
        Context context = settings.getContext();
        // Lifecycle callbacks can only be registered on an Application, so for any other context
        // this returns with gestureTracker left null; the click and touch track methods do not use
        // the tracker and keep capturing.
        if (!(context instanceof Application)) {
            RumLogger.warning(TAG, "Context is not Application, gesture tracking disabled");
            return;
        }

        this.application = (Application) context;
        this.gestureTracker = new GestureTracker(actionPipeline);

        // 注册 Activity 生命周期回调
        this.application.registerActivityLifecycleCallbacks(this);

        RumLogger.info(TAG, "Gesture tracking initialized, registered activity lifecycle callbacks");
    }

    /**
     * 停止手势追踪（在 onUninstall 中调用）
     */
    public final void stopGestureTracking() {
        // application is null when initialization returned early or tracking already stopped, so
        // unregistering is skipped then and a second call only clears state that is already empty.
        if (this.application != null) {
            this.application.unregisterActivityLifecycleCallbacks(this);
            RumLogger.info(TAG, "Gesture tracking cleanup, unregistered activity lifecycle callbacks");
        }

        this.gestureTracker = null;
        // Clearing the hashes lets the same activities be tracked again after a later
        // initGestureTracking.
        this.trackedActivityHashes.clear();
        this.application = null;
    }

    /**
     * 追踪 Activity 的手势（带哈希缓存，避免重复设置）
     */
    public final void trackActivity(Activity activity) {
        if (activity == null || gestureTracker == null || !isEnabled()) {
            return;
        }

        // 同一个 Activity 在生命周期内哈希值恒定
        int identityHashCode = System.identityHashCode(activity);

        // 哈希缓存检查：如果列表包含该哈希，说明已经追踪过，直接返回
        if (trackedActivityHashes.contains(identityHashCode)) {
            // Example: onActivityCreated adds the hash and schedules tracking; the following
            // onActivityResumed for the same activity finds the hash here and stops, so
            // startTracking runs once per activity instance.
            return;
        }

        // 记录已追踪的 Activity 哈希
        trackedActivityHashes.add(identityHashCode);

        // 在 DecorView 上延后执行追踪
        View decorView = activity.getWindow().getDecorView();

        // View.post defers startTracking until the decor view is attached and the current
        // lifecycle callback has returned; the tracker is read again inside because
        // stopGestureTracking may null it before the task runs.
        decorView.post(() -> {
            if (gestureTracker != null) {
                gestureTracker.startTracking(activity);
                RumLogger.debug(TAG, "Gesture tracking started for Activity: %s (hash: %d)", activity.getClass().getSimpleName(), identityHashCode);
            }
        });
    }

    public final void trackDialogClick(DialogInterface dialog, int which) {
        if (!isEnabled()) {
            return;
        }
        // Only a Dialog can be searched for the button that was pressed; other DialogInterface
        // implementations are ignored, and which is the button code handed to the click listener.
        if (!(dialog instanceof Dialog)) {
            return;
        }

        // 从 Dialog 提取按钮目标
        actionPipeline.captureAction(AopUtils.getDialogClickView((Dialog) dialog, which), "click");
    }

    public final void trackViewClick(View view) {
        if (!isEnabled() || view == null) {
            return;
        }

        // Only clicks that arrive while the view reports a pressed state are captured; a click
        // delivered to an unpressed view records nothing.
        if (!view.isPressed()) {
            return;
        }

        actionPipeline.captureAction(AopUtils.getViewDesc(view), "click");
    }

    /**
     * The whole group is described as the target, not the checked button; checkedId does not reach
     * the record.
     */
    public final void trackRadioClick(RadioGroup group, int checkedId) {
        if (!isEnabled() || group == null) {
            return;
        }

        // 从 RadioGroup 提取目标
        actionPipeline.captureAction(AopUtils.getViewDesc(group), "click");
    }

    /**
     * parent and position do not affect the record; only the clicked row view is described.
     */
    public final void trackAdapterClick(AdapterView<?> parent, View view, int position) {
        if (!isEnabled() || view == null) {
            return;
        }

        // 从被点击的 View 提取目标
        actionPipeline.captureAction(AopUtils.getViewDesc(view), "click");
    }

    /**
     * Group and child positions are not recorded; only v is described.
     */
    public final void trackExpandableClick(ExpandableListView parent, View v,
                                      int groupPosition, int childPosition) {
        if (!isEnabled() || v == null) {
            return;
        }

        // 从被点击的 View 提取目标
        actionPipeline.captureAction(AopUtils.getViewDesc(v), "click");
    }

    /**
     * A tab arrives as a name alone, so that string becomes the target exactly as given.
     */
    public final void trackTabClick(String tabName) {
        if (!isEnabled()) {
            return;
        }

        // Tab 没有 View 对象，直接使用 tabName 作为目标
        actionPipeline.captureAction(tabName, "click");
    }

    public final void trackMenuClick(MenuItem item) {
        if (!isEnabled() || item == null) {
            return;
        }

        // 从 MenuItem 提取目标
        actionPipeline.captureAction(AopUtils.getMenuItem(item), "click");
    }

    public final void trackTouch(View view, MotionEvent event) {
        // Only the ACTION_UP of a gesture records, and it records as a click: a down, several
        // moves and an up on one view yield one capture; getActionMasked strips the pointer index
        // bits before the comparison.
        if (!isEnabled() || view == null || event.getActionMasked() != MotionEvent.ACTION_UP) {
            return;
        }

        // 从被触摸的 View 提取目标信息
        actionPipeline.captureAction(AopUtils.getViewDesc(view), "click");
    }

    /**
     * 静态方法 - 处理 Dialog 按钮点击事件
     * @param dialog Dialog 对象
     * @param which 按钮类型
     */
    public static void dispatchDialogClick(DialogInterface dialog, int which) {
        // Each dispatch method repeats this lookup, so instrumented code can call it before
        // install or after uninstall without a null check of its own.
        CaptureActionService instance = getInstance();
        if (instance == null) {
            return;
        }

        instance.trackDialogClick(dialog, which);
    }

    /**
     * 静态方法 - 处理普通 View 点击事件
     * @param view 被点击的 View
     */
    public static void dispatchViewClick(View view) {
        CaptureActionService instance = getInstance();
        if (instance == null) {
            return;
        }

        instance.trackViewClick(view);
    }

    /**
     * 静态方法 - 处理 RadioGroup 选中事件
     * @param group RadioGroup
     * @param checkedId 选中项的 ID
     */
    public static void dispatchRadioClick(RadioGroup group, int checkedId) {
        CaptureActionService instance = getInstance();
        if (instance == null) {
            return;
        }

        instance.trackRadioClick(group, checkedId);
    }

    /**
     * 静态方法 - 处理 AdapterView 点击事件
     * @param parent 父容器
     * @param view 被点击的 View
     * @param position 位置
     */
    public static void dispatchAdapterClick(AdapterView<?> parent, View view, int position) {
        CaptureActionService instance = getInstance();
        if (instance == null) {
            return;
        }

        instance.trackAdapterClick(parent, view, position);
    }

    /**
     * 静态方法 - 处理 ExpandableListView 点击事件
     * @param parent 父容器
     * @param v 被点击的 View
     * @param groupPosition 组位置
     * @param childPosition 子项位置
     */
    public static void dispatchExpandableClick(ExpandableListView parent, View v,
                                                int groupPosition, int childPosition) {
        CaptureActionService instance = getInstance();
        if (instance == null) {
            return;
        }

        instance.trackExpandableClick(parent, v, groupPosition, childPosition);
    }

    /**
     * 静态方法 - 处理 Tab 点击事件
     * @param tabName Tab 名称
     */
    public static void dispatchTabClick(String tabName) {
        CaptureActionService instance = getInstance();
        if (instance == null) {
            return;
        }

        instance.trackTabClick(tabName);
    }

    /**
     * 静态方法 - 处理 MenuItem 点击事件
     * @param item MenuItem
     */
    public static void dispatchMenuClick(MenuItem item) {
        CaptureActionService instance = getInstance();
        if (instance == null) {
            return;
        }

        instance.trackMenuClick(item);
    }

    /**
     * 静态方法 - 处理 Touch 事件
     * @param view 被触摸的 View
     * @param event MotionEvent
     */
    public static void dispatchTouch(View view, MotionEvent event) {
        CaptureActionService instance = getInstance();
        if (instance == null) {
            return;
        }

        instance.trackTouch(view, event);
    }

    public static void dispatchAction(String name, String type) {
        CaptureActionService instance = getInstance();
        if (instance == null) {
            return;
        }

        // Goes straight to startActionSpan rather than through the pipeline, with needWait false
        // and no extra properties.
        instance.startActionSpan(name, type, false, null);
    }

    /**
     * needWait and property are not read; the span attributes come only from name, type, the clock
     * and the current view and session state.
     */
    public final void startActionSpan(String name, String type, boolean needWait, HashMap<String, Object> property) {
        if (!isEnabled()) {
            return;
        }

        // These statics are read once at call time, so the log line and the span carry the view
        // and session that are current when the action starts.
        final String viewId =  ViewTracker.viewId;
        final String viewName =  ViewTracker.viewName;
        final String sessionId =  SessionManager.sessionId;
        RumLogger.debug(TAG, "Start action span, view id: %s, view name: %s, session id: %s", viewId, viewName, sessionId);


        HashMap<String, Object> spanAttributes = new HashMap<String, Object>() {{
            put("timestamp", ClockSync.correctedTimeMillis());
            put("session.id", sessionId);
            put("view.id", viewId);
            put("view.name", viewName);
            put("action.type", type);
            put("action.name", name);
            put("action.is_custom", false);
            put("event_type", "action");
        }};
        // Opens the span through OtelTracer with the action name as span name; action.is_custom is
        // fixed at false and event_type marks the span as an action.
        OtelTracer.startRootSpan(name, spanAttributes);
    }

    public static CaptureActionService getInstance() {
        return instance;
    }

    @Override
    public String captureName() {
        // Both the capture name and the capture type are "action".
        return "action";
    }

    @Override
    public String captureType() {
        return "action";
    }

    @Override
    public void onInstall(CaptureConfig captureConfig) {
        // Setting the instance again here restores dispatch after an earlier onUninstall cleared
        // it.
        instance = this;

        // 初始化手势追踪
        initGestureTracking();
    }

    @Override
    public void onUninstall(CaptureConfig captureConfig) {
        // 清理手势追踪
        stopGestureTracking();

        // Cleared only after tracking stops, so dispatch calls arriving later return early.
        instance = null;
    }

    // ==================== Activity 生命周期回调 ====================

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Activity 创建后追踪手势
        trackActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // 不需要處理
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Activity 恢复前台时确保手势追踪已启用
        trackActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // 不需要處理
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // 不需要處理
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // 不需要處理
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Activity 销毁时停止该 Activity 的手势追踪
        if (gestureTracker != null) {
            gestureTracker.stopTracking(activity);
        }

        // 从缓存中移除哈希
        int identityHashCode = System.identityHashCode(activity);

        // Integer.valueOf selects remove(Object); passing the bare int would call remove(int
        // index) and remove by position or throw IndexOutOfBoundsException.
        trackedActivityHashes.remove(Integer.valueOf(identityHashCode));
        RumLogger.debug(TAG, "Gesture tracking stopped for Activity: %s (hash: %d)", activity.getClass().getSimpleName(), identityHashCode);
    }

    public CaptureActionPipeline getPipeline() {
        return actionPipeline;
    }
}
