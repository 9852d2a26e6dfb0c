/*
 * Times the phases of each OkHttp call and reports them for one resource. The Factory gives each
 * call a random resource id, stored in a static map keyed by the Call. It returns a timing
 * listener only when capture is enabled and the URL is not filtered; otherwise it returns the
 * plain delegate. The timing listener forwards every callback to its superclass and the delegate,
 * then stamps the relevant field with TimeProvider.now. On callEnd or callFailed it packs all
 * stamps into a NetStatusBean and passes it to ResourceManager under its resource id.
 */
package com.tordenix.rum.android.sdk.resource;

import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.android.sdk.service.CaptureService;
import com.tordenix.rum.android.sdk.filter.ResourceUrlFilter;
import com.tordenix.rum.android.sdk.logging.RumLogger;
import com.tordenix.rum.android.sdk.time.TimeProvider;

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
     * When true, connectStart also records the URL port.
     */
    public final boolean recordPort;
    /**
     * Key under which report stores the timings in ResourceManager; it matches the id the Factory
     * put in resourceIds for the same call.
     */
    public final String resourceId;
    /**
     * Receives every callback after the superclass, so another listener the app configured still
     * sees all events.
     */
    public final EventListener delegate;


    public String host = null;
    /**
     * Each timestamp stays -1 when its event never fires, for example DNS and connect times on a
     * call that reuses a pooled connection.
     */
    public long callStartTime = -1L;
    public long requestStartTime = -1L;
    public long responseStartTime = -1L;
    public long responseEndTime = -1L;
    public long dnsEndTime = -1L;
    public long dnsStartTime = -1L;
    public long sslEndTime = -1L;
    public long sslStartTime = -1L;
    public long tcpStartTime = -1L;
    public long tcpEndTime = -1L;
    public Integer requestPort;

    public ResourceEventListener(String resourceId, Boolean recordPort, EventListener delegate) {
        RumLogger.verbose(TAG, "Factory create:" + resourceId);
        this.recordPort = recordPort;
        this.resourceId = resourceId;
        this.delegate = delegate;
    }

    public static String getTag() {
        return TAG;
    }


    @Override
    public void callStart(@NotNull Call call) {
        super.callStart(call);
        delegate.callStart(call);
        // The host is taken from the request URL at call start and later reported as requestHost.
        this.host = call.request().url().host();
        this.callStartTime = TimeProvider.now();
    }

    @Override
    public void callEnd(@NotNull Call call) {
        super.callEnd(call);
        delegate.callEnd(call);
        // Reporting happens on both normal completion and failure, so each call reports once
        // unless both callbacks fire.
        report();
    }

    @Override
    public void callFailed(@NotNull Call call, @NotNull IOException ioe) {
        super.callFailed(call, ioe);
        delegate.callFailed(call, ioe);
        report();
    }

    /** 状态码返回时 */
    @Override
    public void responseHeadersStart(@NotNull Call call) {
        super.responseHeadersStart(call);
        delegate.responseHeadersStart(call);
        // Marks when response headers begin arriving; report sends it as responseStartTime.
        this.responseStartTime = TimeProvider.now();
    }

    /** 内容返回时 */
    @Override
    public void responseBodyStart(@NotNull Call call) {
        super.responseBodyStart(call);
        delegate.responseBodyStart(call);
    }

    /** 内容返回结束 */
    @Override
    public void responseBodyEnd(@NotNull Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        delegate.responseBodyEnd(call, byteCount);
        // Set only when a body finishes, so a failure before the body leaves responseEndTime at
        // -1.
        this.responseEndTime = TimeProvider.now();
    }

    /** 请求头 */
    @Override
    public void requestHeadersStart(@NotNull Call call) {
        super.requestHeadersStart(call);
        delegate.requestHeadersStart(call);
        this.requestStartTime = TimeProvider.now();
    }

    @Override
    public void dnsStart(@NotNull Call call, @NotNull String domainName) {
        super.dnsStart(call, domainName);
        delegate.dnsStart(call, domainName);
        this.dnsStartTime = TimeProvider.now();
    }



    @Override
    public void dnsEnd(@NotNull Call call, @NotNull String domainName, @NotNull List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        delegate.dnsEnd(call, domainName, inetAddressList);



        this.dnsEndTime = TimeProvider.now();
    }

    @Override
    public void secureConnectStart(@NotNull Call call) {
        super.secureConnectStart(call);
        delegate.secureConnectStart(call);
        this.sslStartTime = TimeProvider.now();
    }

    @Override
    public void secureConnectEnd(@NotNull Call call, @NotNull Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        delegate.secureConnectEnd(call, handshake);
        this.sslEndTime = TimeProvider.now() ;
    }

    @Override
    public void connectStart(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        delegate.connectStart(call, inetSocketAddress, proxy);
        // Each connect attempt overwrites the start time, so after a retry the last attempt's
        // start is the one reported.
        this.tcpStartTime = TimeProvider.now();
        if (recordPort) {
            // HttpUrl.port returns the scheme default when the URL has none, so an https URL
            // without a port gives 443.
            this.requestPort = call.request().url().port();
        }
    }

    @Override
    public void connectEnd(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy, @Nullable Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        delegate.connectEnd(call, inetSocketAddress, proxy, protocol);
        this.tcpEndTime = TimeProvider.now();
    }

    @Override
    public void canceled(@NotNull Call call) {
        super.canceled(call);
        delegate.canceled(call);
    }

    @Override
    public void connectFailed(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy, @Nullable Protocol protocol, @NotNull IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
    }

    @Override
    public void connectionAcquired(@NotNull Call call, @NotNull Connection connection) {
        super.connectionAcquired(call, connection);
        delegate.connectionAcquired(call, connection);
    }

    @Override
    public void connectionReleased(@NotNull Call call, @NotNull Connection connection) {
        super.connectionReleased(call, connection);
        delegate.connectionReleased(call, connection);
    }

    @Override
    public void proxySelectEnd(@NotNull Call call, @NotNull HttpUrl url, @NotNull List<Proxy> proxies) {
        super.proxySelectEnd(call, url, proxies);
        delegate.proxySelectEnd(call, url, proxies);
    }

    @Override
    public void proxySelectStart(@NotNull Call call, @NotNull HttpUrl url) {
        super.proxySelectStart(call, url);
        delegate.proxySelectStart(call, url);
    }

    @Override
    public void requestBodyEnd(@NotNull Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        delegate.requestBodyEnd(call, byteCount);
    }

    @Override
    public void requestBodyStart(@NotNull Call call) {
        super.requestBodyStart(call);
        delegate.requestBodyStart(call);
    }


    @Override
    public void requestFailed(@NotNull Call call, @NotNull IOException ioe) {
        super.requestFailed(call, ioe);
        delegate.requestFailed(call, ioe);
    }

    @Override
    public void requestHeadersEnd(@NotNull Call call, @NotNull Request request) {


        super.requestHeadersEnd(call, request);
        delegate.requestHeadersEnd(call, request);


    }

    @Override
    public void responseFailed(@NotNull Call call, @NotNull IOException ioe) {
        super.responseFailed(call, ioe);
        delegate.responseFailed(call, ioe);
    }

    @Override
    public void responseHeadersEnd(@NotNull Call call, @NotNull Response response) {
        super.responseHeadersEnd(call, response);
        delegate.responseHeadersEnd(call, response);
    }

    /**
     * Copies the current field values as they stand, including -1 for phases that did not occur.
     * callStartTime is reported as fetchStartTime.
     */
    public final void report() {
        NetStatusBean netStatusBean = new NetStatusBean();
        netStatusBean.requestHost = host;
        netStatusBean.fetchStartTime = callStartTime;
        netStatusBean.responseStartTime = responseStartTime;
        netStatusBean.responseEndTime = responseEndTime;
        netStatusBean.dnsEndTime = dnsEndTime;
        netStatusBean.dnsStartTime = dnsStartTime;
        netStatusBean.sslEndTime = sslEndTime;
        netStatusBean.sslStartTime = sslStartTime;
        netStatusBean.tcpStartTime = tcpStartTime;
        netStatusBean.tcpEndTime = tcpEndTime;
        netStatusBean.requestStartTime = requestStartTime;
        netStatusBean.requestPort = requestPort;

        ResourceManager resourceManager = ResourceManager.Holder.INSTANCE;
        // The net status must be set before complete, so the resource entry holds its timings when
        // it is completed.
        resourceManager.setNetStatus(resourceId, netStatusBean);
        resourceManager.complete(resourceId);
    }

    public static class Factory implements EventListener.Factory {

        public final boolean recordPort;
        public final EventListener.Factory delegateFactory;
        /**
         * Static, so ids from every Factory share one map. Entries are dropped here only on the
         * early-return paths; removeResourceId must be called to clear the rest.
         */
        public static final ConcurrentHashMap<Call, String> resourceIds = new ConcurrentHashMap<>();
        public final ResourceUrlFilter sampler;
        /**
         * Fallback delegate used when no delegateFactory is given, so the wrapper always has a
         * non-null delegate.
         */
        public EventListener listener = new NoOpEventListener();


        public Factory(boolean recordPort, ResourceUrlFilter sampler, @Nullable EventListener.Factory delegateFactory) {
            this.recordPort = recordPort;
            this.sampler = sampler;
            this.delegateFactory = delegateFactory;
        }

        public static String getResourceId(Call call) {
            return resourceIds.get(call);
        }

        public static void removeResourceId(Call call) {
            resourceIds.remove(call);
        }


        @Override
        public @NotNull EventListener create(@NotNull Call call) {
            String url = call.request().url().toString();
            // A fresh UUID per call, so two calls to the same URL get different resource ids.
            String resourceId = UUID.randomUUID().toString();
            EventListener listener = this.listener;


            // The id is stored before the checks below so lookups work during delegate creation;
            // both early exits remove it again.
            resourceIds.put(call, resourceId);
            RumLogger.debug(getTag(), "Factory.create called for URL: " + url + ", generated resourceId: " + resourceId);
            // The delegate factory, when present, is called for every call, even ones that end up
            // untracked.
            if (delegateFactory != null) {
                listener = delegateFactory.create(call);
            }
            CaptureService service = ResourceCapture.getService();
            // With no capture service or a disabled one, the call gets only the delegate and no
            // timing.
            if (service == null || !service.isEnabled()) {
                resourceIds.remove(call);
                return listener;
            }

            // A URL the filter says to ignore is treated like disabled capture: id removed and
            // delegate returned.
            if (sampler != null && sampler.shouldIgnore(url)) {
                resourceIds.remove(call);
                return listener;
            }

            RumLogger.debug(getTag(), "Creating new ResourceEventListener for " + url);
            return new ResourceEventListener(resourceId, recordPort, listener);
        }


        /**
         * Inherits EventListener's empty callbacks, so forwarding to it does nothing.
         */
        public static class NoOpEventListener extends EventListener {
        }

    }

}
