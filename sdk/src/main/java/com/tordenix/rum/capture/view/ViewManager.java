/*
 * Tracks the screens a user opens and closes and reports each as a tracing span, plus application
 * lifecycle events. A caller passes a unique key to openView and later to closeView. Between the
 * two calls, the key links entries in three maps: a load time recorded beforehand, the open time,
 * and the live span. openView builds the span's attributes and picks the referrer from the
 * previously opened view's name. It also publishes the view id and name to ViewTracker and to
 * SharedPreferences. closeView adds the time spent and finalizes the span; the Flutter entry
 * points route enter and leave events to these two methods.
 */
package com.tordenix.rum.capture.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.y0.ViewTracker;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.trace.TraceSpan;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.otel.OtelTracer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ViewManager {

    private ViewManager() {
    }

    /**
     * The holder is initialized only when INSTANCE is first read, so the JVM's class
     * initialization creates the single instance lazily and exactly once.
     */
    public static class SingletonHolder {
        public static final ViewManager INSTANCE = new ViewManager();
    }

    public static final String LOG_TAG = "ViewManager";
    /**
     * Holds spans still open, keyed by the caller's view key; an entry lives from openView until
     * closeView with the same key.
     */
    public final ConcurrentHashMap<String, TraceSpan> views = new ConcurrentHashMap<>();
    /**
     * Empty until the first openView; resolveReferrer overwrites it on every open, so it always
     * names the most recently opened view.
     */
    public String lastViewName = "";
    // view的加载时间，key 为页面的唯一标识
    public final ConcurrentHashMap<String, Long> loadTimes = new ConcurrentHashMap<>();
    // 页面打开的时间，用于计算停留时长
    public final ConcurrentHashMap<String, Long> startTimes = new ConcurrentHashMap<>();

    public static ViewManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The value is kept only until the next openView with the same key, which reads and removes
     * it.
     */
    public void recordLoadTime(String key, long loadTime) {
        loadTimes.put(key, loadTime);
    }

    public void openView(String name, String viewSourceType, String key) {
        // The open time comes from the monotonic clock, so the time spent computed in closeView is
        // unaffected by wall-clock changes.
        startTimes.put(key, ClockSync.monotonicNanos());
        long loadTime = 0;
        // When no load time was recorded for this key, view.load_event is reported as 0.
        if (loadTimes.get(key) != null) {
            loadTime = loadTimes.get(key);
            RumLogger.info(LOG_TAG, "loadTime:" + loadTime);
            loadTimes.remove(key);
        }
        // This must run once per open, since it also moves lastViewName forward to this view.
        String referer = resolveReferrer(name);
        /**用户页面ID*/
        final String viewId = UUID.randomUUID().toString();
        // The anonymous HashMap subclass below can only capture final locals, hence these copies.
        final long finalLoadTime = loadTime;
        final String viewName = name;
        final String viewSource = viewSourceType;
        final String viewReferrer = referer;
        Map<String, Object> data = new HashMap<String, Object>() {{
            put("timestamp", ClockSync.correctedTimeMillis());
            put("view.id", viewId);
            //页面名称
            put("view.name", viewName);
            //页面类型，如flutter
            put("view.view_type", viewSource);
            //类型为pv
            put("view.type", "pv");
            //上一个页面名称
            put("view.referrer", viewReferrer);
            //是否自定义页面
            put("screen.is_custom", false);
            //页面加载时间
            put("view.load_event", finalLoadTime);
            put("event_type", "view");
        }};

        TraceSpan view = OtelTracer.createSpan(name, data, false);
        views.put(key, view);
        ViewTracker.viewId = viewId;
        ViewTracker.viewName = name;

        //将当前页面信息写入 SharedPreferences
        SdkConfig rumConfig = SdkConfig.AppConfigHolder.getInstance();
        // The preference file name is derived from the service id, for example "shop" gives
        // "shop_rum"; apply() updates memory at once and writes to disk in the background.
        String preName = rumConfig.getServiceId() + "_rum";
        SharedPreferences preferences = rumConfig.getContext().getSharedPreferences(preName, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("view.id", viewId);
            editor.putString("view.name", viewName);
            editor.apply();
        }
    }

    public void closeView(String key) {
        long timeSpent = 0;
        if (startTimes.get(key) != null) {
            // The difference is divided by one million, turning nanoseconds into whole
            // milliseconds, truncated; for example, 2,500,700,000 ns gives 2500.
            timeSpent = (ClockSync.monotonicNanos() - startTimes.get(key)) / 1000 / 1000;
            startTimes.remove(key);
        }
        // The start time has already been removed by this point, even when no span exists for the
        // key.
        if (!views.containsKey(key)) {
            RumLogger.warning(LOG_TAG, "closeView get key not exist:" + key);
            return;
        }
        TraceSpan view = views.get(key);
        // 停留时长，页面打开到关闭的时间差
        OtelTracer.setLongAttribute(view, "view.time_spent", timeSpent);
        OtelTracer.finalizeSpan(view);
        views.remove(key);
    }

    public void trackAppLifecycle(String changeType) {
        Map<String, Object> data = new HashMap<String, Object>() {{
            put("timestamp", ClockSync.correctedTimeMillis());
            put("event_type", "application");
            put("application.state", changeType);
        }};
        //生命周期变化日志
        OtelTracer.startRootSpan("app.lifecycle", data);
    }

    public static void reportFlutterView(String key, int load_time, boolean enter, String name, String viewSourceType) {
        ViewManager.getInstance().handleFlutterView(key, load_time, enter, name, viewSourceType);
    }

    public void handleFlutterView(String key, int load_time, boolean enter, String name, String viewSourceType) {
        if (enter) {
            // load_time is widened to long, and the view type is always the literal "flutter",
            // whatever viewSourceType holds.
            recordLoadTime(key, load_time);
            openView(name, "flutter", key);
        } else {
            closeView(key);
        }
    }

    /**
     * Opening A and then B returns "root" for A and "A" for B.
     */
    public final String resolveReferrer(String name) {
        RumLogger.debug(LOG_TAG, "getLastView: %s", this.lastViewName);
        if (TextUtils.isEmpty(this.lastViewName)) {
            this.lastViewName = name;
            return "root";
        }

        String lastView = this.lastViewName;
        this.lastViewName = name;

        return lastView;
    }

}
