/*
 * Adapts a WrappingInputStream into a javax.servlet ServletInputStream so it can be handed to code
 * that expects a servlet request stream. All byte-level operations, including mark and reset, are
 * forwarded unchanged to the wrapper. The asynchronous methods instead reach past the wrapper to
 * its inputStream field, and they delegate only when that stream is itself a javax
 * ServletInputStream.
 */
package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.reqint.WrappingInputStream;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

public class WrappingServletInputStream extends ServletInputStream {

  private static final Logger log = LoggerFactory.getLogger("ServletPlugin");

  private final WrappingInputStream inputStreamWrapper;

  public WrappingServletInputStream(WrappingInputStream wrapped) {
    this.inputStreamWrapper = wrapped;
    log.info("WrappingServletInputStream");
  }

  @Override
  public int read() throws IOException {
    return inputStreamWrapper.read();
  }

  @Override
  public int read(byte[] b) throws IOException {
    return inputStreamWrapper.read(b);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return inputStreamWrapper.read(b, off, len);
  }

  @Override
  public long skip(long n) throws IOException {
    return inputStreamWrapper.skip(n);
  }

  @Override
  public int available() throws IOException {
    return inputStreamWrapper.available();
  }

  @Override
  public void close() throws IOException {
    inputStreamWrapper.close();
  }

  @Override
  public void mark(int readlimit) {
    inputStreamWrapper.mark(readlimit);
  }

  @Override
  public void reset() throws IOException {
    inputStreamWrapper.reset();
  }

  @Override
  public boolean markSupported() {
    return inputStreamWrapper.markSupported();
  }

  @Override
  public boolean isFinished() {
    // With no servlet stream underneath there is no end-of-data signal, so this reports false.
    if (inputStreamWrapper.inputStream instanceof javax.servlet.ServletInputStream) {
      return ((javax.servlet.ServletInputStream) inputStreamWrapper.inputStream).isFinished();
    } else {
      return false;
    }
  }

  @Override
  public boolean isReady() {
    // Returns false for any non-servlet stream underneath, so non-blocking callers polling this
    // never see the stream as ready.
    if (inputStreamWrapper.inputStream instanceof javax.servlet.ServletInputStream) {
      return ((javax.servlet.ServletInputStream) inputStreamWrapper.inputStream).isReady();
    } else {
      return false;
    }
  }

  @Override
  public void setReadListener(ReadListener readListener) {
    // A listener given while a non-servlet stream is underneath is dropped, so it never receives
    // callbacks.
    if (inputStreamWrapper.inputStream instanceof javax.servlet.ServletInputStream) {
      ((javax.servlet.ServletInputStream) inputStreamWrapper.inputStream).setReadListener(readListener);
    }
  }

  /**
   * The result comes from the wrapper's own accessor rather than from its inputStream field.
   */
  public InputStream getWrappedStream() {
    return inputStreamWrapper.getWrappedStream();
  }

}
