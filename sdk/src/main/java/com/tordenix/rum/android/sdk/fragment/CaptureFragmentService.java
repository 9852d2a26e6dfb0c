/*
 * Once installed, listens to every activity creation in the application. When the activity is a
 * FragmentActivity, it registers a fragment lifecycle callbacks object on that activity's fragment
 * manager by reflection. It tries androidx first and falls back to the support library. The static
 * openFragmentView and closeFragmentView turn a fragment object into a view name and open or close
 * that view in ViewManager's singleton.
 */
package com.tordenix.rum.android.sdk.fragment;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.CommonConstants;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.capture.view.ViewManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

public class CaptureFragmentService extends BaseCaptureService implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = "CaptureFragmentService";
    public final Application application;
    public static CaptureFragmentService instance;

    public static CaptureFragmentService create(SdkConfig sdkConfig, OtelTracer otelExporter) {
        return new CaptureFragmentService(sdkConfig, otelExporter);
    }

    // fragment 以 Object 传入: androidx 与 support 库的回调共用; Fragment 实现的 lifecycle 接口属于应用的依赖库, 不在 SDK 的编译路径上
    public static String buildViewName(Object fragment) {
        // 以 identityHashCode 生成唯一视图名
        return fragment.getClass().getSimpleName() + "_" + CommonConstants.fragmentType + "_" + System.identityHashCode(fragment);
    }

    /**
     * Passes the simple class name, the fragment type and the per-object name. For example, a
     * HomeFragment with identity hash 12345 opens under 'HomeFragment_', then fragmentType, then
     * '_12345'.
     */
    public static void openFragmentView(Object fragment) {
        ViewManager.SingletonHolder.INSTANCE.openView(fragment.getClass().getSimpleName(), CommonConstants.fragmentType, buildViewName(fragment));
    }

    /**
     * Recomputes the name from the object, so it matches the opened view only for the same
     * fragment instance. Another instance of the same class gives a different hash and a different
     * name.
     */
    public static void closeFragmentView(Object fragment) {
        ViewManager.SingletonHolder.INSTANCE.closeView(buildViewName(fragment));
    }

    public CaptureFragmentService(SdkConfig sdkConfig, OtelTracer otelExporter) {
        super(sdkConfig, otelExporter);
        // The context must be the Application itself. A non-Application context fails the cast
        // with ClassCastException; a null context throws NullPointerException with 'Application is
        // required'.
        this.application = Objects.requireNonNull(
                (Application) sdkConfig.getContext(),
                "Application is required"
        );
    }

    @Override
    public String captureName() {
        return "fragment";
    }

    @Override
    public String captureType() {
        return "view";
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        RumLogger.debug(TAG, "ActivityLifecycleIntegration onActivityCreated fragment");
        try {
            // Resolving by name keeps androidx off the compile path, and a ClassNotFoundException
            // here moves control to the support branch. If androidx resolves but the activity is
            // not a FragmentActivity, nothing is registered and the support branch is not tried.
            Class<?> fragmentCls = Class.forName("androidx.fragment.app.FragmentActivity");
            if (fragmentCls.isInstance(activity)) {
                RumLogger.debug(TAG, "ActivityLifecycleIntegration add androidx. start");
                Object fragmentActivity = fragmentCls.cast(activity);
                Object manager = fragmentCls.getMethod("getSupportFragmentManager").invoke(fragmentActivity);
                // The result is unused; the lookup only sends control to the fallback when the
                // androidx Fragment class is missing.
                Class.forName("androidx.fragment.app.Fragment");
                // If this callbacks class is not on the classpath, the ClassNotFoundException also
                // leads to the support-library attempt.
                Class<?> cls = Class.forName("com.tordenix.rum.capture.fragment.androidx.CaptureFragmentAndroidX");
                Object callbacks = cls.newInstance();
                // The true argument registers recursively, so nested child fragments are reported
                // as well. Each created activity gets its own callbacks instance.
                manager.getClass().getMethod("registerFragmentLifecycleCallbacks", Class.forName("androidx.fragment.app.FragmentManager$FragmentLifecycleCallbacks"), boolean.class).invoke(manager, callbacks, true);
                RumLogger.debug(TAG, "ActivityLifecycleIntegration add androidx. end");
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
            // androidx is unavailable; fall back to the support library
            try {
                Class<?> fragmentCls = Class.forName("android.support.v4.app.FragmentActivity");
                if (fragmentCls.isInstance(activity)) {
                    RumLogger.debug(TAG, "ActivityLifecycleIntegration add android support. start");
                    Object fragmentActivity = fragmentCls.cast(activity);
                    Object manager = fragmentCls.getMethod("getSupportFragmentManager").invoke(fragmentActivity);
                    Class<?> cls = Class.forName("com.tordenix.rum.capture.fragment.support.CaptureFragmentSupport");
                    Object callbacks = cls.newInstance();
                    manager.getClass().getMethod("registerFragmentLifecycleCallbacks", Class.forName("android.support.v4.app.FragmentManager$FragmentLifecycleCallbacks"), boolean.class).invoke(manager, callbacks, true);
                    RumLogger.debug(TAG, "ActivityLifecycleIntegration add android support. end");
                }
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException error) {
                // Only the support-library failure is logged; the androidx exception that led here
                // is discarded.
                RumLogger.warning(TAG, "onActivityCreated error: %s", error.getMessage());
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onInstall(CaptureConfig captureConfig) {
        RumLogger.verbose(TAG, "start install");
        
        // Only activities created after this call get fragment callbacks.
        application.registerActivityLifecycleCallbacks(this);
        
        RumLogger.verbose(TAG, "end install");
    }

    @Override
    public void onUninstall(CaptureConfig captureConfig) {
        RumLogger.verbose(TAG, "start uninstall");
        
        application.unregisterActivityLifecycleCallbacks(this);

        RumLogger.verbose(TAG, "end uninstall");
    }
}
