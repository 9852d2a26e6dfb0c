/*
 * Keeps one process-wide NetworkData in a static field behind static get and set methods; the
 * private constructor prevents instances.
 */
package com.tordenix.rum.core.network;

import com.tordenix.rum.core.model.network.NetworkData;

/**
 * @class: NetworkHelper
 * @desc: NetworkData静态存取类
 */
public class NetworkHelper {
    private static NetworkData sNetworkInfo;


    private NetworkHelper() {
    }

    public static NetworkData getNetworkData() {
        return sNetworkInfo;
    }

    public static void setNetworkData(NetworkData networkInfo) {
        NetworkHelper.sNetworkInfo = networkInfo;
    }

    /**
     * Requires a prior setNetworkData with a non-null value, otherwise this throws
     * NullPointerException.
     */
    public static void updateLocalAddress(String address) {
        NetworkHelper.sNetworkInfo.setLocalAddress(address);
    }

}
