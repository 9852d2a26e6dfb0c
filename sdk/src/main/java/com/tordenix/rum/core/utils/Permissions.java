/*
 * Checks whether a permission is granted to this app's own process, using its pid and uid.
 */
package com.tordenix.rum.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import org.jetbrains.annotations.NotNull;

public class Permissions {

    /**
     * 当前进程是否已获得该权限
     */
    public static boolean hasPermission(@NotNull Context context, @NotNull String permission) {
        // Any result other than PERMISSION_GRANTED, such as PERMISSION_DENIED, gives false.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
