package com.tordenix.rum.capture.netstate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.tordenix.rum.capture.core.BaseCaptureService;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.otel.AlibabaCloudOTel;

public class CaptureNetStateService extends BaseCaptureService {
    private final static String TAG = "CaptureNetStateService";


    public static CaptureNetStateService newInstance(Options options, AlibabaCloudOTel otel) {

        return new CaptureNetStateService(options, otel);

    }

    private final NetworkMonitor networkMonitor;
    private final ConnectivityManager connectivityManager;
    private final Context context;
    public  CaptureNetStateService(Options options, AlibabaCloudOTel otel){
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
        Logger.verbose(TAG, "start install");
        NetworkMonitor networkMonitor = NetworkMonitor.getInstance(context);

        if(connectivityManager!=null) {

            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build();
            connectivityManager.registerNetworkCallback(request, networkMonitor);
        }
        Logger.verbose(TAG, "end install");
    }

    @Override
    public void onUninstall(CaptureConfig captureConfig) {
        Logger.verbose(TAG, "start uninstall");
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkMonitor);
        }
        Logger.verbose(TAG, "end uninstall");
    }

}
