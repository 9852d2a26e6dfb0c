/*
 * Turns activity lifecycle callbacks into view records and app foreground and background events.
 * Once onInstall registers it, each activity instance is named by its simple class name plus its
 * identity hash; a resume opens that view through ViewManager on a posted task and a pause closes
 * it. Start and stop callbacks keep a static foreground count and list of started activities,
 * reporting foreground on the first start and background when the count reaches zero, and renewing
 * the session and config after more than 60 seconds in the background. A LifeCycleTracer receives
 * create, start, resume and destroy timing points.
 */
package com.tordenix.rum.capture.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.lifecycle.LifeCycleTracer;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.f1.SessionManager;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.capture.view.ViewManager;
import com.tordenix.rum.config.ConfigManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

public class CaptureActivityLifecycleService extends BaseCaptureService implements Application.ActivityLifecycleCallbacks {


    public static CaptureActivityLifecycleService instance;
    public final Application application;
    public boolean enabled;

    // activity计数
    public static AtomicInteger foregroundCount = new AtomicInteger(0);
    /**
     * Static together with foregroundCount and shared across instances; the list lets
     * onActivityStopped decrement only for activities whose start was seen.
     */
    public static List<Activity> startedActivities = new LinkedList<>();
    /**
     * Monotonic nanosecond reading taken when the count last reached zero; 0 means no background
     * transition has been seen since load.
     */
    public static long lastBackgroundTime = 0;
    public final String tag = "ActivityLifecycleIntegration";

    // 计时统计器
    public final LifeCycleTracer timingTracker = new LifeCycleTracer();

    public static CaptureActivityLifecycleService newInstance(SdkConfig settings, OtelTracer oTelExporter) {
        return new CaptureActivityLifecycleService(settings, oTelExporter);
    }

    // 生成以 identityHashCode 为后缀的唯一视图名称
    public static String buildViewName(String activityName, Activity activity) {
        int identityHashCode = System.identityHashCode(activity);
        // Example: a MainActivity instance with identity hash 12345 becomes
        // "MainActivity_activity_12345", so two live instances of one class get separate views.
        return activityName + "_"  + "activity" + "_" + identityHashCode;
    }

    public static void openView(String viewName, String id) {
        // Opens the view with type "activity"; callers pass the display name first and the unique
        // name as the id.
        ViewManager.SingletonHolder.INSTANCE.openView(viewName, "activity", id);
    }


    public CaptureActivityLifecycleService(SdkConfig settings, OtelTracer exporter) {
        super(settings, exporter, new CaptureActivityLifecyclePipeline(settings, exporter));

        Context context = settings.getContext();
        // Unlike the action service, which only disables gesture tracking, this constructor throws
        // IllegalArgumentException when the context is not an Application, since callback
        // registration needs one.
        if (context instanceof Application) {
            this.application = Objects.<Application>requireNonNull((Application) context, "Application context cannot be null");
        } else {
            throw new IllegalArgumentException("Context must be an instance of Application");
        }
    }

    @Override
    public String captureName() {
        return "activity";
    }

    @Override
    public String captureType() {
        return "view";
    }

    /**
     * 功能：注册Activity生命周期监听器
     * 类型：核心入口方法
     * 意义：启动Activity监控体系，建立生命周期监听机制
     */
    @Override
    public void onInstall(CaptureConfig captureConfig) {
        RumLogger.verbose(tag, "[CaptureActivityLifecycleService] start install");
        // The callbacks below fire only after this registration; uninstall removes it but leaves
        // the static counters as they are.
        this.application.registerActivityLifecycleCallbacks(this);
        RumLogger.verbose(tag, "[CaptureActivityLifecycleService] end install");
    }

    /**
     * 功能：注销Activity生命周期监听器
     * 类型：核心入口方法
     * 意义：停止Activity监控体系，释放资源
     */
    @Override
    public void onUninstall(CaptureConfig captureConfig) {
        RumLogger.verbose(tag, "[CaptureActivityLifecycleService] start uninstall");
        this.application.unregisterActivityLifecycleCallbacks(this);
        RumLogger.verbose(tag, "[CaptureActivityLifecycleService] end uninstall");
    }

    /**
     * 功能：activity创建前回调 (Android 10+)
     * 类型：核心功能方法
     * 意义：记录onCreate开始时间
     */
    @TargetApi(Build.VERSION_CODES.Q)
    @Override
    public void onActivityPreCreated(Activity activity, final @Nullable Bundle savedInstanceState) {
        // Marks the start of the create phase under the same view name that onActivityPostCreated
        // uses to mark its end.
        String activityName = getActivityName(activity);
        String viewName = buildViewName(activityName, activity);
        timingTracker.recordViewStart(activity, viewName);
    }

    /**
     * 功能：activity创建后回调
     * 类型：核心功能方法
     * 意义：处理API<29的onCreate耗时测量
     */
    @Override
    public void onActivityCreated(Activity activity, final Bundle savedInstanceState) {
        // Pre- and post-created callbacks exist only from API 29, so older devices report a create
        // time of 0 instead of a measurement.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            String activityName = getActivityName(activity);
            String viewName = buildViewName(activityName, activity);
            timingTracker.reportViewTime(viewName, 0);
            RumLogger.warning(tag,"API < 29, cannot accurately measure onCreate time for: " + activityName);
        }
    }

    /**
     * 功能：activity创建后回调 (Android 10+)
     * 类型：核心功能方法
     * 意义：记录onCreate结束时间并计算耗时
     */
    @TargetApi(Build.VERSION_CODES.Q)
    @Override
    public void onActivityPostCreated(
            Activity activity, final @Nullable Bundle savedInstanceState) {

        String activityName = getActivityName(activity);
        String viewName = buildViewName(activityName, activity);
        timingTracker.recordViewEnd(activity, viewName);
    }

    @Override
    public void onActivityPreStarted(Activity activity) {

    }

    /**
     * 功能：activity启动回调
     * 类型：核心功能方法
     * 意义：统计前台activity数量，处理后台切回前台
     */
    @Override
    public void onActivityStarted(Activity activity) {

        timingTracker.refreshStartTime();

        startedActivities.add(activity);
        foregroundCount.incrementAndGet();

        RumLogger.debug(tag,"[onActivityStarted] foregroundCount = " + foregroundCount);
        // Only the 0 to 1 transition counts as returning to the foreground; starting a second
        // activity while one is visible raises the count to 2 and skips this block.
        if (foregroundCount.get() == 1) {
            // lastBackgroundTime is 0 before the first background, so a cold start skips the gap
            // check.
            if (lastBackgroundTime > 0) {
                long currentTime = ClockSync.monotonicNanos();
                long diff = currentTime - lastBackgroundTime;
                // Example: background at T and a start at T plus 90 seconds gives a diff of
                // 90,000,000,000 nanoseconds, above the 60-second limit, so a new session id is
                // made and the config refreshed before foreground is reported; a 30-second gap
                // keeps both.
                if (diff > 60000000000L) {
                    RumLogger.info(tag, "[CaptureActivityLifecycleService] config reset");
                    SessionManager.updateSessionId();
                    ConfigManager.getInstance().updateConfig();
                }
            }
            ViewManager.SingletonHolder.INSTANCE.trackAppLifecycle("foreground");
        }

        timingTracker.recordAppStart(activity);

    }

    public void onActivityPostStarted(Activity activity) {

    }

    /**
     * 功能：activity恢复后回调
     * 类型：核心功能方法
     * 意义：打开activity视图
     */
    @Override
    public void onActivityResumed(Activity activity) {
        String activityName = getActivityName(activity);
        // 以 identityHashCode 生成唯一视图名
        String viewName = buildViewName(activityName, activity);
        // The open is posted to the decor view so it runs after the resume callback returns, with
        // the simple name as view name and the hash-suffixed name as id.
        activity.getWindow()
                .getDecorView()
                .post(() -> {
                    openView(activityName, viewName);
                });

        timingTracker.onActivityStopped(activity);

    }

    public void onActivityPostResumed(Activity activity) {

    }

    /**
     * 功能：activity暂停后回调
     * 类型：核心功能方法
     * 意义：结束activity视图
     */
    public void onActivityPaused(Activity activity) {
        String activityName = getActivityName(activity);
        String viewName = buildViewName(activityName, activity);
        RumLogger.debug(tag, "close view: %s ", viewName);
        // Closes by the hash-suffixed name, so only the paused instance's view is affected.
        ViewManager.SingletonHolder.INSTANCE.closeView(viewName);
    }

    /**
     * 功能：activity停止后回调
     * 类型：核心功能方法
     * 意义：处理前后台切换，更新视图状态
     */
    public void onActivityStopped(Activity activity) {
        // A stop for an activity whose start was not seen, such as one started before install,
        // leaves the count unchanged.
        if (startedActivities.contains(activity)) {
            startedActivities.remove(activity);
            foregroundCount.decrementAndGet();

            timingTracker.scheduleBackgroundCheck();
        }
        RumLogger.debug(tag,"[onActivityStopped] foregroundCount = " + foregroundCount);
        // Runs on every stop that leaves the count at 0, storing the time that the 60-second check
        // in onActivityStarted compares against.
        if (foregroundCount.get() == 0) {
            lastBackgroundTime = ClockSync.monotonicNanos();
            ViewManager.SingletonHolder.INSTANCE.trackAppLifecycle("background");
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * 功能：activity销毁后回调
     * 类型：追踪
     * 意义：通知计时器activity已销毁
     */
    public void onActivityPostDestroyed(Activity activity) {
        timingTracker.onCreate(activity);
    }

    /**
     * 功能：获取activity显示名称
     * 类型：工具方法
     * 意义：提供语义化的视图标识
     */
    public final String getActivityName(Activity activity) {
        // Simple name without package; instances of one class are told apart by the identity hash
        // that buildViewName appends.
        return activity.getClass().getSimpleName();
    }

}
