/*
 * Passes every read through to the wrapped stream while copying the returned bytes into a shared
 * ByteArrayOutputStream until it holds maxSize bytes. skip, mark, reset and available delegate
 * without copying, so skipped bytes never reach the copy.
 */
package com.talnolio.xrebel.sdk.reqint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WrappingInputStream extends InputStream {

  public final InputStream inputStream;
  private final ByteArrayOutputStream copy;
  private final int maxSize;

  public WrappingInputStream(InputStream is, ByteArrayOutputStream copy, int max) {
    this.inputStream = is;
    this.copy = copy;
    this.maxSize = max;
  }

  public void close() throws IOException { inputStream.close(); }
  public int available() throws IOException { return inputStream.available(); }

  public int read() throws IOException {
    int b = inputStream.read();
    if(copy.size() < maxSize && b >= 0)
      copy.write(b);
    return b;
  }

  public int read(byte[] b) throws IOException {
    int len = inputStream.read(b);
    // Copies only the room left: with maxSize 100, 90 bytes already copied and 30 just read, 10
    // are written. At end of stream len is -1, so needed is negative and nothing is written.
    int needed = Math.min(maxSize-copy.size(), len);
    if(needed > 0)
        copy.write(b, 0, needed);
    return len;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int rlen = inputStream.read(b, off, len);
    int needed = Math.min(maxSize-copy.size(), rlen);
    if(needed > 0)
        copy.write(b, off, needed);
    return rlen;
  }

  public long skip(long n) throws IOException { return inputStream.skip(n); }
  public void mark(int readLimit)             { inputStream.mark(readLimit); }
  public void reset() throws IOException      { inputStream.reset(); }
  public boolean markSupported()              { return inputStream.markSupported(); }

  public InputStream getWrappedStream()              { return inputStream; }
}
