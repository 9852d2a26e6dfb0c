package com.tordenix.rum.android.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;
import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.z.OkHttp2CaptureService;
import com.tordenix.rum.android.sdk.z0.NetworkMonitor;
import com.tordenix.rum.capture.netstate.CaptureNetStateService;
import com.tordenix.rum.config.ConfigManager;
import com.tordenix.rum.core.ResourceSnapshotProvider;
import com.tordenix.rum.stubs.collector.Collector;
import com.tordenix.rum.test.RumTestSupport;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkCaptureTest {
    private static final String CONFIG = "{\"enable\":true,\"session\":{\"sampling\":100},\"collectors\":["
            + "{\"name\":\"network\",\"enable\":true,\"sampling\":100},{\"name\":\"statechange\",\"enable\":true,\"sampling\":100}],"
            + "\"tracing\":{\"enable\":true,\"rules\":[{\"match\":\"127.0.0.1\",\"match_exp\":\"equals\",\"enable\":true,"
            + "\"sampling\":100,\"protocols\":[\"PROTOCOL\"]}]}}";

    private final SdkConfig state = SdkConfig.AppConfigHolder.getInstance();
    private Collector collector;
    private HttpServer server;
    /**
     * Request path to trace header as the server received it, empty string when absent; filled on
     * server threads and read by the test thread.
     */
    private final Map<String, String> sentTraceHeaders = new ConcurrentHashMap<>();
    /**
     * Everything install() added, so tearDown can uninstall each one.
     */
    private final List<BaseCaptureService> services = new ArrayList<>();

    /** The collector serving a config whose tracing rule asks for that protocol on 127.0.0.1, and the app's server. */
    private String start(String protocol) throws Exception {
        String json = CONFIG.replace("PROTOCOL", protocol);
        collector = RumTestSupport.startCollector(json);
        // The same JSON is also parsed into the shared SdkConfig, so capture services read the
        // tracing rule from it.
        state.setAppConfig(ConfigManager.parseConfig(json));
        // Port 0 lets the system pick a free port, read back when building the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // sw8 rules are checked through the sw8 header, every other protocol through
            // traceparent.
            String header = exchange.getRequestHeaders().getFirst(protocol.equals("sw8") ? "sw8" : "traceparent");
            sentTraceHeaders.put(exchange.getRequestURI().getPath(), header == null ? "" : header);
            // Five bytes, which is why assertRecorded expects resource.size "5".
            byte[] body = "hello".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void install(BaseCaptureService service) {
        services.add(service);
        // Each service is installed with the capture config for its own capture type.
        service.install(RumTestSupport.captureConfig(service.captureType()));
    }

    /** A request through a connection wrapped as TrackInstrument.trackHttpUrlConnection does. */
    private static int request(String url) throws IOException {
        // A refused connect throws IOException out of this method; disconnect still runs in
        // finally.
        HttpURLConnection connection = (HttpURLConnection) UrlConnectionCaptureService.wrapConnection(new URL(url).openConnection());
        try {
            connection.connect();
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static String closedUrl() throws IOException {
        // The socket binds a free local port and closes at the end of the try, leaving a URL
        // nobody listens on, so requests to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/fail";
        }
    }

    @After
    public void tearDown() {
        // The snapshot provider lives on the shared config, so it is cleared before the services
        // and servers are stopped.
        state.setOkHttp3SnapshotProvider(null);
        for (BaseCaptureService service : services) {
            service.uninstall(RumTestSupport.captureConfig(service.captureType()));
        }
        if (server != null) {
            server.stop(0);
        }
        if (collector != null) {
            collector.stop();
        }
    }

    /** The url's record holds method, status, size and timings; the request carried the span's ids in the rule's header. */
    private JSONObject assertRecorded(String url) throws Exception {
        // Waits up to 10 seconds for the record whose resource.url equals the full URL.
        JSONObject record = RumTestSupport.awaitRecord(collector, "resource.url", url, 10000);
        assertNotNull(record);
        assertEquals("GET", record.getString("resource.method"));
        assertEquals("200", record.getString("resource.status_code"));
        assertEquals("5", record.getString("resource.size"));
        assertTrue(Long.parseLong(record.getString("resource.duration")) >= 0);
        assertTrue(record.getString("resource.timing_data").contains("callStart"));
        String traceId = record.getString("trace_id");
        String sent = sentTraceHeaders.get(new URL(url).getPath());
        // A W3C header must read 00-<trace_id>-<span_id>-01; any other value is treated as sw8,
        // which must start with 1- and the Base64 trace id, e.g. trace id "abc" gives 1-YWJj-.
        if (sent.startsWith("00-")) {
            assertEquals("00-" + traceId + "-" + record.getString("span_id") + "-01", sent);
        } else {
            assertTrue(sent, sent.startsWith("1-" + Base64.getEncoder().encodeToString(traceId.getBytes()) + "-"));
        }
        return record;
    }

    private void assertFailureRecorded(String url) throws Exception {
        JSONObject record = RumTestSupport.awaitRecord(collector, "resource.url", url, 10000);
        // A refused connection is uploaded with message "Connection Refused" and success "0".
        assertEquals("Connection Refused", record.getString("resource.message"));
        assertEquals("0", record.getString("resource.success"));
    }

    @Test
    public void okHttp3RecordsRequestsWithTheW3cHeaderSnapshotsAndErrorsButNotTheSdkUploads() throws Exception {
        String base = start("w3c");
        install(OkHttp3CaptureService.create(state, OtelTracer.getInstance()));
        // Snapshots keep only the request's traceparent header, use the method as request payload,
        // drop response headers and use "status <code>" as response payload; the assertions below
        // read exactly these.
        state.setOkHttp3SnapshotProvider(new ResourceSnapshotProvider<Request, Response>() {
            public Map<String, Object> requestHeaders(Map<String, Object> headers) {
                return Collections.singletonMap("traceparent", headers.get("traceparent"));
            }
            public String requestBodyForRequest(Request request) {
                return request.method();
            }
            public Map<String, Object> responseHeaders(Map<String, Object> headers) {
                return null;
            }
            public String responseBody(Response response) {
                return "status " + response.code();
            }
        });
        // With the service installed, the built client is the one whose calls are recorded.
        OkHttpClient client = OkHttp3CaptureService.instrumentIfInstalled(new OkHttpClient.Builder());

        // A call to the SDK's upload path on the app server: it must carry no trace header and
        // leave no record, both checked at the end.
        client.newCall(new Request.Builder().url(base + Collector.UPLOAD_PATH).build()).execute().close();
        try (Response response = client.newCall(new Request.Builder().url(base + "/ok3").build()).execute()) {
            assertEquals("hello", response.body().string());
        }
        JSONObject snapshots = new JSONObject(assertRecorded(base + "/ok3").getString("resource.snapshots"));
        // The snapshot's traceparent is the header the server actually received.
        assertEquals(sentTraceHeaders.get("/ok3"), snapshots.getJSONObject("request").getJSONObject("headers").getString("traceparent"));
        assertEquals("GET", snapshots.getJSONObject("request").getString("payload"));
        assertEquals("status 200", snapshots.getJSONObject("response").getString("payload"));
        String closed = closedUrl();
        try {
            // The refused call throws before any response, so fail() runs only if it unexpectedly
            // succeeds.
            client.newCall(new Request.Builder().url(closed).build()).execute();
            fail();
        } catch (IOException expected) {
            assertFailureRecorded(closed);
        }
        // Empty string means the server saw the upload call without a traceparent.
        assertEquals("", sentTraceHeaders.get(Collector.UPLOAD_PATH));
        for (String record : collector.records()) {
            assertNotEquals(base + Collector.UPLOAD_PATH, new JSONObject(record).optString("resource.url"));
        }
    }

    @Test
    public void okHttp2RecordsRequestsWithTheSw8HeaderAndErrors() throws Exception {
        String base = start("sw8");
        install(OkHttp2CaptureService.create(state, OtelTracer.getInstance()));
        // The OkHttp 2 client stays plain; calls are made through OkHttp2CaptureService.newCall,
        // which is where they are recorded.
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();

        assertEquals("hello", OkHttp2CaptureService.newCall(client, new com.squareup.okhttp.Request.Builder().url(base + "/ok2").build())
                .execute().body().string());
        assertRecorded(base + "/ok2");
        String closed = closedUrl();
        try {
            OkHttp2CaptureService.newCall(client, new com.squareup.okhttp.Request.Builder().url(closed).build()).execute();
            fail();
        } catch (IOException expected) {
            assertFailureRecorded(closed);
        }
    }

    @Test
    public void wrappedHttpAndHttpsUrlConnectionsRecordRequestsWithTheW3cHeaderAndErrors() throws Exception {
        String base = start("w3c");
        install(UrlConnectionCaptureService.create(state, OtelTracer.getInstance()));

        HttpURLConnection connection = (HttpURLConnection) UrlConnectionCaptureService.wrapConnection(new URL(base + "/conn").openConnection());
        connection.connect();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            while (in.read() != -1) {
                // the end of the body completes the record
            }
        }
        assertRecorded(base + "/conn");
        String closed = closedUrl();
        try {
            request(closed);
            fail();
        } catch (IOException expected) {
            assertFailureRecorded(closed);
        }
        // HTTPS to the collector's endpoint at an unknown path answers 404, and that status is
        // recorded like any other.
        String https = "https://" + collector.endpoint() + "/other";
        assertEquals(404, request(https));
        assertEquals("404", RumTestSupport.awaitRecord(collector, "resource.url", https, 10000).getString("resource.status_code"));
    }

    @Test
    public void connectivityChangeReachesTheNetworkStateOfTheNextRecord() throws Exception {
        String base = start("w3c");
        Application app = RuntimeEnvironment.getApplication();
        // Granted so the network state service may read the active network, which the shadow
        // reports as connected Ethernet.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        install(new CaptureNetStateService(state, OtelTracer.getInstance()));
        install(UrlConnectionCaptureService.create(state, OtelTracer.getInstance()));
        // Ethernet is reported as connection type "8" at install.
        assertEquals("8", NetworkMonitor.getNetworkData().getConnectionType());

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The test itself fires onAvailable on every registered callback, so the switch to Wi-Fi
        // reaches the monitor through them.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertEquals(200, request(base + "/after"));
        // The next request's record carries the updated state, net.model "5".
        assertEquals("5", RumTestSupport.awaitRecord(collector, "resource.url", base + "/after", 10000).getString("net.model"));
    }

    /** A second request starts while the first waits for its delayed response: the first keeps its own timings. */
    @Test
    public void okHttp2OverlappingRequestsThroughOneClientKeepTheirOwnTimings() throws Exception {
        String base = start("sw8");
        install(OkHttp2CaptureService.create(state, OtelTracer.getInstance()));
        java.util.concurrent.CountDownLatch slowArrived = new java.util.concurrent.CountDownLatch(1);
        // The slow handler signals arrival, then sleeps 1000 ms; length -1 sends headers with no
        // response body.
        server.createContext("/slow", exchange -> {
            slowArrived.countDown();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        Thread slow = new Thread(() -> {
            try {
                OkHttp2CaptureService.newCall(client, new com.squareup.okhttp.Request.Builder().url(base + "/slow").build()).execute().body().close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        slow.start();
        // Wait until the slow call has reached the server, then 500 ms more, so the fast call runs
        // while the slow one is still waiting for its response.
        slowArrived.await();
        Thread.sleep(500);
        // Same client as the slow call, so the two requests overlap on one client.
        OkHttp2CaptureService.newCall(client, new com.squareup.okhttp.Request.Builder().url(base + "/fast").build()).execute().body().close();
        slow.join();

        JSONObject record = RumTestSupport.awaitRecord(collector, "resource.url", base + "/slow", 10000);
        // The slow record keeps its own timings: at least the server's 1000 ms sleep and a DNS
        // duration of "0", despite the fast call made meanwhile.
        assertTrue(record.getString("resource.duration"), Long.parseLong(record.getString("resource.duration")) >= 1000);
        assertEquals("0", record.getString("resource.dns_duration"));
    }

    @Test
    public void okHttp2RefusedRequestFailsWithTheConnectExceptionItself() throws Exception {
        start("sw8");
        install(OkHttp2CaptureService.create(state, OtelTracer.getInstance()));
        String closed = closedUrl();
        try {
            OkHttp2CaptureService.newCall(new com.squareup.okhttp.OkHttpClient(), new com.squareup.okhttp.Request.Builder().url(closed).build()).execute();
            fail();
        } catch (java.net.ConnectException expected) {
            assertFailureRecorded(closed);
        }
    }

    /** A wrapped connection read without an explicit connect() records its method and start as one connected first. */
    @Test
    public void wrappedUrlConnectionReadWithoutConnectRecordsItsRequest() throws Exception {
        String base = start("w3c");
        install(UrlConnectionCaptureService.create(state, OtelTracer.getInstance()));

        HttpURLConnection connection = (HttpURLConnection) UrlConnectionCaptureService.wrapConnection(new URL(base + "/implicit").openConnection());
        try {
            // getResponseCode connects implicitly, so no connect() call precedes it.
            assertEquals(200, connection.getResponseCode());
        } finally {
            connection.disconnect();
        }
        assertRecorded(base + "/implicit");
    }

    /** Once a request's record is sent, the resource manager holds no span for it. */
    @Test
    public void finishedRequestLeavesNoSpanInTheResourceManager() throws Exception {
        String base = start("w3c");
        install(UrlConnectionCaptureService.create(state, OtelTracer.getInstance()));

        // Cast to the wrapper type to read the request id used as the span key.
        TrackedHttpURLConnection connection = (TrackedHttpURLConnection) UrlConnectionCaptureService.wrapConnection(new URL(base + "/done").openConnection());
        connection.connect();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
        assertRecorded(base + "/done");
        // After the record is uploaded, no span remains under this request id.
        org.junit.Assert.assertFalse(com.tordenix.rum.android.sdk.resource.ResourceManager.getInstance().resourceSpans.containsKey(connection.requestId));
    }
}
