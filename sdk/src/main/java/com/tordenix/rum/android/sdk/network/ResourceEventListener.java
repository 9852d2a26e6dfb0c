/*
 * Times each phase of one OkHttp call and reports the result under a resource ID. For each call,
 * the factory creates a UUID and stores it in a static Call-keyed map, where
 * OkHttpResourceInterceptor reads and removes it. The factory also gives the same ID to a new
 * listener, unless the capture is off or the URL is ignored. The listener forwards each event to
 * the user's listener and stamps the phase with ClockSync.monotonicNanos. On callEnd or callFailed
 * it hands all timings to ResourceManager and stops the span the interceptor started under that
 * ID.
 */
package com.tordenix.rum.android.sdk.network;

import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.resource.ResourceManager;
import com.tordenix.rum.android.sdk.resource.ResourceFilter;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.core.model.network.NetStatusBean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResourceEventListener extends EventListener {
    public static String TAG = "ResourceEventListener";
    /**
     * This is the same ID the factory stored for the interceptor, so the timings from report and
     * the request data set by the interceptor land on one resource.
     */
    public final String resourceId;  //uuid

    public String requestHost = null;
    /**
     * Every timestamp starts at -1 and stays -1 for a phase that never fires. For example,
     * dnsStart and connectStart do not fire when OkHttp reuses a pooled connection, so the DNS,
     * TCP and SSL fields are then reported as -1.
     */
    public long fetchStartTime = -1;
    public long requestStartTime = -1;
    public long responseStartTime = -1;
    public long responseEndTime = -1;
    public long dnsEndTime = -1;
    public long dnsStartTime = -1;
    public long sslEndTime = -1;
    public long sslStartTime = -1;
    public long tcpStartTime = -1;
    public long tcpEndTime = -1;
    public long connectionAcquiredTime = -1; // 记录连接获取开始时间
    /**
     * This is the listener from the client's previous factory, or the factory's no-op listener. It
     * receives every event this class overrides.
     */
    public final EventListener delegate;
    /**
     * Stays null unless recordPort is true and a new connection is opened.
     */
    public Integer requestPort;
    public final boolean recordPort;
    /**
     * Counts the follow-up requests of redirects. redirectPending is set from the latest response
     * headers and consumed by the next requestHeadersStart.
     */
    public int redirectCount = 0;
    public boolean redirectPending = false;
    /**
     * Set by the first callStart only; unlike fetchStartTime, it is not reset when a redirect
     * starts a new fetch.
     */
    public long firstCallStartTime = -1;
    public long requestHeadersEndTime = -1;
    public long requestBodyStartTime = -1;
    public long requestBodyEndTime = -1;
    public long responseHeadersEndTime = -1;
    public long responseBodyStartTime = -1;
    public long callEndTime = -1;
    public long connectionReleasedTime = -1;

    public ResourceEventListener(String resourceId, Boolean recordPort, EventListener delegate) {
        RumLogger.debug(TAG, "Factory create:" + resourceId);
        this.recordPort = recordPort;
        this.resourceId = resourceId;
        this.delegate = delegate;
    }

    /**
     * Runs one forwarding call to the user's listener. If that call throws, the error is logged
     * and swallowed, so it does not propagate into OkHttp and the timing for the same event is
     * still recorded.
     */
    public final void runDelegate(Runnable action, String methodName) {

        // Checking null here lets each override pass a lambda that dereferences delegate without
        // its own null check.
        if (delegate == null) {
            return;
        }
        try {
            action.run();
        } catch (Throwable t) {
            // 记录异常，但不中断监听器链的执行
            RumLogger.error(TAG, "User EventListener threw exception in %s: %s", methodName, t.toString());
        }
    }

    /**
     * Called from callEnd and callFailed with whatever timings were gathered so far. The bean and
     * the span are both keyed by resourceId, the same ID the interceptor used for startSpan and
     * setTransformContent.
     */
    public final void report() {
      // hand the collected timings to the resource manager and close the span
      NetStatusBean netStatusBean = new NetStatusBean();
      netStatusBean.requestHost = requestHost;
      netStatusBean.fetchStartTime = fetchStartTime;
      netStatusBean.responseStartTime = responseStartTime;
      netStatusBean.responseEndTime = responseEndTime;
      netStatusBean.dnsEndTime = dnsEndTime;
      netStatusBean.dnsStartTime = dnsStartTime;
      netStatusBean.sslEndTime = sslEndTime;
      netStatusBean.sslStartTime = sslStartTime;
      netStatusBean.tcpStartTime = tcpStartTime;
      netStatusBean.tcpEndTime = tcpEndTime;
      netStatusBean.connectionAcquiredTime = connectionAcquiredTime;
      netStatusBean.requestStartTime = requestStartTime;
      netStatusBean.requestPort = requestPort;
      netStatusBean.redirectCount = redirectCount;
      netStatusBean.firstCallStartTime = firstCallStartTime;
      netStatusBean.requestHeadersEndTime = requestHeadersEndTime;
      netStatusBean.requestBodyStartTime = requestBodyStartTime;
      netStatusBean.requestBodyEndTime = requestBodyEndTime;
      netStatusBean.responseHeadersEndTime = responseHeadersEndTime;
      netStatusBean.responseBodyStartTime = responseBodyStartTime;
      netStatusBean.callEndTime = callEndTime;
      netStatusBean.connectionReleasedTime = connectionReleasedTime;
      netStatusBean.setRequestType("OkHttp3");
      ResourceManager resourceManager = ResourceManager.Holder.INSTANCE;
      resourceManager.setNetState(resourceId, netStatusBean);
      resourceManager.stopSpan(resourceId);
    }

    @Override
    public void callStart(@NotNull Call call) {
        super.callStart(call);
        runDelegate(() -> delegate.callStart(call), "callStart");
        requestHost = call.request().url().host();
        // A callStart that arrives with firstCallStartTime already set is counted as a redirect.
        // fetchStartTime is reset on every callStart either way.
        if (firstCallStartTime <= 0) {
          firstCallStartTime = ClockSync.monotonicNanos();
        } else {
          redirectCount++;
        }
        fetchStartTime = ClockSync.monotonicNanos();
    }

    @Override
    public void callEnd(@NotNull Call call) {
        super.callEnd(call);
        runDelegate(() -> delegate.callEnd(call), "callEnd");
        // Stamps the end and reports; callFailed does the same for a call that fails.
        callEndTime = ClockSync.monotonicNanos();
        report();
    }

    @Override
    public void callFailed(@NotNull Call call, @NotNull IOException ioe) {
        super.callFailed(call, ioe);
        runDelegate(() -> delegate.callFailed(call, ioe), "callFailed");
        callEndTime = ClockSync.monotonicNanos();
        report();
    }

    @Override
    public void responseHeadersStart(@NotNull Call call) {
        super.responseHeadersStart(call);
        runDelegate(() -> delegate.responseHeadersStart(call), "responseHeadersStart");
        responseStartTime = ClockSync.monotonicNanos();
    }

    @Override
    public void responseBodyStart(@NotNull Call call) {
        super.responseBodyStart(call);
        runDelegate(() -> delegate.responseBodyStart(call), "responseBodyStart");
        responseBodyStartTime = ClockSync.monotonicNanos();
    }

    @Override
    public void responseBodyEnd(@NotNull Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        runDelegate(() -> delegate.responseBodyEnd(call, byteCount), "responseBodyEnd");
        responseEndTime = ClockSync.monotonicNanos();
    }

    @Override
    public void requestHeadersStart(@NotNull Call call) {
        super.requestHeadersStart(call);
        runDelegate(() -> delegate.requestHeadersStart(call), "requestHeadersStart");
        // Example: a GET answered by 302 sets redirectPending in responseHeadersEnd. The follow-up
        // request's headers then arrive here, so redirectCount becomes 1, fetchStartTime restarts,
        // and the later timings describe the final request.
        if (redirectPending) {
          // the follow-up request of a redirect starts a new fetch within the same call
          redirectPending = false;
          redirectCount++;
          fetchStartTime = ClockSync.monotonicNanos();
        }
        requestStartTime = ClockSync.monotonicNanos();
    }

    @Override
    public void dnsStart(@NotNull Call call, @NotNull String domainName) {
        super.dnsStart(call, domainName);
        runDelegate(() -> delegate.dnsStart(call, domainName), "dnsStart");
        dnsStartTime = ClockSync.monotonicNanos();
    }

    @Override
    public void dnsEnd(@NotNull Call call, @NotNull String domainName, @NotNull List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        runDelegate(() -> delegate.dnsEnd(call, domainName, inetAddressList), "dnsEnd");
        dnsEndTime = ClockSync.monotonicNanos();
    }

    @Override
    public void secureConnectStart(@NotNull Call call) {
        super.secureConnectStart(call);
        runDelegate(() -> delegate.secureConnectStart(call), "secureConnectStart");
        sslStartTime = ClockSync.monotonicNanos();
    }

    @Override
    public void secureConnectEnd(@NotNull Call call, @NotNull Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        runDelegate(() -> delegate.secureConnectEnd(call, handshake), "secureConnectEnd");
        sslEndTime = ClockSync.monotonicNanos();
    }

    @Override
    public void connectStart(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        runDelegate(() -> delegate.connectStart(call, inetSocketAddress, proxy), "connectStart");
        tcpStartTime = ClockSync.monotonicNanos();
        // The port is taken from the request URL, so a URL without an explicit port gives the
        // scheme default, e.g. 443 for https. It is set only when a new connection starts, so
        // calls on pooled connections leave it null.
        if(recordPort) {
          requestPort = call.request().url().port();
        }
    }

    @Override
    public void connectEnd(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy, @Nullable Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        runDelegate(() -> delegate.connectEnd(call, inetSocketAddress, proxy, protocol), "connectEnd");
        tcpEndTime = ClockSync.monotonicNanos();
    }

    @Override
    public void canceled(@NotNull Call call) {
        super.canceled(call);
        runDelegate(() -> delegate.canceled(call), "canceled");
    }

    /**
     * connectFailed, requestFailed, responseFailed and canceled only forward their events; the
     * resource is finished only in callEnd or callFailed.
     */
    @Override
    public void connectFailed(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy, @Nullable Protocol protocol, @NotNull IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        runDelegate(() -> delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe), "connectFailed");
    }

    @Override
    public void connectionAcquired(@NotNull Call call, @NotNull Connection connection) {
        super.connectionAcquired(call, connection);
        runDelegate(() -> delegate.connectionAcquired(call, connection), "connectionAcquired");
        // Set on every connectionAcquired, whether the connection is pooled or new, unlike the DNS
        // and TCP fields.
        connectionAcquiredTime = ClockSync.monotonicNanos();
    }

    @Override
    public void connectionReleased(@NotNull Call call, @NotNull Connection connection) {
        super.connectionReleased(call, connection);
        runDelegate(() -> delegate.connectionReleased(call, connection), "connectionReleased");
        connectionReleasedTime = ClockSync.monotonicNanos();
    }

    @Override
    public void proxySelectEnd(@NotNull Call call, @NotNull HttpUrl url, @NotNull List<Proxy> proxies) {
        super.proxySelectEnd(call, url, proxies);
        runDelegate(() -> delegate.proxySelectEnd(call, url, proxies), "proxySelectEnd");
    }

    @Override
    public void proxySelectStart(@NotNull Call call, @NotNull HttpUrl url) {
        super.proxySelectStart(call, url);
        runDelegate(() -> delegate.proxySelectStart(call, url), "proxySelectStart");
    }

    @Override
    public void requestBodyEnd(@NotNull Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        runDelegate(() -> delegate.requestBodyEnd(call, byteCount), "requestBodyEnd");
        requestBodyEndTime = ClockSync.monotonicNanos();
    }

    @Override
    public void requestBodyStart(@NotNull Call call) {
        super.requestBodyStart(call);
        runDelegate(() -> delegate.requestBodyStart(call), "requestBodyStart");
        requestBodyStartTime = ClockSync.monotonicNanos();
    }

    @Override
    public void requestFailed(@NotNull Call call, @NotNull IOException ioe) {
        super.requestFailed(call, ioe);
        runDelegate(() -> delegate.requestFailed(call, ioe), "requestFailed");
    }

    @Override
    public void requestHeadersEnd(@NotNull Call call, @NotNull Request request) {
        super.requestHeadersEnd(call, request);
        runDelegate(() -> delegate.requestHeadersEnd(call, request), "requestHeadersEnd");
        requestHeadersEndTime = ClockSync.monotonicNanos();
    }

    @Override
    public void responseFailed(@NotNull Call call, @NotNull IOException ioe) {
        super.responseFailed(call, ioe);
        runDelegate(() -> delegate.responseFailed(call, ioe), "responseFailed");
    }

    @Override
    public void responseHeadersEnd(@NotNull Call call, @NotNull Response response) {
        super.responseHeadersEnd(call, response);
        runDelegate(() -> delegate.responseHeadersEnd(call, response), "responseHeadersEnd");
        responseHeadersEndTime = ClockSync.monotonicNanos();
        // Set after each response's headers, so a final non-redirect response clears it.
        // isRedirect is true for the 3xx codes OkHttp follows, such as 301 and 302.
        redirectPending = response.isRedirect();
    }

    public static String getTag() {
        return TAG;
    }

    //==================================================ResourceEventListenerFactory=====================================================

    public static class ResourceEventListenerFactory implements EventListener.Factory {

        /**
         * Static, so it is shared by all factory instances and clients. create puts each call's ID
         * here, and the interceptor removes it in its finally block once the call has proceeded.
         */
        public static final ConcurrentHashMap<Call, String> resourceIds = new ConcurrentHashMap<>();
        public final boolean recordPort;
        /**
         * Returned when no delegate factory is set.
         */
        public EventListener listener = new NoOpEventListener();
        public final EventListener.Factory delegateFactory;
        public final ResourceFilter urlFilter;

        public static class NoOpEventListener extends EventListener {}

        /**
         * delegateFactory may be null; instrument passes the client's previous factory here.
         */
        public ResourceEventListenerFactory(boolean recordPort, ResourceFilter urlFilter, EventListener.Factory delegateFactory) {
            this.recordPort = recordPort;
            this.urlFilter = urlFilter;
            this.delegateFactory = delegateFactory;
        }
        /**
         * Helper method for the interceptor to retrieve the resource ID.
         */
        public static String getResourceId(Call call) {
            // Returns null when create never ran for this call, or when create removed the ID
            // because capture was off or the URL was ignored.
            return resourceIds.get(call);
        }

        /**
         * Helper method for the interceptor to remove the resource ID after it has been used.
         */
        public static void removeResourceId(Call call) {
            resourceIds.remove(call);
        }

        @NotNull
        @Override
        public EventListener create(@NotNull Call call) {
            String url = call.request().url().toString();
            // The ID is stored before the capture and URL checks, and each early return below
            // removes it again, so only monitored calls keep an entry.
            final String generatedResourceId  = UUID.randomUUID().toString();
            EventListener listener = this.listener;
            // Generate a unique resourceId for this call and store it
            resourceIds.put(call, generatedResourceId);
            RumLogger.info(ResourceEventListener.getTag(), "Factory.create called for URL: " + url + ", generated resourceId: " + generatedResourceId);
            // The user's listener is created first, so it can be returned unchanged when capture
            // is skipped and wrapped otherwise.
            if (delegateFactory != null) {
                listener = delegateFactory.create(call);
            }

            //short circuit if service is disabled
            final BaseCaptureService capture = OkHttp3CaptureService.getInstance();
            // These bail-outs mirror the interceptor's checks, so a call with capture disabled or
            // an ignored URL gets neither timings nor an ID.
            if(capture == null || !capture.isEnabled()) {
                resourceIds.remove(call);
                return listener;
            }
            if(urlFilter != null && urlFilter.isIgnoredUrl(url)) {
                resourceIds.remove(call);
                return listener;
            }
            
            // Pass the generated resourceId to the listener upon creation
            RumLogger.info(ResourceEventListener.getTag(), "Creating new ResourceEventListener for " + url);
            // recordPort comes from the factory, and instrument builds the factory with true.
            return new ResourceEventListener(generatedResourceId, recordPort, listener);
        }
    }

}
