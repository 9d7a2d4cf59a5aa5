/*
 * Does for request bodies what the input wrapper does for responses. Each write goes to the
 * underlying stream first, then its bytes are counted and copied into a buffer capped at the
 * collector's maxBodyLength. Flush and close both publish the captured body and the total length
 * to the request, and close does this once. Unlike the input side, it never marks the request
 * done.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4CoreModule;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4Module;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class OutputStreamWrapper extends OutputStream {
    private final OutputStream underlying;
    private final XrIoHttpRequest req;
    private boolean __xr__done;
    private byte[] __xr__body;
    private int __xr__size;
    private long __xr__length;

    public OutputStreamWrapper(OutputStream underlying, XrIoHttpRequest req) {
        this.__xr__body = new byte[HttpCollector.getInstance().maxBodyLength];
        this.underlying = underlying;
        this.req = req;
    }

    /**
     * Looks up the HttpCore4 module for the given class loader and wraps the stream only if that
     * module returns a request wrapper for requestObj; otherwise the stream is returned unchanged.
     */
    public static OutputStream wrapHttpCore4(OutputStream outputStream, Object requestObj, ClassLoader classLoader) {
        HttpCore4Module module = HttpCore4CoreModule.getHttpCore4Module(classLoader);
        if(module != null) {
            XrIoHttpRequest wrapper = module.getWrapper(requestObj);
            if(wrapper != null) {
                return new OutputStreamWrapper(outputStream, wrapper);
            }
        }

        return outputStream;
    }

    public void close() throws IOException {
        this.underlying.close();
        // Publishing comes after the underlying close, so if that close throws, nothing is
        // published.
        if(!this.__xr__done) {
            this.__xr__done = true;
            if(this.__xr__size < this.__xr__body.length) {
                this.req.__xr__setRequestBody(Arrays.copyOf(this.__xr__body, this.__xr__size));
            }

            this.req.__xr__setRequestBodyLength(this.__xr__length);
        }

    }

    public void write(int x) throws IOException {
        this.underlying.write(x);
        ++this.__xr__length;
        // Past the cap a byte is still counted in the length but only sets the overflow flag; the
        // buffer is handed over the moment it fills.
        if(this.__xr__size < this.__xr__body.length) {
            this.__xr__body[this.__xr__size] = (byte)x;
            ++this.__xr__size;
            if(this.__xr__size == this.__xr__body.length) {
                this.req.__xr__setRequestBody(this.__xr__body);
            }
        } else {
            this.req.__xr__setRequestBufferOverflow(true);
        }

    }

    public void write(byte[] arr) throws IOException {
        this.underlying.write(arr);
        this.__xr__incBytes(arr, 0, arr.length);
    }

    public void write(byte[] arr, int off, int len) throws IOException {
        this.underlying.write(arr, off, len);
        this.__xr__incBytes(arr, off, len);
    }

    /**
     * rlen is the length the caller passed, and all of it is added to the length. Only the part
     * that fits is copied: with a cap of 4 and 3 bytes held, a write of 5 copies 1 byte and sets
     * overflow.
     */
    private void __xr__incBytes(byte[] arr, int off, int rlen) {
        this.__xr__length += (long)rlen;
        if(this.__xr__size < this.__xr__body.length) {
            int len = rlen;
            if(this.__xr__size + rlen > this.__xr__body.length) {
                len = this.__xr__body.length - this.__xr__size;
                this.req.__xr__setRequestBufferOverflow(true);
            }

            System.arraycopy(arr, off, this.__xr__body, this.__xr__size, len);
            this.__xr__size += len;
            if(this.__xr__size == this.__xr__body.length) {
                this.req.__xr__setRequestBody(this.__xr__body);
            }
        } else {
            this.req.__xr__setRequestBufferOverflow(true);
        }

    }

    /**
     * Publishes a snapshot on each flush, so the request holds the body written so far even if
     * close never runs; a later flush or close replaces it.
     */
    public void flush() throws IOException {
        this.underlying.flush();
        if(this.__xr__size < this.__xr__body.length) {
            this.req.__xr__setRequestBody(Arrays.copyOf(this.__xr__body, this.__xr__size));
        }

        this.req.__xr__setRequestBodyLength(this.__xr__length);
    }
}
