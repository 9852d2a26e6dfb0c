/*
 * Copies the bundled config resource to a temporary file and starts the collector with it. It then
 * publishes the collector's address as a system property and runs ExampleScenario through JUnit.
 * Finally it prints every record the collector received and exits with the scenario's outcome.
 */
package com.example.rumdemo;

import com.tordenix.rum.stubs.collector.Collector;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.json.JSONObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the collector (stubs/) on this machine, runs the example app under Robolectric (ExampleScenario) and
 * prints what the collector received, one line a record.
 */
public class ExampleRun {

    public static void main(String[] args) throws Exception {
        File config = File.createTempFile("rum_example_config", ".json");
        try (InputStream in = ExampleRun.class.getResourceAsStream("/rum_example_config.json")) {
            Files.copy(in, config.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Collector collector = Collector.start(0, config);
        // Must be set before runClasses, because ExampleApplication.onCreate and
        // MainActivity.onCreate read this property when the app starts.
        System.setProperty("rum.example.endpoint", collector.endpoint());

        Result result = JUnitCore.runClasses(ExampleScenario.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("example failed: " + failure.getTrace());
        }

        List<String> records = collector.awaitRecords(Integer.MAX_VALUE, 3000);
        System.out.println("collector received " + records.size() + " records:");
        for (String text : records) {
            JSONObject record = new JSONObject(text);
            System.out.println(String.format("  %-10s %-28s view=%s user=%s %s",
                    record.optString("event_type"), record.optString("name"), record.optString("view.name"),
                    record.optString("user.name"), detail(record)));
        }
        collector.stop();
        // The exit code is 0 only if every test passed and 1 otherwise; the collector is stopped
        // first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String detail(JSONObject record) {
        // Returns the first key the record has, in this order, so a record carrying both
        // resource.url and action.name shows only resource.url. It returns an empty string when
        // none of these keys is present.
        for (String key : new String[]{"resource.url", "action.name", "custom.name", "application.state", "view.load_event"}) {
            if (record.has(key)) {
                return key + "=" + record.optString(key);
            }
        }
        return "";
    }
}
