/*
 * Turns each androidx fragment resume into an open call and each pause into a close call on
 * CaptureFragmentService, so one reported view covers one resume-to-pause stretch; the
 * FragmentManager argument is unused.
 */
package com.tordenix.rum.capture.fragment.androidx;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordenix.rum.android.sdk.fragment.CaptureFragmentService;

/**
 * androidx 的 fragment 生命周期回调: CaptureFragmentService 按类名加载并注册到 FragmentActivity,
 * fragment 恢复时打开视图, 暂停时关闭视图
 */
public class CaptureFragmentAndroidX extends FragmentManager.FragmentLifecycleCallbacks {

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        CaptureFragmentService.openFragmentView(f);
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        CaptureFragmentService.closeFragmentView(f);
    }
}
