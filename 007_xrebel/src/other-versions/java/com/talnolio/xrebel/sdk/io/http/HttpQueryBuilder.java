/*
 * Builds and fills in HttpIOQuery records from XrIoHttpRequest data. initIOQuery runs when a
 * request starts and creates the query with its URL, query parameters, timing and driver name.
 * updateIOQuery later copies the duration, then the request and response headers and bodies. Both
 * body paths go through getBodyRepresentation, which turns raw bytes into text or a binary
 * placeholder.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.ContentTypes;
import com.talnolio.xrebel.HttpHeaderUtils;
import com.talnolio.xrebel.ResponseBodyDecoder;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@Singleton
public final class HttpQueryBuilder {
    private static final Logger log = LoggerFactory.getLogger("HTTP");
    
    /**
     * Create a barebones HttpIOQuery. Returned query will be updated when request completes.
     */
    public HttpIOQuery initIOQuery(XrIoHttpRequest req, StackTraceBuilder stacktrace) {
        URL url = req.__xr__url();

        String query = url.getQuery();
        
        // strip the query string from the url, keeping the fragment
        String fullUrl = url.toExternalForm();
        if (query != null) {
            fullUrl = fullUrl.substring(0, fullUrl.indexOf('?'));
            if (url.getRef() != null) {
                fullUrl += "#" + url.getRef();
            }
        }

        List<Pair> queryParams = new ArrayList<>();
        if (query != null) {
            // Continuing the example, a=1&b gives the pairs (a, "1") and (b, null), and only the
            // first '=' splits, so x=1=2 gives (x, "1=2"); an empty query string yields a single
            // pair with an empty name and a null value.
            String[] params = query.split("&");
            for (String param : params) {
                int ind = param.indexOf('=');
                if (ind >= 0) {
                    Pair pair = new Pair(param.substring(0, ind), param.substring(ind + 1));
                    queryParams.add(pair);
                } else {
                    queryParams.add(new Pair(param, null));
                }
            }
        }

        TimeMeasurement time = req.__xr__getTime();
        HttpIOQuery q = new HttpIOQuery(req.__xr__uuid(), time.startTimeInMillis, time.durationInNanos,
                req.__xr__requestMethod(), url.toExternalForm(), fullUrl, stacktrace,
                HttpDriverName.fromClassName(req.__xr__driverName()));

        q.httpQueryInfo.queryParams = queryParams.toArray(new Pair[queryParams.size()]);
        
        int port = req.__xr__getDefaultPort();
        if (url.getPort() < 0 && port > 0) {
            q.httpQueryInfo.defaultPort = port;
        }
        return q;
    }

    /**
     * Update HttpQuery with response information
     */
    public void updateIOQuery(HttpIOQuery q, XrIoHttpRequest req) {
        // The duration is refreshed even for reused queries, before the early return.
        q.duration = req.__xr__getTime().durationInNanos;
        
        // Reused queries are not updated further
        if (q.httpQueryInfo.reused) {
            return;
        }

        updateRequestInfo(q, req);
        
        q.httpQueryInfo.responseHeaders = req.__xr__responseHeaders();
        q.httpQueryInfo.responseCode = req.__xr__responseCode();
        q.httpQueryInfo.responseMessage = req.__xr__responseMessage();
       
        q.httpQueryInfo.responseBody = getBodyRepresentation(req.__xr__responseContentType(),
                q.httpQueryInfo.responseHeaders, req.__xr__responseBody(), req.__xr__responseBodyLength(),
                req.__xr__isBufferOverflow());
    }

    public void updateRequestInfo(HttpIOQuery q, XrIoHttpRequest req) {
        q.httpQueryInfo.requestHeaders = req.__xr__requestHeaders();
        
        q.httpQueryInfo.requestBody = getBodyRepresentation(req.__xr__requestContentType(),
                q.httpQueryInfo.requestHeaders, req.__xr__requestBody(), req.__xr__requestBodyLength(), 
                req.__xr__isBufferOverflow());
    }

    /**
     * Returns null only when there are no bytes; otherwise the result is decoded text or the
     * binary placeholder sized from accurateLength, not from the buffer.
     */
    private String getBodyRepresentation(String contentType, Pair[] headers, byte[] bytes, long accurateLength, boolean bufferOverflow) {
        if (bytes == null) {
            return null;
        }

        String c = HttpHeaderUtils.parseCharset(contentType);
        // A missing charset is allowed only when the content type carries an encoding token, in
        // which case UTF-8 is used; without either, the body counts as binary.
        if(c == null && !HttpHeaderUtils.hasEncodingToken(contentType)) {
            //exclude strange binary content types
            return ContentTypes.binaryBody(accurateLength);
        }
        if (c == null) {
            //fallback to default charset
            c = "UTF-8";
        }
        // This check comes after the content-type checks, so an overflowed buffer with a binary
        // type still gets the same placeholder.
        if (bufferOverflow) {
            return ContentTypes.binaryBody(accurateLength);
        }

        try {
            // The body is decompressed according to the Content-Encoding found in the headers
            // before it is decoded; any failure in either step falls through to the binary
            // placeholder.
            bytes = ResponseBodyDecoder.decompress(bytes, HttpHeaderUtils.findContentEncoding(headers));
            return ResponseBodyDecoder.decodeFormBody(new String(bytes, c), contentType, c);
        } catch (Exception e) {
            log.trace("HTTP body to string failed: " + e);
        }
        return ContentTypes.binaryBody(accurateLength);
    }

}
