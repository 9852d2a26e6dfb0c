/*
 * Presents an HttpsURLConnection that sends all HTTP-level work through a TrackedHttpURLConnection
 * built around the same underlying connection. That work covers connecting, streams, status,
 * headers, request setup and timeouts. TLS-specific calls go straight to the underlying
 * connection: cipher suite, certificates, principals, hostname verifier and socket factory.
 * Because both paths act on one connection object, settings made through either side are seen by
 * the other.
 */
package com.tordenix.rum.android.sdk.network;

import com.tordenix.rum.android.sdk.resource.ResourceFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * HttpsURLConnection 的包装: 采集交给 TrackedHttpURLConnection, HTTPS 相关的方法直接转给原连接
 */
public class TrackedHttpsURLConnection extends HttpsURLConnection {
    /**
     * The wrapped connection, used directly here only for TLS queries and settings; tracked wraps
     * this same object.
     */
    public final HttpsURLConnection connection;
    /**
     * Every HTTP-level override below delegates here rather than to connection, so the request
     * passes through the tracking wrapper.
     */
    public final TrackedHttpURLConnection tracked;

    public TrackedHttpsURLConnection(HttpsURLConnection connection, ResourceFilter resourceFilter) {
        // The superclass constructor requires a URL, so the wrapped connection's URL is reused,
        // which keeps the inherited state pointing at the same address.
        super(connection.getURL());
        this.connection = connection;
        this.tracked = new TrackedHttpURLConnection(connection, resourceFilter);
    }

    @Override
    public void connect() throws IOException {
        // Connect, streams, response code and disconnect all go through tracked, so opening,
        // reading and closing the request happen inside the tracking wrapper.
        tracked.connect();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return tracked.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return tracked.getOutputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return tracked.getResponseCode();
    }

    @Override
    public void disconnect() {
        tracked.disconnect();
    }

    @Override
    public String getCipherSuite() {
        // TLS details have no counterpart on the HTTP wrapper, so they are read from the
        // underlying connection. Certificates and the peer principal depend on a completed
        // handshake, and the server-side ones throw SSLPeerUnverifiedException when the peer is
        // not verified.
        return connection.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return connection.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return connection.getServerCertificates();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return connection.getPeerPrincipal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return connection.getLocalPrincipal();
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        // The hostname verifier and socket factory are stored on the underlying connection, which
        // tracked also wraps, so they apply to the request made through tracked; they need to be
        // set before connecting to affect the handshake.
        connection.setHostnameVerifier(hostnameVerifier);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return connection.getHostnameVerifier();
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        connection.setSSLSocketFactory(sslSocketFactory);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return connection.getSSLSocketFactory();
    }

    @Override
    public String getHeaderField(String name) {
        // Header and response-metadata reads go through tracked, and as with any URLConnection
        // getter they can trigger the connection if it is not yet made.
        return tracked.getHeaderField(name);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return tracked.getHeaderFields();
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return tracked.getHeaderFieldKey(n);
    }

    @Override
    public String getHeaderField(int n) {
        return tracked.getHeaderField(n);
    }

    @Override
    public URL getURL() {
        return tracked.getURL();
    }

    @Override
    public int getContentLength() {
        return tracked.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        return tracked.getContentLengthLong();
    }

    @Override
    public String getContentType() {
        return tracked.getContentType();
    }

    @Override
    public String getContentEncoding() {
        return tracked.getContentEncoding();
    }

    @Override
    public long getExpiration() {
        return tracked.getExpiration();
    }

    @Override
    public long getDate() {
        return tracked.getDate();
    }

    @Override
    public long getLastModified() {
        return tracked.getLastModified();
    }

    @Override
    public long getHeaderFieldLong(String name, long Default) {
        return tracked.getHeaderFieldLong(name, Default);
    }

    @Override
    public Object getContent() throws IOException {
        return tracked.getContent();
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        return tracked.getContent(classes);
    }

    @Override
    public Permission getPermission() throws IOException {
        return tracked.getPermission();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return tracked.getResponseMessage();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // Request setup is forwarded to tracked, and as URLConnection requires, it must happen
        // before connecting; setting the method afterwards throws.
        tracked.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return tracked.getRequestMethod();
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return tracked.getInstanceFollowRedirects();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        tracked.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        tracked.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        tracked.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        tracked.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        tracked.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return tracked.getAllowUserInteraction();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        tracked.setDefaultUseCaches(defaultUseCaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return tracked.getDefaultUseCaches();
    }

    @Override
    public void setDoInput(boolean doInput) {
        tracked.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return tracked.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        tracked.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return tracked.getDoOutput();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        tracked.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return tracked.getIfModifiedSince();
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        tracked.setRequestProperty(field, newValue);
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        tracked.addRequestProperty(field, newValue);
    }

    @Override
    public String getRequestProperty(String field) {
        return tracked.getRequestProperty(field);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return tracked.getRequestProperties();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        tracked.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return tracked.getUseCaches();
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        // Timeouts are in milliseconds, with 0 meaning no timeout, following URLConnection.
        tracked.setConnectTimeout(timeoutMillis);
    }

    @Override
    public int getConnectTimeout() {
        return tracked.getConnectTimeout();
    }


    @Override
    public void setReadTimeout(int timeoutMillis) {
        tracked.setReadTimeout(timeoutMillis);
    }

    @Override
    public int getReadTimeout() {
        return tracked.getReadTimeout();
    }

    @Override
    public boolean usingProxy() {
        return tracked.usingProxy();
    }

    @Override
    public InputStream getErrorStream() {
        // After an error response, the error stream comes from tracked, the same as the input
        // stream does.
        return tracked.getErrorStream();
    }

    @Override
    public int getHeaderFieldInt(String key, int Default) {
        return tracked.getHeaderFieldInt(key, Default);
    }

    @Override
    public long getHeaderFieldDate(String key, long Default) {
        return tracked.getHeaderFieldDate(key, Default);
    }
}
