/*
 * Captures body bytes up to a fixed capacity while counting the full length seen, and marks the
 * buffer overflowed when bytes are discarded. An append with count -1 copies the final chunk and
 * seals the buffer, so later appends are ignored.
 */
package com.talnolio.xrebel.io.httpuc;

import java.util.Arrays;

public class BodyBuffer {

  private byte[]  data;
  private int     length    = 0;
  private boolean overflowed = false;
  private boolean complete  = false;

  public BodyBuffer(int initialSize) {
    this.data = new byte[initialSize];
  }

  public void append(byte[] newData, int readCount, int overflowCount) {
    if (complete) {
      return;
    }
    if (overflowCount == -1) {
      this.copyIn(newData, 0, readCount);
      this.complete = true;
    } else {
      this.copyIn(newData, readCount, overflowCount);
    }
  }

  private void copyIn(byte[] newData, int readCount, int overflowCount) {
    // With capacity 4, length 0 and 6 incoming bytes, 4 are copied, overflowed is set and length
    // becomes 6. Once the buffer is full, lengthToCopy is zero or negative and nothing is copied.
    int nextOffset = this.length + overflowCount;
    int lengthToCopy = overflowCount;
    if (nextOffset > this.data.length) {
      this.overflowed = true;
      lengthToCopy = this.data.length - this.length;
    }
    if (lengthToCopy > 0) {
      System.arraycopy(newData, readCount, this.data, this.length, lengthToCopy);
    }
    this.length += overflowCount;
  }
  
  public int getLength() {
    return length;
  }

  public void append(byte[] newData) {
    this.append(newData, newData.length, -1);
  }

  public byte[] getData() {
    if (this.length == 0) {
      return null;
    } else {
      // length may exceed capacity, so the copy is clamped to capacity. An empty buffer returns
      // null rather than an empty array.
      int lengthToReturn = Math.min(this.length, this.data.length);
      return Arrays.copyOf(this.data, lengthToReturn);
    }
  }

  public boolean isOverflowed() {
    return this.overflowed;
  }

  public boolean isComplete() {
    return complete;
  }
}
