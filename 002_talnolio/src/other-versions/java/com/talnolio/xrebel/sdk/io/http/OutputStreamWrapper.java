/*
 * Copies the start of an HTTP request body into the request while passing writes through
 * unchanged. Bytes go into a buffer of maxBodyLength; a full buffer is published when it fills,
 * and flush or close publish a trimmed copy plus the stored length. Bytes past capacity are
 * written out but not stored.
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
  private byte[] __xr__body = new byte[HttpCollector.getInstance().maxBodyLength];
  private int __xr__size;
  private long __xr__length;

  public OutputStreamWrapper(OutputStream underlying, XrIoHttpRequest req) {
    this.underlying = underlying;
    this.req = req;
  }

  /**
   * Looks up the module for the given class loader and wraps only when it yields a request
   * wrapper; otherwise the raw stream is returned.
   */
  public static OutputStream wrapHttpCore4(OutputStream raw, Object httpRequest, ClassLoader cl) {
    HttpCore4Module httpCore4Module = HttpCore4CoreModule.getHttpCore4Module(cl);
    if (httpCore4Module != null) {
      XrIoHttpRequest req = httpCore4Module.getWrapper(httpRequest);
      if (req != null) {
        return new OutputStreamWrapper(raw, req);
      }
    }
    return raw;
  }

  @Override
  public void close() throws IOException {
    underlying.close();
    // The flag keeps close from publishing more than once, but flush may still have published
    // earlier.
    if (!__xr__done) {
      __xr__done = true;
      if (__xr__size < __xr__body.length) {
        req.__xr__setRequestBody(Arrays.copyOf(__xr__body, __xr__size));
      }
      req.__xr__setRequestBodyLength(__xr__length);
    }
  }

  @Override
  public void write(int b) throws IOException {
    underlying.write(b);
    if (__xr__size < __xr__body.length) {
      __xr__body[__xr__size] = (byte)b;
      __xr__size ++;
      __xr__length ++;
      // Filling the buffer publishes it at once, so a request body is set even if the stream is
      // never flushed or closed.
      if (__xr__size == __xr__body.length) {
        req.__xr__setRequestBody(__xr__body);
      }
    }
  }

  @Override
  public void write(byte[] b) throws IOException {
    underlying.write(b);
    __xr__incBytes(b, 0, b.length);
  }

  @Override
  public void write(byte[] b, int off, int n) throws IOException {
    underlying.write(b, off, n);
    __xr__incBytes(b, off, n);
  }

  private void __xr__incBytes(byte[] b, int off, int n) {
    if (__xr__size < __xr__body.length) {
      // Example: buffer of 10 holding 7 and a write of 5 stores 3 and publishes the full buffer;
      // no overflow flag is set on this side.
      if (__xr__size + n > __xr__body.length) {
        n = __xr__body.length - __xr__size;
      }
      System.arraycopy(b, off, __xr__body, __xr__size, n);
      __xr__size += n;
      __xr__length += n;
      if (__xr__size == __xr__body.length) {
        req.__xr__setRequestBody(__xr__body);
      }
    }
  }

  @Override
  public void flush() throws IOException {
    underlying.flush();
    // Each flush publishes a fresh snapshot, so a body is visible before close; a full buffer is
    // not copied because it was already published.
    if (__xr__size < __xr__body.length) {
      req.__xr__setRequestBody(Arrays.copyOf(__xr__body, __xr__size));
    }
    req.__xr__setRequestBodyLength(__xr__length);
  }
}
