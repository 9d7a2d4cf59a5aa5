package com.talnolio.xrebel.io.httpasyncclient;

import com.talnolio.xrebel.sdk.io.http.HttpCollector;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.http.nio.ContentEncoder;

/**
 * Wraps a ContentEncoder and keeps a copy of the start of each written buffer, up to maxBodyLength
 * bytes.
 */
public class ContentEncoderWrapper implements ContentEncoder {

  private final ContentEncoder underlying;
  public volatile ByteBuffer content;
  public volatile int bytesWritten = 0;

  public ContentEncoderWrapper(ContentEncoder underlying) {
    this.underlying = underlying;
  }

  public int write(ByteBuffer src) throws IOException {
    if (src.hasRemaining()) {
      int oldPos = src.position();
      int oldLimit = src.limit();
      int amountToCopy = Math.min(
          HttpCollector.getInstance().maxBodyLength,
          src.remaining()
      );
      src.limit(oldPos + amountToCopy);
      // Replaces content on each write, so only the latest chunk is kept, while bytesWritten
      // totals all chunks.
      this.content = ByteBuffer.allocate(amountToCopy).put(src);
      this.content.flip();
      // Restores position and limit so the underlying encoder still sees and writes the full
      // buffer.
      src.position(oldPos);
      src.limit(oldLimit);
    }
    int newBytesWritten = this.underlying.write(src);
    this.bytesWritten += newBytesWritten;
    return newBytesWritten;
  }

  public void complete() throws IOException {
    this.underlying.complete();
  }

  public boolean isCompleted() {
    return this.underlying.isCompleted();
  }
}
