/*
 * Sends HTTP requests for the SDK and turns each reply into a LogHttpResponse. android_http_post
 * first tries a transport injected through setNetworkInterface. If none is set or it returns null,
 * it falls back to HttpURLConnection: createConnection, then writeToConnection, then
 * updateTimeFromResponse feeds the Date header to TimeUtils and ClockSync, then processResponse
 * reads the status, request id and body. Both paths set status -1 on a failed reply that
 * shouldRetrySendData accepts, which is the same code the fallback path uses when it throws. The
 * injected transport lives in one static field shared by all callers.
 */
package com.tordenix.rum.config;

import android.text.TextUtils;
import android.util.Log;

import com.tordenix.rum.android.sdk.base.LogMessageBuilder;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.producer.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jetbrains.annotations.VisibleForTesting;

public class ConfigServerHttpTool {
    private static final String TAG = "ConfigServerHttpTool";
    /**
     * Pluggable transport; send gets the same flattened name/value header array and body that
     * android_http_post received, and returns a NetworkResponse, or null to let the
     * HttpURLConnection path handle the request.
     */
    public interface NetworkInterface {
        NetworkResponse send(String urlString, String method, String[] headers, byte[] params);
    }

    /**
     * Reply filled in by a NetworkInterface; headers feeds both the Date-based clock update and
     * the request-id lookup, and a non-2xx statusCode may be rewritten to -1 by the retry rule.
     */
    public static class NetworkResponse {
        /**
         * Starts empty; android_http_post also turns a null or empty message into "".
         */
        public String errorMessage = "";
        public byte[] body = null;
        public int statusCode;
        public Map<String, List<String>> headers;
    }

    /**
     * Null until setNetworkInterface is called, and passing null again restores it; while null,
     * every request goes through HttpURLConnection.
     */
    private static NetworkInterface sNetworkInterface;

    public static void setNetworkInterface(NetworkInterface clientNetworkInterface) {
        sNetworkInterface = clientNetworkInterface;
    }

    /**
     * Headers arrive flattened as name, value, name, value, and only headers.length / 2 pairs are
     * applied, so an array of length 5 sets pairs (0,1) and (2,3) and ignores element 4.
     * setDoOutput is enabled only for POST, matched case-insensitively, because writeToConnection
     * only writes a body in that case.
     */
    @VisibleForTesting
    public static HttpURLConnection createConnection(String urlString, String method, String[] headers) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection  = (HttpURLConnection) url.openConnection();
        if ("post".equalsIgnoreCase(method)) {
            urlConnection.setDoOutput(true);
        }

        urlConnection.setRequestMethod(method);
        if (headers != null) {
            for (int i = 0; i < headers.length / 2; i++) {
                urlConnection.setRequestProperty(headers[i * 2], headers[i * 2 + 1]);
            }
        }

        return urlConnection;
    }

    /**
     * Writes the whole params array as the request body, and only for POST; for other methods
     * params is never read.
     */
    @VisibleForTesting
    public static void writeToConnection(HttpURLConnection httpURLConnection, String method, byte[] params) throws Exception {
        if ("post".equalsIgnoreCase(method)) {
            DataOutputStream out = new DataOutputStream(httpURLConnection.getOutputStream());
            out.write(params);
            out.flush();
            out.close();
        }
    }

    /**
     * Parses the Date header as an HTTP date and, when the result falls strictly between the two
     * bounds below, pushes it into TimeUtils and ClockSync; a null map, a missing Date entry or an
     * unparseable value changes nothing.
     */
    @VisibleForTesting
    public static void updateTimeFromResponse(Map<String, List<String>> headers) {
        if (headers == null) {
            return;
        }

        List<String> dateValues = headers.get("Date");
        if (dateValues == null || dateValues.isEmpty()) {
            RumLogger.debug(TAG, "updateTimeFromResponse Date is null ");
            return;
        }
        // Each value is followed by ", "; DateFormat.parse(String) stops after the pattern and
        // ignores leftover text, so when there are several values only the first is read.
        StringBuilder builder = new StringBuilder();
        for (String value : dateValues) {
            builder.append(value);
            builder.append(", ");
        }
        String strDate = builder.toString();
        if (null != strDate && !strDate.isEmpty()) {
            long serverTime = getTimestampWithSimpleDateFormat(strDate);
            RumLogger.debug(TAG, "updateTimeFromResponse Date ms: " + serverTime);
            // The lower bound also rejects the -1 that getTimestampWithSimpleDateFormat returns on
            // failure.
            if (serverTime > 1500000000000L && serverTime < 4294967294000L) {
                RumLogger.debug(TAG, "updateTimeFromResponse serverTime ms: " + serverTime);
                TimeUtils.getInstance().updateServerTime(serverTime);
                // ClockSync receives the millisecond value multiplied by 1000, while TimeUtils
                // receives it unscaled.
                ClockSync.calibrate(serverTime * 1000);
            }
        }
    }

    /**
     * Parses an HTTP Date style string (weekday, day, month name, year, time, zone) into epoch
     * milliseconds; it returns -1 for null, empty or unparseable input.
     */
    public static long getTimestampWithSimpleDateFormat(String dateTimeStr)
    {
        if (dateTimeStr == null || dateTimeStr.isEmpty()) return -1;

        // Locale.US keeps the English day and month names parseable whatever the device locale is;
        // a new formatter is built on each call because SimpleDateFormat keeps mutable state.
        DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = format.parse(dateTimeStr);
            return date.getTime();
        } catch (ParseException e) {
            RumLogger.error(TAG, "Error parsing date string: " + dateTimeStr);
            return -1;
        }
    }
    /**
     * Joins every x-log-requestid value with ", " and drops the final separator, so ["a", "b"]
     * becomes "a, b"; returns null when the map or the entry is missing or empty.
     */
    private static String getRequestIdFromResponse(Map<String, List<String>> headers) {
        if (headers == null) {
            return null;
        }

        List<String> values = headers.get("x-log-requestid");
        if (values == null || values.isEmpty()) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            builder.append(value);
            builder.append(", ");
        }
        return builder.substring(0, builder.length() - 2);
    }

    /**
     * Builds the LogHttpResponse from a connection whose request has been sent. Non-2xx codes read
     * the error stream into the error message and leave the body unset, while 2xx codes copy the
     * input stream into the body in 1024-byte chunks.
     */
    @VisibleForTesting
    public static LogHttpResponse processResponse(HttpURLConnection httpURLConnection) throws Exception {

        // A missing request id header becomes "", so this path never stores null as the request
        // id.
        String requestId = httpURLConnection.getHeaderField("x-log-requestid");
        if ( requestId == null ) requestId = "";
        LogHttpResponse response = new LogHttpResponse();
        response.setRequestId(requestId);
        response.setErrorMessage("");

        int responseCode = httpURLConnection.getResponseCode();

        response.setStatusCode(responseCode);
        // Integer division picks the status class: 204 / 100 is 2 and counts as success, while 404
        // / 100 is 4 and takes this branch.
        if (responseCode / 100 != 2) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            response.setErrorMessage(sb.toString());

            // Status -1 marks the reply as one to retry rather than as a server answer, matching
            // the injected-transport path.
            if (shouldRetrySendData(responseCode, httpURLConnection.getHeaderFields())) {
                RumLogger.warning(TAG, "request may have been blocked. it will be retried. errorCode: " + sb);
                response.setStatusCode(-1);
            } else {
                RumLogger.warning(TAG, "code: " + responseCode + ", response: " + sb);
            }

            return response;
        }

        RumLogger.debug(TAG, "code: " + responseCode);

        InputStream inputStream = httpURLConnection.getInputStream();
        // This case returns null instead of a response, so callers must handle a null result as
        // well.
        if (inputStream == null) {
            RumLogger.warning(TAG, "return null");
            return null;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int byteCount;
        while ((byteCount = inputStream.read(buffer, 0, buffer.length)) != -1) {
            byteArrayOutputStream.write(buffer, 0, byteCount);
        }
        byteArrayOutputStream.flush();
        response.setBody(byteArrayOutputStream.toByteArray());

        return response;
    }

    /**
     * Returns true when headers is null or has no non-empty x-log-requestid list; otherwise only a
     * 400 whose joined id is empty qualifies. So 400 with value "" gives true, 400 with "abc"
     * gives false, 500 with "abc" gives false, and 500 with no such header gives true.
     */
    @VisibleForTesting
    public static boolean shouldRetrySendData(int errorCode, Map<String, List<String>> headers) {
        if (headers == null) {
            return true;
        }

        List<String> values = headers.get("x-log-requestid");
        if (values == null || values.isEmpty()) {
            return true;
        }

        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            builder.append(value);
            builder.append(", ");
        }
        String requestId = builder.substring(0, builder.length() - 2);
        return 400 == errorCode && TextUtils.isEmpty(requestId);
    }

    /**
     * Returns 0 for null, non-numeric or out-of-range input, because every throwable from parsing
     * is swallowed; that 0 cannot be told apart from a real zero.
     */
    @VisibleForTesting
    public static long toLong(String str) {
        long result = 0;
        try {
            result = Long.parseLong(str);
        } catch (Throwable ignore) {
        }
        return result;
    }

    /**
     * Shortcut that always uses the POST method.
     */
    public static LogHttpResponse android_http_post(String url, String[] headers, byte[] params) {
        return android_http_post(url, "POST", headers, params);
    }

    public static LogHttpResponse android_http_post(String urlString, String method, String[] headers, byte[] params) {

        RumLogger.debug(TAG, "android_http_post urlString: %s, header length: %d, body length: %d", urlString, headers != null ?headers.length : 0, params != null ? params.length : 0);

        String errorMessage;

        // The injected transport takes priority; when it returns a reply, that reply is converted
        // without opening a URL connection.
        if (sNetworkInterface != null) {
            NetworkResponse networkResponse = sNetworkInterface.send(urlString, method, headers, params);
            if (networkResponse != null) {
                updateTimeFromResponse(networkResponse.headers);

                // Applies the same retry rule as processResponse, so both paths report a retryable
                // failure as -1.
                if (networkResponse.statusCode / 100 != 2 && shouldRetrySendData(networkResponse.statusCode, networkResponse.headers)) {
                    networkResponse.statusCode = -1;
                }

                String requestId = getRequestIdFromResponse(networkResponse.headers);

                LogHttpResponse result = new LogHttpResponse();
                result.setStatusCode(networkResponse.statusCode);
                result.setErrorMessage(TextUtils.isEmpty(networkResponse.errorMessage) ? "" : networkResponse.errorMessage);
                result.setRequestId(TextUtils.isEmpty(requestId) ? "" : requestId);
                result.setBody(networkResponse.body);
                return result;
            }
        }

        try {
            // The body must be written before getHeaderFields, because reading the headers sends
            // the request and the output stream cannot be opened after that.
            HttpURLConnection urlConnection = createConnection(urlString, method, headers);
            writeToConnection(urlConnection, method, params);
            updateTimeFromResponse(urlConnection.getHeaderFields());

            return processResponse(urlConnection);
        } catch(java.lang.Exception ex) {
            Log.w(TAG, LogMessageBuilder.newStringBuilder("exception: ").append(ex.getLocalizedMessage()).toString());
            LogHttpResponse result = new LogHttpResponse();
            result.setStatusCode(-1);
            result.setRequestId("");
            errorMessage = ex.getMessage();
            result.setErrorMessage(errorMessage == null ? "" : errorMessage);
            return result;
        }
    }
}
