/*
 * Wraps one HttpCore 4 request as the monitored request object, holding the request line, the
 * response status and headers, and capped copies of the request and response bodies. The plugin
 * creates it in beforeSendRequest and fills in response data through setResponseLine and
 * setResponseHeaders. The append methods feed body chunks into buffers, which the flush methods
 * hand to the base class during requestDone. Header accessors read the live request while it is
 * still reachable and keep a snapshot for later.
 */
package com.talnolio.xrebel.io.httpcore4;

import com.talnolio.xrebel.sdk.io.http.AbstractIoHttpRequest;
import com.talnolio.xrebel.sdk.io.http.XrHttpRequest;
import com.talnolio.xrebel.sdk.protocol.Pair;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HTTP;

public class HttpCore4Request extends AbstractIoHttpRequest implements XrHttpRequest
{
    /**
     * Specification version of the loaded HttpCore package, reported in the driver name; it is
     * null when the jar manifest declares none.
     */
    private static final String VERSION = HTTP.class.getPackage().getSpecificationVersion();
    private static final Pair[] NO_HEADERS = new Pair[0];

    /**
     * Weak so that the wrapper, stored as a value in the plugin's WeakHashMap, does not keep its
     * own key alive.
     */
    final WeakReference<HttpRequest> underlying;
    private final RequestLine requestLine;
    private StatusLine responseLine;
    private Header[] responseHeaders;
    private Header[] requestHeaders;
    private final HttpCore4Plugin plugin;
    private final int maxBodyLength;
    private final UUID uuid;

    private ByteBuffer requestBuffer;
    private ByteBuffer responseBuffer;

    // total byte counts, including bytes beyond the captured buffer size
    private int requestBodyLength = 0;
    private int responseBodyLength = 0;


    public HttpCore4Request(HttpCore4Plugin plugin, HttpRequest underlying, URL url, UUID uuid, int maxBodyLength)
    {
        // The method comes from the request line, which is also kept for getMethod and the header
        // lists.
        super(underlying.getRequestLine().getMethod(), url);

        this.requestLine = underlying.getRequestLine();
        this.plugin = plugin;
        this.underlying = new WeakReference<HttpRequest>(underlying);
        this.uuid = uuid;
        this.maxBodyLength = maxBodyLength;
    }

    public String getMethod()
    {
        return this.requestLine == null ? "" : this.requestLine.getMethod();
    }
    
    @Override
    public void __xr__done(){
      // Completion is reported through the plugin, which flushes the buffers and removes this
      // wrapper from its map.
      this.plugin.requestDone(this);
    }
    
    public void setResponseLine(StatusLine statusLine)
    {
        this.responseLine = statusLine;
        this.__xr__setResponseStatus(statusLine.getStatusCode(), statusLine.getReasonPhrase());
    }

    public void setResponseHeaders(Header[] headers)
    {
        this.responseHeaders = headers;
    }

    /**
     * The supplied pairs are ignored: request headers are read from the underlying request, and
     * response headers are set through setResponseHeaders.
     */
    public void __xr__setRequestHeaders(Pair[] headers){}
    
    public void __xr__setResponseHeaders(Pair[] headers){}

    public Pair[] __xr__requestHeaders()
    {
        HttpRequest req = this.underlying.get();
        // Reads as requestLine == null || (req == null && requestHeaders == null): with neither a
        // live request nor an earlier snapshot there is nothing to list. Each call with a live
        // request refreshes the snapshot.
        if (this.requestLine == null || req == null && this.requestHeaders == null)
            return NO_HEADERS;
        if (req != null)
            this.requestHeaders = req.getAllHeaders();
        return convertHeaders(new Pair(this.requestLine.toString(), null), this.requestHeaders);
    }

    public Pair[] __xr__responseHeaders()
    {
        if (this.responseLine == null)
            return NO_HEADERS;
        // The status line sits in the value slot with a null name, while the request line sits in
        // the name slot.
        return convertHeaders(new Pair(null, this.responseLine.toString()), this.responseHeaders);
    }

    /**
     * Follows the same snapshot rule as __xr__requestHeaders: live headers replace the cache,
     * otherwise the last snapshot is searched.
     */
    public String __xr__requestContentType()
    {
        HttpRequest req = this.underlying.get();
        if (req == null)
        {
            if (requestHeaders == null)
                return null;
        }
        else
            this.requestHeaders = req.getAllHeaders();
        if (requestHeaders != null)
        {
            // The first Content-Type header wins, matched case-insensitively.
            for (Header header : this.requestHeaders)
                if ("Content-Type".equalsIgnoreCase(header.getName()))
                    return header.getValue();
        }
        return null;
    }

    public String __xr__responseContentType()
    {
        if (responseHeaders != null)
        {
            for (Header header : this.responseHeaders)
                if ("Content-Type".equalsIgnoreCase(header.getName()))
                    return header.getValue();
        }
        return null;
    }

    public UUID __xr__uuid()
    {
        return this.uuid;
    }

    private static Pair[] convertHeaders(Pair line, Header[] headers)
    {
        ArrayList<Pair> pairs = new ArrayList<Pair>();
        pairs.add(line);
        for (Header header : headers)
            pairs.add(new Pair(header.getName(), header.getValue()));
        return pairs.toArray(new Pair[pairs.size()]);
    }

    public String __xr__driverName() {
        return "org.apache.http:"+VERSION;
     }

    /**
     * Allocates a maxBodyLength buffer on first use. With maxBodyLength 10 and chunks of 6 then 8
     * bytes, the second chunk exceeds the 4 bytes left, so the overflow flag is set, 4 bytes are
     * kept and responseBodyLength becomes 14.
     */
    public void appendResponseBuffer(ByteBuffer buf, int bytesRead) {
        if (responseBuffer == null)
            responseBuffer = ByteBuffer.allocate(maxBodyLength);
        if(bytesRead > responseBuffer.remaining())
            __xr__setResponseBufferOverflow(true);
        responseBodyLength += bytesRead;
        appendBuffer(responseBuffer, buf);
    }

    public void flushResponseBuffer() {
        // Nothing is set when no chunk arrived, so a message without a body leaves the base class
        // fields untouched.
        if (responseBuffer != null) {
            super.__xr__setResponseBody(getBytes(responseBuffer));
            super.__xr__setResponseBodyLength(responseBodyLength);
        }
    }

    /**
     * Caps and counts the same way as appendResponseBuffer, for bytes written out.
     */
    public void appendRequestBuffer(ByteBuffer buf, int bytesWritten) {
        if (requestBuffer == null)
            requestBuffer = ByteBuffer.allocate(maxBodyLength);
        if(bytesWritten > requestBuffer.remaining())
            __xr__setRequestBufferOverflow(true);
        requestBodyLength += bytesWritten;
        appendBuffer(requestBuffer, buf);
    }

    public void flushRequestBuffer() {
        if (requestBuffer != null) {
            super.__xr__setRequestBody(getBytes(requestBuffer));
            super.__xr__setRequestBodyLength(requestBodyLength);
        }
    }

    private void appendBuffer(ByteBuffer collector, ByteBuffer newData) {
        // Copies from position zero up to the chunk's limit, shrinking that limit to the space
        // left so put cannot overflow the collector. This changes the caller's buffer position and
        // limit.
        newData.rewind();
        if(collector.remaining() < newData.limit())
            newData.limit(collector.remaining());
        collector.put(newData);
    }

    private byte[] getBytes(ByteBuffer buffer) {
        // flip turns the written region into the readable one, so only the captured bytes are
        // copied.
        buffer.flip();
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Writes through to the live request only; once the request has been collected, the call has
     * no effect.
     */
    public void setHeader(String key, String value) {
        HttpRequest req = this.underlying.get();
        if(req != null){
          req.setHeader(key, value);
        }
    }

}
