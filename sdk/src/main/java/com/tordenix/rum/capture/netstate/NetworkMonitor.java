/*
 * Keeps a snapshot of the device's active connection in a static field and refreshes it whenever
 * the system reports a network appearing, being lost or changing capabilities. One instance,
 * created through getInstance, is the callback that CaptureNetStateService registers. Each refresh
 * builds a new NetworkData through updateNetworkInfo and passes it to the z0 package's
 * updateNetworkData. The constructor does this once, so a snapshot exists before any callback
 * fires. The snapshot can be null when the state cannot be read.
 */
package com.tordenix.rum.capture.netstate;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tordenix.rum.core.model.network.NetworkData;
import com.tordenix.rum.core.utils.Permissions;
import com.tordenix.rum.android.sdk.logger.RumLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NetworkMonitor extends ConnectivityManager.NetworkCallback {
    private final static String TAG = "NetworkMonitor";
    private static volatile NetworkMonitor instance;

    @NotNull
    private final Context context;
    /**
     * Latest snapshot, replaced on every callback. It is null when the last refresh found no
     * manager, no permission or no active network, so readers must check for null, as the log
     * lines do.
     */
    public static NetworkData networkInfo;

        /**
         * Synchronized so that concurrent first calls build only one monitor. The context from the
         * first call is kept for all later reads, and later context arguments are ignored.
         */
        public static synchronized NetworkMonitor getInstance(@NotNull Context context) {
            if (instance == null) {
                instance = new NetworkMonitor(context);
            }
            return instance;
        }

    private NetworkMonitor(@NotNull Context context) {
            this.context = context;
            NetworkMonitor.networkInfo = updateNetworkInfo();
            com.tordenix.rum.android.sdk.z0.NetworkMonitor.updateNetworkData(networkInfo);
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // Re-reads the whole active-network state instead of using the network argument. The
            // snapshot therefore describes whichever network is active now, which may not be the
            // one that just appeared.
            NetworkMonitor.networkInfo = updateNetworkInfo();
            com.tordenix.rum.android.sdk.z0.NetworkMonitor.updateNetworkData(networkInfo);

            RumLogger.info(TAG, "network onAvailable: " + (NetworkMonitor.networkInfo == null ? null : NetworkMonitor.networkInfo.getConnectionType()));
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);

            // If no network remains active, getActiveNetworkInfo yields null. The snapshot then
            // becomes null, and that null is still passed on.
            NetworkMonitor.networkInfo = updateNetworkInfo();
            com.tordenix.rum.android.sdk.z0.NetworkMonitor.updateNetworkData(networkInfo);

            RumLogger.info(TAG, "network onLost: " + (NetworkMonitor.networkInfo == null ? null : NetworkMonitor.networkInfo.getConnectionType()));

        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);

            NetworkMonitor.networkInfo = updateNetworkInfo();
            com.tordenix.rum.android.sdk.z0.NetworkMonitor.updateNetworkData(networkInfo);

            RumLogger.info(TAG, "network onCapabilitiesChanged: " + (NetworkMonitor.networkInfo == null ? null : NetworkMonitor.networkInfo.getConnectionType()));

        }

        /**
         * Reads the current network info and passes it to AlibabaCloudOTel.
         */
        public NetworkData updateNetworkInfo() {
            NetworkData network = new NetworkData();
            ConnectivityManager connectivityManager = getConnectivityManager(context);

            if (connectivityManager == null) {
                RumLogger.warning(TAG, "ConnectivityManager is null and cannot check network status");
                return null;
            }

            // Checked before any query, because ConnectivityManager reads need this permission.
            if (!Permissions.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                RumLogger.warning(TAG, "No permission (ACCESS_NETWORK_STATE) to check network status.");
                return null;
            }

            try {
                @SuppressWarnings("deprecation")
                android.net.NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo == null) {
                    RumLogger.warning(TAG, "Network is null and cannot check network status");
                    return null;
                }

                // Wi-Fi maps to "5", mobile to "4" and ethernet to "8". Any other legacy type
                // leaves the connection type unset, while the subtype below is still filled in.
                int type = networkInfo.getType();
                switch (type) {
                    case ConnectivityManager.TYPE_WIFI:
                        network.setConnectionType("5");
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        network.setConnectionType("4");
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        network.setConnectionType("8");
                        break;
                    default:
                        break;
                }


                // From API 24, a cellular link is refined by radio technology. For example, an
                // HSPA link gets "4" above and then "6" here. A radio not listed below, such as
                // UMTS, keeps "4". The capability check confirms that the default network really
                // uses a cellular transport.
                if (ConnectivityManager.TYPE_MOBILE == type) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Network activeNetwork = connectivityManager.getActiveNetwork();
                        if (activeNetwork != null) {
                            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {

                                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                if (telephonyManager != null) {
                                    // This call needs phone-state permission; without it the
                                    // exception goes to the catch below and skips setting the
                                    // subtype.
                                    int dataNetworkType = telephonyManager.getDataNetworkType();
                                    switch (dataNetworkType) {
                                        case TelephonyManager.NETWORK_TYPE_GPRS:
                                        case TelephonyManager.NETWORK_TYPE_EDGE:
                                            network.setConnectionType("1");
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                                        case TelephonyManager.NETWORK_TYPE_HSPA:
                                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                                            network.setConnectionType("6");
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_LTE:
                                            network.setConnectionType("4");
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_NR:
                                            network.setConnectionType("7");
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Runs for every type, known or unknown, after the type code is decided.
                network.setConnectionSubtype(networkInfo.getSubtypeName());

            } catch (Throwable ex) {
                // Any failure lands here, but the partly filled object is still returned rather
                // than null. For example, the type may be set while the subtype is not.
                RumLogger.warning(TAG, "Failed get network info, %s", ex.getMessage());
            }
            return  network;
        }

        @Nullable
        public static ConnectivityManager getConnectivityManager(@NotNull Context context) {
            // Static so that the service can get the manager without an instance. A null manager
            // is only logged here, and each caller handles it.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                RumLogger.warning(TAG, "ConnectivityManager is null and cannot check network status");
            }
            return connectivityManager;
        }

}
