/*
 * Wraps an activity window's Window.Callback in a dynamic proxy whose handler looks at each
 * dispatchTouchEvent and then forwards every call to the original callback. On ACTION_DOWN,
 * TouchHandler records the raw position, two clock readings and candidate tap and scroll targets.
 * On ACTION_UP it compares the movement with the system touch slop and reports either a timed
 * scroll or a tap through the action pipeline. startTracking and stopTracking both recognise an
 * installed proxy by its handler type, so repeated starts do not stack proxies, and a stop
 * restores the callback saved in the handler.
 */
package com.tordenix.rum.android.sdk.gesture;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import com.tordenix.rum.android.sdk.action.ActionTrackingStrategy;
import com.tordenix.rum.android.sdk.action.AndroidActionTracker;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.capture.action.CaptureActionPipeline;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 手势追踪: 包装 Activity 窗口的 Window.Callback, 从触摸事件中识别点击 (tap) 与滑动 (scroll), 交给 action pipeline 上报
 */
public class GestureTracker {
    public static final String TAG = "GestureTracker";

    public final CaptureActionPipeline pipeline;
    public final ActionTrackingStrategy strategy = new AndroidActionTracker();

    public GestureTracker(CaptureActionPipeline pipeline) {
        this.pipeline = pipeline;
    }

    /**
     * 开始追踪 Activity 的手势: 用代理替换窗口回调, 其余调用原样转给原回调
     */
    public void startTracking(Activity activity) {
        Window window = activity.getWindow();
        Window.Callback callback = window.getCallback();
        // A window with no callback is skipped, and so is one whose callback is already this
        // tracker's proxy, so calling startTracking twice for one activity wraps it only once.
        if (callback == null || (Proxy.isProxyClass(callback.getClass()) && Proxy.getInvocationHandler(callback) instanceof TouchHandler)) {
            return;
        }
        window.setCallback((Window.Callback) Proxy.newProxyInstance(GestureTracker.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, new TouchHandler(window, callback)));
    }

    /**
     * 停止追踪: 还原原来的窗口回调
     */
    public void stopTracking(Activity activity) {
        Window window = activity.getWindow();
        Window.Callback callback = window.getCallback();
        // Only a TouchHandler proxy is unwrapped; if other code replaced the callback after
        // startTracking, that callback is left in place.
        if (callback != null && Proxy.isProxyClass(callback.getClass()) && Proxy.getInvocationHandler(callback) instanceof TouchHandler) {
            window.setCallback(((TouchHandler) Proxy.getInvocationHandler(callback)).original);
        }
    }

    /**
     * State is per window and covers one gesture: ACTION_DOWN fills the fields and ACTION_UP or
     * ACTION_CANCEL clears both targets. Both targets are looked up at down time because tap
     * versus scroll is only decided at up time.
     */
    public final class TouchHandler implements InvocationHandler {
        public final Window window;
        public final Window.Callback original;
        public float downX;
        public float downY;
        public long downTime;
        public long eventTime;
        public View tapTarget;
        public View scrollTarget;

        public TouchHandler(Window window, Window.Callback original) {
            this.window = window;
            this.original = original;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Touch events are inspected before forwarding, and any failure there is logged and
            // swallowed, so a tracking error never keeps the event from reaching the original
            // callback.
            if ("dispatchTouchEvent".equals(method.getName()) && args != null && args.length == 1 && args[0] instanceof MotionEvent) {
                try {
                    onTouch((MotionEvent) args[0]);
                } catch (Throwable t) {
                    RumLogger.warning(TAG, "track gesture failed, e: %s", t.getMessage());
                }
            }
            try {
                // Every method, dispatchTouchEvent included, goes to the original callback and its
                // result is returned unchanged. An exception thrown by the callback is unwrapped
                // from InvocationTargetException, so callers see the same exception they would
                // without the proxy.
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        public void onTouch(MotionEvent event) {
            View root = window.getDecorView();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // downTime is monotonic nanoseconds and eventTime is corrected wall time in
                    // milliseconds; both are passed with a scroll as its start.
                    downTime = ClockSync.monotonicNanos();
                    eventTime = ClockSync.correctedTimeMillis();
                    tapTarget = strategy.findTouchTarget(root, event, false);
                    scrollTarget = strategy.findTouchTarget(root, event, true);
                    break;
                case MotionEvent.ACTION_UP:
                    int touchSlop = ViewConfiguration.get(root.getContext()).getScaledTouchSlop();
                    // Movement beyond the slop on either axis counts as a scroll. Example: slop 16
                    // px, down at (100,200), up at (110,230) gives dy 30 > 16, so it is a scroll;
                    // up at (110,210) has dx 10 and dy 10, so it is a tap.
                    boolean moved = Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop;
                    // A scroll with no scroll target, or a tap with no tap target, reports
                    // nothing, but the targets are still cleared below.
                    if (moved && scrollTarget != null) {
                        pipeline.captureTimedAction("scroll", eventTime, downTime, strategy.getActionProperties(scrollTarget));
                    } else if (!moved && tapTarget != null) {
                        pipeline.captureActionWithAttributes(strategy.getTargetName(tapTarget), "tap", strategy.getActionProperties(tapTarget));
                    }
                    tapTarget = null;
                    scrollTarget = null;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tapTarget = null;
                    scrollTarget = null;
                    break;
                default:
                    break;
            }
        }
    }
}
