/*
 * Represents one HttpURLConnection exchange for the HTTP collector. It holds the connection only
 * weakly and reads the method, URL, content types and response status from it on demand, falling
 * back to empty strings, null or 0 once it is gone. Bodies pass through two HttpucBodyTrackers
 * with the same capacity, headers are stored as given, and timing comes from a stopwatch created
 * with the object. setQuery must run before __xr__done, which hands the query and this request to
 * the HttpCollector singleton.
 */
package com.talnolio.xrebel.io.httpuc;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class HttpucRequest implements XrIoHttpRequest {

    private final static Logger log = LoggerFactory.getLogger("HTTP");

    /**
     * Weak so that tracking a request does not keep its connection alive; every accessor that uses
     * it checks for null.
     */
    private final WeakReference<HttpURLConnection> connectionRef;

    /**
     * Captured in the constructor so the driver name stays available after the connection is
     * collected.
     */
    private final String connectionClassName;

    private HttpucBodyTracker responseBody;
    private HttpucBodyTracker requestBody;

    private final Stopwatch stopwatch = new Stopwatch();

    private Pair[] requestHeaders;
    private Pair[] responseHeaders;

    private final UUID uuid = UUIDProvider.generate();

    @Override
    public TimeMeasurement __xr__getTime() {
        return stopwatch.stop();
    }

    @Override
    public String __xr__driverName() {
        return connectionClassName;
    }

    @Override
    public void __xr__done() {
        HttpCollector.getInstance().finishRequest(query, HttpucRequest.this);
    }

    @Override
    public void __xr__setRequestBody(byte[] bytes) {
        // writeAll marks the tracker complete, so only the first body set here is kept and later
        // calls change nothing.
        requestBody.writeAll(bytes);
    }

    @Override
    public void __xr__setRequestBodyLength(long length) {
    }

    @Override
    public void __xr__setResponseMessage(String s) {
    }

    @Override
    public void __xr__setResponseBody(byte[] bytes) {
        responseBody.writeAll(bytes);
    }

    @Override
    public void __xr__setResponseBodyLength(long l) {
    }

    @Override
    public byte[] __xr__requestBody() {
        return requestBody.getData();
    }

    @Override
    public long __xr__requestBodyLength() {
        return requestBody.getSize();
    }

    @Override
    public byte[] __xr__responseBody() {
        return responseBody.getData();
    }

    @Override
    public long __xr__responseBodyLength() {
        return responseBody.getSize();
    }

    @Override
    public void __xr__setBufferOverflow(boolean b) {
    }

    @Override
    public boolean __xr__isBufferOverflow() {
        // Reflects only the response tracker; a truncated request body is not reported here.
        return responseBody.isOverflowed();
    }

    @Override
    public void __xr__setRequestHeaders(Pair[] requestHeader) {
        this.requestHeaders = requestHeader;
    }

    @Override
    public void __xr__setResponseHeaders(Pair[] responseHeader) {
        this.responseHeaders = responseHeader;
    }

    @Override
    public Pair[] __xr__requestHeaders() {
        return requestHeaders;
    }

    @Override
    public String __xr__requestHeader(String key) {
        // Header names match case-insensitively and the first match wins; null means there is no
        // such header.
        for (Pair header : requestHeaders) {
            if (key.equalsIgnoreCase(header.name)) {
                return header.value;
            }
        }
        return null;
    }

    @Override
    public Pair[] __xr__responseHeaders() {
        return responseHeaders;
    }

    @Override
    public String __xr__requestMethod() {
        HttpURLConnection connection = connectionRef.get();
        return connection != null ? connection.getRequestMethod() : "";
    }

    @Override
    public String __xr__requestContentType() {
        HttpURLConnection connection = connectionRef.get();
        return connection != null ? connection.getRequestProperty("content-type") : "";
    }

    @Override
    public URL __xr__url() {
        HttpURLConnection connection = connectionRef.get();
        return connection != null ? connection.getURL() : null;
    }

    @Override
    public int __xr__responseCode() {
        try {
            HttpURLConnection connection = connectionRef.get();
            // 0 covers both a collected connection and an IOException from getResponseCode, which
            // is logged as a warning.
            return connection != null ? connection.getResponseCode() : 0;
        } catch (IOException ioe) {
            log.warn("Failed to get response code", ioe);
            return 0;
        }
    }

    @Override
    public String __xr__responseMessage() {
        try {
            HttpURLConnection connection = connectionRef.get();
            return connection != null ? connection.getResponseMessage() : "";
        } catch (IOException ioe) {
            log.warn("Failed to get response message", ioe);
            return "";
        }
    }

    @Override
    public String __xr__responseContentType() {
        HttpURLConnection connection = connectionRef.get();
        return connection != null ? connection.getContentType() : "";
    }

    @Override
    public UUID __xr__uuid() {
        return uuid;
    }

    @Override
    public int __xr__getDefaultPort() {
        HttpURLConnection connection = connectionRef.get();
        // Reports the URL scheme's default port, such as 80 for http and 443 for https, not the
        // port actually used.
        return connection != null ? connection.getURL().getDefaultPort() : 0;
    }

    /**
     * Set by the caller through setQuery; __xr__done passes it to the collector as is, or null if
     * it was never set.
     */
    private HttpIOQuery query;

    public HttpucRequest(HttpURLConnection connection, int responseBufferSize) {
        connectionRef = new WeakReference<HttpURLConnection>(connection);
        connectionClassName = connection.getClass().getName();
        // The request body tracker also uses the response buffer size, so both bodies share one
        // capacity.
        requestBody = new HttpucBodyTracker(responseBufferSize);
        responseBody = new HttpucBodyTracker(responseBufferSize);
    }

    public HttpIOQuery getQuery() {
        return query;
    }

    public void setQuery(HttpIOQuery query) {
        this.query = query;
    }

    /**
     * Exposes the live tracker so callers can stream body bytes in with write.
     */
    public HttpucBodyTracker getResponseBody() {
        return responseBody;
    }

    public HttpucBodyTracker getRequestBody() {
        return requestBody;
    }

}
