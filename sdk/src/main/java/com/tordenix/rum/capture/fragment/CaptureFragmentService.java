/*
 * Attaches a fragment lifecycle callback object to each activity's fragment manager as the
 * activity is created, so fragment events can be captured. onInstall registers this instance with
 * the Application and onUninstall removes it, so onActivityCreated does its work only between
 * those two calls. Every step goes through reflection, so neither fragment library is needed at
 * compile time. The AndroidX classes are tried first, any reflective failure falls back to the
 * legacy support library, and a failure there is logged as a warning instead of thrown.
 */
package com.tordenix.rum.capture.fragment;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tordenix.rum.capture.core.BaseCaptureService;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.core.utils.Objects;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.otel.AlibabaCloudOTel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 采集Fragment生命周期的采集插件
 */
public class CaptureFragmentService extends BaseCaptureService implements Application.ActivityLifecycleCallbacks {
    private final static String TAG = "CaptureFragmentService";
    private static CaptureFragmentService instance;

    /**
     * Each call builds a fresh service; nothing here is cached or shared between calls.
     */
    public static CaptureFragmentService newInstance(Options options, AlibabaCloudOTel alibabaCloudOTel) {
        return new CaptureFragmentService(options, alibabaCloudOTel);
    }

    private final Application application;

    public CaptureFragmentService(Options options, AlibabaCloudOTel alibabaCloudOTel) {
        super(options, alibabaCloudOTel);
        // The cast throws ClassCastException when the options context is not an Application,
        // because registering activity callbacks needs the Application object.
        this.application = Objects.requireNonNull((Application) options.getContext(), "Application is required");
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
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.info(TAG,"ActivityLifecycleIntegration onActivityCreated fragment");


        try {
            // When AndroidX is absent this throws ClassNotFoundException, which sends control to
            // the legacy support-library branch below.
            final Class<?> fragmentActivityClass = Class.forName("androidx.fragment.app.FragmentActivity");

            // An activity that is not an AndroidX FragmentActivity is skipped without trying the
            // legacy branch, because no exception is raised.
            if (fragmentActivityClass.isInstance(activity)) {
                Logger.info(TAG,"ActivityLifecycleIntegration add androidx. start");
                Object supportActivity = fragmentActivityClass.cast(activity);

                final Method getSupportFragmentManagerMethod = fragmentActivityClass.getMethod("getSupportFragmentManager");
                // The manager belongs to this one activity, so the registration below covers only
                // fragments hosted by it.
                Object supportFragmentManager = getSupportFragmentManagerMethod.invoke(supportActivity);

                // make sure the androidx Fragment class is present
                Class.forName("androidx.fragment.app.Fragment");

                //create capture fragment plugin object
                Class captureFragmentAndroidxClazz = Class.forName("com.tordenix.rum.android.sdk.capture.fragment.androidx.CaptureFragmentAndroidX");
                // newInstance needs an accessible no-argument constructor; otherwise
                // InstantiationException or IllegalAccessException also leads to the legacy
                // branch.
                Object captureFragmentAndroidxObject = captureFragmentAndroidxClazz.newInstance();

                //supportFragmentManager.registerFragmentLifecycleCallbacks(adapter,true)
                Method registerFragmentLifecycleCallbacksMethod = supportFragmentManager.getClass().getMethod("registerFragmentLifecycleCallbacks", Class.forName("androidx.fragment.app.FragmentManager$FragmentLifecycleCallbacks"), boolean.class);
                // The method is looked up on the manager's runtime class. Passing true asks for
                // callbacks for nested child fragments too, not just top-level ones.
                registerFragmentLifecycleCallbacksMethod.invoke(supportFragmentManager, captureFragmentAndroidxObject, true);
                Logger.info(TAG,"ActivityLifecycleIntegration add androidx. end");
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException | InstantiationException e) {
            //fall back to the legacy support library
            try {
                // This branch also runs when AndroidX exists but a later step failed, such as the
                // capture class being missing. The activity is then tested against the legacy
                // FragmentActivity instead.
                final Class<?> fragmentSupportActivityClass = Class.forName("android.support.v4.app.FragmentActivity");
                if (fragmentSupportActivityClass.isInstance(activity)) {
                    Logger.info(TAG,"ActivityLifecycleIntegration add android support. start");

                    Object supportActivity = fragmentSupportActivityClass.cast(activity);

                    final Method getSupportFragmentManagerMethod = fragmentSupportActivityClass.getMethod("getSupportFragmentManager");
                    Object supportFragmentManager = getSupportFragmentManagerMethod.invoke(supportActivity);

                    //create capture fragment plugin object
                    Class captureFragmentSupportClazz = Class.forName("com.tordenix.rum.android.sdk.capture.fragment.support.CaptureFragmentSupport");
                    Object captureFragmentSupportObject = captureFragmentSupportClazz.newInstance();

                    //supportFragmentManager.registerFragmentLifecycleCallbacks(adapter,true)
                    Method registerFragmentLifecycleCallbacksMethod = supportFragmentManager.getClass().getMethod("registerFragmentLifecycleCallbacks", Class.forName("android.support.v4.app.FragmentManager$FragmentLifecycleCallbacks"), boolean.class);
                    registerFragmentLifecycleCallbacksMethod.invoke(supportFragmentManager, captureFragmentSupportObject, true);

                    Logger.info(TAG,"ActivityLifecycleIntegration add android support. end");
                }
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                     InvocationTargetException | InstantiationException ex) {
                // Only the message of the second failure is logged. The activity just goes without
                // fragment capture, and the error from the AndroidX attempt is dropped.
                Logger.warnf(TAG,"onActivityCreated error: %s",ex.getMessage());
            }
        }
    }

    /**
     * Only activity creation matters for attaching callbacks, so the remaining lifecycle events
     * are ignored.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        //Nothing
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
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        //Nothing
    }

    /**
     * 安装插件
     *
     * @param config 采集配置
     */
    @Override
    public void onInstall(CaptureConfig config) {
        Logger.verbose(TAG,"start install");
        // Only activities created after this call get fragment callbacks; activities that already
        // exist are not covered.
        application.registerActivityLifecycleCallbacks(this);
        Logger.verbose(TAG,"end install");
    }

    /**
     * 卸载插件
     *
     * @param config 采集配置
     */
    @Override
    public void onUninstall(CaptureConfig config) {
        Logger.verbose(TAG,"start uninstall");
        // This stops attaching callbacks to newly created activities. Fragment managers that
        // already received a callback keep it, since none is removed here.
        application.unregisterActivityLifecycleCallbacks(this);
        Logger.verbose(TAG,"end uninstall");
    }
}
