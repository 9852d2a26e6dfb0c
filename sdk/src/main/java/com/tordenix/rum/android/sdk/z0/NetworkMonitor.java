/*
 * Keeps one shared NetworkData in a static field that is updated in place and never replaced.
 * updateNetworkData copies the connection type and subtype into it and then notifies registered
 * callbacks. updateLocalAddress sets the address and persists type and address to
 * SharedPreferences without notifying. Callbacks live in a copy-on-write list, so adding or
 * removing one during notification does not disturb the loop in progress.
 */
package com.tordenix.rum.android.sdk.z0;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.core.model.network.NetworkData;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 网络状态监控工具类
 * 用于记录和查询应用的网络状态变化
 */
public class NetworkMonitor {
    
    // 保存最新的网络数据
    public static NetworkData networkData = new NetworkData();
    
    // 网络状态变更回调列表
    public final static CopyOnWriteArrayList<NetworkCallback> callbacks = new CopyOnWriteArrayList<>();
    
    /**
     * 网络状态变更回调
     */
    public interface NetworkCallback {
        void onNetworkChanged();
    }
    
    /**
     * 添加网络状态变更回调
     */
    public static void addCallback(NetworkCallback callback) {
        // Null and already-registered callbacks (compared by equals) are ignored, so each is
        // notified once per update.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }
    
    /**
     * 移除网络状态变更回调
     */
    public static void removeCallback(NetworkCallback callback) {
        if (callback != null) {
            callbacks.remove(callback);
        }
    }
    
    /**
     * 获取当前网络数据
     */
    public static NetworkData getNetworkData() {
        // This is the live shared object, so a caller holding it sees later updates.
        return networkData;
    }
    
    /**
     * 更新网络数据
     */
    public static void updateNetworkData(NetworkData data) {
        if (data == null) {
            return;
        }
        
        // 只更新网络类型和子类型，本地IP地址通过专门的方法更新
        networkData.setConnectionType(data.getConnectionType());
        networkData.setConnectionSubtype(data.getConnectionSubtype());
        
        notifyCallbacks();
    }
    
    /**
     * 单独更新本地IP地址
     */
    public static void updateLocalAddress(String localAddress) {
        // 设置本地IP地址
        networkData.setLocalAddress(localAddress);
        
        // 将网络数据存储到SharedPreferences
        String appId = SdkConfig.AppConfigHolder.getInstance().getServiceId();
        
        // Needs the app config and its context to be set; the preferences file is the service id
        // plus "_rum", e.g. "demo_rum" for service id "demo".
        SharedPreferences prefs = SdkConfig.AppConfigHolder.getInstance().getContext()
                .getSharedPreferences(appId + "_rum", Context.MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // The stored type is whatever the last updateNetworkData set, or what NetworkData
            // starts with if none ran yet.
            editor.putString("net.model", networkData.getConnectionType());
            editor.putString("net.ip", networkData.getLocalAddress());
            // apply writes asynchronously, so this call returns before the data reaches disk.
            editor.apply();
        }
    }
    
    /**
     * 通知所有回调
     */
    public static void notifyCallbacks() {
        // Callbacks run one after another on the caller's thread, in registration order.
        for (NetworkCallback callback : callbacks) {
            try {
                callback.onNetworkChanged();
            } catch (Throwable ignored) {
                // 忽略回调中的异常，不应影响其他回调
            }
        }
    }
}
