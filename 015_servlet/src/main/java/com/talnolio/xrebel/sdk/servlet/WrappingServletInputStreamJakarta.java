/*
 * Presents a WrappingInputStream as a jakarta.servlet ServletInputStream. Byte-level calls pass
 * straight to the wrapper. isFinished, isReady and setReadListener delegate to the wrapper's
 * inputStream field only when it is a jakarta ServletInputStream; otherwise they report false or
 * do nothing.
 */
package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.reqint.WrappingInputStream;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.IOException;
import java.io.InputStream;

public class WrappingServletInputStreamJakarta extends ServletInputStream {

  private static final Logger log = LoggerFactory.getLogger("ServletPlugin");

  private final WrappingInputStream inputStreamWrapper;

  public WrappingServletInputStreamJakarta(WrappingInputStream wrapped) {
    this.inputStreamWrapper = wrapped;
    log.info("WrappingServletInputStreamJakarta");
  }

  public int read() throws IOException {
    return inputStreamWrapper.read();
  }

  public int read(byte[] b) throws IOException {
    return inputStreamWrapper.read(b);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return inputStreamWrapper.read(b, off, len);
  }

  public long skip(long n) throws IOException {
    return inputStreamWrapper.skip(n);
  }

  public int available() throws IOException {
    return inputStreamWrapper.available();
  }

  public void close() throws IOException {
    inputStreamWrapper.close();
  }

  public void mark(int readlimit) {
    inputStreamWrapper.mark(readlimit);
  }

  public void reset() throws IOException {
    inputStreamWrapper.reset();
  }

  public boolean markSupported() {
    return inputStreamWrapper.markSupported();
  }

  @Override
  public boolean isFinished() {
    // The unqualified ServletInputStream here is the jakarta type, so a javax stream underneath
    // fails this check and yields false.
    if (inputStreamWrapper.inputStream instanceof ServletInputStream) {
      return ((ServletInputStream) inputStreamWrapper.inputStream).isFinished();
    } else {
      return false;
    }
  }

  @Override
  public boolean isReady() {
    if (inputStreamWrapper.inputStream instanceof ServletInputStream) {
      return ((ServletInputStream) inputStreamWrapper.inputStream).isReady();
    } else {
      return false;
    }
  }

  @Override
  public void setReadListener(ReadListener readListener) {
    // With any other stream type underneath, the listener is dropped without error.
    if (inputStreamWrapper.inputStream instanceof ServletInputStream) {
      ((ServletInputStream) inputStreamWrapper.inputStream).setReadListener(readListener);
    }
  }

  /**
   * Returns what the wrapper itself reports as wrapped, not its inputStream field directly.
   */
  public InputStream getWrappedStream() {
    return inputStreamWrapper.getWrappedStream();
  }

}
