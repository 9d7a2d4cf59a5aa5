/*
 * Copies the start of an HTTP response body into the request while passing reads through
 * unchanged. Bytes are stored in a buffer of maxBodyLength; the full buffer is published as soon
 * as it fills, and a trimmed copy is published at end of stream or close, together with the stored
 * length. Further bytes only set the overflow flag. Skip, mark and reset pass through without
 * capture.
 */
package com.talnolio.xrebel.sdk.io.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class InputStreamWrapper extends InputStream {
  private final InputStream underlying;
  private final XrIoHttpRequest req;

  private boolean __xr__done;
  /**
   * Sized from the collector instance when the wrapper is built, so HttpCollector must have been
   * created first.
   */
  private byte[] __xr__body = new byte[HttpCollector.getInstance().maxBodyLength];
  private int __xr__size;
  private long __xr__length;

  public InputStreamWrapper(InputStream underlying, XrIoHttpRequest req) {
    this.underlying = underlying;
    this.req = req;
  }

  /**
   * Wraps only when the response exposes its request; otherwise the raw stream is returned
   * untouched.
   */
  public static InputStream wrapHttpCore4(InputStream raw, Object response) {
    if (response instanceof XrIoHttpResponse) {
      XrIoHttpRequest req = ((XrIoHttpResponse)response).__xr__request();
      if (req != null) {
        return new InputStreamWrapper(raw, req);
      }
    }
    return raw;
  }

  @Override
  public void close() throws IOException {
    underlying.close();
    // Runs after the underlying close, so the body is published even when the stream is closed
    // before its end.
    __xr__eos();
  }

  private void __xr__eos() {
    // The flag makes end of stream and close report only once, and the done callback runs once. A
    // full buffer was already published when it filled, so only a shorter one is copied.
    if (!__xr__done) {
      __xr__done = true;
      if (__xr__size < __xr__body.length) {
        req.__xr__setResponseBody(Arrays.copyOf(__xr__body, __xr__size));
      }
      req.__xr__setResponseBodyLength(__xr__length);
      req.__xr__done();
    }
  }

  @Override
  public int read() throws IOException {
    int b = underlying.read();
    if (b >= 0) {
      // With a buffer of 4, the fourth byte fills it and publishes it; a fifth byte is returned to
      // the caller but only sets the overflow flag.
      if (__xr__size + 1 <= __xr__body.length) {
        __xr__body[__xr__size++] = (byte)b;
        __xr__length ++;
        if (__xr__size == __xr__body.length) {
          req.__xr__setResponseBody(__xr__body);
        }
      } else {
        req.__xr__setBufferOverflow(true);
      }
    } else {
      __xr__eos();
    }
    return b;
  }

  @Override
  public int read(byte[] b) throws IOException {
    int n = underlying.read(b);
    __xr__incBytes(b, 0, n);
    return n;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int n = underlying.read(b, off, len);
    __xr__incBytes(b, off, n);
    return n;
  }

  private void __xr__incBytes(byte[] b, int off, int n) {
    if (n >= 0) {
      if (__xr__size < __xr__body.length) {
        // Example: buffer of 10 holding 8 and a read of 5 copies 2, sets overflow, and publishes
        // the now full buffer; the length counts only the stored bytes.
        if (__xr__size + n > __xr__body.length) {
          n = __xr__body.length - __xr__size;
          req.__xr__setBufferOverflow(true);
        }
        System.arraycopy(b, off, __xr__body, __xr__size, n);
        __xr__size += n;
        __xr__length += n;
        if (__xr__size == __xr__body.length) {
          req.__xr__setResponseBody(__xr__body);
        }
      } else {
        req.__xr__setBufferOverflow(true);
      }
    } else {
      __xr__eos();
    }
  }

  @Override
  public long skip(long n) throws IOException {
    return underlying.skip(n);
  }

  @Override
  public int available() throws IOException {
    return underlying.available();
  }

  @Override
  public void mark(int readlimit) {
    underlying.mark(readlimit);
  }

  @Override
  public void reset() throws IOException {
    underlying.reset();
  }

  @Override
  public boolean markSupported() {
    return underlying.markSupported();
  }
}
