/*
 * Copies bytes read from an HTTP response stream into a capped buffer and reports them to the
 * XrIoHttpRequest they belong to. Each read path reads from the underlying stream first and then
 * records what came back. End of stream, seen as a negative read result or as close, reports the
 * trimmed body, the total length and completion once.
 */
package com.talnolio.xrebel.sdk.io.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class InputStreamWrapper extends InputStream {
    private final InputStream underlying;
    private final XrIoHttpRequest req;
    /**
     * Guards the end-of-stream report so it runs once, even when a -1 read is followed by close.
     */
    private boolean __xr__done;
    /**
     * The buffer is sized from the collector's maxBodyLength at construction. __xr__size counts
     * its filled prefix, while __xr__length counts every byte read, including those past the cap.
     */
    private byte[] __xr__body;
    private int __xr__size;
    private long __xr__length;

    public InputStreamWrapper(InputStream underlying, XrIoHttpRequest req) {
        this.__xr__body = new byte[HttpCollector.getInstance().maxBodyLength];
        this.underlying = underlying;
        this.req = req;
    }

    /**
     * Wraps the stream only when the response object links to a request; otherwise the stream is
     * returned unchanged and nothing is captured.
     */
    public static InputStream wrapHttpCore4(InputStream inputStream, Object in) {
        if(in instanceof XrIoHttpResponse) {
            XrIoHttpRequest req = ((XrIoHttpResponse)in).__xr__request();
            if(req != null) {
                return new InputStreamWrapper(inputStream, req);
            }
        }

        return inputStream;
    }

    public void close() throws IOException {
        this.underlying.close();
        this.__xr__eos();
    }

    private void __xr__eos() {
        if(!this.__xr__done) {
            this.__xr__done = true;
            // A full buffer was already handed to the request when it filled, so only a partly
            // filled one needs a trimmed copy here.
            if(this.__xr__size < this.__xr__body.length) {
                this.req.__xr__setResponseBody(Arrays.copyOf(this.__xr__body, this.__xr__size));
            }

            this.req.__xr__setResponseBodyLength(this.__xr__length);
            this.req.__xr__done();
        }

    }

    public int read() throws IOException {
        int x = this.underlying.read();
        if(x < 0) {
            this.__xr__eos();
        } else {
            ++this.__xr__length;
            // Once the buffer is full, later bytes still raise the length but only set the
            // overflow flag.
            if(this.__xr__size + 1 <= this.__xr__body.length) {
                this.__xr__body[this.__xr__size++] = (byte)x;
                if(this.__xr__size == this.__xr__body.length) {
                    this.req.__xr__setResponseBody(this.__xr__body);
                }
            } else {
                this.req.__xr__setResponseBufferOverflow(true);
            }
        }

        return x;
    }

    public int read(byte[] arr) throws IOException {
        int r = this.underlying.read(arr);
        this.__xr__incBytes(arr, 0, r);
        return r;
    }

    public int read(byte[] arr, int off, int len) throws IOException {
        int r = this.underlying.read(arr, off, len);
        this.__xr__incBytes(arr, off, r);
        return r;
    }

    private void __xr__incBytes(byte[] arr, int off, int rlen) {
        // A negative count means end of stream. Example: with a cap of 8 and 5 bytes held, a read
        // of 6 copies 3 bytes, sets overflow, fills the buffer to 8 and passes the whole array to
        // the request, while the length grows by 6.
        if(rlen >= 0) {
            this.__xr__length += (long)rlen;
            if(this.__xr__size < this.__xr__body.length) {
                int len = rlen;
                if(this.__xr__size + rlen > this.__xr__body.length) {
                    len = this.__xr__body.length - this.__xr__size;
                    this.req.__xr__setResponseBufferOverflow(true);
                }

                System.arraycopy(arr, off, this.__xr__body, this.__xr__size, len);
                this.__xr__size += len;
                if(this.__xr__size == this.__xr__body.length) {
                    this.req.__xr__setResponseBody(this.__xr__body);
                }
            } else {
                this.req.__xr__setResponseBufferOverflow(true);
            }
        } else {
            this.__xr__eos();
        }

    }

    /**
     * Skipped bytes do not pass through the wrapper, so they are neither counted in the length nor
     * captured.
     */
    public long skip(long n) throws IOException {
        return this.underlying.skip(n);
    }

    public int available() throws IOException {
        return this.underlying.available();
    }

    public void mark(int readlimit) {
        this.underlying.mark(readlimit);
    }

    public void reset() throws IOException {
        this.underlying.reset();
    }

    public boolean markSupported() {
        return this.underlying.markSupported();
    }
}
