package com.example.rumdemo;

import android.app.Application;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;

/**
 * The example app: starts the RUM SDK in onCreate, pointed at the collector whose address ExampleRun sets.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AlibabaCloudRum.setWorkspace("example-workspace");
        AlibabaCloudRum.setServiceId("rum-example");
        AlibabaCloudRum.start(this, System.getProperty("rum.example.endpoint"), "rum-example");
    }
}
