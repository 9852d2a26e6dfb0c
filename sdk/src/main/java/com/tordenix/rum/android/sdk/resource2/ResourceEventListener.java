/*
 * Records monotonic timestamps for each phase of an OkHttp call, covering DNS, TCP, TLS, request
 * and response headers and bodies, and connection use, and hands them to ResourceManager when the
 * call ends or fails. The nested factory gives each call a random UUID resource id and stores it
 * in a static call-to-id map. It returns a ResourceEventListener only when the capture service
 * from OkHttp3Instrument exists and is enabled and the URL is not ignored by the filter; otherwise
 * it returns the user's listener or a no-op. Every callback first forwards to the wrapped user
 * listener, with its exceptions contained, and then stamps its own field. Redirects are counted
 * either by a repeated callStart or by a redirect response followed by new request headers.
 */
package com.tordenix.rum.android.sdk.resource2;

import com.tordenix.rum.android.sdk.capture2.BaseCaptureService;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.resource.ResourceFilter;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.NetStatusBean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 标准的OkhttpEventlistener, 将回调与对应的请求进行关联 */
public class ResourceEventListener extends EventListener {
    /**
     * Listener supplied by the factory, either the user factory's listener or its no-op. Every
     * callback is forwarded to it, and a null here turns forwarding off.
     */
    public final EventListener userListener;

    public static String TAG = "ResourceEventListener";

    /**
     * Taken from the request URL in callStart, so after a redirect it still holds the host that
     * started that callStart.
     */
    public String requestHost = null;
    /**
     * Boxed so it can stay null: it is only filled when capturePort is set and connectStart fires.
     */
    public Integer requestPort;
    /**
     * All timestamps come from ClockSync.monotonicNanos, and -1 means the phase was never
     * observed. fetchStartTime is reset for each redirect hop, so it marks the start of the latest
     * hop.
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
    /**
     * Number of extra hops seen beyond the first request, raised by either redirect path below.
     */
    public int redirectCount = 0;
    /**
     * Set by responseHeadersEnd when a response is a redirect, and consumed by the next
     * requestHeadersStart.
     */
    public boolean redirectPending = false;

    /**
     * Key under which ResourceManager stores this call's net state and finishes its span. It is
     * the same id the factory puts into callResourceIds.
     */
    public final String resourceId;
    public final boolean capturePort;

    /**
     * Written only on the first callStart. A value above zero afterwards marks any later callStart
     * as a redirect.
     */
    public long firstCallStartTime = -1;
    public long requestHeadersEndTime = -1;
    public long requestBodyStartTime = -1;
    public long requestBodyEndTime = -1;
    public long responseHeadersEndTime = -1;
    public long responseBodyStartTime = -1;
    /**
     * Written by either callEnd or callFailed, just before the report.
     */
    public long callEndTime = -1;
    public long connectionAcquiredTime = -1;
    public long connectionReleasedTime = -1;

    /**
     * capturePort must be non-null, since it is unboxed into a primitive field.
     */
    public ResourceEventListener(String resourceId, Boolean capturePort, EventListener userListener) {
        RumLogger.verbose(TAG, "Factory create:" + resourceId);
        this.capturePort = capturePort;
        this.resourceId = resourceId;
        this.userListener = userListener;
    }

    /**
     * Runs the forwarding task only when a user listener exists. It catches any Throwable so a
     * failing user listener cannot stop this listener from stamping its own timestamp afterwards.
     * eventName only labels the error log.
     */
    public final void invokeUserListener(Runnable task, String eventName) {
        if (userListener == null) return;
        try {
            task.run();
        } catch (Throwable t) {
            RumLogger.error(TAG, "User EventListener threw exception in %s: %s", eventName, t.toString());
        }
    }

    /**
     * Copies host, port, redirect count and every timing field into a new NetStatusBean tagged
     * OkHttp3, stores it under resourceId in the ResourceManager singleton, and only then finishes
     * that resource's span. Phases that never ran arrive as -1. For example, DNS, TCP and TLS stay
     * -1 when OkHttp reuses a pooled connection. redirectPending is not copied. The report runs
     * once for each terminal callback it receives.
     */
    public final void reportResource() {
        NetStatusBean bean = new NetStatusBean();
        bean.requestHost = this.requestHost;
        bean.fetchStartTime = this.fetchStartTime;
        bean.responseStartTime = this.responseStartTime;
        bean.responseEndTime = this.responseEndTime;
        bean.dnsEndTime = this.dnsEndTime;
        bean.dnsStartTime = this.dnsStartTime;
        bean.sslEndTime = this.sslEndTime;
        bean.sslStartTime = this.sslStartTime;
        bean.tcpStartTime = this.tcpStartTime;
        bean.tcpEndTime = this.tcpEndTime;
        bean.connectionAcquiredTime = this.connectionAcquiredTime;
        bean.requestStartTime = this.requestStartTime;
        bean.requestPort = this.requestPort;
        bean.redirectCount = this.redirectCount;
        bean.firstCallStartTime = this.firstCallStartTime;
        bean.requestHeadersEndTime = this.requestHeadersEndTime;
        bean.requestBodyStartTime = this.requestBodyStartTime;
        bean.requestBodyEndTime = this.requestBodyEndTime;
        bean.responseHeadersEndTime = this.responseHeadersEndTime;
        bean.responseBodyStartTime = this.responseBodyStartTime;
        bean.callEndTime = this.callEndTime;
        bean.connectionReleasedTime = this.connectionReleasedTime;
        bean.setRequestType("OkHttp3");
        ResourceManager rm = ResourceManager.Holder.INSTANCE;
        rm.setNetState(resourceId, bean);
        rm.finishResourceSpan(resourceId);
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Forwards first, then records host and start times.
     */
    @Override
    public void callStart(@NotNull okhttp3.Call call) {
        super.callStart(call);
        invokeUserListener(() -> userListener.callStart(call), "callStart");
        requestHost = call.request().url().host();
        // 解决重定向问题
        if (firstCallStartTime <= 0) {
            firstCallStartTime = ClockSync.monotonicNanos();
        } else {
            // Example: the first callStart sets firstCallStartTime and leaves redirectCount at 0;
            // a second callStart on the same listener finds it above zero and raises redirectCount
            // to 1. fetchStartTime is overwritten either way.
            redirectCount++;
        }
        this.fetchStartTime = ClockSync.monotonicNanos();
    }

    /**
     * Successful end: stamps callEndTime and reports.
     */
    @Override
    public void callEnd(@NotNull okhttp3.Call call) {
        super.callEnd(call);
        invokeUserListener(() -> userListener.callEnd(call), "callEnd");
        this.callEndTime = ClockSync.monotonicNanos();
        reportResource();
    }

    /**
     * Failure takes the same reporting path, so a failed call is still reported with whichever
     * phases were stamped before the error.
     */
    @Override
    public void callFailed(@NotNull okhttp3.Call call, @NotNull IOException ioe) {
        super.callFailed(call, ioe);
        invokeUserListener(() -> userListener.callFailed(call, ioe), "callFailed");
        this.callEndTime = ClockSync.monotonicNanos();
        reportResource();
    }

    @Override
    public void responseHeadersStart(@NotNull okhttp3.Call call) {
        super.responseHeadersStart(call);
        invokeUserListener(() -> userListener.responseHeadersStart(call), "responseHeadersStart");
        // Marks when response headers begin to arrive, which is earlier than the body start
        // stamped in responseBodyStart.
        this.responseStartTime = ClockSync.monotonicNanos();
    }

    @Override
    public void responseBodyStart(@NotNull okhttp3.Call call) {
        super.responseBodyStart(call);
        invokeUserListener(() -> userListener.responseBodyStart(call), "responseBodyStart");
        this.responseBodyStartTime = ClockSync.monotonicNanos();
    }

    @Override
    public void responseBodyEnd(@NotNull okhttp3.Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        invokeUserListener(() -> userListener.responseBodyEnd(call, byteCount), "responseBodyEnd");
        // byteCount is only forwarded; no size is kept for the report.
        this.responseEndTime = ClockSync.monotonicNanos();
    }

    @Override
    public void requestHeadersStart(@NotNull okhttp3.Call call) {
        super.requestHeadersStart(call);
        invokeUserListener(() -> userListener.requestHeadersStart(call), "requestHeadersStart");
        // The flag is cleared before counting, so each redirect response adds exactly one hop.
        // Example: a 302 sets the flag, the follow-up requestHeadersStart clears it, raises
        // redirectCount from 0 to 1 and restarts fetchStartTime.
        if (this.redirectPending) {
            // the follow-up request of a redirect starts a new fetch within the same call
            this.redirectPending = false;
            redirectCount++;
            this.fetchStartTime = ClockSync.monotonicNanos();
        }
        // Overwritten on every hop, so it holds the latest request's start.
        this.requestStartTime = ClockSync.monotonicNanos();
    }

    @Override
    public void dnsStart(@NotNull okhttp3.Call call, @NotNull String domainName) {
        super.dnsStart(call, domainName);
        invokeUserListener(() -> userListener.dnsStart(call, domainName), "dnsStart");
        // Overwritten per lookup, so after a redirect to another host the DNS fields describe the
        // last lookup.
        this.dnsStartTime = ClockSync.monotonicNanos();
    }

    @Override
    public void dnsEnd(@NotNull okhttp3.Call call, @NotNull String domainName, @NotNull List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        invokeUserListener(() -> userListener.dnsEnd(call, domainName, inetAddressList), "dnsEnd");
        this.dnsEndTime = ClockSync.monotonicNanos();
    }

    @Override
    public void secureConnectStart(@NotNull okhttp3.Call call) {
        super.secureConnectStart(call);
        invokeUserListener(() -> userListener.secureConnectStart(call), "secureConnectStart");
        // OkHttp fires the TLS callbacks between connectStart and connectEnd, so the TCP span here
        // includes the TLS span.
        this.sslStartTime = ClockSync.monotonicNanos();
    }

    @Override
    public void secureConnectEnd(@NotNull okhttp3.Call call, @NotNull Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        invokeUserListener(() -> userListener.secureConnectEnd(call, handshake), "secureConnectEnd");
        this.sslEndTime = ClockSync.monotonicNanos();
    }

    @Override
    public void connectStart(@NotNull okhttp3.Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        invokeUserListener(() -> userListener.connectStart(call, inetSocketAddress, proxy), "connectStart");
        // A failed route attempt followed by a retry calls connectStart again and overwrites
        // tcpStartTime.
        this.tcpStartTime = ClockSync.monotonicNanos();
        if (this.capturePort) {
            // Port comes from the request URL, where HttpUrl fills in the scheme default such as
            // 80 or 443 when none is explicit. It does not come from the socket address, so a
            // proxy's port is not recorded.
            this.requestPort = call.request().url().port();
        }
    }

    @Override
    public void connectEnd(@NotNull okhttp3.Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy, @Nullable Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        invokeUserListener(() -> userListener.connectEnd(call, inetSocketAddress, proxy, protocol), "connectEnd");
        this.tcpEndTime = ClockSync.monotonicNanos();
    }

    /**
     * Cancellation is only forwarded and gets no timestamp of its own.
     */
    @Override
    public void canceled(@NotNull okhttp3.Call call) {
        super.canceled(call);
        invokeUserListener(() -> userListener.canceled(call), "canceled");
    }

    @Override
    public void connectFailed(@NotNull okhttp3.Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy, @Nullable Protocol protocol, @NotNull IOException ioe) {
        // A failed connect leaves tcpStartTime set and tcpEndTime untouched unless a later attempt
        // succeeds.
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        invokeUserListener(() -> userListener.connectFailed(call, inetSocketAddress, proxy, protocol, ioe), "connectFailed");
    }

    @Override
    public void connectionAcquired(@NotNull okhttp3.Call call, @NotNull okhttp3.Connection connection) {
        super.connectionAcquired(call, connection);
        invokeUserListener(() -> userListener.connectionAcquired(call, connection), "connectionAcquired");
        // Fires for both new and pooled connections, so this can be set while the DNS and connect
        // fields stay -1.
        this.connectionAcquiredTime = ClockSync.monotonicNanos();
    }

    @Override
    public void connectionReleased(@NotNull okhttp3.Call call, @NotNull okhttp3.Connection connection) {
        super.connectionReleased(call, connection);
        invokeUserListener(() -> userListener.connectionReleased(call, connection), "connectionReleased");
        this.connectionReleasedTime = ClockSync.monotonicNanos();
    }

    /**
     * Proxy selection is forwarded only; no timing is kept for it.
     */
    @Override
    public void proxySelectEnd(@NotNull okhttp3.Call call, @NotNull HttpUrl url, @NotNull List<Proxy> proxies) {
        super.proxySelectEnd(call, url, proxies);
        invokeUserListener(() -> userListener.proxySelectEnd(call, url, proxies), "proxySelectEnd");
    }

    @Override
    public void proxySelectStart(@NotNull okhttp3.Call call, @NotNull HttpUrl url) {
        super.proxySelectStart(call, url);
        invokeUserListener(() -> userListener.proxySelectStart(call, url), "proxySelectStart");
    }

    @Override
    public void requestBodyEnd(@NotNull okhttp3.Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        invokeUserListener(() -> userListener.requestBodyEnd(call, byteCount), "requestBodyEnd");
        this.requestBodyEndTime = ClockSync.monotonicNanos();
    }

    @Override
    public void requestBodyStart(@NotNull okhttp3.Call call) {
        super.requestBodyStart(call);
        invokeUserListener(() -> userListener.requestBodyStart(call), "requestBodyStart");
        this.requestBodyStartTime = ClockSync.monotonicNanos();
    }

    /**
     * Request and response failures are forwarded only; the call-level callFailed does the
     * reporting.
     */
    @Override
    public void requestFailed(@NotNull okhttp3.Call call, @NotNull IOException ioe) {
        super.requestFailed(call, ioe);
        invokeUserListener(() -> userListener.requestFailed(call, ioe), "requestFailed");
    }

    @Override
    public void requestHeadersEnd(@NotNull okhttp3.Call call, @NotNull okhttp3.Request request) {
        super.requestHeadersEnd(call, request);
        invokeUserListener(() -> userListener.requestHeadersEnd(call, request), "requestHeadersEnd");
        this.requestHeadersEndTime = ClockSync.monotonicNanos();
    }

    @Override
    public void responseFailed(@NotNull okhttp3.Call call, @NotNull IOException ioe) {
        super.responseFailed(call, ioe);
        invokeUserListener(() -> userListener.responseFailed(call, ioe), "responseFailed");
    }

    @Override
    public void responseHeadersEnd(@NotNull okhttp3.Call call, @NotNull okhttp3.Response response) {
        super.responseHeadersEnd(call, response);
        invokeUserListener(() -> userListener.responseHeadersEnd(call, response), "responseHeadersEnd");
        this.responseHeadersEndTime = ClockSync.monotonicNanos();
        // Response.isRedirect is true for 300, 301, 302, 303, 307 and 308. If the redirect is not
        // followed, no new request headers come and the flag simply stays set.
        this.redirectPending = response.isRedirect();
    }

    /**
     * Used as OkHttp's EventListener.Factory; create runs once per call, and the returned listener
     * serves only that call.
     */
    public static class ResourceEventListenerFactory implements Factory {
        /**
         * Caller's own factory; null means the no-op listener is used as the delegate.
         */
        public final Factory delegateFactory;
        public EventListener delegateListener = new NoOpEventListener();

        /**
         * URLs for which isIgnoredUrl returns true are not tracked; null tracks every URL that
         * passes the service check.
         */
        public final ResourceFilter sampler;
        public final boolean capturePort;
        /**
         * Static, so it is shared by every factory instance. Tracked calls keep their entry until
         * removeResourceId is called; create only removes entries for calls it decides not to
         * track.
         */
        public static final ConcurrentHashMap<okhttp3.Call, String> callResourceIds = new ConcurrentHashMap<>();

        public ResourceEventListenerFactory(boolean capturePort, ResourceFilter sampler, Factory userFactory) {
            this.capturePort = capturePort;
            this.sampler = sampler;
            this.delegateFactory = userFactory;
        }

        /**
         * Returns null for calls that were never tracked or were already removed.
         */
        public static String getResourceId(okhttp3.Call call) {
            return callResourceIds.get(call);
        }

        public static void removeResourceId(okhttp3.Call call) {
            callResourceIds.remove(call);
        }

        @NotNull
        @Override
        public EventListener create(@NotNull okhttp3.Call call) {
            // The full URL string serves both the log line and the ignore filter.
            String url = call.request().url().toString();
            String resourceId = UUID.randomUUID().toString();
            EventListener delegateListener = this.delegateListener;
            // The id is stored before the capture checks and removed again on each skip path, so a
            // concurrent reader can briefly see an id for a call that ends up untracked.
            callResourceIds.put(call, resourceId);
            RumLogger.debug(ResourceEventListener.getTag(), "Factory.create called for URL: " + url + ", generated resourceId: " + resourceId);
            // The user factory runs for every call, tracked or not, so its listener is created
            // once per call either way.
            if (delegateFactory != null) {
                delegateListener = delegateFactory.create(call);
            }

            BaseCaptureService captureService = OkHttp3Instrument.getCaptureService();
            // Checked at creation time only. Enabling or disabling the service later does not
            // change listeners already created.
            if (captureService == null || !captureService.isEnabled()) {
                callResourceIds.remove(call);
                return delegateListener;
            }
            if (sampler != null && sampler.isIgnoredUrl(url)) {
                callResourceIds.remove(call);
                return delegateListener;
            }
            RumLogger.debug(ResourceEventListener.getTag(), "Creating new ResourceEventListener for " + url);
            // Wraps the user's listener so tracking and user callbacks both run for this call.
            return new ResourceEventListener(resourceId, capturePort, delegateListener);
        }

        /**
         * Inherits EventListener's empty callbacks, so forwarding to it does nothing.
         */
        public static class NoOpEventListener extends EventListener {
        }
    }
}
