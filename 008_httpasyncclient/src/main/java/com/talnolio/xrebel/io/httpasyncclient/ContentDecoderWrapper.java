package com.talnolio.xrebel.io.httpasyncclient;

import com.talnolio.xrebel.sdk.io.http.HttpCollector;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.http.nio.ContentDecoder;

/**
 * Wraps a ContentDecoder and keeps a copy of at most maxBodyLength bytes of the decoded body,
 * while counting every byte read in bytesRead.
 */
public class ContentDecoderWrapper implements ContentDecoder {

  private final ContentDecoder underlying;
  private final int maxBodyLength;
  public volatile ByteBuffer content;
  public volatile int bytesRead = 0;

  public ContentDecoderWrapper(ContentDecoder underlying) {
    this.underlying = underlying;
    this.maxBodyLength = HttpCollector.getInstance().maxBodyLength;
  }

  @Override
  public int read(ByteBuffer dst) throws IOException {
    int startPos = dst.position();
    int newBytesRead = this.underlying.read(dst);
    if (newBytesRead > 0) {
      this.bytesRead += newBytesRead;

      // Compares the count before this read, so a read that starts below the cap is still copied
      // up to the cap.
      if (bytesRead - newBytesRead >= maxBodyLength) {
        // Already spent maxBodyLength reading. Don't need anything more.
        return newBytesRead;
      }

      if (content == null) {
        // First buffer is sized to the first chunk only; a later read grows it to maxBodyLength.
        // E.g. cap 100, first read 10 gives capacity 10.
        content = ByteBuffer.allocate(Math.min(newBytesRead, this.maxBodyLength));
      }
      // If the content is not of required size, create a new copy to that size
      // by copying over the buffer contents
      else if (content.capacity() != this.maxBodyLength) {
        // Runs only once, since after this the capacity equals maxBodyLength.
        content = createExpandedBuffer(content, this.maxBodyLength);
      }

      int endPos = dst.position();
      // Copies only the bytes this read added to dst, from startPos to its new position.
      copyContent(dst, startPos, endPos, content);
    }
    return newBytesRead;
  }

  /**
   * Copies partial content.
   *
   * Copies at most dst.remaining() bytes from src, starting at startPos.
   *
   * @param src Source
   * @param startPos Position to start at
   * @param endPos Position to stop at
   * @param dst Destination
   */
  private static void copyContent(ByteBuffer src, int startPos, int endPos, ByteBuffer dst) {
    int oldLimit = src.limit();
    // Caps the copy at the space left in dst, so a full capture buffer gets no overflow. E.g. 40
    // bytes read, 15 free, copies 15.
    int lim = Math.min(dst.remaining(), endPos - startPos) + startPos;
    src.position(startPos);
    src.limit(lim);
    dst.put(src);
    // Reset to previous
    src.limit(oldLimit);
    // Position reset, in case it was still required
    src.position(endPos);
  }

  /**
   * Creates a copy of the source buffer into given size buffer.
   *
   * This is needed because you cannot expand a ByteBuffer.
   *
   * @param source The current source buffer
   * @param capacity The capacity of destination buffer
   * @return The new buffer containing all of the contents of source
   */
  private ByteBuffer createExpandedBuffer(ByteBuffer source, int capacity) {
    ByteBuffer newBuffer = ByteBuffer.allocate(capacity);
    // Copy the current contents of the old buffer
    source.flip();
    newBuffer.put(source);
    return newBuffer;
  }

  @Override
  public boolean isCompleted() {
    return this.underlying.isCompleted();
  }
}
