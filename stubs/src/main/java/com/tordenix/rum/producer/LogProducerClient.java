// Stand-in for the maker's log producer: queues records and POSTs them, as a JSON array of flat objects, to the config's URL.
package com.tordenix.rum.producer;

import com.tordenix.rum.producer.utils.TimeUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogProducerClient {
    private static final int MAX_QUEUED = 10_000;
    private static final int MAX_BATCH = 100;
    private static final int ATTEMPTS = 3;
    private static final long BACKOFF_MILLIS = 1_000;
    private static final int TIMEOUT_MILLIS = 10_000;

    private final LogProducerConfig config;
    private final BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>(MAX_QUEUED);
    private Thread sender;

    public LogProducerClient(LogProducerConfig config) throws LogProducerException {
        if (config == null) {
            throw new LogProducerException("config is null");
        }
        this.config = config;
    }

    /** Queues the log for upload; never blocks and never throws. A full queue drops the log. */
    public void addLog(Log log) {
        try {
            JSONObject record = log.toJson();
            if (!record.has("__time__")) {
                record.put("__time__", String.valueOf(TimeUtils.getInstance().getTimeInMillis() / 1000));
            }
            if (queue.offer(record)) {
                startSender();
            }
        } catch (Throwable ignored) {
            // the caller's work must go on
        }
    }

    private synchronized void startSender() {
        if (sender == null) {
            sender = new Thread(this::sendLoop, "rum-log-producer");
            sender.setDaemon(true);
            sender.start();
        }
    }

    private void sendLoop() {
        List<JSONObject> batch = new ArrayList<>();
        while (true) {
            try {
                batch.add(queue.take());
                queue.drainTo(batch, MAX_BATCH - 1);
                byte[] body = new JSONArray(batch).toString().getBytes(StandardCharsets.UTF_8);
                String error = post(body);
                for (int attempt = 2; attempt <= ATTEMPTS && error != null; attempt++) {
                    Thread.sleep(BACKOFF_MILLIS);
                    error = post(body);
                }
                if (error != null) {
                    System.err.println("rum-log-producer: dropped " + batch.size() + " records for "
                            + config.getUrl() + ": " + error);
                }
                batch.clear();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                batch.clear();
            }
        }
    }

    /** Returns null on a 2xx answer, else what went wrong. */
    private String post(byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) config.getUrl().openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            InputStream in = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                byte[] buffer = new byte[1024];
                while (in.read(buffer) != -1) {
                    // drain so the connection can be reused
                }
                in.close();
            }
            return code / 100 == 2 ? null : "HTTP " + code;
        } catch (Exception e) {
            return e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
