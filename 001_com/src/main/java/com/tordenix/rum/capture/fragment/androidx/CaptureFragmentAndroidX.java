package com.tordenix.rum.capture.fragment.androidx;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordenix.rum.android.sdk.core.CommonConstants;
import com.tordenix.rum.capture.view.ViewManager;

/**
 * androidx 的 fragment 生命周期回调: CaptureFragmentService 按类名加载并注册到 FragmentActivity,
 * fragment 恢复时打开视图, 暂停时关闭视图
 */
public class CaptureFragmentAndroidX extends FragmentManager.FragmentLifecycleCallbacks {

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        ViewManager.SingletonHolder.INSTANCE.openView(fragmentName(f), CommonConstants.fragmentType, buildViewName(f));
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        ViewManager.SingletonHolder.INSTANCE.closeView(buildViewName(f));
    }

    // fragment 以 Object 传入: Fragment 实现的 lifecycle 接口属于应用的依赖库, 不在 SDK 的编译路径上
    public static String fragmentName(Object fragment) {
        return fragment.getClass().getSimpleName();
    }

    // 以 identityHashCode 生成唯一视图名
    public static String buildViewName(Object fragment) {
        return fragmentName(fragment) + "_" + CommonConstants.fragmentType + "_" + System.identityHashCode(fragment);
    }
}
