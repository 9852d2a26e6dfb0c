/*
 * Decides whether a URLConnection is replaced by a tracking wrapper. URLs the filter ignores pass
 * through untouched; others are wrapped in the HTTPS or the HTTP tracked variant, which is given
 * the same filter.
 */
package com.tordenix.rum.android.sdk.network;

import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.resource.ResourceFilter;

import java.net.HttpURLConnection;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class ConnectionWrapper {
    public static final String TAG = "HttpURLConnectionInterface";
    public final ResourceFilter handler;

    public ConnectionWrapper(ResourceFilter handler) {
        this.handler = handler;
    }

    public URLConnection wrap(URLConnection httpURLConnection) {
        String url = httpURLConnection.getURL().toString();
        if (this.handler.isIgnoredUrl(url)) {
            RumLogger.debug(TAG,"%s, ignore by ResourceUrlHandler", url);
            return httpURLConnection;
        }
        // HTTPS is tested first because HttpsURLConnection extends HttpURLConnection; a connection
        // of neither kind fails the cast with ClassCastException.
        return httpURLConnection instanceof HttpsURLConnection ?
                new TrackedHttpsURLConnection((HttpsURLConnection)httpURLConnection, this.handler)
                :
                new TrackedHttpURLConnection((HttpURLConnection)httpURLConnection, this.handler);
    }

}
