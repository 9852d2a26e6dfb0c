/*
 * Wraps an existing HttpURLConnection, forwards every call to it, and records timing, request and
 * response details for one network resource. The constructor starts a trace span under a random
 * request id and, when the URL is sampled and the request has no trace context yet, adds trace
 * headers to the wrapped connection. connect, getOutputStream, getInputStream and getResponseCode
 * stamp times and capture headers, method, status and snapshot bodies into shared fields. Errors,
 * stream end or close, disconnect and finalize all lead to finish, which sends the collected data
 * to ResourceManager and stops the span, guarded so this happens once.
 */
package com.tordenix.rum.android.sdk.network;

import android.net.Uri;
import android.os.Build;

import com.tordenix.rum.android.sdk.propagation.TraceInjector;
import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.core.utils.ExceptionUtils;
import com.tordenix.rum.android.sdk.trace.TraceSpan;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.resource.FilterResult;
import com.tordenix.rum.android.sdk.resource.ResourceFilter;
import com.tordenix.rum.android.sdk.resource.ResourceSnapshotHelper;
import com.tordenix.rum.android.sdk.resource.ResourceManager;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackedHttpURLConnection extends HttpURLConnection implements CompletionListener {
    /**
     * The connection that does the real I/O; the overrides below forward to it, so settings made
     * through the wrapper land here.
     */
    public final HttpURLConnection connection;
    public final TraceSpan resource;
    public final NetStatusBean netStatus;
    public final String requestId;
    /**
     * Flipped by the first finish call, so the several paths that end a request (error, stream
     * end, close, disconnect, finalize) report only once.
     */
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public final ResourceParams resourceParams;
    /**
     * Times from ClockSync.monotonicNanos; zero means the step has not happened yet, and
     * fetchStartTime zero also means connect has not run.
     */
    public long fetchStartTime;
    public long requestStartTime;
    public long responseStartTime;
    /**
     * Set from System.nanoTime in connect's finally block, unlike the other times here.
     */
    public long connectEndTime;
    public long finishTime;
    public long requestEndTime;

    public TrackedHttpURLConnection(HttpURLConnection connection, ResourceFilter resourceFilter) {
        // The base constructor needs a URL; the wrapped connection's URL is reused so both point
        // to the same address.
        super(connection.getURL());
        this.connection = connection;
        // Random id that keys the span and every ResourceManager call made in finish.
        this.requestId = Utils.randomUuid();
        String url = connection.getURL().toString();
        // The span starts when the connection is wrapped, before connect is called.
        this.resource = ResourceManager.getInstance().startSpan(requestId, url);
        this.netStatus = new NetStatusBean();
        this.resourceParams = new ResourceParams();
        this.resourceParams.url = url;
        // Sampling result for this URL, giving the sampled flag and the protocol used for header
        // injection.
        FilterResult filterResult = resourceFilter.evaluateSampling(url);
        boolean traceContextExtracted;
        try {
            traceContextExtracted = resourceFilter.extractTraceContext(connection.getRequestProperties(), resource);
        } catch (IllegalStateException ignored) {
            // request properties are no longer readable, so no headers are injected
            traceContextExtracted = true;
        }
        // Headers are added only for sampled requests whose existing request properties gave no
        // trace context, so a request that already carries context keeps it.
        if (filterResult.sampled && !traceContextExtracted) {
            // Runs in the constructor, before any connect, because request properties can only be
            // set before the connection is made; the carrier writes each header with
            // setRequestProperty on the wrapped connection.
            TraceInjector.injectHeaders(this.connection, Uri.parse(url), resource, filterResult.protocol, new TraceInjector.Carrier() {
                @Override
                public <T> T newCarrier() {
                    return (T) TrackedHttpURLConnection.this.connection;
                }

                @Override
                public <T> T unwrap(T connection) {
                    return connection;
                }

                @Override
                public <T> void putHeader(T connection, String key, String value) {
                    ((HttpURLConnection) connection).setRequestProperty(key, value);
                }
            });
        }
    }

    /**
     * Stores the stack trace and a short description, then ends the resource; callers rethrow the
     * exception afterwards.
     */
    public final void recordError(IOException e) {
        resourceParams.requestErrorStack = ExceptionUtils.getStackTraceString(e);
        resourceParams.requestErrorMsg = ExceptionUtils.getNetworkExceptionDesc(e);
        finish();
    }

    public final void recordResponseStatus(int responseCode) {
        // Set before the try so the status is kept even if reading headers or the body fails.
        resourceParams.resourceStatus = responseCode;
        try {
            resourceParams.responseHeaderMap = connection.getHeaderFields();
            resourceParams.responseContentType = connection.getContentType();
            resourceParams.responseContentLength = connection.getContentLength();
            // Needs responseHeaderMap, set just above, because recordResponseBody filters it.
            recordResponseBody();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Without an SdkConfig holding a snapshot provider, requestBody is cleared and
     * filteredRequestHeaders stays untouched.
     */
    public final void recordRequestBody() {
        SdkConfig sdkConfig = SdkConfig.AppConfigHolder.getInstance();
        if (sdkConfig == null || sdkConfig.getHttpUrlConnectionSnapshotProvider() == null) {
            resourceParams.requestBody = null;
            return;
        }
        ResourceSnapshotHelper<HttpURLConnection, HttpURLConnection> resourceSnapshotHelper = new ResourceSnapshotHelper<>(sdkConfig.getHttpUrlConnectionSnapshotProvider());
        // Filters requestHeaderMap, so this must run after connect has read the request
        // properties.
        resourceParams.filteredRequestHeaders = resourceSnapshotHelper.filterRequestHeaders(resourceParams.requestHeaderMap);
        resourceParams.requestBody = resourceSnapshotHelper.filterRequestBody(connection);
    }

    /**
     * Same pattern as recordRequestBody, applied to the response side.
     */
    public final void recordResponseBody() {
        SdkConfig sdkConfig = SdkConfig.AppConfigHolder.getInstance();
        if (sdkConfig == null || sdkConfig.getHttpUrlConnectionSnapshotProvider() == null) {
            resourceParams.responseBody = null;
            return;
        }
        ResourceSnapshotHelper<HttpURLConnection, HttpURLConnection> resourceSnapshotHelper = new ResourceSnapshotHelper<>(sdkConfig.getHttpUrlConnectionSnapshotProvider());
        resourceParams.filteredResponseHeaders = resourceSnapshotHelper.filterResponseHeaders(resourceParams.responseHeaderMap);
        resourceParams.responseBody = resourceSnapshotHelper.filterResponseBody(connection);
    }

    @Override
    public void connect() throws IOException {
        // Set first, making fetchStartTime non-zero so later stream and response calls do not
        // connect again.
        fetchStartTime = ClockSync.monotonicNanos();
        try {
            // Read before connecting, since request properties throw IllegalStateException once
            // connected; if that happens requestHeaderMap stays null.
            resourceParams.requestHeaderMap = connection.getRequestProperties();
        } catch (IllegalStateException ignored) {
            // a header read has already connected, so the request properties are no longer readable
        }
        resourceParams.resourceMethod = connection.getRequestMethod();
        // Captured before connection.connect, while the request is still unsent.
        recordRequestBody();
        try {
            connection.connect();
        } catch (IOException e) {
            // A failed connect records the error and finishes the resource before the exception
            // reaches the caller.
            recordError(e);
            throw e;
        } finally {
            // Runs on both success and failure, so connectEndTime is always set once connect is
            // reached.
            connectEndTime = System.nanoTime();
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Connects on the caller's behalf when connect was skipped, so request details are still
        // captured.
        if (fetchStartTime == 0) {
            connect();
        }
        // Only the first call stamps the time; later calls keep the earliest response start.
        if (responseStartTime == 0) {
            responseStartTime = ClockSync.monotonicNanos();
        }
        try {
            InputStream stream = connection.getInputStream();
            // Wrapped so reaching end of stream or closing it calls onComplete, which finishes the
            // resource.
            return new TrackedInputStream(stream, this);
        } catch (IOException e) {
            recordError(e);
            throw e;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (fetchStartTime == 0) {
            connect();
        }
        // Unlike responseStartTime, this is overwritten on every call.
        requestStartTime = ClockSync.monotonicNanos();
        try {
            return connection.getOutputStream();
        } catch (IOException e) {
            recordError(e);
            throw e;
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        if (fetchStartTime == 0) {
            connect();
        }
        try {
            int responseCode = connection.getResponseCode();
            // Captures status, response headers, content type and length and the body snapshot
            // before returning the code.
            recordResponseStatus(responseCode);
            return responseCode;
        } catch (IOException e) {
            recordError(e);
            throw e;
        }

    }

    @Override
    public void disconnect() {
        // Reports before closing the wrapped connection.
        finish();
        connection.disconnect();
    }

    @Override
    public void finalize() throws Throwable {
        try {
            finish();
        } finally {
            super.finalize();
        }
    }

    public void finish() {
        // compareAndSet lets only the first caller through; every later call returns at once.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        finishTime = ClockSync.monotonicNanos();
        // When an output stream was requested and no request end was set, the finish time closes
        // the request phase.
        if (requestStartTime > 0 && requestEndTime == 0) {
            requestEndTime = finishTime;
        }
        netStatus.fetchStartTime = fetchStartTime;
        netStatus.requestStartTime = requestStartTime;
        netStatus.responseStartTime = responseStartTime;
        // The response is treated as ending when finish runs, whichever path called it.
        netStatus.responseEndTime = finishTime;
        netStatus.setRequestType("HttpURLConnection");
        // Net state and params are stored under requestId before stopSpan, which is the last step.
        ResourceManager manager = ResourceManager.Holder.INSTANCE;
        manager.setNetState(requestId, netStatus);
        manager.setTransformContent(requestId, resourceParams);
        manager.stopSpan(requestId);
    }

    @Override
    public void onComplete() {
        finish();
    }

    /**
     * This and the accessors below only forward to the wrapped connection; they record nothing, so
     * response data is captured only through getResponseCode.
     */
    @Override
    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return connection.getHeaderFieldKey(n);
    }

    @Override
    public String getHeaderField(int n) {
        return connection.getHeaderField(n);
    }

    @Override
    public URL getURL() {
        return connection.getURL();
    }

    @Override
    public int getContentLength() {
        return connection.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        // Forwards only on API level N and above; below that it returns 0 without asking the
        // wrapped connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return connection.getContentLengthLong();
        } else {
            return 0;
        }
    }

    @Override
    public String getContentType() {
        return connection.getContentType();
    }

    @Override
    public String getContentEncoding() {
        return connection.getContentEncoding();
    }

    @Override
    public long getExpiration() {
        return connection.getExpiration();
    }

    @Override
    public long getDate() {
        return connection.getDate();
    }

    @Override
    public long getLastModified() {
        return connection.getLastModified();
    }

    @Override
    public long getHeaderFieldLong(String name, long Default) {
        // Like getContentLengthLong, forwards only on API level N and above and returns 0
        // otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return connection.getHeaderFieldLong(name, Default);
        } else {
            return 0;
        }
    }

    @Override
    public Object getContent() throws IOException {
        return connection.getContent();
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        return connection.getContent(classes);
    }

    @Override
    public Permission getPermission() throws IOException {
        return connection.getPermission();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return connection.getInstanceFollowRedirects();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        connection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        connection.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return connection.getAllowUserInteraction();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        connection.setDefaultUseCaches(defaultUseCaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return connection.getDefaultUseCaches();
    }

    @Override
    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return connection.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return connection.getDoOutput();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        connection.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return connection.getIfModifiedSince();
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        connection.setRequestProperty(field, newValue);
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        connection.addRequestProperty(field, newValue);
    }

    @Override
    public String getRequestProperty(String field) {
        return connection.getRequestProperty(field);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return connection.getUseCaches();
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        connection.setConnectTimeout(timeoutMillis);
    }

    @Override
    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }


    @Override
    public void setReadTimeout(int timeoutMillis) {
        connection.setReadTimeout(timeoutMillis);
    }

    @Override
    public int getReadTimeout() {
        return connection.getReadTimeout();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

    @Override
    public InputStream getErrorStream() {
        // Returned unwrapped, so reading the error stream to its end does not call finish.
        return connection.getErrorStream();
    }

    @Override
    public int getHeaderFieldInt(String key, int Default) {
        return connection.getHeaderFieldInt(key, Default);
    }

    @Override
    public long getHeaderFieldDate(String key, long Default) {
        return connection.getHeaderFieldDate(key, Default);
    }
}
