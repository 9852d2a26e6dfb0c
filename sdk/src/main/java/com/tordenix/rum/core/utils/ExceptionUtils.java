/*
 * Turns throwables into report strings: the full stack text, the class name, a "Caused by" line,
 * and a short label for common network IOException types.
 */
package com.tordenix.rum.core.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class ExceptionUtils {

    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace writes the whole trace including its cause chain; the flush makes sure
        // all text has reached the StringWriter before it is read.
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * 异常名称 (类名)
     */
    public static String getExceptionName(Throwable throwable) {
        // Gives the fully qualified name, e.g. "java.net.SocketTimeoutException", or null for null
        // input.
        return throwable == null ? null : throwable.getClass().getName();
    }

    public static String getExceptionCaseBy(final Throwable throwable) {
        try {
            if (throwable != null) {
                // toString gives the class name plus ": message" when a message exists, e.g.
                // "Caused by: java.io.IOException: reset"; null input or a throwing toString
                // yields an empty string.
                return "Caused by: " + throwable.toString();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Checks run top to bottom and the first match wins. SocketTimeoutException is a subclass of
     * InterruptedIOException, so it must stay above that check or timeouts would read "Request
     * Interrupted". Any other IOException, and null, returns an empty string.
     */
    public static String getNetworkExceptionDesc(IOException e) {
        // 检查异常的具体类型
        if (e instanceof SocketTimeoutException) {
            return "Network Timeout";
        } else if (e instanceof UnknownHostException) {
            return "Unknown Host";
        } else if (e instanceof ConnectException) {
            return "Connection Refused";
        } else if (e instanceof SSLHandshakeException) {
            return "SSL Handshake Failed";
        } else if (e instanceof SSLPeerUnverifiedException) {
            return "SSL Peer Unverified";
        } else if (e instanceof ProtocolException) {
            return "Protocol Error";
        } else if (e instanceof InterruptedIOException) {
            return "Request Interrupted";
        } else if (e instanceof EOFException) {
            return "Connection Closed Prematurely";
        } else if (e instanceof NoRouteToHostException) {
            return "No Route to Host";
        } else if (e instanceof BindException) {
            return "Address Already in Use";
        } else if (e instanceof PortUnreachableException) {
            return "Port Unreachable";
        } else if (e instanceof MalformedURLException) {
            return "Malformed URL";
        } else if (e instanceof HttpRetryException) {
            return "HTTP Retry Required";
        } else if (e instanceof UnknownServiceException) {
            return "Unknown Service";
        } else {
            // 其他网络错误
            return  "";
        }
    }
}
