/*
 * Connects network-change tracking to the capture lifecycle. The constructor fetches the shared
 * NetworkMonitor and the system ConnectivityManager from the same context. Install registers that
 * monitor as a callback for Wi-Fi or cellular networks, and uninstall removes it. Both steps do
 * nothing when no manager was available.
 */
package com.tordenix.rum.capture.netstate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.q0.CaptureConfig;

public class CaptureNetStateService extends BaseCaptureService {
    private final static String TAG = "CaptureNetStateService";


    /**
     * Factory that only forwards to the public constructor.
     */
    public static CaptureNetStateService newInstance(SdkConfig options, OtelTracer otel) {

        return new CaptureNetStateService(options, otel);

    }

    private final NetworkMonitor networkMonitor;
    private final ConnectivityManager connectivityManager;
    private final Context context;
    /**
     * The monitor is a process-wide singleton, so every instance of this service shares one
     * callback object and one cached snapshot. Creating the first monitor also records an initial
     * snapshot.
     */
    public  CaptureNetStateService(SdkConfig options, OtelTracer otel){
        super(options, otel);

        this.context = options.getContext();

        networkMonitor = NetworkMonitor.getInstance(this.context);
        connectivityManager = NetworkMonitor.getConnectivityManager(this.context);


    }

    @Override
    public String captureName() {
        return "statechange";
    }

    @Override
    public String captureType() {
        return "statechange";
    }

    @Override
    public void onInstall(CaptureConfig captureConfig) {
        RumLogger.verbose(TAG, "start install");

        if(connectivityManager!=null) {

            // A request with two transport types matches networks offering either one, so networks
            // without Wi-Fi or cellular transport raise no callbacks.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build();
            connectivityManager.registerNetworkCallback(request, networkMonitor);
        }
        RumLogger.verbose(TAG, "end install");
    }

    @Override
    public void onUninstall(CaptureConfig captureConfig) {
        RumLogger.verbose(TAG, "start uninstall");
        if (connectivityManager != null) {
            // Unregisters the same monitor object that onInstall registered.
            connectivityManager.unregisterNetworkCallback(networkMonitor);
        }
        RumLogger.verbose(TAG, "end uninstall");
    }

}
