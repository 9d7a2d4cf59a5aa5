package com.talnolio.xrebel.io.httpasyncclient;

import com.talnolio.xrebel.sdk.io.http.HttpCollector;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.http.nio.ContentEncoder;

/**
 * Wraps a ContentEncoder and keeps a copy of the start of the written body, up to maxBodyLength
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
    int oldPos = src.position();
    int newBytesWritten = this.underlying.write(src);
    int captured = this.content == null ? 0 : this.content.remaining();
    if (newBytesWritten > 0 && captured < HttpCollector.getInstance().maxBodyLength) {
      int newPos = src.position();
      int oldLimit = src.limit();
      int amountToCopy = Math.min(
          HttpCollector.getInstance().maxBodyLength - captured,
          newBytesWritten
      );
      src.position(oldPos);
      src.limit(oldPos + amountToCopy);
      // Appends only the bytes actually written to the content captured so far.
      ByteBuffer merged = ByteBuffer.allocate(captured + amountToCopy);
      if (this.content != null) {
        merged.put(this.content.duplicate());
      }
      merged.put(src);
      merged.flip();
      this.content = merged;
      // Restores position and limit as left by the underlying encoder.
      src.limit(oldLimit);
      src.position(newPos);
    }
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
