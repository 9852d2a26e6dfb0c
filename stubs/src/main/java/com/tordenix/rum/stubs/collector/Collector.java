// Stand-in for the RUM ingestion and config servers: a JDK HTTPS server on 127.0.0.1 with the build's self-signed key.
package com.tordenix.rum.stubs.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * {@code /rum/mobile/upload} stores and prints the records of each upload (a JSON array of flat objects);
 * {@code /RUM/config} (the SDK's CommonConstants.configPath) answers with the config file, re-read per request.
 * Its key is {@code collector.p12}, made by the stubs build with keytool and packed in this jar; clients trust it through
 * {@code -Djavax.net.ssl.trustStore=stubs/target/collector.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * -Djavax.net.ssl.trustStoreType=PKCS12}.
 */
public final class Collector {
    public static final String UPLOAD_PATH = "/rum/mobile/upload";
    public static final String CONFIG_PATH = "/RUM/config";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray(); // the stubs pom's collector.storepass

    private final HttpsServer server;
    private final File configJson;
    private final File output;
    private final List<String> records = new ArrayList<>();
    private final List<String> configRequests = new ArrayList<>();

    private Collector(int port, File configJson, File output) throws Exception {
        this.configJson = configJson;
        this.output = output;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Collector.class.getResourceAsStream("/collector.p12")) {
            if (in == null) {
                throw new IOException("collector.p12 is not on the class path (made by the stubs build)");
            }
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(UPLOAD_PATH, this::upload);
        server.createContext(CONFIG_PATH, this::config);
        server.start();
    }

    /** Starts a collector on 127.0.0.1 ({@code port} 0 = any free port) serving {@code configJson}. */
    public static Collector start(int port, File configJson) throws Exception {
        return new Collector(port, configJson, null);
    }

    /** Same, and appends each record as one JSON line to {@code output}. */
    public static Collector start(int port, File configJson, File output) throws Exception {
        return new Collector(port, configJson, output);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The SDK's endpoint for this collector (host:port, no scheme). */
    public String endpoint() {
        return "127.0.0.1:" + port();
    }

    /** The records received so far, each one JSON object text. */
    public synchronized List<String> records() {
        return new ArrayList<>(records);
    }

    /** The records received so far, once there are at least {@code count} or the time is up. */
    public synchronized List<String> awaitRecords(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (records.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(records);
    }

    /** The request URIs (path and query) of the config requests so far. */
    public synchronized List<String> configRequests() {
        return new ArrayList<>(configRequests);
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String> received = splitObjects(body);
        synchronized (this) {
            if (output != null) {
                try (Writer out = new FileWriter(output, StandardCharsets.UTF_8, true)) {
                    for (String record : received) {
                        out.write(record + "\n");
                    }
                }
            }
            records.addAll(received);
            notifyAll();
        }
        for (String record : received) {
            System.out.println("record " + record);
        }
        answer(exchange, 200, "{}");
    }

    private void config(HttpExchange exchange) throws IOException {
        synchronized (this) {
            configRequests.add(exchange.getRequestURI().toString());
        }
        System.out.println("config request " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        exchange.getRequestBody().readAllBytes();
        if (configJson == null || !configJson.isFile()) {
            answer(exchange, 404, "no config file");
        } else {
            answer(exchange, 200, new String(Files.readAllBytes(configJson.toPath()), StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Date", date.format(new Date()));
        exchange.getResponseHeaders().set("x-log-requestid", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The objects of a JSON array (or a single object), as text. */
    static List<String> splitObjects(String json) {
        List<String> objects = new ArrayList<>();
        String text = json.trim();
        if (text.startsWith("{")) {
            objects.add(text);
            return objects;
        }
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                if (c == '{' && depth == 1) {
                    start = i;
                }
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
                if (c == '}' && depth == 1) {
                    objects.add(text.substring(start, i + 1));
                }
            }
        }
        return objects;
    }

    /** Args: port (0 = any free port), config JSON file, optional output file (one JSON line per record). */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Collector <port> <config.json> [records.jsonl]");
            System.exit(2);
        }
        Collector collector = start(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? new File(args[2]) : null);
        System.out.println("collector listening on 127.0.0.1:" + collector.port());
    }
}
