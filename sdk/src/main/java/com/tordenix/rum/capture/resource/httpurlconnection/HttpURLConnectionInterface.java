/*
 * Records an HttpURLConnection as a tracked resource and returns a replacement connection to the
 * same URL. intercept skips filtered URLs and starts a resource span under an id derived from the
 * connection. It may then inject w3c trace headers into the replacement. Next it fills
 * ResourceParams and NetStatusBean from the replacement and hands both to the shared
 * ResourceManager. Finally it stops the resource and connects.
 */
package com.tordenix.rum.capture.resource.httpurlconnection;

import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.capture.resource.UnTakeUrlHandler;
import com.tordenix.rum.capture.resource.trace.TraceInjector;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceParams;
import com.tordenix.rum.core.utils.ExceptionUtils;
import com.tordenix.rum.core.utils.Utils;
import com.tordenix.rum.logger.Logger;

import io.opentelemetry.api.trace.Span;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;

public class HttpURLConnectionInterface {
    private static final String TAG = "HttpURLConnectionInterface";
    /**
     * One handler answers two separate questions: whether a URL is skipped entirely, and whether
     * trace headers are injected into it.
     */
    private final UnTakeUrlHandler unTakeUrlHandler;

    public HttpURLConnectionInterface(UnTakeUrlHandler unTakeUrlHandler) {
        this.unTakeUrlHandler = unTakeUrlHandler;
    }

    public HttpURLConnection intercept(HttpURLConnection connection) throws IOException {

        String url = connection.getURL().toString();

        Logger.infof(TAG, "intercept. url: %s", url);

        // A filtered URL gets back the caller's own connection, and no resource is started for it.
        if (unTakeUrlHandler.isUnTakeUrl(url)) {
            Logger.infof(TAG, "%s, ignore by ResourceUrlHandler", url);
            return connection;
        }

        String resourceId = Utils.identifyRequest(connection);
        Span span = ResourceManager.getInstance().startResource(resourceId, url);

        Logger.infof(TAG, "intercept resource id: %s", resourceId);

        // A fresh connection to the same URL carries the injected trace headers
        final HttpURLConnection newHttpURLConnection = (HttpURLConnection) connection.getURL().openConnection();

        // This check is separate from the skip check above; when it fails, the replacement is
        // still tracked but carries no trace headers.
        if (unTakeUrlHandler.shoudTakeUrl(url)) {
            TraceInjector.inject(newHttpURLConnection, Uri.parse(newHttpURLConnection.getURL().toString()), span,
                    "w3c",
                    new TraceInjector.InjectCallback() {
                        // prepare and create both return the replacement connection and ignore the
                        // carrier passed to create, so set expects its carrier to be that
                        // connection and writes request properties onto it.
                        @Override
                        public <T> T prepare() {
                            return (T) newHttpURLConnection;
                        }

                        @Override
                        public <T> T create(T carrier) {
                            return (T) newHttpURLConnection;
                        }

                        @Override
                        public <T> void set(T carrier, String key, String value) {
                            ((HttpURLConnection) carrier).setRequestProperty(key, value);
                        }
                    });

        }

        // error is still null at this point, so buildParamsFromChain takes its response-reading
        // branch.
        IOException error = null;
        // getResponseCode sends the request if the connection is not yet connected, so the params
        // can hold real response data before the explicit connect below.
        ResourceParams params = buildParamsFromChain(newHttpURLConnection, error);

        ResourceManager.getInstance().setTransformContent(resourceId, params);

        ResourceManager.getInstance().setNetState(resourceId, buildNetStatusFromChain(newHttpURLConnection));

        // The resource is stopped once params and network state are recorded, before connect is
        // called.
        ResourceManager.getInstance().stopResource(resourceId);

        try {
            // connect does nothing on a connection that is already connected; any IOException is
            // kept and rethrown after this block.
            newHttpURLConnection.connect();
        } catch (IOException e) {
            error = e;
        }
        if (error != null) {
            throw error;
        } else {
            return newHttpURLConnection;
        }
    }

    /**
     * Request fields come from the connection's request properties; response fields are read only
     * when no error is passed in. An IOException while reading the response becomes the error, and
     * its stack and network description are stored; fields read before the failure keep their
     * values.
     */
    private ResourceParams buildParamsFromChain(HttpURLConnection connection, IOException e) throws IOException {
        String url = connection.getURL().toString();

        ResourceParams params = new ResourceParams();
        params.url = url;
        params.requestHeader = connection.getRequestProperties().toString();
        params.requestHeaderMap = connection.getRequestProperties();
        params.resourceMethod = connection.getRequestMethod();

        if (e == null) {
            try {
                params.responseHeader = connection.getHeaderFields().toString();
                params.responseHeaderMap = connection.getHeaderFields();

                params.responseContentType = connection.getHeaderField("content-type");
                params.responseConnection = connection.getHeaderField("Connection");
                params.responseContentEncoding = connection.getHeaderField("Content-Encoding");
                String sizeStr = connection.getHeaderField("Content-Length");
                // A missing Content-Length counts as 0; a non-numeric value throws
                // NumberFormatException, which this method does not catch.
                sizeStr = sizeStr == null ? "0" : sizeStr;
                params.responseContentLength = Long.parseLong(sizeStr);

                String protocol = connection.getHeaderField("X-Android-Selected-Protocol");
                if (!TextUtils.isEmpty(protocol)) {
                    // For example, "http/1.1" splits into ["http", "1.1"] and sets protocolVersion
                    // to "1.1"; a value with no slash sets nothing.
                    String[] protocols = protocol.split("/");
                    if (protocols.length > 1) {
                        params.protocolVersion = protocols[1];
                    }
                }

                params.resourceStatus = connection.getResponseCode();
                // The status line's message is stored in responseBody; the body itself is not
                // read.
                params.responseBody = connection.getResponseMessage();
            } catch (IOException ioe) {
                // the request failed while its response was read
                e = ioe;
            }
        }
        if (e != null) {
            params.requestErrorStack = ExceptionUtils.getStackTraceString(e);
            params.requestErrorMsg = ExceptionUtils.getNetworkExceptionDesc(e);
        }

        return params;
    }

    /**
     * Gathers the host, port, resolved address and timing headers for the resource.
     */
    private NetStatusBean buildNetStatusFromChain(HttpURLConnection urlConnection) {
        NetStatusBean netStatusBean = new NetStatusBean();

        netStatusBean.requestHost = urlConnection.getURL().getHost();
        // getPort returns -1 when the URL names no explicit port.
        netStatusBean.requestPort = urlConnection.getURL().getPort();

        try {
            // Resolving the host can block on a DNS lookup; if it fails, the error is only logged
            // and resourceHostIP stays unset.
            InetAddress inetAddress = InetAddress.getByName(urlConnection.getURL().getHost());
            netStatusBean.resourceHostIP = inetAddress.getHostAddress();
        } catch (Exception e) {
            Logger.warnf(TAG, "buildNetStatusFromChain, getByAddress error: %s", e.getMessage());
        }

        if (urlConnection.getHeaderField("req-arrive-time") != null) {
            // Header values are multiplied by 1000, so "1500" is stored as 1500000; fetch start
            // and request start get the same value.
            netStatusBean.fetchStartTime = Long.parseLong(urlConnection.getHeaderField("req-arrive-time")) * 1000;
            netStatusBean.requestStartTime = Long.parseLong(urlConnection.getHeaderField("req-arrive-time")) * 1000;
        }
        if (urlConnection.getHeaderField("resp-start-time") != null) {
            netStatusBean.responseStartTime = Long.parseLong(urlConnection.getHeaderField("resp-start-time")) * 1000;
        }
        // X-Android-Received-Millis is scaled the same way; an unparseable timing header throws
        // NumberFormatException out of this method.
        if (urlConnection.getHeaderField("X-Android-Received-Millis") != null) {
            netStatusBean.responseEndTime = Long.parseLong(urlConnection.getHeaderField("X-Android-Received-Millis"))
                    * 1000;
        }

        return netStatusBean;
    }
}
